import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * A whole timed run through GameWorld, as ExtremeAirSnowboarding3D drives it: goals dialog, 5 s
 * countdown, 30 s of riding with scripted jumps and grabs, the fall, then the results dialog.
 */
public class RunTest {
    private static GameWorld loaded() throws Exception {
        Host.hold();
        RecordStorage.setStage(5);
        // The stage and setting 8 a new game sets from the menu.
        RecordStorage.setIntValue(8, 3);
        GameWorld world = new GameWorld();
        // loadStep returns true once loading is done.
        for (int step = 0; !world.loadStep(step); ++step) {
        }
        world.reset();
        return world;
    }

    @Test
    public void scriptedRunEndsWithScoreAndRank() throws Exception {
        GameWorld world = loaded();
        Graphics graphics = Image.createImage(GameMIDlet.screenWidth, GameMIDlet.screenHeight).getGraphics();
        String results = null;
        int total = -1;
        // Riding time, counted from the goals dialog's closing; 50 ms frames.
        int riding = -1;
        // 1000 frames of 50 ms, 50 s, is the cap on the whole run and its dialogs.
        for (int frame = 0; frame < 1000 && !world.finished; ++frame) {
            world.update(50);
            world.paint(graphics);
            // Taken on the first game-over frame; total adds the variety bonus, as the results
            // text shows it.
            if (world.gameOver && results == null) {
                results = TextMenu.savedText;
                total = LevelState.getScore() + LevelState.getMultiplierBonus();
            }
            // The run's dialog is a saved panel until it is closed.
            if (TextMenu.hasSavedPanel) {
                // Key code -5 with game action 8, FIRE, closes the dialog.
                world.keyPressed(-5, 8);
            } else if (riding >= 0) {
                // Every 1.5 s: jump, grab in the air, let go before landing.
                int t = (riding += 50) % 1500;
                if (t == 0) {
                    world.keyPressed(-5, 8);
                } else if (t == 100) {
                    // 49 is the key code of the 1 key.
                    world.keyPressed(49, 0);
                } else if (t == 300) {
                    world.keyReleased(49, 0);
                }
            } else if (frame > 0) {
                // Riding time starts once no dialog is open after the first frame.
                riding = 0;
            }
        }
        assertTrue(world.finished);
        assertNotNull(results);
        assertTrue(LevelState.getScore() > 0);
        assertTrue(results, results.contains(ResourceLoader.getText(13, new String[]{"" + total})));
        // The MIDlet's empty high-score table ranks any score first.
        assertTrue(results, results.contains(ResourceLoader.getString(34)));
        // The run's one goal is met at its end.
        assertTrue(results, results.startsWith(ResourceLoader.getString(15)));

        // Credits after the run thank the player; after a new game they show the credits again.
        ExtremeAirSnowboarding3D midlet = (ExtremeAirSnowboarding3D) GameMIDlet.getInstance();
        Field field = ExtremeAirSnowboarding3D.class.getDeclaredField("world");
        field.setAccessible(true);
        // The private field is set so paintScreen draws the credits for this run.
        field.set(midlet, world);
        RecordStorage.setStage(11);
        assertTrue(ResourceLoader.getString(129).startsWith(firstLine(midlet)));
        world.reset();
        assertTrue(ResourceLoader.getString(127).startsWith(firstLine(midlet)));
    }

    private static String firstLine(ExtremeAirSnowboarding3D midlet) {
        List<String> drawn = new ArrayList<>();
        midlet.paintScreen(Host.recorder(drawn), true);
        return drawn.get(0);
    }

    @Test
    public void bottomMessageWrapsKeepingEveryLetter() throws Exception {
        GameWorld world = loaded();
        ResourceLoader.setLanguage(0);
        LevelState.startLevel(19);
        // A rail, then a kicker: "Rail to kicker!" at the bottom, five characters a line.
        LevelState.onEvent(14);
        LevelState.commitEvent();
        LevelState.onEvent(13);
        String message = LevelState.getMessage(1);
        int width = GameMIDlet.screenWidth;
        // The bottom message gets 37 % of its own width.
        GameMIDlet.screenWidth = Font.getFont(32, 0, 0).stringWidth(message) * 37 / 100;
        List<String> drawn = new ArrayList<>();
        world.paint(Host.recorder(drawn));
        // Restored at once so later painting sees the true width.
        GameMIDlet.screenWidth = width;
        // "kicker!" has no space in its line, though "to " stands before it: a hard break.
        assertEquals(Arrays.asList("Rail", "to", "kicke", "r!"), drawn.subList(drawn.size() - 4, drawn.size()));
    }
}
