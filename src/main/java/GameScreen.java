/*
 * The table count and each table's column count come from the MIDlet's score columns. Values are
 * read as ints in table, entry, column order, and rank writes every table back in that same order.
 * The Back command only sets a flag, and processPendingScreen later performs the navigation,
 * outside the command callback.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The high-score tables: eight entries each, highest first, one value per column of the MIDlet's
 * level table. They are kept in the "HighScores" record store.
 */
public final class GameScreen implements GameState {
    /**
     * This count fixes the stored layout, so changing it misaligns records saved earlier.
     */
    private static final int ENTRIES = 8;
    private GameMIDlet midlet;
    private MenuScreen menuScreen;
    private GameCanvas canvas;
    /**
     * Indexed as table, entry, column.
     */
    private int[][][] tables;
    private Command backCommand;
    private boolean backPending;
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    public final void init(GameMIDlet midlet, MenuScreen menuScreen, GameCanvas canvas) {
        this.midlet = midlet;
        this.menuScreen = menuScreen;
        this.canvas = canvas;
        // Here only the array lengths matter; paintScreen uses the values as column widths in
        // pixels.
        int[][] columns = midlet.getScoreColumns();
        this.tables = new int[columns.length][ENTRIES][];
        DataInputStream in = RecordStorage.openRecordInput("HighScores");
        for (int t = 0; t < this.tables.length; ++t) {
            for (int i = 0; i < ENTRIES; ++i) {
                this.tables[t][i] = new int[columns[t].length];
                // With no stored record, in is null and every value stays 0. A failed read leaves
                // that value at 0 and the next read is still tried.
                for (int c = 0; in != null && c < columns[t].length; ++c) {
                    try {
                        this.tables[t][i][c] = in.readInt();
                    } catch (Exception e) {
                    }
                }
            }
        }
        RecordStorage.closeRecords();
    }

    /**
     * Puts the values in at their place, below equal ones, and saves the tables. Returns the
     * 1-based place, or ENTRIES + 1 when the values do not enter.
     */
    public final int rank(int table, int[] values, String name) {
        int[][] entries = this.tables[table];
        int place = 0;
        // Only column 0 decides the place, and equal scores stay above the new one. Example: with
        // 500, 300, 300, 100, a new 300 stops at index 3 and gets place 4.
        while (place < ENTRIES && entries[place][0] >= values[0]) {
            ++place;
        }
        if (place < ENTRIES) {
            // Shifts the lower entries down one slot and drops the last. When the place is the
            // final slot, zero entries move.
            System.arraycopy(entries, place, entries, place + 1, ENTRIES - 1 - place);
            entries[place] = new int[values.length];
            System.arraycopy(values, 0, entries[place], 0, values.length);
            // Rewrites the whole store, not just the changed table.
            DataOutputStream out = RecordStorage.openRecordOutput("HighScores");
            try {
                for (int t = 0; t < this.tables.length; ++t) {
                    for (int i = 0; i < ENTRIES; ++i) {
                        for (int c = 0; c < this.tables[t][i].length; ++c) {
                            out.writeInt(this.tables[t][i][c]);
                        }
                    }
                }
            } catch (Exception e) {
            }
            RecordStorage.closeRecords();
        }
        return place + 1;
    }

    public final void refreshScreen() {
        if (this.backCommand == null) {
            // Created once and then reused, so the identity check in handleCommand keeps matching.
            this.backCommand = new Command(ResourceLoader.getString(124), Command.BACK, 1);
        }
        this.canvas.addSoftkey(this.backCommand, null);
        // Only Back is offered, so the left soft key left by the menu is cleared.
        this.canvas.removeSoftkey(new Command("", Command.OK, 1));
    }

    /**
     * Navigates back to the menu outside the command callback, removing Back first.
     */
    public final void processPendingScreen() {
        if (this.backPending) {
            this.backPending = false;
            this.canvas.removeSoftkey(this.backCommand);
            this.menuScreen.show(2);
        }
    }

    public final void update(int frameTime, int time) {
    }

    /**
     * A title, then the places of table 0, each value right-aligned in its column.
     */
    public final void paintScreen(Graphics graphics, boolean fullRepaint) {
        int[] widths = this.midlet.getScoreColumns()[0];
        int width = 0;
        for (int c = 0; c < widths.length; ++c) {
            width += widths[c];
        }
        // Centers the columns. Example: widths 60 and 40 on a 176-pixel screen give x = 38.
        int x = GameMIDlet.screenWidth - width >> 1;
        int height = this.font.getHeight() + 2;
        int y = GameMIDlet.screenHeight / 4;
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        graphics.setFont(this.font);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(ResourceLoader.getString(80), GameMIDlet.screenWidth >> 1, y - height - 4, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < ENTRIES; ++i) {
            graphics.drawString((i + 1) + ".", x, y + i * height, Graphics.TOP | Graphics.LEFT);
            int right = x;
            for (int c = 0; c < widths.length; ++c) {
                // Right edges accumulate, so each value ends at the sum of the widths so far.
                right += widths[c];
                graphics.drawString(this.midlet.formatValue(0, c, this.tables[0][i][c]), right, y + i * height, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    public final void handleKeyAction(int keyCode, int action) {
    }

    public final void handleKeyReleased(int keyCode, int action) {
    }

    public final void handleCommand(Command command) {
        if (command == this.backCommand) {
            this.backPending = true;
        }
    }
}
