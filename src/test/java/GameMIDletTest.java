import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The MIDlet as the host runs it: first launch through the language list and the sound question
 * to the menu, then a run whose key presses and releases come through the canvas.
 */
public class GameMIDletTest {
    @Test
    public void firstLaunchSetsUpThenPlaysWithReleasedKeys() throws Exception {
        // A German device: the language list opens on Deutsch, and UP and DOWN move from there.
        System.setProperty("microedition.locale", "de-DE");
        GameMIDlet midlet = Host.start();
        GameCanvas canvas = midlet.canvas;
        // First launch: no settings record, so the language list is the first screen.
        Host.waitFor(() -> midlet.menuState == 1 && midlet.selectLabels != null
                && midlet.selectLabels[midlet.selectLabels.length - 1] != null, 5000);
        assertEquals(2, midlet.selectLabels.length);
        assertEquals("Auswählen", midlet.selectLabels[1]);
        Host.waitFor(() -> Host.highlightedRow() == 1, 2000);
        // 50 is KEY_NUM2, up: from Deutsch on row 1 to English on row 0.
        canvas.keyPressed(50);
        assertEquals(0, Host.highlightedRow());
        // 56 is KEY_NUM8, down. The second press is on the last row and does nothing, so the row
        // is 1.
        canvas.keyPressed(56);
        canvas.keyPressed(56);
        assertEquals(1, Host.highlightedRow());
        // -6 is the left soft key, the select command labelled "Auswählen".
        canvas.keyPressed(-6);
        Host.waitFor(() -> midlet.menuState == 2, 2000);
        // Setting 2 is now 1, Deutsch, so string 73 comes from the German file.
        assertEquals(1, RecordStorage.getIntValue(2));
        assertEquals("Ja", ResourceLoader.getString(73));
        Thread.sleep(100);
        // -7 is the right soft key. It leaves setting 3 at 1, which the menu shows as sound off.
        canvas.keyPressed(-7);
        Host.waitFor(() -> midlet.menuState == 3, 2000);
        assertEquals(1, RecordStorage.getIntValue(3));
        // A key skips the title, another the intro; then loading ends in the menu.
        canvas.keyPressed(53);
        Thread.sleep(200);
        canvas.keyPressed(53);
        Host.waitFor(() -> RecordStorage.getScreen() == 0, 10000);
        Thread.sleep(200);

        // New game is the first entry: the run shows its goals, then counts down 5 s.
        canvas.keyPressed(53);
        Host.waitFor(() -> RecordStorage.getStage() == 5 && RecordStorage.getScreen() == 1, 2000);
        Thread.sleep(500);
        assertTrue(TextMenu.savedText.contains("Lauf 1"));
        canvas.keyPressed(-5);
        // Longer than the 5-second countdown.
        Thread.sleep(6500);
        // A jump, then a grab held and released in the air: the release ends the trick, so the
        // chain pays out; held, the landing would crash the rider and drop the chain.
        canvas.keyPressed(-5);
        // 49 is KEY_NUM1, the grab.
        canvas.keyPressed(49);
        assertEquals(10000, LevelState.getTension());
        canvas.keyReleased(49);
        Host.waitFor(() -> LevelState.getTension() == 0, 3000);
        assertTrue(LevelState.getScore() > 0);

        // Paused to the menu (Continue, New game, ...), Credits is six entries below New game;
        // its EXIT quits.
        canvas.keyPressed(-6);
        Host.waitFor(() -> RecordStorage.getScreen() == 0, 2000);
        Thread.sleep(100);
        // The highlight starts on New game, the last entry chosen, at index 1. Five steps down
        // reach Credits at index 6.
        for (int i = 0; i < 5; ++i) {
            canvas.keyPressed(56);
        }
        canvas.keyPressed(53);
        Host.waitFor(() -> RecordStorage.getStage() == 11 && RecordStorage.getScreen() == 1, 2000);
        Thread.sleep(100);
        // -7 is the right soft key, Credits' EXIT; screen 4 follows.
        canvas.keyPressed(-7);
        Host.waitFor(() -> RecordStorage.getScreen() == 4, 2000);
    }
}
