/*
 * Checks that 106 on the main menu ends the MIDlet. The host drops it as its current MIDlet,
 * ScreenManager's static exited flag turns true and the game's running flag turns false.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** 106 on the main menu destroys the MIDlet and the host closes it. */
public class ExitTest extends Host {
    @Test
    public void rightSoftKeyOnTheMainMenuExits() throws Exception {
        toMainMenu();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        assertEquals("unnamed.Main", midlet.getClass().getName());
        // The key is sent raw rather than through tap, because tap waits for a frame to read the
        // key, and here the game stops instead.
        display.keyPressed(106);
        display.keyReleased(106);
        waitFor("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertEquals(true, get(hostClass("app.screen.ScreenManager"), "exited"));
        assertFalse((Boolean) get("running"));
    }
}
