package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The host starts the MIDlet; splash with its line, then the main menu after 3 s. */
public class StartTest extends Host {
    @Test
    public void splashShowsThenTheMenuOpensAfterThreeSeconds() throws Exception {
        assertEquals("unnamed.GameScreen", game.getClass().getName());
        assertEquals(-3, state());
        waitFor("the splash timer", () -> (Long) get("splashStart") > 0);
        long shown = (Long) get("splashStart");
        assertEquals("Press a key", ((String[]) get("textLines"))[38]);
        waitFor("the splash painted", () -> count(0x283c78, 40, 70) > 0);
        waitFor("the main menu", () -> state() == -2);
        // The gap is timed from splashStart, so a menu that opened early fails here.
        assertTrue(System.currentTimeMillis() - shown >= 3000);
        assertEquals(3, ((int[]) get("currentMenu"))[0]);
    }
}
