import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The main menu, drawn over the spinning rider. A choice is stored on the key or soft key and
 * carried out in processPendingScreen, so that the screen it opens gets its refreshScreen.
 */
public final class MenuScreen implements GameState {
    // String ids of the entries; each id also names what the entry does.
    private static final int CONTINUE = 76;
    private static final int NEW_GAME = 77;
    private static final int SOUND_ON = 78;
    private static final int SOUND_OFF = 79;
    private static final int HIGH_SCORES = 80;
    private static final int HELP = 81;
    private static final int ABOUT = 82;
    private static final int CREDITS = 83;
    private static final int MORE_GAMES = 84;
    private static final int EXIT = 85;
    private GameCanvas canvas;
    private Command selectCommand;
    private int[] entries;
    /**
     * -1 means nothing is pending. The key and command handlers set it, and processPendingScreen
     * uses it once.
     */
    private int chosen = -1;
    /**
     * Starts at NEW_GAME, so the first menu highlights New game.
     */
    private int lastChosen = NEW_GAME;

    public MenuScreen(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Font face, style and size, then text, highlight and background colours.
     */
    public final int[] getStyle() {
        // 0xFFFFFF text, 0xFF4020 highlight, 0x2B88E6 background.
        return new int[]{Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL, 0xFFFFFF, 0xFF4020, 0x2B88E6};
    }

    /**
     * 1 opens the menu at its first entry, 2 at the entry last chosen.
     */
    public final void show(int from) {
        if (from == 1) {
            // -1 matches no entry id, so refreshScreen leaves the highlight on the first entry.
            this.lastChosen = -1;
        }
        // Screen 0 is this menu.
        RecordStorage.setScreen(0);
    }

    /**
     * Builds the list and its soft keys. Continue is offered only while a run is paused.
     */
    public final void refreshScreen() {
        boolean paused = RecordStorage.getExtraValue(7) == 0;
        // Continue adds an entry at the top, so every later entry's index moves down by one.
        this.entries = paused ? new int[]{CONTINUE, NEW_GAME, SOUND_ON, HIGH_SCORES, HELP, ABOUT, CREDITS, MORE_GAMES, EXIT}
                : new int[]{NEW_GAME, SOUND_ON, HIGH_SCORES, HELP, ABOUT, CREDITS, MORE_GAMES, EXIT};
        // Reset before the loop, so a lastChosen missing from the list falls back to the first
        // entry.
        RecordStorage.counter = 0;
        // For a 320-pixel screen the list starts at 80 and is 216 high, leaving 24 at the bottom
        // for the soft keys.
        int top = GameMIDlet.screenHeight / 4;
        // Style 0 draws no background fill, and align 1 centres the items. x 10 and width
        // screenWidth - 20 leave 10 pixels on each side.
        TextMenu.setupList(this.entries.length, null, 0, 1, 10, top, GameMIDlet.screenWidth - 20, GameMIDlet.screenHeight - top - 24, null);
        for (int i = 0; i < this.entries.length; ++i) {
            // The sound entry is labelled from setting 3, where 0 means on.
            int label = this.entries[i] == SOUND_ON && RecordStorage.getIntValue(3) != 0 ? SOUND_OFF : this.entries[i];
            TextMenu.setItem(i, null, ResourceLoader.getString(label), 0);
            if (this.entries[i] == this.lastChosen) {
                RecordStorage.counter = i;
            }
        }
        // For a list, a step of 0 just brings the window onto the highlighted entry.
        TextMenu.scroll(0);
        // OK type, so addSoftkey puts it on the left.
        this.selectCommand = new Command(ResourceLoader.getString(69), Command.OK, 1);
        this.canvas.addSoftkey(this.selectCommand, null);
        // The run's right soft key may still be on the canvas; the menu uses only the left one.
        this.canvas.removeSoftkey(new Command("", Command.BACK, 1));
    }

    public final void processPendingScreen() {
        // After loading the menu becomes current without show or refreshScreen.
        if (this.entries == null) {
            this.refreshScreen();
        }
        // Taken and cleared before acting, so each choice runs once.
        int entry = this.chosen;
        this.chosen = -1;
        if (entry != -1) {
            this.lastChosen = entry;
        }
        switch (entry) {
            case CONTINUE:
                RecordStorage.setIntValue(7, 1);
                this.startStage(5);
                break;
            case NEW_GAME:
                RecordStorage.setIntValue(7, 0);
                RecordStorage.setIntValue(8, 3);
                this.startStage(5);
                break;
            case SOUND_ON:
                // Flips setting 3 between 0 and 1. lastChosen is SOUND_ON, so the rebuilt list
                // keeps the highlight on the relabelled entry.
                RecordStorage.setIntValue(3, 1 - RecordStorage.getIntValue(3));
                this.refreshScreen();
                break;
            case HIGH_SCORES:
                // High scores switches screen directly; the other entries go through screen 1 with
                // a stage.
                RecordStorage.setScreen(2);
                break;
            case HELP:
                this.startStage(2);
                break;
            case ABOUT:
                this.startStage(12);
                break;
            case CREDITS:
                this.startStage(11);
                break;
            case MORE_GAMES:
                this.startStage(6);
                break;
            case EXIT:
                this.startStage(13);
                break;
        }
    }

    /**
     * The stage is set before screen 1, which runs it, is opened.
     */
    private void startStage(int stage) {
        RecordStorage.setStage(stage);
        RecordStorage.setScreen(1);
    }

    public final void update(int frameTime, int time) {
    }

    public final void paintScreen(Graphics graphics, boolean fullRepaint) {
        TextMenu.paint(graphics);
    }

    /**
     * Up and down, or 2 and 8, move and stop at both ends; fire or 5 chooses.
     */
    public final void handleKeyAction(int keyCode, int action) {
        if ((keyCode == Canvas.KEY_NUM2 || action == Canvas.UP) && RecordStorage.counter > 0) {
            --RecordStorage.counter;
            TextMenu.scroll(-1);
        } else if ((keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN) && RecordStorage.counter < this.entries.length - 1) {
            ++RecordStorage.counter;
            TextMenu.scroll(1);
        } else if (keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
            this.chosen = this.entries[RecordStorage.counter];
        }
    }

    public final void handleKeyReleased(int keyCode, int action) {
    }

    public final void handleCommand(Command command) {
        // Matched by identity, so only the menu's own select command chooses.
        if (command == this.selectCommand) {
            this.chosen = this.entries[RecordStorage.counter];
        }
    }
}
