import java.awt.Graphics2D;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the game in MicroEmulator's headless host, on the tests' own class loader so that tests
 * see the game's classes and statics. Each test class runs in a JVM of its own.
 */
final class Host {
    static GameMIDlet start() throws Exception {
        if (GameMIDlet.getInstance() == null) {
            // Skipped when the game already runs, so a second start in one JVM reuses the first
            // MIDlet.
            Headless.main(new String[]{"--usesystemclassloader", "--quiet", "ExtremeAirSnowboarding3D"});
        }
        // The instance alone is not enough: tests use the canvas, so this also waits for it to be
        // tied to the MIDlet, for at most 10 s.
        waitFor(() -> GameMIDlet.getInstance() != null && GameMIDlet.getInstance().canvas.midlet != null, 10000);
        return GameMIDlet.getInstance();
    }

    /**
     * Starts the game, once in a JVM, and holds its thread, so that a test drives the game's classes alone.
     */
    static GameMIDlet hold() throws Exception {
        GameMIDlet midlet = start();
        // The sleep gives the game's thread time to settle into the pause before the test drives
        // the same classes.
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
            // Checked only after the condition fails, so a condition that already holds never
            // times out.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /**
     * The row, counted from the top of a box at y 0, whose text TextMenu draws in the menu's
     * highlight colour; -1 when none is.
     */
    static int highlightedRow() {
        int width = GameMIDlet.screenWidth;
        int height = GameMIDlet.screenHeight;
        Image image = Image.createImage(width, height);
        TextMenu.paint(image.getGraphics());
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        // The menu's style gives the highlight colour (4) and the face, style and size of its font
        // (0 to 2).
        int[] style = new MenuScreen(null).getStyle();
        for (int i = 0; i < pixels.length; ++i) {
            // getRGB gives ARGB, so alpha is masked off before comparing.
            if ((pixels[i] & 0xFFFFFF) == style[4]) {
                // 4 is the box's top margin and each row is the font height plus 2: with a
                // 12-pixel font, a pixel at y 32 is row (32 - 4) / 14 = 2.
                return (i / width - 4) / (Font.getFont(style[0], style[1], style[2]).getHeight() + 2);
            }
        }
        return -1;
    }

    /** A screen-sized Graphics that also adds each string drawn on it to drawn, in order. */
    static Graphics recorder(List<String> drawn) {
        J2SEMutableImage image = new J2SEMutableImage(GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        Graphics2D awt = (Graphics2D) image.getImage().getGraphics();
        awt.setClip(0, 0, image.getWidth(), image.getHeight());
        return new J2SEDisplayGraphics(awt, image) {
            public void drawString(String text, int x, int y, int anchor) {
                drawn.add(text);
                // Still draws, so the picture is the same as without recording.
                super.drawString(text, x, y, anchor);
            }
        };
    }
}
