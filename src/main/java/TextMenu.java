import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one text box on screen: a list that highlights item RecordStorage.counter, or a paged text
 * panel (the in-run dialog is a panel with its own colours). Both have an optional image centred
 * on top and show as many lines as fit below it.
 */
public final class TextMenu {
    // Space left inside each edge of the box.
    private static final int MARGIN = 4;
    /**
     * The last panel's box and text, kept so it can be shown again after a list replaced it.
     * setupList leaves them alone.
     */
    public static boolean hasSavedPanel;
    public static Image savedImage;
    public static int savedStyle;
    public static int savedAlign;
    public static int savedX;
    public static int savedY;
    public static int savedWidth;
    public static int savedHeight;
    public static String savedText;
    private static Font font;
    private static int lineHeight;
    private static int textColour;
    private static int highlightColour;
    private static int backgroundColour;
    private static boolean shown;
    private static boolean list;
    private static String[] lines = new String[0];
    /**
     * Index of the top line shown.
     */
    private static int first;
    // 1 until a box is set up, so paging never divides by zero.
    private static int rows = 1;
    private static Image image;
    private static int style;
    private static int align;
    private static int x;
    private static int y;
    private static int width;
    private static int height;
    // Dialog colours {border, text, shadow} and box colour; null for a list or panel.
    private static int[] dialogColours;
    private static int dialogFill;

    /**
     * style is {font face, font style, font size, text colour, highlight colour, background
     * colour}. Set it before any box is set up, since the rows per box are counted then.
     */
    public static void setStyle(int[] style) {
        font = Font.getFont(style[0], style[1], style[2]);
        // Leaves 2 pixels between lines.
        lineHeight = font.getHeight() + 2;
        textColour = style[3];
        highlightColour = style[4];
        backgroundColour = style[5];
    }

    private static void setup(boolean isList, Image img, int st, int al, int bx, int by, int w, int h) {
        shown = true;
        list = isList;
        image = img;
        style = st;
        align = al;
        x = bx;
        y = by;
        width = w;
        height = h;
        // Cleared for every box, so only open, which sets them after this, gets dialog colours.
        dialogColours = null;
        // Old lines are dropped, so a new box never shows the previous text.
        lines = new String[0];
        first = 0;
        // Example: height 100, a 20-pixel image, margins 8 and line height 14 give (100 - 20 - 8)
        // / 14 = 5 rows.
        rows = Math.max(1, (h - (img == null ? 0 : img.getHeight()) - 2 * MARGIN) / lineHeight);
    }

    /**
     * Replacing the shown panel with a list keeps the saved panel, so a run paused under a menu
     * gets its dialog back.
     */
    public static void setupList(int count, Image image, int style, int align, int x, int y, int width, int height, Object extra) {
        setup(true, image, style, align, x, y, width, height);
        // setItem fills each of the count slots.
        lines = new String[count];
    }

    public static void setItem(int index, Image image, String text, int flags) {
        lines[index] = text;
    }

    public static void setupPanel(Image image, int style, int align, int x, int y, int width, int height, Object extra) {
        showPanel(image, style, align, x, y, width, height);
    }

    public static void showPanel(Image image, int style, int align, int x, int y, int width, int height) {
        setup(false, image, style, align, x, y, width, height);
        hasSavedPanel = true;
        savedImage = image;
        savedStyle = style;
        savedAlign = align;
        savedX = x;
        savedY = y;
        savedWidth = width;
        savedHeight = height;
    }

    /**
     * A left-aligned panel filled with colour and drawn with palette {border, text, shadow}. It is
     * also saved, and comes back as a plain panel in the same box.
     */
    public static void open(int x, int y, int width, int height, int colour, int style, int[] palette) {
        showPanel(null, style, 0, x, y, width, height);
        // Set after showPanel, since setup clears dialogColours.
        dialogColours = palette;
        dialogFill = colour;
    }

    public static void setText(String text) {
        savedText = text;
        // Wraps to the current box width, so call it after the box is set up.
        lines = wrapText(text, width - 2 * MARGIN, font);
        first = 0;
    }

    /**
     * A list keeps its window on the highlighted item, which its caller has moved in
     * RecordStorage.counter; a panel turns step pages of rows lines, stopping at the ends.
     */
    public static void scroll(int step) {
        if (list) {
            // Example: 5 rows, first 0, counter 6 gives first 2, showing items 2..6. Moving back
            // to 1 then gives first 1.
            first = Math.max(Math.min(first, RecordStorage.counter), RecordStorage.counter - rows + 1);
        } else {
            // Pages start at multiples of rows; the last one starts at the last line's page.
            first = Math.max(0, Math.min(first + step * rows, (lines.length - 1) / rows * rows));
        }
    }

    public static boolean isAtEnd() {
        // True once the last line is shown, and always for an empty box.
        return first + rows >= lines.length;
    }

    /**
     * Ends what is shown. A closed panel or dialog is no longer saved, so it is not put back.
     */
    public static void close() {
        if (!list) {
            // Closing a list keeps the saved panel, so it can come back.
            hasSavedPanel = false;
        }
        shown = false;
    }

    public static void paint(Graphics g) {
        if (!shown) {
            return;
        }
        if (dialogColours != null) {
            g.setColor(dialogFill);
            g.fillRect(x, y, width, height);
            g.setColor(dialogColours[0]);
            g.drawRect(x, y, width - 1, height - 1);
        } else if (style == -1) {
            g.setColor(backgroundColour);
            g.fillRect(x, y, width, height);
        }
        int top = y + MARGIN;
        if (image != null) {
            g.drawImage(image, x + width / 2, top, Graphics.TOP | Graphics.HCENTER);
            top += image.getHeight();
        }
        g.setFont(font);
        // Align 1 centres the text on the box's middle; any other value left-aligns it at the
        // margin.
        int left = align == 1 ? x + width / 2 : x + MARGIN;
        int anchor = Graphics.TOP | (align == 1 ? Graphics.HCENTER : Graphics.LEFT);
        for (int i = first; i < lines.length && i < first + rows; ++i) {
            int lineY = top + (i - first) * lineHeight;
            if (dialogColours != null) {
                g.setColor(dialogColours[2]);
                // Shadow one pixel down and right, drawn under the text.
                g.drawString(lines[i], left + 1, lineY + 1, anchor);
            }
            g.setColor(dialogColours != null ? dialogColours[1] : list && i == RecordStorage.counter ? highlightColour : textColour);
            g.drawString(lines[i], left, lineY, anchor);
        }
    }

    /**
     * Lines of text no wider than width: breaks at the last space that fits, or between
     * characters inside a word wider than width. A newline or the two characters \ and n (as the
     * string resources write it) always break.
     */
    public static String[] wrapText(String text, int width, Font font) {
        Vector result = new Vector();
        int start = 0;
        while (true) {
            int end = start;
            // A paragraph ends at a newline, at the two characters \ and n, or at the end of the
            // text.
            while (end < text.length() && text.charAt(end) != '\n' && !text.startsWith("\\n", end)) {
                ++end;
            }
            // do-while, so an empty paragraph still gives its empty line.
            do {
                // The first character is always taken, so a too-narrow width still moves on.
                int i = start;
                int lineWidth = 0;
                // Example: width 30 and 7-pixel characters take four (7, 14, 21, 28); the fifth
                // makes 35 and stops the loop.
                while (i < end && ((lineWidth += font.charWidth(text.charAt(i))) <= width || i == start)) {
                    ++i;
                }
                // Searches from i itself, so a space just past the last fitting character can be
                // the break. A space at or before start does not count, so the line does not come
                // out empty.
                int space = text.lastIndexOf(' ', i);
                if (i < end && space > start) {
                    // The space at the break is dropped.
                    result.addElement(text.substring(start, space));
                    start = space + 1;
                } else {
                    result.addElement(text.substring(start, i));
                    // No usable space, so the word is cut at i.
                    start = i;
                }
            } while (start < end);
            // An empty text still gives one empty line.
            if (end == text.length()) {
                break;
            }
            // Skips 1 character for a newline, 2 for \ and n.
            start = end + (text.charAt(end) == '\n' ? 1 : 2);
        }
        String[] wrapped = new String[result.size()];
        result.copyInto(wrapped);
        return wrapped;
    }
}
