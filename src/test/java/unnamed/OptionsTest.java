/*
 * Opens options from the main menu and turns sound off. It checks that TW_SOUND stores "false" and
 * that loadSoundOption reads it back. It then opens About (page 22) and returns, and picks the
 * third item, after which the menu's first entry is 3.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The sound toggle and its record, About, Back. */
public class OptionsTest extends Host {
    @Test
    public void soundToggleIsStoredAndReadBack() throws Exception {
        toMainMenu();
        tap(-2);
        tap(-5);
        int[] options = (int[]) get("currentMenu");
        assertEquals(5, options[0]);
        // Fire on the first item toggles sound in place, and the same array's label entry changes
        // from 5 to 6.
        tap(-5);
        assertFalse((Boolean) get("soundOn"));
        assertEquals("the label flips to sound on", 6, options[0]);
        assertEquals("false", call("readString", "TW_SOUND"));
        set("soundOn", true);
        // soundOn was just forced true, so only the stored record can turn it false again.
        call("loadSoundOption");
        assertFalse("read back at the next start", (Boolean) get("soundOn"));
        tap(-2);
        tapTo(-5, -7);
        assertEquals(22, get("pageIndex"));
        // 105 leaves About for the main-menu state with the options menu still current.
        tapTo(105, -2);
        assertEquals(options, get("currentMenu"));
        tap(-2);
        tap(-2);
        tap(-5);
        assertEquals(3, ((int[]) get("currentMenu"))[0]);
    }
}
