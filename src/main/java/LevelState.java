/*
 * Keeps all scoring and goal progress for the level being played in static fields, so there is one
 * shared state and no instances. startLevel resets this state and loads the goal texts. During
 * play, onEvent opens an event and adds tension and streak, drain advances time to add pending
 * points or rail score and to let tension decay, and commitEvent closes the event into prevEvent.
 * When tension runs out, or at finishLevel, pending times streak is added to score; both are kept
 * scaled by 256. checkGoals marks goals after these steps, finishLevel stores level state, and
 * getStatusText builds the text, recording bonus-round scores as it goes.
 */
import java.io.DataOutputStream;

public final class LevelState {

    /**
     * Last committed event, or -1 after resetTracking; on level 15 commitEvent can also set it to
     * 17.
     */
    private static int prevEvent;

    /**
     * Event now open, set by onEvent and put back to -1 by commitEvent; drain chooses what to do
     * from this value.
     */
    private static int curEvent;

    private static int levelId;

    /**
     * One flag per entry of goalTexts, created in startLevel after loadGoals; indexes match the
     * goal numbers used in checkGoals.
     */
    private static boolean[] goalDone;

    private static boolean levelEnded;

    /**
     * Result of the last checkAllGoals call; getStatusText reads it instead of recomputing.
     */
    private static boolean allGoalsDone;

    private static String[] goalTexts;

    private static boolean turnedLeft = false;

    private static boolean turnedRight = false;

    private static boolean pickupCollected = false;

    private static int specialPickups;

    /**
     * Set by every breakChain call; startLevel clears it right after its own call, so on level 17
     * it tells whether the chain broke during play.
     */
    private static boolean chainBroken;

    /**
     * Time left in the current chain, capped at 65536 by onEvent and lowered by 8 per drained unit
     * while no event is open, so a full 65536 lasts 8192 units.
     */
    private static int tension;

    /**
     * Number of chain events that differed from the one before; it multiplies pending when the
     * chain is banked.
     */
    private static int streak;

    /**
     * Scaled by 256: getScore shifts right by 8, so 256000 shows as 1000.
     */
    private static int score;

    /**
     * Points earned during chain events, also scaled by 256, not yet added to score.
     */
    private static int pending;

    /**
     * Counts of events 7 to 11 at index event - 7.
     */
    private static int[] eventCounts;

    private static int eventTotal;

    private static int lastRail;

    private static int prevRail;

    /**
     * Total drained units while event 14 was open.
     */
    private static int railTime;

    private static int railSwitches;

    /**
     * Two display slots: slot 0 for messages from events 7 to 11 and the chain total, slot 1 for
     * goal, rail and streak notices.
     */
    private static int[] messageTimers = new int[2];

    private static String[] messages = new String[2];

    /**
     * One byte per level 8 to 17 at index levelId - 8; finishLevel changes a 2 to 0 and writes the
     * array back.
     */
    private static byte[] openLevels;

    private static GameScreen highScores;

    /**
     * Set once the end text of a bonus round has been built; the next getStatusText call then
     * shows the score table.
     */
    private static boolean scoreRecorded = false;

    private static int bonusIndex;

    /**
     * Bonus-round totals, paired entry by entry with topRounds and sorted together with it.
     */
    private static int[] topScores = new int[4];

    private static int[] topRounds;

    /**
     * Must run before finishLevel on levels 8 to 17 and before getStatusText reports a finished
     * level above 7, as those read these two references.
     */
    public static final void setData(final byte[] levelData, final GameScreen gs) {
        openLevels = levelData;
        highScores = gs;
    }

    /**
     * Clears per-level state and loads the goals. Fields left out here, such as topScores, carry
     * over from level to level.
     */
    public static final void startLevel(final int levelNum) {
        // breakChain zeroes tension, streak, pending and event tracking but also sets chainBroken,
        // which is cleared a few lines below so only breaks during play count.
        breakChain();
        score = 0;
        levelEnded = false;
        allGoalsDone = false;
        eventCounts = new int[5];
        eventTotal = 0;
        turnedLeft = turnedRight = false;
        railTime = 0;
        specialPickups = 0;
        pickupCollected = chainBroken = false;
        goalTexts = null;
        goalDone = null;
        levelId = levelNum;
        // Fresh arrays drop any message still showing from the previous level.
        messageTimers = new int[2];
        messages = new String[2];

		// Levels 20 to 23 are bonus rounds. bonusIndex runs from 1 to 4 and gives how many entries
		// of topScores and topRounds are in use. The first round numbers the rounds afresh; later
		// rounds keep the numbers that the sorted table moved along with the earlier scores.
		if (levelId == 20 || levelId == 21 || levelId == 22 || levelId == 23) {
			if (levelId == 20 || topRounds == null) {
				topRounds = new int[4];
				topRounds[0] = 1;
				topRounds[1] = 2;
				topRounds[2] = 3;
				topRounds[3] = 4;
			}
			scoreRecorded = false;
			// Must be set before loadGoals, which puts bonusIndex into the bonus goal text; level
			// 20 gives 1 and 23 gives 4.
			bonusIndex = levelId - 19;
		}

		// loadGoals fills goalTexts only for levels 1 to 23, and goalDone then gets one flag per
		// text.
		loadGoals();
		goalDone = new boolean[goalTexts.length];
    }

    /**
     * Picks goal texts by levelId; getText fills the given values into a text resource, and these
     * values are the targets that checkGoals tests, for example a score of 1000 on level 8, which
     * is 256000 before scaling.
     */
    public static final void loadGoals() {
        switch (levelId) {
            case 1: {
                goalTexts = new String[]{ResourceLoader.getText(39, new String[]{"4", "6"})};
                return;
            }
            case 2: {
                goalTexts = new String[]{ResourceLoader.getText(41, new String[]{"1", "2", "3"})};
                return;
            }
            case 3: {
                goalTexts = new String[]{ResourceLoader.getText(43, new String[]{"7", "9"})};
                return;
            }
            case 4: {
                goalTexts = new String[]{ResourceLoader.getText(45, new String[]{"5", "4", "6"})};
                return;
            }
            case 5: {
                goalTexts = new String[]{ResourceLoader.getText(47, new String[]{"5"})};
                return;
            }
            case 6: {
                goalTexts = new String[]{ResourceLoader.getText(49, new String[]{"5", "1", "2", "3"})};
                return;
            }
            case 7: {
                goalTexts = new String[]{ResourceLoader.getText(50, new String[]{"2", "5"})};
                return;
            }
            case 8: {
                goalTexts = new String[]{
                        ResourceLoader.getText(16, new String[]{"10"}),
                        ResourceLoader.getString(17),
                        ResourceLoader.getString(18),
                        ResourceLoader.getText(19, new String[]{"1000"})
                };
                return;
            }
            case 9: {
                goalTexts = new String[]{
                        ResourceLoader.getString(20),
                        ResourceLoader.getString(21),
                        ResourceLoader.getString(22),
                        ResourceLoader.getText(19, new String[]{"2000"})
                };
                return;
            }
            case 10: {
                goalTexts = new String[]{
                        ResourceLoader.getText(23, new String[]{"3"}),
                        ResourceLoader.getText(24, new String[]{"2"}),
                        ResourceLoader.getString(25),
                        ResourceLoader.getText(19, new String[]{"3000"})
                };
                return;
            }
            case 11: {
                goalTexts = new String[]{
                        ResourceLoader.getText(23, new String[]{"4"}),
                        ResourceLoader.getText(24, new String[]{"2"}),
                        ResourceLoader.getString(26),
                        ResourceLoader.getText(19, new String[]{"5000"})
                };
                return;
            }
            case 12: {
                goalTexts = new String[]{
                        ResourceLoader.getText(23, new String[]{"5"}),
                        ResourceLoader.getString(31),
                        ResourceLoader.getText(19, new String[]{"8000"})
                };
                return;
            }
            case 13: {
                goalTexts = new String[]{
                        ResourceLoader.getString(29),
                        ResourceLoader.getText(23, new String[]{"6"}),
                        ResourceLoader.getText(19, new String[]{"9000"})
                };
                return;
            }
            case 14: {
                goalTexts = new String[]{
                        ResourceLoader.getString(30),
                        ResourceLoader.getText(23, new String[]{"7"}),
                        ResourceLoader.getText(19, new String[]{"10000"})
                };
                return;
            }
            case 15: {
                goalTexts = new String[]{
                        ResourceLoader.getText(23, new String[]{"8"}),
                        ResourceLoader.getString(27),
                        ResourceLoader.getText(19, new String[]{"12000"})
                };
                return;
            }
            case 16: {
                goalTexts = new String[]{
                        ResourceLoader.getText(23, new String[]{"9"}),
                        ResourceLoader.getString(32),
                        ResourceLoader.getText(19, new String[]{"13000"})
                };
                return;
            }
            case 17: {
                goalTexts = new String[]{
                        ResourceLoader.getText(24, new String[]{"3"}),
                        ResourceLoader.getText(23, new String[]{"10"}),
                        ResourceLoader.getString(28),
                        ResourceLoader.getText(19, new String[]{"15000"})
                };
                return;
            }
            case 18: {
                goalTexts = new String[]{ResourceLoader.getString(33)};
                return;
            }
            case 19: {
                goalTexts = new String[]{ResourceLoader.getText(36, new String[]{"1"})};
                return;
            }
            case 20:
            case 21:
            case 22:
            case 23: {
                // No return here, so control falls into default, which only breaks.
                goalTexts = new String[]{ResourceLoader.getText(36, new String[]{bonusIndex + ""})};
            }
            default: {
                break;
            }
        }
    }

    /**
     * The first switch only shows a message for events 7 to 11; the second changes state. Events 7
     * to 11 extend the chain only when they differ from prevEvent, so repeating one event adds no
     * tension or streak. Example: from a fresh chain, 7 then 10 gives streak 2 and tension 10000 +
     * 16384 = 26384.
     */
    public static final void onEvent(final int event) {
        // Snapshot so the streak notices below fire only in a call that raised the streak.
        final int prevStreak = streak;
        switch (event) {
            case 7: {
                setMessage(ResourceLoader.getString(3), 0);
                break;
            }
            case 8: {
                setMessage(ResourceLoader.getString(4), 0);
                break;
            }
            case 9: {
                setMessage(ResourceLoader.getString(5), 0);
                break;
            }
            case 10: {
                setMessage(ResourceLoader.getString(1), 0);
                break;
            }
            case 11: {
                setMessage(ResourceLoader.getString(2), 0);
                break;
            }
        }
        switch (event) {
            case 7:
            case 8:
            case 9: {
                curEvent = event;
                if (curEvent != prevEvent) {
                    tension += 10000;
                    ++streak;
                }
                break;
            }
            case 10:
            case 11: {
                curEvent = event;
                if (curEvent != prevEvent) {
                    tension += 16384;
                    ++streak;
                }
                break;
            }
            case 12: {
                // Adds 50 shown points, and if no chain runs it opens a tension window without
                // raising the streak.
                score += 12800;
                if (tension == 0) {
                    tension = 16384;
                }
                break;
            }
            case 13: {
                curEvent = event;
                // Only when the committed event before it was a rail event 14.
                if (prevEvent == 14) {
                    score += 400;
                    setMessage(ResourceLoader.getString(60), 1);
                }
                checkGoals();
                break;
            }
            case 14: {
                curEvent = event;
                // Counts a rail switch only when the last two rails from pushRail differ. The second
                // and third switches both fill tension to the cap.
                if (prevRail != lastRail) {
                    ++railSwitches;
                    if (railSwitches == 2) {
                        setMessage(ResourceLoader.getString(57), 1);
                        tension = 65536;
                    }
                    if (railSwitches == 3) {
                        tension = 65536;
                        setMessage(ResourceLoader.getString(58), 1);
                    }
                }
                break;
            }
            case 15: {
                ++specialPickups;
                checkGoals();
                break;
            }
            case 16: {
                pickupCollected = true;
                checkGoals();
                break;
            }
            case 1: {
                turnedLeft = true;
                checkGoals();
                break;
            }
            case 2: {
                turnedRight = true;
                checkGoals();
                break;
            }
        }
        // Notices exist for streaks 4 to 7 only; longer streaks show none.
        if (prevStreak != streak) {
            switch (streak) {
                case 4: {
                    setMessage(ResourceLoader.getString(54), 1);
                    break;
                }
                case 5: {
                    setMessage(ResourceLoader.getString(55), 1);
                    break;
                }
                case 6: {
                    setMessage(ResourceLoader.getString(59), 1);
                    break;
                }
                case 7: {
                    setMessage(ResourceLoader.getString(61), 1);
                    break;
                }
            }
        }
        // The cap comes after all additions, so events 7 to 11 may push tension past 65536 before
        // this line.
        tension = Math.min(tension, 65536);
    }

    /**
     * Setting both rails to -1 makes the next pushRail count as a switch, and -1 in prevEvent
     * makes the next event 7 to 11 extend the chain.
     */
    public static final void resetTracking() {
        railSwitches = 0;
        lastRail = -1;
        prevRail = -1;
        curEvent = prevEvent = -1;
    }

    /**
     * Clears the chain without touching the score or goal progress. chainBroken stays true until
     * something clears it.
     */
    public static final void breakChain() {
        chainBroken = true;
        resetTracking();
        pending = 0;
        streak = 0;
        tension = 0;
    }

    /**
     * checkGoals runs while curEvent still holds the event, so goals can compare it with
     * prevEvent, before it moves into prevEvent.
     */
    public static final void commitEvent() {
        switch (curEvent) {
            case 7:
            case 8:
            case 9:
            case 10:
            case 11: {
                // event - 7 gives 0 to 4, one counter per event.
                ++eventCounts[curEvent - 7];
                ++eventTotal;
                break;
            }
        }
        checkGoals();
        // On level 15 a second event 10 in a row turns prevEvent into 17, so a third 10 differs
        // again and extends the chain; the second one, seen while prevEvent was still 10, did not.
        if (levelId == 15 && prevEvent == 10 && prevEvent == curEvent) {
            prevEvent = 17;
        } else {
            prevEvent = curEvent;
        }
        curEvent = -1;
    }

    /**
     * Message timers drop and clamp at zero. With no event open tension decays; during events 7 to
     * 9 pending grows by 20 per unit, during 10 or 11 by 33, and during 14 score grows by 10 per
     * unit while railTime adds the amount.
     */
    public static final void drain(final int amount) {
        messageTimers[0] = Math.max(messageTimers[0] - amount, 0);
        messageTimers[1] = Math.max(messageTimers[1] - amount, 0);
        switch (curEvent) {
            case -1: {
                if (tension > 0) {
                    tension -= 8 * amount;
                    // Banks the chain: streak 3 and pending 2560 add 7680 to score, shown as 30.
                    // checkGoals runs before streak is cleared, so goals needing tension == 0 and
                    // a streak see the finished chain.
                    if (tension <= 0) {
                        score += streak * pending;
                        tension = 0;
                        curEvent = -1;
                        if (streak > 1) {
                            setMessage(ResourceLoader.getText(56, new String[]{streak + ""}), 0);
                        }
                        checkGoals();
                        pending = streak = 0;
                    }
                }
                break;
            }
            case 7:
            case 8:
            case 9: {
                pending += amount * 20;
                break;
            }
            case 10:
            case 11: {
                pending += amount * 33;
                break;
            }
            case 14: {
                score += amount * 10;
                railTime += amount;
                break;
            }
        }
    }

    /**
     * Returns the slot's text while its timer is nonzero, else null; slot must be 0 or 1.
     */
    public static final String getMessage(final int slot) {
        if (messageTimers[slot] != 0) {
            return messages[slot];
        }
        return null;
    }

    public static final int getPendingScore() {
        return pending >> 8;
    }

    public static final int getScore() {
        return score >> 8;
    }

    /**
     * The level term is multiplied by zero, so the rate is 10% of score on every level; the float
     * is cast to int before the shift. Example: score 256000 gives 25600, shown as 100.
     */
    public static final int getGoalBonus() {
        float bonus = 0.1f + 0.0f * (levelId - 8);
        bonus *= score;
        return (int) bonus >> 8;
    }

    /**
     * Scales score by 5% to 25% by the average of the two smallest event counts and returns only
     * the added part, scaled down. The sort works in place, so afterwards eventCounts no longer
     * lines up with event - 7.
     */
    public static final int getMultiplierBonus() {
        int withBonus = score;
        // sort the event counts ascending using XOR swaps
        for (int j = 4; j >= 0; --j) {
            for (int k = 0; k < j; ++k) {
                if (eventCounts[k] > eventCounts[j]) {
                    eventCounts[k] ^= eventCounts[j];
                    eventCounts[j] ^= eventCounts[k];
                    eventCounts[k] ^= eventCounts[j];
                }
            }
        }
        // Addition binds tighter than the shift, so this is the floored average of the two
        // smallest counts. Example: counts sorting to 0, 3, 5, 6, 9 give 1, so score 256000
        // becomes 268800. An average of 0 keeps withBonus equal to score.
        int rarestAverage = eventCounts[0] + eventCounts[1] >> 1;
        if (rarestAverage >= 1 && rarestAverage < 5) {
            withBonus = (int) (1.05f * score);
        } else if (rarestAverage >= 5 && rarestAverage < 8) {
            withBonus = (int) (1.1f * score);
        } else if (rarestAverage >= 8 && rarestAverage < 14) {
            withBonus = (int) (1.15f * score);
        } else if (rarestAverage >= 14 && rarestAverage < 19) {
            withBonus = (int) (1.2f * score);
        } else if (rarestAverage >= 19) {
            withBonus = (int) (1.25f * score);
        }
        // Subtraction binds tighter than the shift; the example above gives 12800 >> 8 = 50.
        return withBonus - score >> 8;
    }

    /**
     * Keeps the last two rails so that event 14 can compare them.
     */
    public static final void pushRail(final int rail) {
        prevRail = lastRail;
        lastRail = rail;
    }

    /**
     * Ends the level: banks an open chain as drain does, marks goals granted only at the end, and
     * stores the level state for levels 8 to 17.
     */
    public static final void finishLevel() {
        // Unlike drain this leaves streak and pending set, so checkGoals still sees the streak
        // with tension at 0.
        if (tension > 0) {
            score += streak * pending;
            tension = 0;
            checkGoals();
        }
        levelEnded = true;
        if (levelId < 8) {
            score = 0;
        }
        // Level 17's goal 2 is decided only here: it holds when no breakChain call happened since
        // startLevel.
        if (levelId == 17 && !chainBroken) {
            goalDone[2] = true;
        }
        // Levels 18 and up have one goal each, marked done at the end whatever happened.
        if (levelId >= 18) {
            goalDone[0] = true;
        }
        // checkAllGoals runs first on every level, for getStatusText reads its allGoalsDone. Only
        // levels 8 to 17 with state 2 are changed, and only when every goal is done. The whole
        // array is rewritten to "OpenLevels". Storage errors are ignored, and the in-memory
        // change remains.
        if (checkAllGoals() && levelId >= 8 && levelId <= 17 && openLevels[levelId - 8] == 2) {
            openLevels[levelId - 8] = 0;
            RecordStorage.setExtraValue(12 + (levelId - 8), 0);
            try {
                final DataOutputStream dos = RecordStorage.openRecordOutput("OpenLevels");
                for (int i = 0; i < openLevels.length; ++i) {
                    dos.writeByte(openLevels[i]);
                }
                RecordStorage.closeRecords();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Needs goalDone from startLevel. Scans every flag instead of stopping early, and keeps the
     * result in allGoalsDone.
     */
    public static final boolean checkAllGoals() {
        allGoalsDone = true;
        for (int i = 0; i < goalDone.length; ++i) {
            if (!goalDone[i]) {
                allGoalsDone = false;
            }
        }
        return allGoalsDone;
    }

    /**
     * Has side effects: after a failed level below 8 it sets levelId to 0, so the next call shows
     * only text 109; at the end of a bonus round it stores the score and sets scoreRecorded, so
     * the next call shows the sorted table. It also calls getMultiplierBonus, which reorders
     * eventCounts.
     */
    public static final String getStatusText() {
        final StringBuffer message = new StringBuffer();
        if (levelId == 0) {
            message.append(ResourceLoader.getString(109));
        } else if (levelId >= 20 && scoreRecorded) {
            message.append(ResourceLoader.getString(37));
            // sort scores descending, keeping their round numbers alongside
            for (int i = bonusIndex - 1; i >= 0; --i) {
                for (int j = 0; j < i; ++j) {
                    if (topScores[j] < topScores[i]) {
                        topScores[j] ^= topScores[i];
                        topScores[i] ^= topScores[j];
                        topScores[j] ^= topScores[i];
                        topRounds[j] ^= topRounds[i];
                        topRounds[i] ^= topRounds[j];
                        topRounds[j] ^= topRounds[i];
                    }
                }
            }
            for (int k = 0; k < bonusIndex; ++k) {
                // Each line gives a round number and its score, best first; "\\n" in the source is
                // the two characters backslash and n, not a newline character.
                message.append("\\n" + ResourceLoader.getText(114, new String[]{topRounds[k] + ""}) + ": " + topScores[k]);
            }
        } else {
            if (levelEnded) {
                int completeCode = 0;
                // Levels 1 to 7 have their own completion text, other levels use text 15, and
                // level 18 adds none here.
                if (allGoalsDone) {
                    if (levelId != 18) {
                        switch (levelId) {
                            case 1: {
                                completeCode = 48;
                                break;
                            }
                            case 2: {
                                completeCode = 42;
                                break;
                            }
                            case 3: {
                                completeCode = 44;
                                break;
                            }
                            case 4: {
                                completeCode = 46;
                                break;
                            }
                            case 5: {
                                completeCode = 106;
                                break;
                            }
                            case 6: {
                                completeCode = 107;
                                break;
                            }
                            case 7: {
                                completeCode = 51;
                                break;
                            }
                            default: {
                                completeCode = 15;
                                break;
                            }
                        }
                        message.append(ResourceLoader.getString(completeCode));
                    }
                } else if (levelId > 7 && levelId <= 18) {
                    message.append(ResourceLoader.getString(14));
                } else if (levelId < 8) {
                    message.append(ResourceLoader.getString(52) + "\\n");
                    levelId = 0;
                } else if (levelId >= 20) {
                    message.append(ResourceLoader.getText(114, new String[]{bonusIndex + ""}) + "\\n");
                }
            } else if (levelId > 7 && levelId <= 18) {
                message.append(ResourceLoader.getText(0, new String[]{levelId - 7 + ""}));
            }
            // Lists unfinished goals during play, and after the end on levels 8 and up except 18;
            // above level 7 each goes on its own line, with a dash only below 19.
            if (!levelEnded || (levelId >= 8 && levelId != 18)) {
                boolean allDone = true;
                for (int l = 0; l < goalDone.length; ++l) {
                    if (!goalDone[l]) {
                        if (levelId > 7) {
                            message.append("\\n");
                            if (levelId < 19) {
                                message.append("-");
                            }
                        }
                        message.append(goalTexts[l]);
                        allDone = false;
                    }
                }
                // Text 110 shows when every goal is done while the level still runs.
                if (allDone && levelId > 7 && levelId <= 18 && !levelEnded) {
                    message.append("\\n" + ResourceLoader.getString(110));
                }
            }
            // End totals for levels above 7: score, variety bonus, goal bonus only when every goal
            // was done on level 18 or below, then their sum. Example: score 256000 with the counts
            // above gives 1000 + 50 + 100 = 1150.
            if (levelEnded && levelId > 7) {
                final int points = getScore();
                final int varietyBonus = getMultiplierBonus();
                message.append("\\n" + ResourceLoader.getText(10, new String[]{points + ""}));
                message.append("\\n" + ResourceLoader.getText(11, new String[]{varietyBonus + ""}));
                int goalBonus = 0;
                if (allGoalsDone && levelId <= 18) {
                    goalBonus = getGoalBonus();
                    message.append("\\n" + ResourceLoader.getText(12, new String[]{goalBonus + ""}));
                }
                message.append("\\n" + ResourceLoader.getText(13, new String[]{points + varietyBonus + goalBonus + ""}));
                int rank;
                // Rank 1 gets text 34, any other rank up to 8 gets text 108 with the rank, and
                // higher ranks add nothing.
                if ((rank = highScores.rank(0, new int[]{points + varietyBonus + goalBonus}, null)) == 1) {
                    message.append("\\n" + ResourceLoader.getString(34));
                } else if (rank <= 8) {
                    message.append("\\n" + ResourceLoader.getText(108, new String[]{rank + ""}));
                }
                if (levelId >= 20) {
                    scoreRecorded = true;
                    // The stored bonus score omits the goal bonus, which bonus levels never
                    // receive. The slot is bonusIndex - 1, which lines up with the preset
                    // topRounds values 1 to 4.
                    topScores[bonusIndex - 1] = points + varietyBonus;
                }
            }
        }
        return message.toString();
    }

    /**
     * Raw tension from 0 to 65536.
     */
    public static final int getTension() {
        return tension;
    }

    /**
     * Replaces the slot's text and restarts its timer at 1500 drain units.
     */
    private static void setMessage(final String s, final int slot) {
        messageTimers[slot] = 1500;
        messages[slot] = s;
    }

    /**
     * Marks a goal once; the slot-1 notice appears only on the first completion.
     */
    private static void completeGoal(final int goalNum) {
        if (!goalDone[goalNum]) {
            goalDone[goalNum] = true;
            setMessage(ResourceLoader.getString(40), 1);
        }
    }

    /**
     * Called from onEvent, commitEvent, drain and finishLevel. Event-pair goals read prevEvent
     * against curEvent before commitEvent moves it, and streak goals need tension == 0, which
     * holds right after a chain is banked while streak is not yet cleared.
     */
    private static void checkGoals() {
        switch (levelId) {
            case 1: {
                if (turnedLeft && turnedRight) {
                    completeGoal(0);
                    return;
                }
                break;
            }
            case 2: {
                if (curEvent == 7 || curEvent == 8 || curEvent == 9) {
                    completeGoal(0);
                    return;
                }
                break;
            }
            case 3: {
                if (curEvent == 10 || curEvent == 11) {
                    completeGoal(0);
                    return;
                }
                break;
            }
            case 4: {
                // railTime grows only in drain, which does not call checkGoals during event 14, so
                // this passes at the next check from another call.
                if (railTime >= 2000) {
                    completeGoal(0);
                    return;
                }
                break;
            }
            case 5: {
                if (curEvent == 13) {
                    completeGoal(0);
                    return;
                }
                break;
            }
            case 6: {
                // Matches when an event 7 to 11 is committed right after a rail event 14.
                if (prevEvent == 14 && curEvent >= 7 && curEvent <= 11) {
                    completeGoal(0);
                    return;
                }
                break;
            }
            case 7: {
                if (tension == 0 && streak >= 2) {
                    completeGoal(0);
                    return;
                }
                break;
            }
            case 8: {
                if (eventTotal >= 10) {
                    completeGoal(0);
                }
                if (railTime > 0) {
                    completeGoal(1);
                }
                if (pickupCollected) {
                    completeGoal(2);
                }
                if (score >= 256000) {
                    completeGoal(3);
                    return;
                }
                break;
            }
            case 9: {
                if (prevEvent == 11 && curEvent == 7) {
                    completeGoal(0);
                }
                if (curEvent == 13) {
                    completeGoal(1);
                }
                if (specialPickups >= 1) {
                    completeGoal(2);
                }
                if (score >= 512000) {
                    completeGoal(3);
                    return;
                }
                break;
            }
            case 10: {
                if (tension == 0 && streak >= 3) {
                    completeGoal(0);
                }
                if (specialPickups == 2) {
                    completeGoal(1);
                }
                if (railSwitches >= 2) {
                    completeGoal(2);
                }
                if (score >= 768000) {
                    completeGoal(3);
                    return;
                }
                break;
            }
            case 11: {
                if (tension == 0 && streak >= 4) {
                    completeGoal(0);
                }
                if (specialPickups >= 2) {
                    completeGoal(1);
                }
                if (prevEvent == 14 && curEvent == 13) {
                    completeGoal(2);
                }
                if (score >= 1280000) {
                    completeGoal(3);
                    return;
                }
                break;
            }
            case 12: {
                if (tension == 0 && streak >= 5) {
                    completeGoal(0);
                }
                if (prevEvent == 13 && curEvent == 14) {
                    completeGoal(1);
                }
                if (score >= 2048000) {
                    completeGoal(2);
                    return;
                }
                break;
            }
            case 13: {
                if (prevEvent == 11 && curEvent == 11) {
                    completeGoal(0);
                }
                if (tension == 0 && streak >= 6) {
                    completeGoal(1);
                }
                if (score >= 2304000) {
                    completeGoal(2);
                    return;
                }
                break;
            }
            case 14: {
                if (prevEvent == 11 && curEvent == 10) {
                    completeGoal(0);
                }
                if (tension == 0 && streak >= 7) {
                    completeGoal(1);
                }
                if (score >= 2560000) {
                    completeGoal(2);
                    return;
                }
                break;
            }
            case 15: {
                if (tension == 0 && streak >= 8) {
                    completeGoal(0);
                }
                // Needs two rail switches in the level and passes when event 13 opens, since
                // onEvent checks goals right then.
                if (railSwitches >= 2 && curEvent == 13) {
                    completeGoal(1);
                }
                if (score >= 3072000) {
                    completeGoal(2);
                    return;
                }
                break;
            }
            case 16: {
                if (tension == 0 && streak >= 9) {
                    completeGoal(0);
                }
                if (prevEvent == 14 && curEvent == 11) {
                    completeGoal(1);
                }
                if (score >= 3328000) {
                    completeGoal(2);
                    return;
                }
                break;
            }
            // Goal 2 is absent here because finishLevel sets it, so the score goal uses index 3 to
            // match the four texts.
            case 17: {
                if (specialPickups >= 3) {
                    completeGoal(0);
                }
                if (tension == 0 && streak >= 10) {
                    completeGoal(1);
                }
                if (score >= 3840000) {
                    completeGoal(3);
                }
            }
        }
    }
}
