import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Chains, payouts, goals and bonuses of LevelState. Scores are fixed point: raw >> 8 is shown.
 */
public class LevelStateTest {
    @Before
    public void strings() {
        ResourceLoader.setLanguage(0);
    }

    /**
     * The event starts, is held for heldMs, then ends, as one trick.
     */
    private static void trick(int event, int heldMs) {
        LevelState.onEvent(event);
        LevelState.drain(heldMs);
        LevelState.commitEvent();
    }

    @Test
    public void differentTricksChainAndPayStreakTimesPending() {
        LevelState.startLevel(19);
        trick(7, 100);
        assertEquals(10000, LevelState.getTension());
        // The same trick again builds pending but neither tension nor streak.
        trick(7, 100);
        assertEquals(10000, LevelState.getTension());
        trick(10, 100);
        assertEquals(26384, LevelState.getTension());
        // pending 2000 + 2000 + 3300; tension runs out after 26384 / 8 = 3298 ms.
        LevelState.drain(3290);
        assertEquals(0, LevelState.getScore());
        LevelState.drain(10);
        assertEquals(0, LevelState.getTension());
        // Shift binds looser than *, so this is (2 * 7300) >> 8 = 57.
        assertEquals(2 * 7300 >> 8, LevelState.getScore());
        assertEquals(ResourceLoader.getText(56, new String[]{"2"}), LevelState.getMessage(0));
    }

    @Test
    public void chainPaysWhenTensionLandsOnZero() {
        LevelState.startLevel(19);
        trick(8, 100);
        // 10000 / 8 = 1250 ms exactly.
        LevelState.drain(1000);
        LevelState.drain(250);
        assertEquals(0, LevelState.getTension());
        // 2000 >> 8 = 7.
        assertEquals(2000 >> 8, LevelState.getScore());
    }

    @Test
    public void levelEightGoalsCompleteAndFinishPaysTheRunningChain() {
        byte[] levels = {2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
        LevelState.setData(levels, null);
        LevelState.startLevel(8);
        for (int i = 0; i < 10; ++i) {
            // Events 7 and 8 alternate, so no trick repeats the one before and the chain keeps
            // growing.
            trick(7 + i % 2, 10);
        }
        // A rail of 25.6 s at 10 per ms is the 1000 points of the score goal.
        LevelState.pushRail(20);
        // 25600 ms * 10 = 256000 raw, 256000 >> 8 = 1000 shown.
        trick(14, 25600);
        assertFalse(LevelState.checkAllGoals());
        LevelState.onEvent(16);
        assertTrue(LevelState.checkAllGoals());
        assertTrue(LevelState.getStatusText().endsWith(ResourceLoader.getString(110)));
        // Ten different tricks in a row, 200 pending each, still unpaid when the level ends.
        LevelState.finishLevel();
        assertEquals(0, LevelState.getTension());
        // + binds tighter than >>: 276000 >> 8 = 1078.
        assertEquals(256000 + 10 * 2000 >> 8, LevelState.getScore());
        assertEquals(0, levels[0]);
    }

    @Test
    public void varietyBonusFollowsTheTwoRarestTricks() {
        LevelState.startLevel(19);
        // 26110 raw: each tier's share stays clear of a whole point, whatever float rounding.
        trick(14, 2611);
        int[] tier = {0, 5, 5, 5, 5, 10, 10, 10, 15, 15, 15, 15, 15, 15, 20, 20, 20, 20, 20, 25};
        for (int rounds = 0; rounds < tier.length; ++rounds) {
            assertEquals("after " + rounds, tier[rounds], LevelState.getMultiplierBonus());
            // Each round adds one of each of events 7 to 11, so all five counts stay equal to the
            // round number.
            for (int event = 7; event <= 11; ++event) {
                trick(event, 0);
            }
        }
        // Counts 12, 3, 9, 6, 9: (3 + 6) >> 1 = 4 is the 5 % tier.
        LevelState.startLevel(19);
        trick(14, 2611);
        int[] counts = {12, 3, 9, 6, 9};
        for (int i = 0; i < counts.length; ++i) {
            for (int n = 0; n < counts[i]; ++n) {
                trick(7 + i, 0);
            }
        }
        assertEquals(5, LevelState.getMultiplierBonus());
    }

    @Test
    public void bonusTableKeepsEachScoreWithItsRound() throws Exception {
        GameMIDlet midlet = Host.hold();
        GameScreen ranker = new GameScreen();
        ranker.init(midlet, midlet.menuScreen, midlet.canvas);
        // The bonus table is ranked through this GameScreen.
        LevelState.setData(new byte[10], ranker);
        // Round 1 scores nothing, round 2 a chain of two tricks, round 3 one trick.
        int[] tricks = {0, 2, 1};
        String table = null;
        for (int round = 1; round <= 3; ++round) {
            // Each round plays its own level: 20, 21, 22.
            LevelState.startLevel(19 + round);
            for (int i = 0; i < tricks[round - 1]; ++i) {
                trick(7 + i, 100);
            }
            LevelState.finishLevel();
            LevelState.getStatusText();
            // Asked again, the text is the table, highest first.
            table = LevelState.getStatusText();
        }
        // Round 2: two tricks of 2000 pending at streak 2, 8000 >> 8 = 31; round 3: 2000 >> 8 = 7.
        int[] scores = {0, 2 * 4000 >> 8, 2000 >> 8};
        for (int round = 1; round <= 3; ++round) {
            String entry = ResourceLoader.getText(114, new String[]{"" + round}) + ": " + scores[round - 1];
            assertTrue(table, table.contains(entry));
        }
    }
}
