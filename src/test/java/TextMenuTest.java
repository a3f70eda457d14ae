import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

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
        assertArrayEquals(new String[]{"aaa", "", "b"}, TextMenu.wrapText("aaa\\n\\nb", width, font));
    }

    @Test
    public void dialogPagesToTheLastPageAndBack() {
        int lineHeight = font.getHeight() + 2;
        // Two lines fit the box; five lines make three pages.
        TextMenu.open(0, 0, 200, 2 * lineHeight + 8, 255, 0, new int[]{0, 0xFEFEFE, 0x010101});
        TextMenu.setText("1\\n2\\n3\\n4\\n5");
        assertFalse(TextMenu.isLast());
        TextMenu.moveCursor(1);
        assertFalse(TextMenu.isLast());
        TextMenu.moveCursor(1);
        assertTrue(TextMenu.isLast());
        TextMenu.moveCursor(1);
        assertTrue(TextMenu.isLast());
        TextMenu.moveCursor(-1);
        assertFalse(TextMenu.isLast());
        TextMenu.close();
        assertFalse(TextMenu.hasSavedPanel);
    }

    @Test
    public void listHighlightStopsAtBothEnds() {
        TextMenu.setupList(3, null, -1, 0, 0, 0, 100, 100, null);
        for (int i = 0; i < 3; ++i) {
            TextMenu.setItem(i, null, "WWWW", 0);
        }
        TextMenu.scroll(-1);
        assertEquals(0, highlightedRow());
        TextMenu.scroll(1);
        TextMenu.scroll(1);
        TextMenu.scroll(1);
        assertEquals(2, highlightedRow());
        TextMenu.scroll(-1);
        assertEquals(1, highlightedRow());
    }

    // The row whose text is drawn in the highlight colour of the menu's style.
    private static int highlightedRow() {
        Image image = Image.createImage(100, 100);
        TextMenu.paint(image.getGraphics());
        int[] pixels = new int[100 * 100];
        image.getRGB(pixels, 0, 100, 0, 0, 100, 100);
        int highlight = new MenuScreen(null).getStyle()[4];
        for (int i = 0; i < pixels.length; ++i) {
            if ((pixels[i] & 0xFFFFFF) == highlight) {
                return (i / 100 - 4) / (font.getHeight() + 2);
            }
        }
        return -1;
    }
}
