/*
 * Drives one shared MenuScreen as a player would: show opens it, handleKeyAction moves the
 * highlight and fires, and processPendingScreen carries out the chosen entry. The effects are read
 * back from RecordStorage as the stage, the screen and int values. Each test starts from extra
 * value 7 at 1 and stage 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menu's entries as a player reaches them: keys move and choose, processPendingScreen
 * carries the choice out.
 */
public class MenuScreenTest {
    /**
     * Built once for the class, so whatever it keeps between show calls carries over from one test
     * to the next.
     */
    private static MenuScreen menu;

    @BeforeClass
    public static void host() throws Exception {
        menu = new MenuScreen(Host.hold().canvas);
    }

    @Before
    public void noRunPaused() {
        RecordStorage.setExtraValue(7, 1);
        RecordStorage.setStage(0);
    }

    // Opens the menu as show(from) does, moves down (or up) and chooses with fire.
    private static void choose(int from, int moves) {
        menu.show(from);
        menu.refreshScreen();
        for (int i = 0; i < Math.abs(moves); ++i) {
            // A positive count presses key 6 that many times and a negative count presses key 1. A
            // count of zero only fires on the entry the menu opens on.
            menu.handleKeyAction(0, moves > 0 ? 6 : 1);
        }
        menu.handleKeyAction(0, 8);
        menu.processPendingScreen();
    }

    @Test
    public void newGameStartsTheTimedRun() {
        RecordStorage.setIntValue(7, 1);
        choose(1, 0);
        assertEquals(0, RecordStorage.getIntValue(7));
        assertEquals(3, RecordStorage.getIntValue(8));
        assertEquals(5, RecordStorage.getStage());
        assertEquals(1, RecordStorage.getScreen());
    }

    @Test
    public void continueLeadsOnlyWhileARunIsPaused() {
        RecordStorage.setExtraValue(7, 0);
        RecordStorage.setIntValue(7, 0);
        // With extra value 7 at 0, the top entry sets int value 7 to 1 and still leads to stage 5.
        choose(1, 0);
        assertEquals(1, RecordStorage.getIntValue(7));
        assertEquals(5, RecordStorage.getStage());
        RecordStorage.setExtraValue(7, 1);
        choose(1, 2);
        assertEquals(2, RecordStorage.getScreen());
    }

    @Test
    public void movingStopsAtBothEnds() {
        choose(1, -3);
        assertEquals(5, RecordStorage.getStage());
        choose(1, 20);
        assertEquals(13, RecordStorage.getStage());
    }

    @Test
    public void showTwoKeepsTheEntryLastChosenAndShowOneDoesNot() {
        choose(1, 3);
        assertEquals(2, RecordStorage.getStage());
        RecordStorage.setStage(0);
        choose(2, 0);
        assertEquals(2, RecordStorage.getStage());
        choose(1, 0);
        assertEquals(5, RecordStorage.getStage());
    }

    @Test
    public void soundEntryTogglesSettingThree() {
        RecordStorage.setIntValue(3, 0);
        // One move down reaches the entry that flips int value 3. show(2) reopens on that entry,
        // so the second fire flips it back to 0.
        choose(1, 1);
        assertEquals(1, RecordStorage.getIntValue(3));
        choose(2, 0);
        assertEquals(0, RecordStorage.getIntValue(3));
    }
}
