/*
 * Game-specific subclass of the MIDlet base. It reads the level-unlock record, runs the loading
 * phases shown before the menu, and handles frames, paints, keys and softkey commands for its own
 * screen according to the stage code held in RecordStorage. updateState moves phase from -1
 * through 0 and 1, two timed splash images that a key can skip, to 2, where the world is loaded
 * one step per call, and finally to 3. Handlers such as handleCommand and pauseWorld only set
 * pendingScreen. processPendingScreen, called by the base loop each frame, acts on that request
 * and then clears it. worldPaused is static and is shared by pauseWorld, processPendingScreen and
 * refreshScreen.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ExtremeAirSnowboarding3D extends GameMIDlet implements GameState {
    /**
     * Returned unchanged by getScoreColumns: a single row holding one entry.
     */
    static final int[][] scoreColumns = new int[][]{{144}};
    /**
     * -1 before the first updateState, 0 and 1 for the two splash images, 2 while the world loads,
     * and 3 once loading is done. handleKeyAction and handleKeyReleased reach the world only at 3.
     */
    private int phase = -1;
    /**
     * An absolute time, on the same millisecond count passed to updateState, after which phase 0
     * or 1 ends.
     */
    private int phaseDeadline = -1;
    /**
     * Set by any key before phase 3. It is cleared on each phase change, so one press skips only
     * the phase it was made in.
     */
    private boolean skipRequested = false;
    private Image titleImage = null;
    private Image introImage = null;
    private Image footerImage = null;
    private Image progressImage = null;
    private Image dialogImage;
    private GameWorld world;
    private boolean worldLoaded = false;
    /**
     * 0 means no request, 1 shows menu screen 1, and 2 pauses the world and shows menu screen 2.
     * processPendingScreen consumes it and resets it to 0.
     */
    private int pendingScreen = 0;
    private Command resumeCommand = null;
    private Command menuCommand = null;
    private Command okCommand = null;
    private Command backCommand = null;
    private Command exitCommand = null;
    private Command pauseCommand = null;
    private Command leaveCommand = null;
    private boolean soundEnabled = true;
    /**
     * The index handed to world.loadStep. It also sets the progress bar fill at (loadStep + 1)
     * tenths of the progress image width.
     */
    private int loadStep = 0;
    /**
     * Static, so it keeps its value across instances. It stops the world being paused twice and is
     * cleared when refreshScreen resumes the world.
     */
    private static boolean worldPaused = false;
    private static String[] helpLines;
    private static String[] infoLines;
    private static Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static Font plainFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private Image logoImage;
    /**
     * Set by the pause command so the next refreshScreen skips the stage 13 quit once.
     */
    private boolean runPaused = false;
    /**
     * Set when a run is left or the world finishes. While it stays true, refreshScreen in stage 13
     * does not quit.
     */
    private boolean runLeft = false;

    /**
     * id and param are ignored, so every value is shown as its plain decimal digits.
     */
    public final String formatValue(int id, int param, int value) {
        return String.valueOf(value);
    }

    /**
     * Reads ten unlock bytes from the OpenLevels record, or creates the record, copies each byte
     * into extra values 12 to 21, and hands the array to LevelState together with gameScreen.
     */
    protected final void loadProgress() {
        RecordStorage.setExtraValue(7, 1);
        DataInputStream dataInputStream = null;
        DataOutputStream dataOutputStream = null;
        byte[] openLevels = new byte[10];
        try {
            // on first launch the record is created with every entry set to 2
            if ((dataInputStream = RecordStorage.openRecordInput("OpenLevels")) != null) {
                for (int i = 0; i < 10; ++i) {
                    openLevels[i] = dataInputStream.readByte();
                    RecordStorage.setExtraValue(12 + i, openLevels[i]);
                }
            } else {
                dataOutputStream = RecordStorage.openRecordOutput("OpenLevels");
                for (int i = 0; i < 10; ++i) {
                    openLevels[i] = 2;
                    dataOutputStream.writeByte(openLevels[i]);
                    RecordStorage.setExtraValue(12 + i, openLevels[i]);
                }
            }
            RecordStorage.closeRecords();
        }
        catch (Exception exception) {
        }
        // The catch above swallows any exception. The array then keeps whatever bytes were filled
        // before the failure, with zeros after them, and is still passed on.
        LevelState.setData(openLevels, gameScreen);
    }

    protected final void resumeSound() {
        GameMIDlet.getInstance().soundPlayer.play(-1, -1);
    }

    /**
     * Acts only in stage 5, and only once until refreshScreen clears worldPaused. It also queues
     * request 2, so the next processPendingScreen shows menu screen 2.
     */
    protected final void pauseWorld() {
        if (RecordStorage.getStage() == 5 && !worldPaused) {
            this.world.pause();
            worldPaused = true;
            this.pendingScreen = 2;
        }
    }

    protected final void loadImages() {
        this.titleImage = ResourceLoader.getImage(4);
        this.introImage = ResourceLoader.getImage(5);
        this.progressImage = ResourceLoader.getImage(2);
        this.footerImage = ResourceLoader.getImage(6);
        this.dialogImage = ResourceLoader.getImage(21);
    }

    /**
     * Only the progress image is dropped here. The title and intro images are already cleared in
     * phase 2. footerImage is still needed by paintBackground and dialogImage by drawMessage.
     */
    protected final void releaseImages() {
        this.progressImage = null;
    }

    /**
     * Returns true while loading goes on, and false once, on the call that completes the last load
     * step; the base class takes that as the end of setup. With no keys pressed, phase 0 lasts
     * 2000 ms from the first call and phase 1 lasts 5000 ms from the end of phase 0, so loading
     * starts about 7 s in.
     */
    protected final boolean updateState(int frameTime, int time) {
        boolean result = true;
        // The first call fixes the start time and creates the world that phase 2 loads.
        if (this.phase == -1) {
            this.phaseDeadline = time + 2000;
            this.phase = 0;
            this.world = new GameWorld();
        }
        if (this.phase == 0 && (this.phaseDeadline < time || this.skipRequested)) {
            this.phaseDeadline = time + 5000;
            this.phase = 1;
            this.skipRequested = false;
            // Value 3 is 0 when sound was accepted in the setup question, so the intro music plays
            // only then.
            if (RecordStorage.getIntValue(3) == 0) {
                this.soundPlayer.play(24, -1);
            }
        }
        if (this.phase == 1) {
            if (this.phaseDeadline < time || this.skipRequested) {
                this.phase = 2;
                this.skipRequested = false;
            }
        } else if (this.phase == 2) {
            // Drops the splash images and asks for a collection before each load step, so the
            // world has memory to load into.
            this.titleImage = null;
            this.introImage = null;
            System.gc();
            if (!this.worldLoaded) {
                // world.loadStep returns false while steps remain. One step runs per frame, so the
                // progress bar grows a tenth at a time.
                if (!this.world.loadStep(this.loadStep)) {
                    ++this.loadStep;
                } else {
                    this.worldLoaded = true;
                    // Returning false tells the base class to end setup and switch to the menu
                    // screen.
                    result = false;
                    this.skipRequested = false;
                    this.phase = 3;
                }
            }
        }
        return result;
    }

    /**
     * Paints whichever of phases 0 to 2 is active. Phase 0 centres the title image, phase 1 draws
     * the intro image from the top left corner, and phase 2 draws the progress image with a bar
     * below it.
     */
    protected final void paintPhase(Graphics graphics) {
        if (this.phase == 0) {
            graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            graphics.setColor(-1);
            graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            if (this.titleImage != null) {
                graphics.drawImage(this.titleImage, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                return;
            }
        } else if (this.phase == 1) {
            graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            if (this.introImage != null) {
                graphics.drawImage(this.introImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                return;
            }
        } else if (this.phase == 2) {
            graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            graphics.setColor(7257558);
            graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            if (this.progressImage != null) {
                graphics.drawImage(this.progressImage, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                int height = this.progressImage.getHeight();
                int width = this.progressImage.getWidth();
                graphics.setColor(16777215);
                // The outline spans the image width, and the fill covers (loadStep + 1) tenths of
                // it. For example, with a 100 px wide image and loadStep 4 the fill is 5 * 100 /
                // 10 = 50 px, and at loadStep 9 it is the full 100 px.
                graphics.drawRect((GameMIDlet.screenWidth >> 1) - (width >> 1), (GameMIDlet.screenHeight >> 1) + height, width, 5);
                graphics.fillRect((GameMIDlet.screenWidth >> 1) - (width >> 1), (GameMIDlet.screenHeight >> 1) + height, (this.loadStep + 1) * width / 10, 5);
            }
        }
    }

    /**
     * Steps the world by the smoothed frame time, except in stages 6 and 7.
     */
    public final void update(int frameTime, int time) {
        if (RecordStorage.getStage() != 6 && RecordStorage.getStage() != 7) {
            this.world.update(frameTime);
        }
    }

    /**
     * Value 3 equal to 0 means sound is on. Music restarts only when the setting turns from off to
     * on, so calling this every frame with the setting unchanged never restarts it.
     */
    protected final void updateSound() {
        boolean wasEnabled = this.soundEnabled;
        if (RecordStorage.getIntValue(3) == 0) {
            this.soundEnabled = true;
        } else {
            this.soundEnabled = false;
        }
        this.soundPlayer.setEnabled(this.soundEnabled);
        if (!wasEnabled && this.soundEnabled) {
            this.soundPlayer.play(-1, -1);
        }
    }

    public final void refreshScreen() {
        // In stage 13 unless a run was paused or left, the screen is set to 4, which makes the main
        // loop quit.
        if (!this.runPaused && RecordStorage.getStage() == 13 && !this.runLeft) {
            RecordStorage.setScreen(4);
            return;
        }
        // runPaused suppresses the stage 13 quit for one visit only.
        this.runPaused = false;
        // The help text is wrapped once and kept in the static field, because the result depends
        // only on the screen width and the font.
        if (helpLines == null && RecordStorage.getStage() == 2) {
            helpLines = TextMenu.wrapText(ResourceLoader.getString(123), GameMIDlet.screenWidth, boldFont);
        }
        // okCommand has type BACK and menuCommand has type OK, matching the type checks that
        // handleCommand makes for stage 12.
        if (RecordStorage.getStage() == 12) {
            this.drawMessage(ResourceLoader.getString(92));
            if (this.okCommand == null) {
                this.okCommand = new Command(ResourceLoader.getString(71).toUpperCase(), Command.BACK, 1);
            }
            if (this.menuCommand == null) {
                this.menuCommand = new Command(ResourceLoader.getString(126).toUpperCase(), Command.OK, 1);
            }
            this.canvas.addSoftkey(this.okCommand, null);
            this.canvas.addSoftkey(this.menuCommand, null);
            return;
        }
        if (RecordStorage.getStage() == 11 || RecordStorage.getStage() == 13) {
            this.drawMessage(ResourceLoader.getString(92));
            // A new leave command is created on every visit, unlike the other commands, which
            // are created once and reused.
            this.leaveCommand = new Command(ResourceLoader.getString(85).toUpperCase(), Command.EXIT, 1);
            if (this.menuCommand == null) {
                this.menuCommand = new Command(ResourceLoader.getString(126).toUpperCase(), Command.OK, 1);
            }
            this.canvas.addSoftkey(this.leaveCommand, null);
            this.canvas.addSoftkey(this.menuCommand, null);
        } else if (RecordStorage.getStage() == 2) {
            if (this.exitCommand == null) {
                this.exitCommand = new Command(ResourceLoader.getString(85).toUpperCase(), Command.EXIT, 1);
            }
            if (this.backCommand == null) {
                this.backCommand = new Command(ResourceLoader.getString(124).toUpperCase(), Command.OK, 1);
            }
            this.canvas.addSoftkey(this.exitCommand, null);
            this.canvas.addSoftkey(this.backCommand, null);
        } else if (RecordStorage.getStage() == 6) {
            String url = null;
            try {
                url = this.getAppProperty("Download-URL");
            }
            catch (Exception exception) {
                url = "http://www.game-portal.example/test/index.wml";
            }
            if (url == null) {
                url = "http://www.game-portal.example/test/index.wml";
            }
            try {
                this.platformRequest(url);
            }
            catch (Exception exception) {
            }
            this.pendingScreen = 2;
        } else {
            if (RecordStorage.getIntValue(7) == 1) {
                if (TextMenu.hasSavedPanel) {
                    TextMenu.showPanel(TextMenu.savedImage, TextMenu.savedStyle, TextMenu.savedAlign, TextMenu.savedX, TextMenu.savedY, TextMenu.savedWidth, TextMenu.savedHeight);
                    TextMenu.setText(TextMenu.savedText);
                }
            } else {
                this.world.reset();
            }
            this.soundPlayer.play(25, -1);
            this.world.resume();
            worldPaused = false;
            // resumeCommand is never assigned in this class, so this block runs on every visit and
            // adds new pause and leave softkeys each time.
            if (this.resumeCommand == null) {
                this.pauseCommand = new Command(ResourceLoader.getString(125), Command.SCREEN, 1);
                this.leaveCommand = new Command(ResourceLoader.getString(85), Command.EXIT, 1);
                this.canvas.addSoftkey(this.pauseCommand, null);
                this.canvas.addSoftkey(this.leaveCommand, null);
            }
            LevelState.breakChain();
            RecordStorage.setExtraValue(7, 0);
        }
    }

    /**
     * Called by the base loop once per frame, before the screen is selected again. A finished
     * world is turned into a request for menu screen 1 and marks the run as left.
     */
    public final void processPendingScreen() {
        if (this.world.finished) {
            this.world.finished = false;
            RecordStorage.setExtraValue(7, 1);
            this.runLeft = true;
            this.pendingScreen = 1;
        }
        switch (this.pendingScreen) {
            case 1: {
                // The resume softkey is removed before the menu is shown, so it is not left on the
                // canvas.
                if (this.resumeCommand != null) {
                    this.canvas.removeSoftkey(this.resumeCommand);
                    this.resumeCommand = null;
                }
                this.menuScreen.show(1);
                break;
            }
            case 2: {
                // Shares worldPaused with pauseWorld so the world is paused only once,
                // whichever runs first.
                if (!worldPaused) {
                    this.world.pause();
                    worldPaused = true;
                }
                if (this.resumeCommand != null) {
                    this.canvas.removeSoftkey(this.resumeCommand);
                    this.resumeCommand = null;
                }
                this.menuScreen.show(2);
                GameMIDlet.getInstance().soundPlayer.play(-1, -1);
            }
        }
        // Cleared in every case, so each request is acted on only once.
        this.pendingScreen = 0;
    }

    public final void paintScreen(Graphics graphics, boolean fullRepaint) {
        // Screen 4 means the app is quitting, so nothing is drawn.
        if (RecordStorage.getScreen() == 4) {
            return;
        }
        if (RecordStorage.getStage() == 6) {
            graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            return;
        }
        if (RecordStorage.getStage() == 2) {
            graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            graphics.setColor(16711680);
            graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            this.logoImage = ResourceLoader.getImage(23);
            graphics.drawImage(this.logoImage, GameMIDlet.screenWidth / 2, 35, Graphics.TOP | Graphics.HCENTER);
            graphics.setFont(boldFont);
            int height = boldFont.getHeight();
            graphics.setColor(255, 255, 255);
            for (int i = 0; i < helpLines.length; ++i) {
                graphics.drawString(helpLines[i], GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight / 3 + height + i * height, Graphics.TOP | Graphics.HCENTER);
            }
            return;
        }
        if (RecordStorage.getStage() == 12 || RecordStorage.getStage() == 11 || RecordStorage.getStage() == 13) {
            // The text after a run and the credits text are both re-wrapped on every paint, so
            // neither is left over from an earlier visit.
            if (this.world.gameOver) {
                infoLines = TextMenu.wrapText(ResourceLoader.getString(129), GameMIDlet.screenWidth, boldFont);
            } else {
                infoLines = TextMenu.wrapText(ResourceLoader.getString(127), GameMIDlet.screenWidth, boldFont);
            }
            graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            graphics.setColor(16711680);
            graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            this.logoImage = ResourceLoader.getImage(23);
            graphics.drawImage(this.logoImage, GameMIDlet.screenWidth / 2, 12, Graphics.TOP | Graphics.HCENTER);
            // The lines are drawn in the plain font but spaced by the bold font's height, starting
            // at 40 plus one height; with a height of 16 they fall at 56, 72, 88 and so on.
            graphics.setFont(plainFont);
            int height = boldFont.getHeight();
            graphics.setColor(255, 255, 255);
            for (int i = 0; i < infoLines.length; ++i) {
                graphics.drawString(infoLines[i], GameMIDlet.screenWidth >> 1, 40 + height + i * height, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            // Every other stage shows the world itself.
            this.world.paint(graphics);
        }
    }

    /**
     * Until loading ends, any key only requests a skip. In stages 11 to 13, keys scroll the
     * message panel instead of driving the world, where UP scrolls up and DOWN scrolls down until
     * the end.
     */
    public final void handleKeyAction(int keyCode, int action) {
        if (this.phase == 3) {
            if (RecordStorage.getStage() != 11 && RecordStorage.getStage() != 12 && RecordStorage.getStage() != 13) {
                this.world.keyPressed(keyCode, action);
            } else if (action == Canvas.UP) {
                TextMenu.scroll(-1);
            } else if (action == Canvas.DOWN && !TextMenu.isAtEnd()) {
                TextMenu.scroll(1);
            }
        } else {
            this.skipRequested = true;
        }
    }

    /**
     * Releases reach the world at phase 3 in any stage, including the message stages, where
     * presses only scroll text.
     */
    public final void handleKeyReleased(int keyCode, int action) {
        if (this.phase == 3) {
            this.world.keyReleased(keyCode, action);
        }
    }

    /**
     * In stages 11 and 12, BACK returns to menu screen 2 and OK returns to screen 1; EXIT quits
     * from stages 11 and 13.
     */
    public final void handleCommand(Command command) {
        if (RecordStorage.getStage() == 11 || RecordStorage.getStage() == 12) {
            if (command.getCommandType() == Command.BACK) {
                GameMIDlet.getInstance().soundPlayer.play(-1, -1);
                this.pendingScreen = 2;
            }
            if (command.getCommandType() == Command.OK) {
                this.pendingScreen = 1;
            }
        }
        if (RecordStorage.getStage() == 13 || RecordStorage.getStage() == 11) {
            if (command.getCommandType() == Command.EXIT) {
                RecordStorage.setScreen(4);
            }
            if (command.getCommandType() == Command.OK) {
                this.pendingScreen = 1;
            }
        }
        if (RecordStorage.getStage() == 2) {
            if (command == this.backCommand) {
                this.canvas.removeSoftkey(this.backCommand);
                this.canvas.removeSoftkey(this.exitCommand);
                this.pendingScreen = 1;
            }
            if (command == this.exitCommand) {
                RecordStorage.setScreen(4);
            }
        }
        if (command == this.resumeCommand || command == this.pauseCommand) {
            GameMIDlet.getInstance().soundPlayer.stopAndRelease();
            GameMIDlet.getInstance().soundPlayer.play(-1, -1);
            this.runPaused = true;
            this.runLeft = false;
            this.pendingScreen = 2;
        }
        if (RecordStorage.getStage() == 5 && command == this.leaveCommand) {
            this.runLeft = true;
            this.pendingScreen = 1;
        }
    }

    public final int[][] getScoreColumns() {
        return scoreColumns;
    }

    /**
     * Called by the base loop each frame for every screen except this MIDlet. It also turns the
     * background flag back on, which both paintBackground and the base paintFrame check.
     */
    protected final void updateBackground(int frameTime, int time) {
        this.world.updateBackground(frameTime);
        RecordStorage.backgroundEnabled = true;
    }

    /**
     * Fills the screen, draws the footer image at the bottom left, and then lets the world draw
     * its own background layer on top.
     */
    protected final void paintBackground(Graphics graphics) {
        if (RecordStorage.backgroundEnabled) {
            graphics.setColor(7257558);
            graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            graphics.drawImage(this.footerImage, 0, GameMIDlet.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            this.world.paintBackground(graphics);
        }
    }

    /**
     * Places the message panel 15 px from the left and 10 px below the dialog image height plus
     * 35; it spares 30 px of screen width and 105 px of height. On a 240x320 screen with a 20 px
     * tall dialog image, that is x 15, y 65, 210 by 215. dialogImage must already be loaded by
     * loadImages.
     */
    public final void drawMessage(String string) {
        int width = GameMIDlet.screenWidth - 30;
        int height = GameMIDlet.screenHeight - 105;
        TextMenu.setupPanel(null, 91, 0, 15, 35 + this.dialogImage.getHeight() + 10, width, height, null);
        TextMenu.setText(string);
    }
}
