/*
 * Calls ScreenManager's static methods through the host's class loader. It checks screen switching
 * with a suspend depth that queues screens until popScreen, and alerts shown over the screen
 * beneath them. It also covers error alerts, full screen, opening a URL, and the stream helpers
 * and base64 tables.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.EOFException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** ScreenManager's public calls, as the host loaded it. */
public class ScreenManagerTest extends Host {
    /**
     * Static state must be reached through hostClass, since the host's copy of ScreenManager is
     * not the one this test class sees.
     */
    private static Object manager(String name, Object... args) throws Exception {
        return callOn(hostClass("app.screen.ScreenManager"), name, args);
    }

    @Test
    public void queuedScreensShowWhenPoppedWithAlertsOverTheScreenUnder() throws Exception {
        Display d = display.getDisplay();
        Class<?> manager = hostClass("app.screen.ScreenManager");
        Form form = new Form("shown");
        // A pop straight after reset must not leave the manager suspended, so the next showScreen
        // shows its screen at once.
        manager("reset");
        manager("popScreen");
        manager("showScreen", d, form);
        waitFor("shown at once when not suspended, also after a pop", () -> d.getCurrent() == form);
        set(manager, "suspendDepth", 1);
        // With suspendDepth forced to 1 the screen is held back, and the form stays current until
        // the pop.
        manager("showScreen", d, game);
        assertSame("queued while suspended", form, d.getCurrent());
        manager("popScreen");
        waitFor("the queued screen", () -> d.getCurrent() == game);

        Alert alert = new Alert("over");
        alert.setTimeout(Alert.FOREVER);
        set(manager, "suspendDepth", 1);
        // The form and then the alert are queued, and after the pop the alert is the current
        // screen.
        manager("showScreen", d, form);
        manager("showScreen", d, alert);
        manager("popScreen");
        waitFor("the alert", () -> d.getCurrent() == alert);
    }

    @Test
    public void errorFullScreenAndUrl() throws Exception {
        manager("showError", "boom", null);
        waitFor("the error alert", () -> display.getDisplay().getCurrent() instanceof Alert);
        Alert error = (Alert) display.getDisplay().getCurrent();
        assertEquals("boom", error.getString());
        assertSame(AlertType.ERROR, error.getType());
        // enableFullScreen returns true and the canvas keeps a positive height.
        assertEquals(true, manager("enableFullScreen", game));
        assertTrue(((javax.microedition.lcdui.Canvas) game).getHeight() > 0);
        assertEquals(true, manager("openUrl", "http://localhost/"));
        // Opening a URL must not mark the MIDlet as exited.
        assertEquals(false, get(hostClass("app.screen.ScreenManager"), "exited"));
    }

    @Test
    public void dataStreamsSkipAndBase64() throws Exception {
        byte[] bytes = new byte[100];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        // A stream over bytes 2 to 99 (offset 2, length 98), so the first int is made of bytes 2,
        // 3, 4 and 5, that is 0x02030405.
        DataInputStream in = (DataInputStream) manager("openDataStream", bytes, 2, 98);
        assertEquals(0x02030405, in.readInt());
        // After the int the next byte is 6; skipping 70 lands on 76.
        manager("skipFully", in, 70);
        assertEquals("skips across several buffer fills", 76, in.readByte());
        try {
            // Only 23 bytes remain (77 to 99), so skipping 30 throws an EOFException, which
            // reflection wraps in an InvocationTargetException.
            manager("skipFully", in, 30);
            fail();
        } catch (java.lang.reflect.InvocationTargetException e) {
            assertTrue(e.getCause() instanceof EOFException);
        }
        // The standard base64 alphabet: A–Z, a–z, 0–9, '+', '/'.
        assertEquals("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/",
                new String((char[]) get(hostClass("app.screen.ScreenManager"), "base64Chars")));
        // The reverse table maps each alphabet character to its index and gives -1 for '='.
        byte[] reverse = (byte[]) get(hostClass("app.screen.ScreenManager"), "base64Reverse");
        assertEquals(0, reverse['A']);
        assertEquals(26, reverse['a']);
        assertEquals(62, reverse['+']);
        assertEquals(63, reverse['/']);
        assertEquals(-1, reverse['=']);
    }
}
