/*
 * Checks GameScreen.rank, which places a score among those already stored and returns its place
 * counted from 1, each time on a screen set up over the held game.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameScreenTest {
    private static GameScreen loaded() throws Exception {
        GameMIDlet midlet = Host.hold();
        GameScreen screen = new GameScreen();
        screen.init(midlet, midlet.menuScreen, midlet.canvas);
        return screen;
    }

    @Test
    public void ranksHighestFirstBelowEqualTotals() throws Exception {
        GameScreen screen = loaded();
        assertEquals(1, screen.rank(0, new int[]{500}, null));
        assertEquals(2, screen.rank(0, new int[]{300}, null));
        // An equal total goes below the one already stored, so the second 300 comes third.
        assertEquals(3, screen.rank(0, new int[]{300}, null));
        assertEquals(2, screen.rank(0, new int[]{400}, null));
        for (int place = 5; place <= 8; ++place) {
            assertEquals(place, screen.rank(0, new int[]{100}, null));
        }
        assertEquals(9, screen.rank(0, new int[]{100}, null));
    }

    @Test
    public void tableIsReadBackFromTheRecordStore() throws Exception {
        assertEquals(1, loaded().rank(0, new int[]{100000}, null));
        // A fresh screen still sees the 100000 stored just before, so 99999 comes second.
        assertEquals(2, loaded().rank(0, new int[]{99999}, null));
    }
}
