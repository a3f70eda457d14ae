import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * A screen that GameMIDlet drives each frame once setup and loading are over. A change of screen
 * requested inside processPendingScreen gives the new screen its refreshScreen.
 */
public interface GameState {
    /**
     * Carries out input the handlers stored; MenuScreen changes screen only here.
     */
    void processPendingScreen();

    /**
     * Rebuilds the screen's text box and soft keys when it becomes current.
     */
    void refreshScreen();

    /**
     * The per-frame update, after the previous frame was painted.
     */
    void update(int frameTime, int time);

    void paintScreen(Graphics graphics, boolean fullRepaint);

    /**
     * A key press with its game action.
     */
    void handleKeyAction(int keyCode, int action);

    /**
     * A key release with its game action.
     */
    void handleKeyReleased(int keyCode, int action);

    /**
     * A soft key's command.
     */
    void handleCommand(Command command);
}
