/*
 * Abstract MIDlet base that owns the canvas, sound player, menu screen and game screen, and runs
 * the thread that drives every frame. While setupActive is set, run calls updateMenuState and
 * paintMenu to go through the language choice, the sound question and the subclass's loading
 * phases. After that, each frame asks selectActiveScreen which GameState the screen code in
 * RecordStorage names, lets it process pending requests, updates it once a paint has happened, and
 * repaints. Canvas key and command events go to the active screen, or to the setup flow when no
 * screen is active. On quitting, the chosen language is saved to the settings record.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Base MIDlet that runs one game thread: it first drives the language and sound setup flow and the
 * loading phases, then hands each frame to the screen selected by the screen code.
 */
public abstract class GameMIDlet extends MIDlet implements Runnable, GameState {
    /**
     * Milliseconds since the last resetTiming, summed from raw deltas that are not capped. It is
     * passed to screens as their time value.
     */
    private int elapsedTime = -1;
    private long lastFrameTime = -1L;
    private int sampleIndex = -1;
    /**
     * A ring of the last 8 capped frame durations. smoothedFrameTime holds their running sum.
     */
    private int[] frameTimes;
    private int smoothedFrameTime = -1;
    private GameState currentScreen;
    protected GameCanvas canvas;
    protected MidiPlayer soundPlayer;
    protected MenuScreen menuScreen;
    protected GameScreen gameScreen;
    private boolean quitting;
    private boolean started;
    private boolean destroying;
    private boolean paused;
    private boolean resourcesFreed;
    private boolean fullRepaint;
    /**
     * True only while repaintCanvas is inside its repaint calls. paintFrame ignores any paint that
     * arrives outside that window.
     */
    public boolean repainting;
    /**
     * Set by paintFrame and cleared by run after an update, so the current screen is updated at
     * most once per completed paint.
     */
    private boolean painted;
    /**
     * Starts true and becomes false only when no settings record exists, which makes setup show
     * the language list.
     */
    private boolean languageStored = true;
    private boolean setupActive;
    /**
     * Setup state: -1 to load images, 1 for the language list, 2 for the sound question, 3 for the
     * loading phases. It returns to -1 when setup ends.
     */
    public int menuState = -1;
    /**
     * The last softkey command seen during setup. updateMenuState reads it on the next frame and
     * clears it.
     */
    private Command pendingCommand;
    private boolean soundQuestionShown;
    private Command selectCommand;
    private Command backCommand;
    private int languageCount;
    String[] selectLabels;
    private boolean languageListLoaded;
    private Thread gameThread;
    public static int screenWidth;
    public static int screenHeight;
    private static GameMIDlet instance;

    /**
     * A Throwable anywhere in this constructor is caught and construction just stops, so fields
     * set after the failing step stay null.
     */
    public GameMIDlet() {
        instance = this;
        try {
            this.frameTimes = new int[8];
            this.resetTiming();
            this.canvas = Factory.createCanvas();
            screenWidth = this.canvas.getWidth();
            screenHeight = this.canvas.getHeight();
            this.soundPlayer = Factory.createMidiPlayer();
            // Sound stays off until the setup question is answered or the subclass turns it on.
            this.soundPlayer.setEnabled(false);
            this.menuScreen = new MenuScreen(this.canvas);
            DataInputStream dataInputStream;
            // A stored settings record supplies the chosen language. When no record exists,
            // languageStored becomes false, so the language list is shown; when one exists, it
            // stays true and that list is skipped.
            if ((dataInputStream = RecordStorage.openRecordInput("settings")) != null) {
                RecordStorage.setIntValue(2, dataInputStream.readInt());
                dataInputStream.close();
            } else {
                this.languageStored = false;
            }
            RecordStorage.closeRecords();
            ResourceLoader.init();
            // With only one language available, extra value 2 is set to 1.
            if (ResourceLoader.getLanguages().length == 1) {
                RecordStorage.setExtraValue(2, 1);
            }
            TextMenu.setStyle(this.menuScreen.getStyle());
            RecordStorage.setExtraValue(4, 1);
            this.gameScreen = Factory.createScreen();
            this.gameScreen.init(this, this.menuScreen, this.canvas);
            RecordStorage.setExtraValue(6, 1);
        }
        catch (Throwable throwable) {
            return;
        }
    }

    public static final GameMIDlet getInstance() {
        return instance;
    }

    private void releaseResources() {
        if (!this.resourcesFreed) {
            ResourceLoader.release();
            this.resourcesFreed = true;
        }
    }

    /**
     * A later call, after pauseApp, only resumes. The first call starts setup, loads progress,
     * attaches the canvas and starts the game thread.
     */
    protected final void startApp() {
        try {
            if (this.started) {
                this.resumeGame();
            } else {
                this.setupActive = true;
                this.loadProgress();
                this.canvas.midlet = this;
                this.canvas.setActive(true);
                this.gameThread = new Thread(this);
                this.gameThread.start();
                this.started = true;
            }
        }
        catch (Throwable throwable) {
            return;
        }
    }

    /**
     * Stops sound, sets paused so run skips its frames, and lets the subclass pause the world.
     */
    protected final void pauseApp() {
        try {
            this.soundPlayer.stopAndRelease();
            this.paused = true;
            this.pauseWorld();
        }
        catch (Throwable throwable) {
            return;
        }
    }

    /**
     * lastFrameTime is reset so the first delta after a pause does not include the time spent
     * paused. Music resumes only when menuState is -1, that is, outside the setup flow; during
     * setup the text menu is scrolled by 0 instead.
     */
    protected final void resumeGame() {
        try {
            if (this.menuState == -1) {
                this.resumeSound();
            }
            RecordStorage.backgroundEnabled = true;
            this.lastFrameTime = System.currentTimeMillis();
            this.paused = false;
            if (this.menuState != -1) {
                TextMenu.scroll(0);
            }
        }
        catch (Throwable throwable) {
            return;
        }
    }

    /**
     * Sets quitting and waits for run to finish, so run still saves the settings. destroying stops
     * run from calling notifyDestroyed itself.
     */
    protected final void destroyApp(boolean unconditional) {
        try {
            this.destroying = true;
            this.quitting = true;
            if (this.gameThread != null) {
                this.gameThread.join();
                this.gameThread = null;
            }
        }
        catch (Throwable throwable) {
            return;
        }
    }

    public final void run() {
        try {
            while (!this.quitting) {
                frame : {
                    int frameTime;
                    // While paused, the frame does nothing but sleep.
                    if (this.paused) break frame;
                    frameTime = this.measureFrameTime();
                    this.currentScreen = this.selectActiveScreen();
                    if (this.currentScreen != null) {
                        GameState gameState;
                        this.currentScreen.processPendingScreen();
                        // The pending screen request may change the screen code, so the screen is
                        // selected again; a new screen gets refreshScreen and fresh timing so its
                        // first delta is not stale.
                        if (this.currentScreen != (gameState = this.selectActiveScreen())) {
                            if (gameState != null) {
                                gameState.refreshScreen();
                                this.resetTiming();
                            }
                            this.currentScreen = gameState;
                        } else if (this.currentScreen == this.menuScreen) {
                            this.updateSound();
                        }
                        // The background is updated for every screen except this MIDlet, and the
                        // screen itself is updated only after the previous frame was painted.
                        if (!this.quitting && !this.paused) {
                            if (this.currentScreen != this) {
                                this.updateBackground(frameTime, this.elapsedTime);
                            }
                            if (this.painted) {
                                this.currentScreen.update(frameTime, this.elapsedTime);
                                this.painted = false;
                            }
                            this.repaintCanvas();
                        }
                        break frame;
                    }
                    // With no active screen and setup already over, the frame only sleeps.
                    if (!this.setupActive) break frame;
                    boolean repaintNeeded = this.updateMenuState(frameTime, this.elapsedTime);
                    if (!this.quitting && !this.paused && repaintNeeded) {
                        this.repaintCanvas();
                    }
                }
                try {
                    Thread.sleep(10);
                }
                catch (Exception exception) {}
            }
            // Quitting writes the language value 2 to the settings record, which the constructor
            // reads on the next launch.
            if (this.quitting) {
                this.soundPlayer.stopAndRelease();
                DataOutputStream dataOutputStream = RecordStorage.openRecordOutput("settings");
                dataOutputStream.writeInt(RecordStorage.getIntValue(2));
                dataOutputStream.close();
                RecordStorage.closeRecords();
                this.releaseResources();
                if (!this.destroying) {
                    this.notifyDestroyed();
                }
            }
        }
        catch (Throwable throwable) {
            return;
        }
    }

    /**
     * serviceRepaints blocks until the paint has run, so repainting is true for the whole of
     * paintFrame.
     */
    public final void repaintCanvas() {
        this.repainting = true;
        this.canvas.repaint();
        this.canvas.serviceRepaints();
        this.repainting = false;
    }

    /**
     * The background is painted under every screen except this MIDlet, and only while
     * backgroundEnabled is set. painted is set even when nothing was drawn.
     */
    public final void paintFrame(Graphics graphics) {
        if (!this.repainting) {
            return;
        }
        if (this.currentScreen != null) {
            if (this.currentScreen != this && RecordStorage.backgroundEnabled) {
                this.paintBackground(graphics);
            }
            this.currentScreen.paintScreen(graphics, this.fullRepaint);
        } else if (this.setupActive) {
            this.paintMenu(graphics);
        }
        this.painted = true;
    }

    /**
     * getGameAction can throw for some key codes; action then stays 0 and the key is still passed
     * on.
     */
    public final void keyPressed(int keyCode) {
        int action = 0;
        try {
            action = this.canvas.getGameAction(keyCode);
        }
        catch (Exception exception) {
        }
        if (this.currentScreen != null) {
            this.currentScreen.handleKeyAction(keyCode, action);
        } else if (this.setupActive) {
            this.handleMenuKey(keyCode, action);
        }
    }

    public final void keyRepeated(int keyCode) {
        if (this.currentScreen != null) {
            this.canvas.getGameAction(keyCode);
        }
    }

    /**
     * Releases go only to an active screen, never to the setup flow.
     */
    public final void keyReleased(int keyCode) {
        if (this.currentScreen != null) {
            this.currentScreen.handleKeyReleased(keyCode, this.canvas.getGameAction(keyCode));
        }
    }

    /**
     * During setup the command is stored for the next update. In state 3 it is also treated as the
     * 5 key with the FIRE action.
     */
    public final void commandAction(Command command) {
        if (this.currentScreen != null) {
            this.currentScreen.handleCommand(command);
        } else if (this.setupActive) {
            this.pendingCommand = command;
            if (this.menuState == 3) {
                this.handleMenuKey(Canvas.KEY_NUM5, Canvas.FIRE);
            }
        }
    }

    /**
     * Hooks the subclass supplies. loadProgress runs at first start, pauseWorld from pauseApp,
     * resumeSound from resumeGame, and updateState and paintPhase during setup state 3.
     */
    protected abstract void loadProgress();

    protected abstract void resumeSound();

    protected abstract void pauseWorld();

    protected abstract void loadImages();

    protected abstract void releaseImages();

    protected abstract boolean updateState(int frameTime, int time);

    protected abstract void paintPhase(Graphics graphics);

    protected abstract void paintBackground(Graphics graphics);

    protected abstract void updateBackground(int frameTime, int time);

    protected abstract void updateSound();

    public abstract int[][] getScoreColumns();

    public abstract String formatValue(int id, int param, int value);

    public abstract void handleKeyAction(int keyCode, int action);

    private void loadAssets() {
        this.loadImages();
    }

    private void releaseAssets() {
        this.releaseImages();
    }

    /**
     * Only states 1 and 3 react to keys. In state 1, 8 or DOWN moves down the list, 2 or UP moves
     * up, and 5 or FIRE picks the highlighted language.
     */
    private void handleMenuKey(int keyCode, int action) {
        switch (this.menuState) {
            case -1: {
                return;
            }
            case 0: {
                return;
            }
            case 1: {
                if (keyCode != Canvas.KEY_NUM8 && action != Canvas.DOWN) {
                    if (keyCode != Canvas.KEY_NUM2 && action != Canvas.UP) {
                        if (keyCode != Canvas.KEY_NUM5 && action != Canvas.FIRE) break;
                        this.pendingCommand = this.selectCommand;
                        break;
                    }
                    // At the top of the list, UP returns without any change.
                    if (RecordStorage.counter > 0) {
                        --RecordStorage.counter;
                        TextMenu.scroll(-1);
                    } else {
                        return;
                    }
                    // The Select softkey is rebuilt after each move so that its label is in the
                    // highlighted language.
                    this.canvas.removeSoftkey(this.selectCommand);
                    this.selectCommand = new Command(this.selectLabels[RecordStorage.counter], Command.OK, 1);
                    this.canvas.addSoftkey(this.selectCommand, null);
                    return;
                }
                // With 3 languages the counter stays within 0 to 2; DOWN at 2 returns without
                // change.
                if (RecordStorage.counter < this.languageCount - 1) {
                    ++RecordStorage.counter;
                    TextMenu.scroll(1);
                } else {
                    return;
                }
                this.canvas.removeSoftkey(this.selectCommand);
                this.selectCommand = new Command(this.selectLabels[RecordStorage.counter], Command.OK, 1);
                this.canvas.addSoftkey(this.selectCommand, null);
                return;
            }
            case 2: {
                return;
            }
            case 3: {
                // In state 3, keys go to the subclass, which treats them as requests to skip the
                // current phase.
                this.handleKeyAction(keyCode, action);
            }
        }
    }

    /**
     * Setup flow: -1 loads images and moves straight to 1, which is the language list; 2 asks
     * whether to enable sound; 3 runs the loading phases. The end of loading frees images and sets
     * screen 0 so the menu screen is picked up.
     */
    private boolean updateMenuState(int frameTime, int time) {
        boolean result = true;
        TextMenu.scroll(0);
        switch (this.menuState) {
            case -1: {
                this.loadAssets();
                this.menuState = 1;
                // The recursive call runs state 1 in the same frame, right after the images are
                // loaded.
                result = this.updateMenuState(frameTime, time);
                break;
            }
            case 1: {
                // A language read from the settings record skips the list and goes straight to the
                // sound question.
                if (this.languageStored) {
                    this.menuState = 2;
                    break;
                }
                if (!this.languageListLoaded) {
                    String[] stringArray = ResourceLoader.getLanguages();
                    this.languageCount = stringArray.length;
                    this.selectLabels = new String[this.languageCount];
                    for (int i = 0; i < this.languageCount; ++i) {
                        // Switches language to read each language's own word for Select, and leaves
                        // the last one active until a choice is made.
                        ResourceLoader.setLanguage(i);
                        this.selectLabels[i] = ResourceLoader.getString(69);
                    }
                    TextMenu.setupList(stringArray.length, null, -1, 1, 0, 0, screenWidth, screenHeight, null);
                    for (int i = 0; i < stringArray.length; ++i) {
                        TextMenu.setItem(i, null, stringArray[i], 0);
                    }
                    // The list opens on the default language, or on the first one when no default
                    // is reported.
                    RecordStorage.counter = ResourceLoader.getDefaultLanguage();
                    if (RecordStorage.counter == -1) {
                        RecordStorage.counter = 0;
                    }
                    this.selectCommand = new Command(this.selectLabels[RecordStorage.counter], Command.OK, 1);
                    this.canvas.addSoftkey(this.selectCommand, null);
                    TextMenu.scroll(0);
                    this.languageListLoaded = true;
                    break;
                }
                // Nothing happens until a command arrives.
                if (this.pendingCommand == null) break;
                if (this.pendingCommand == this.selectCommand) {
                    TextMenu.close();
                    this.canvas.removeSoftkey(this.selectCommand);
                    this.selectCommand = null;
                    ResourceLoader.setLanguage(RecordStorage.counter);
                    RecordStorage.setIntValue(2, RecordStorage.counter);
                    this.menuState = 2;
                }
                // Any command other than Select is dropped.
                this.pendingCommand = null;
                break;
            }
            case 2: {
                // The question softkeys and text are set up only once; later frames wait for a
                // command.
                if (!this.soundQuestionShown) {
                    this.selectCommand = new Command(ResourceLoader.getString(73), Command.OK, 1);
                    this.backCommand = new Command(ResourceLoader.getString(74), Command.CANCEL, 1);
                    this.canvas.addSoftkey(this.selectCommand, null);
                    this.canvas.addSoftkey(this.backCommand, null);
                    TextMenu.setupPanel(ResourceLoader.getImage(0), -1, 1, 0, 0, screenWidth, screenHeight, null);
                    TextMenu.setText(ResourceLoader.getString(75));
                    this.soundQuestionShown = true;
                    break;
                }
                if (this.pendingCommand == null) break;
                if (this.pendingCommand == this.selectCommand) {
                    // Value 3 becomes 0 for yes and 1 for no; updateSound and updateState read it.
                    // A command that is neither softkey still closes the question and moves on,
                    // leaving value 3 unchanged.
                    RecordStorage.setIntValue(3, 0);
                    if (this.soundPlayer != null) {
                        this.soundPlayer.setEnabled(true);
                    }
                } else if (this.pendingCommand == this.backCommand) {
                    RecordStorage.setIntValue(3, 1);
                    if (this.soundPlayer != null) {
                        this.soundPlayer.setEnabled(false);
                    }
                }
                TextMenu.close();
                this.canvas.removeSoftkey(this.selectCommand);
                this.canvas.removeSoftkey(this.backCommand);
                this.selectCommand = null;
                this.backCommand = null;
                this.menuState = 3;
                break;
            }
            case 3: {
                boolean running;
                // When updateState returns false, loading is over. Assets are released, setup ends
                // and screen 0 is set, so the next frame selects the menu screen.
                if (!(running = this.updateState(frameTime, time))) {
                    this.releaseAssets();
                    this.menuState = -1;
                    this.setupActive = false;
                    result = false;
                    RecordStorage.setScreen(0);
                    break;
                }
                result = running;
            }
        }
        return result;
    }

    /**
     * Paints the text menu in states 1 and 2, and the subclass's loading phases in state 3. State
     * -1 never reaches here, because it moves to state 1 within one update.
     */
    private void paintMenu(Graphics graphics) {
        switch (this.menuState) {
            case 0: {
                return;
            }
            case 1: {
                TextMenu.paint(graphics);
                return;
            }
            case 2: {
                TextMenu.paint(graphics);
                return;
            }
            case 3: {
                this.paintPhase(graphics);
            }
        }
    }

    /**
     * Seeds all 8 samples with 40 ms, so the average starts at 320 / 8 = 40 ms instead of climbing
     * up from zero.
     */
    protected final void resetTiming() {
        this.elapsedTime = 0;
        this.lastFrameTime = System.currentTimeMillis();
        this.sampleIndex = 0;
        for (int i = 0; i < 8; ++i) {
            this.frameTimes[i] = 40;
        }
        this.smoothedFrameTime = 320;
    }

    // returns the average of the last 8 frame durations, each capped at 500 ms
    private int measureFrameTime() {
        long now = System.currentTimeMillis();
        // For example, with every sample at 40 and one 900 ms frame, elapsedTime gains the full
        // 900, but the sample is capped to 500. The sum becomes 320 - 40 + 500 = 780, and the
        // result is 780 >> 3 = 97.
        int delta = (int)(now - this.lastFrameTime);
        this.elapsedTime += delta;
        this.lastFrameTime = now;
        if (delta > 500) {
            delta = 500;
        }
        this.smoothedFrameTime -= this.frameTimes[this.sampleIndex];
        this.smoothedFrameTime += delta;
        this.frameTimes[this.sampleIndex] = delta;
        // Masking with 7 wraps the index from 7 back to 0.
        this.sampleIndex = 7 & ++this.sampleIndex;
        return this.smoothedFrameTime >> 3;
    }

    /**
     * Maps the screen code to a screen: 0 is the menu, 1 is this MIDlet, 2 is the game screen, 4
     * sets quitting and gives null, and anything else keeps the current screen.
     */
    private GameState selectActiveScreen() {
        // During setup no screen is active, so run and the input handlers fall through to the
        // setup flow.
        if (this.setupActive) {
            return null;
        }
        switch (RecordStorage.getScreen()) {
            case 0: {
                return this.menuScreen;
            }
            case 1: {
                return this;
            }
            case 2: {
                return this.gameScreen;
            }
            case 4: {
                // quitting stops updates and repaints for the rest of this frame. run then leaves
                // its loop and saves the settings.
                this.quitting = true;
                break;
            }
            case 3: {
                return this.currentScreen;
            }
            default: {
                return this.currentScreen;
            }
        }
        return null;
    }
}
