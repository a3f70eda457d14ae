/*
 * Exercises TextMenu through its static calls on the host. It checks wrapText's line breaking
 * against a small bold proportional font, a dialog paged with scroll and checked with isAtEnd, and
 * a list whose highlighted row follows RecordStorage.counter inside a two-row window.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextMenuTest {
    private static Font font;

    @BeforeClass
    public static void host() throws Exception {
        Host.hold();
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    @Test
    public void wrapsAtSpacesBreaksLongWordsAndHonoursBackslashN() {
        int width = font.stringWidth("aaa bbb");
        assertArrayEquals(new String[]{"aaa bbb", "ccc"}, TextMenu.wrapText("aaa bbb ccc", width, font));
        assertArrayEquals(new String[]{"aaa", "bbbc"}, TextMenu.wrapText("aaa bbbc", width, font));
        String[] lines = TextMenu.wrapText("aaabbbcccddd", width, font);
        assertEquals("aaabbbcccddd", String.join("", lines));
        assertTrue(lines.length > 1);
        // In the Java literal each \\n is the two characters backslash and n, which wrapText takes
        // as a line break. Two in a row give an empty line.
        assertArrayEquals(new String[]{"aaa", "", "b"}, TextMenu.wrapText("aaa\\n\\nb", width, font));
    }

    @Test
    public void dialogPagesToTheLastPageAndBack() {
        int lineHeight = font.getHeight() + 2;
        // Two lines fit the box; five lines make three pages.
        TextMenu.open(0, 0, 200, 2 * lineHeight + 8, 255, 0, new int[]{0, 0xFEFEFE, 0x010101});
        TextMenu.setText("1\\n2\\n3\\n4\\n5");
        assertFalse(TextMenu.isAtEnd());
        TextMenu.scroll(1);
        assertFalse(TextMenu.isAtEnd());
        TextMenu.scroll(1);
        assertTrue(TextMenu.isAtEnd());
        // A third step forward stays on the last page, and one step back leaves it.
        TextMenu.scroll(1);
        assertTrue(TextMenu.isAtEnd());
        TextMenu.scroll(-1);
        assertFalse(TextMenu.isAtEnd());
        TextMenu.close();
        assertFalse(TextMenu.hasSavedPanel);
    }

    @Test
    public void listHighlightsTheCounterInsideItsWindow() {
        int lineHeight = font.getHeight() + 2;
        // Two of five items fit the box.
        TextMenu.setupList(5, null, -1, 0, 0, 0, 100, 2 * lineHeight + 8, null);
        for (int i = 0; i < 5; ++i) {
            TextMenu.setItem(i, null, "WWWW", 0);
        }
        // The highlighted row is the counter's place in the visible window. Counter 1 lands on row
        // 1. After a scroll down, counter 4 is on row 1, the last row, at the end of the list.
        // After a scroll up, counter 0 is on row 0.
        RecordStorage.counter = 1;
        TextMenu.scroll(0);
        assertEquals(1, Host.highlightedRow());
        RecordStorage.counter = 4;
        TextMenu.scroll(1);
        assertEquals(1, Host.highlightedRow());
        assertTrue(TextMenu.isAtEnd());
        RecordStorage.counter = 0;
        TextMenu.scroll(-1);
        assertEquals(0, Host.highlightedRow());
    }
}
