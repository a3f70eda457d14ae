import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * A whole timed run through GameWorld, as ExtremeAirSnowboarding3D drives it: goals dialog, 5 s
 * countdown, 30 s of riding with scripted jumps and grabs, the fall, then the results dialog.
 */
public class RunTest {
    @Test
    public void scriptedRunEndsWithScoreAndRank() throws Exception {
        Host.hold();
        RecordStorage.setStage(5);
        RecordStorage.setIntValue(8, 3);
        GameWorld world = new GameWorld();
        for (int step = 0; !world.loadStep(step); ++step) {
        }
        world.reset();
        Graphics graphics = Image.createImage(GameMIDlet.screenWidth, GameMIDlet.screenHeight).getGraphics();
        String results = null;
        int total = -1;
        // Riding time, counted from the goals dialog's closing; 50 ms frames.
        int riding = -1;
        for (int frame = 0; frame < 1000 && !world.finished; ++frame) {
            world.update(50);
            world.paint(graphics);
            if (world.gameOver && results == null) {
                results = TextMenu.savedText;
                total = LevelState.getScore() + LevelState.getMultiplierBonus();
            }
            // The run's dialog is a saved panel until it is closed.
            if (TextMenu.hasSavedPanel) {
                world.keyPressed(-5, 8);
            } else if (riding >= 0) {
                // Every 1.5 s: jump, grab in the air, let go before landing.
                int t = (riding += 50) % 1500;
                if (t == 0) {
                    world.keyPressed(-5, 8);
                } else if (t == 100) {
                    world.keyPressed(49, 0);
                } else if (t == 300) {
                    world.keyReleased(49, 0);
                }
            } else if (frame > 0) {
                riding = 0;
            }
        }
        assertTrue(world.finished);
        assertNotNull(results);
        assertTrue(LevelState.getScore() > 0);
        assertTrue(results, results.contains(ResourceLoader.getText(13, new String[]{"" + total})));
        // The MIDlet's empty high-score table ranks any score first.
        assertTrue(results, results.contains(ResourceLoader.getString(34)));
    }
}
