/*
 * Checks ResourceLoader's lookups by index: placeholders filled in order from an array, switching
 * language with setLanguage, picking a language from the microedition.locale system property, and
 * what each loader gives back when a resource is absent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

public class ResourceLoaderTest {
    @Test
    public void fillsPlaceholdersInOrderAndSwitchesLanguage() {
        ResourceLoader.setLanguage(0);
        assertEquals("Run 2", ResourceLoader.getText(114, new String[]{"2"}));
        assertEquals("Turn left (LEFT or 4) and right (RIGHT or 6).", ResourceLoader.getText(39, new String[]{"4", "6"}));
        ResourceLoader.setLanguage(1);
        assertEquals("Ja", ResourceLoader.getString(73));
    }

    @Test
    public void matchesTheDeviceLocaleOrGivesMinusOne() {
        // A hyphen and an underscore separator are both matched. A locale that matches no language
        // gives -1.
        System.setProperty("microedition.locale", "de-DE");
        assertEquals(1, ResourceLoader.getDefaultLanguage());
        System.setProperty("microedition.locale", "en_US");
        assertEquals(0, ResourceLoader.getDefaultLanguage());
        System.setProperty("microedition.locale", "fr-FR");
        assertEquals(-1, ResourceLoader.getDefaultLanguage());
    }

    /**
     * Loaders stop at a missing data file; a missing image or string is null or empty.
     */
    @Test
    public void missingResourcesAreAsTheirCallersExpect() throws Exception {
        Host.hold();
        assertNull(ResourceLoader.getImage(99));
        assertEquals("", ResourceLoader.getString(500));
        try {
            // Unlike getImage and getString, loadBytes throws IOException for a missing entry, so
            // reaching the catch is the passing path.
            ResourceLoader.loadBytes(0x80000000 | 99);
            fail();
        } catch (IOException e) {
        }
    }
}
