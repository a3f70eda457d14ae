import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Serves the game's resources from the jar, one file per id: images as /n.png, byte data (music,
 * figures, textures, action tables, level data) as /n.bin, where data ids carry the top bit that
 * is dropped from n. Strings come from /strings_xx.txt, one line per id, in the current language.
 */
public final class ResourceLoader {
    // Each language's name in that language, and the code of its string file.
    private static final String[] LANGUAGES = new String[]{"English", "Deutsch"};
    /**
     * Same order as LANGUAGES; setting 2 indexes both.
     */
    private static final String[] CODES = new String[]{"en", "de"};
    private static String[] strings = new String[0];
    private static Hashtable images = new Hashtable();

    /**
     * Makes the language in setting 2 current; GameMIDlet has read it from the settings record.
     */
    public static final void init() {
        setLanguage(RecordStorage.getIntValue(2));
    }

    public static final String[] getLanguages() {
        return LANGUAGES;
    }

    /**
     * The language whose code starts the device locale, for example "de-DE", or -1 when none
     * matches.
     */
    public static final int getDefaultLanguage() {
        String locale = System.getProperty("microedition.locale");
        for (int i = 0; locale != null && i < CODES.length; ++i) {
            // Prefix match on the lower-cased locale: "de-DE" gives 1, "en-US" gives 0.
            if (locale.toLowerCase().startsWith(CODES[i])) {
                return i;
            }
        }
        return -1;
    }

    public static final void setLanguage(int index) {
        try {
            // A bad index or a missing file throws here, is caught, and the current strings stay.
            String text = new String(loadFile("/strings_" + CODES[index] + ".txt"), "UTF-8");
            // One entry per line, so line k is string k.
            Vector lines = new Vector();
            int start = 0;
            for (int end = text.indexOf('\n'); end != -1; end = text.indexOf('\n', start)) {
                lines.addElement(text.substring(start, end));
                start = end + 1;
            }
            // Text after the last newline is always added, so "a\nb\n" gives "a", "b" and "".
            lines.addElement(text.substring(start));
            strings = new String[lines.size()];
            lines.copyInto(strings);
        } catch (Exception e) {
        }
    }

    /**
     * A missing id gives an empty string.
     */
    public static final String getString(int id) {
        return id >= 0 && id < strings.length ? strings[id] : "";
    }

    /**
     * Fills each %s of the string with the next argument, in order.
     */
    public static final String getText(int id, String[] args) {
        String text = getString(id);
        StringBuffer result = new StringBuffer();
        int start = 0;
        // Arguments left over once the %s marks run out are dropped. Unfilled %s marks stay, so
        // "%s of %s" with {"1"} gives "1 of %s".
        for (int i = 0; i < args.length; ++i) {
            int at = text.indexOf("%s", start);
            if (at == -1) {
                break;
            }
            result.append(text.substring(start, at)).append(args[i]);
            start = at + 2;
        }
        return result.append(text.substring(start)).toString();
    }

    /**
     * Images are kept until release; a missing image gives null.
     */
    public static final Image getImage(int id) {
        Image image = (Image) images.get(new Integer(id));
        // A failed load is not cached, so it is tried again on the next call.
        if (image == null) {
            try {
                image = Image.createImage("/" + id + ".png");
                images.put(new Integer(id), image);
            } catch (Exception e) {
            }
        }
        return image;
    }

    /**
     * A missing resource throws, so that its loader stops where it is.
     */
    public static final byte[] loadBytes(int id) throws IOException {
        // Example: -2147483619 becomes 29 and reads /29.bin; ids without the top bit keep their
        // value.
        return loadFile("/" + (id & 0x7FFFFFFF) + ".bin");
    }

    public static final DataInputStream loadStream(int id) throws IOException {
        return new DataInputStream(new ByteArrayInputStream(loadBytes(id)));
    }

    public static final void release() {
        images.clear();
    }

    /**
     * Reads the whole resource into memory, 1024 bytes at a time.
     */
    private static byte[] loadFile(String name) throws IOException {
        InputStream in = ResourceLoader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
