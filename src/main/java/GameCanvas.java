/*
 * A full-screen canvas that forwards painting, key events and visibility changes to GameMIDlet,
 * and draws its own two soft-key labels over each frame. Each command type goes to the left or
 * right slot. Presses of key codes -6 and -7 fire the slot's command instead of reaching the
 * MIDlet's key handler, and their repeats and releases are dropped. setActive, hideNotify and
 * showNotify share the paused and suppressResume flags. Throwables in the canvas callbacks are
 * swallowed.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements CommandListener {
    /**
     * Must be set before the canvas is shown or setActive is called, because every callback goes
     * through it.
     */
    public GameMIDlet midlet = null;
    /**
     * Set by setActive(true) so that the showNotify caused by setCurrent skips resumeGame once;
     * that showNotify clears it again.
     */
    private boolean suppressResume = false;
    /**
     * While true, hiding the canvas does not call pauseApp.
     */
    private boolean paused = false;
    private Command leftCommand = null;
    private Command rightCommand = null;
    private Image leftIcon = null;
    private Image rightIcon = null;
    private Font font;

    public GameCanvas() {
        // False keeps key events flowing to keyPressed and the other key callbacks.
        super(false);
        this.setFullScreenMode(true);
        this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    public final void paint(Graphics g) {
        try {
            // The frame is drawn first, so the soft keys sit on top. If paintFrame throws, the
            // soft keys are skipped for that frame.
            this.midlet.paintFrame(g);
            this.drawSoftKeys(g);
        } catch (Throwable e) {
        }

    }

    protected final void keyPressed(int keyCode) {
        try {
            // -6 and -7 are the left and right soft keys
            if (keyCode == -6) {
                if (this.leftCommand != null) {
                    this.midlet.commandAction(this.leftCommand);
                }
            } else if (keyCode == -7) {
                if (this.rightCommand != null) {
                    this.midlet.commandAction(this.rightCommand);
                }
            } else {
                this.midlet.keyPressed(keyCode);
            }
        } catch (Throwable e) {
        }

    }

    /**
     * Soft-key repeats are not forwarded, so holding a soft key fires its command only once.
     */
    protected final void keyRepeated(int keyCode) {
        try {
            if (keyCode != -6 && keyCode != -7) {
                this.midlet.keyRepeated(keyCode);
            }
        } catch (Throwable e) {
        }

    }

    protected final void keyReleased(int keyCode) {
        try {
            if (keyCode != -6 && keyCode != -7) {
                this.midlet.keyReleased(keyCode);
            }
        } catch (Throwable e) {
        }

    }

    /**
     * Skipped after setActive(false), so the MIDlet is not paused twice.
     */
    protected final void hideNotify() {
        try {
            if (!this.paused) {
                this.midlet.pauseApp();
            }
        } catch (Throwable e) {
        }

    }

    protected final void showNotify() {
        try {
            if (this.suppressResume) {
                this.suppressResume = false;
            } else {
                this.midlet.resumeGame();
            }
        } catch (Throwable e) {
        }

    }

    /**
     * Clears paused and sets suppressResume before setCurrent, so the showNotify that follows only
     * consumes the flag.
     */
    public final void setActive(boolean active) {
        if (active) {
            this.paused = false;
            this.suppressResume = true;
            Display.getDisplay(this.midlet).setCurrent(this);
        } else {
            this.paused = true;
        }

    }

    /**
     * Each command type maps to one slot, and a new command replaces the slot's previous command
     * and icon. With a null icon, the label is drawn as text.
     */
    public final void addSoftkey(Command command, Image icon) {
        switch (command.getCommandType()) {
            case Command.SCREEN:
            case Command.OK:
            case Command.HELP:
            case Command.ITEM:
                this.leftCommand = command;
                this.leftIcon = icon;
                break;
            case Command.BACK:
            case Command.CANCEL:
            case Command.STOP:
            case Command.EXIT:
                this.rightCommand = command;
                this.rightIcon = icon;
                return;
        }

    }

    /**
     * Only the type is checked, so any command of the same side clears the slot. GameScreen relies
     * on this by passing a fresh OK command.
     */
    public final void removeSoftkey(Command command) {
        switch (command.getCommandType()) {
            case Command.SCREEN:
            case Command.OK:
            case Command.HELP:
            case Command.ITEM:
                this.leftCommand = null;
                this.leftIcon = null;
                break;
            case Command.BACK:
            case Command.CANCEL:
            case Command.STOP:
            case Command.EXIT:
                this.rightCommand = null;
                this.rightIcon = null;
                return;
        }

    }

    /**
     * The clip covers a bottom strip of font height + 6 pixels. With a 12-pixel font it starts 18
     * pixels above the bottom. The clip stays set after return.
     */
    private void drawSoftKeys(Graphics graphics) {
        int y = GameMIDlet.screenHeight - 2;
        graphics.setClip(0, GameMIDlet.screenHeight - (this.font.getHeight() + 2 + 4), GameMIDlet.screenWidth, this.font.getHeight() + 2 + 4);
        graphics.setFont(this.font);
        if (this.leftCommand != null) {
            if (this.leftIcon != null) {
                graphics.drawImage(this.leftIcon, 2, y, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                int textY = y - 1;
                // Black outline, then the white label on top
                graphics.setColor(0);
                graphics.drawString(this.leftCommand.getLabel(), 2, textY, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(this.leftCommand.getLabel(), 3, textY - 1, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(this.leftCommand.getLabel(), 4, textY, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(this.leftCommand.getLabel(), 3, textY + 1, Graphics.BOTTOM | Graphics.LEFT);
                graphics.setColor(16777215);
                graphics.drawString(this.leftCommand.getLabel(), 3, textY, Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        if (this.rightCommand != null) {
            if (this.rightIcon != null) {
                graphics.drawImage(this.rightIcon, GameMIDlet.screenWidth - 2, y, Graphics.BOTTOM | Graphics.RIGHT);
            } else {
                // Mirrors the left label, anchored 2 pixels in from the right edge.
                int textX = GameMIDlet.screenWidth - 2;
                int textY = y - 1;
                graphics.setColor(0);
                graphics.drawString(this.rightCommand.getLabel(), textX - 1, textY, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawString(this.rightCommand.getLabel(), textX, textY - 1, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawString(this.rightCommand.getLabel(), textX + 1, textY, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawString(this.rightCommand.getLabel(), textX, textY + 1, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.setColor(16777215);
                graphics.drawString(this.rightCommand.getLabel(), textX, textY, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }

    }

    /**
     * The displayable is ignored; the command goes straight to the MIDlet.
     */
    public final void commandAction(Command command, Displayable displayable) {
        this.midlet.commandAction(command);
    }
}
