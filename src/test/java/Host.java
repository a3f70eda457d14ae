import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host, on the tests' own class loader so that tests
 * see the game's classes and statics. Each test class runs in a JVM of its own.
 */
final class Host {
    static GameMIDlet start() throws Exception {
        if (GameMIDlet.getInstance() == null) {
            Headless.main(new String[]{"--usesystemclassloader", "--quiet", "ExtremeAirSnowboarding3D"});
        }
        waitFor(() -> GameMIDlet.getInstance() != null && GameMIDlet.getInstance().canvas.midlet != null, 10000);
        return GameMIDlet.getInstance();
    }

    /**
     * Starts the game, once in a JVM, and holds its thread, so that a test drives the game's classes alone.
     */
    static GameMIDlet hold() throws Exception {
        GameMIDlet midlet = start();
        midlet.pauseApp();
        Thread.sleep(200);
        return midlet;
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(Condition condition, int millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
