/**
 * Creates a new canvas, MIDI player or screen instance on each call.
 */
public final class Factory {
    public static final GameCanvas createCanvas() {
        return new GameCanvas();
    }

    public static final MidiPlayer createMidiPlayer() {
        return new MidiPlayer();
    }

    public static final GameScreen createScreen() {
        return new GameScreen();
    }
}
