/*
 * Tests key handling with the loop stopped, calling keyPressed, keyReleased and updateFrame
 * directly on the test thread. A keyStates byte is 3 while its key is down, 1 once released but
 * not yet read, and 0 after a frame reads it. The tests cover diagonals, one read per tap, the '#'
 * then three '*' secret, and the double-tap dash.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Key mapping: diagonals, a press kept until a frame reads it, the secret and the dash gesture. */
public class KeysTest extends Host {
    /**
     * This is the game's own array, so whatever the game's key handlers write shows up here at
     * once.
     */
    private byte[] keys;

    @Before
    public void stopped() throws Exception {
        // With the loop stopped, no frame reads or clears the keys between the test's calls.
        stopLoop();
        keys = (byte[]) get("keyStates");
        // Cleared so that keys left over by an earlier test cannot satisfy the assertions.
        java.util.Arrays.fill(keys, (byte) 0);
    }

    private void press(int... codes) throws Exception {
        for (int code : codes) {
            call("keyPressed", code);
            call("keyReleased", code);
        }
    }

    @Test
    public void diagonalsSetBothDirections() throws Exception {
        // Each case is a diagonal digit and the two keyStates indices it must set; the other eight
        // of the ten stay 0.
        int[][] cases = {{Canvas.KEY_NUM1, 0, 2}, {Canvas.KEY_NUM3, 0, 3}, {Canvas.KEY_NUM7, 1, 2}, {Canvas.KEY_NUM9, 1, 3}};
        for (int[] c : cases) {
            java.util.Arrays.fill(keys, (byte) 0);
            call("keyPressed", c[0]);
            byte[] expected = new byte[10];
            expected[c[1]] = 3;
            expected[c[2]] = 3;
            assertArrayEquals(expected, keys);
            call("keyReleased", c[0]);
            expected[c[1]] = 1;
            expected[c[2]] = 1;
            assertArrayEquals("release keeps the unread press", expected, keys);
        }
    }

    @Test
    public void aTapIsReadOnceAndAHeldKeyOnlyOnItsFirstFrame() throws Exception {
        set("state", -2);
        set("currentMenu", get("mainMenuItems"));
        set("menuIndex", 0);
        press(-2);
        // The frame still reads the press released before it (value 1), moves the highlight down
        // one and clears index 1.
        call("updateFrame");
        assertEquals("released before the frame, still read", 1, get("menuIndex"));
        assertEquals(0, keys[1]);
        call("keyPressed", Canvas.KEY_NUM8);
        call("updateFrame");
        // A second frame with KEY_NUM8 still down must not move the highlight again.
        call("updateFrame");
        assertEquals("held: read on its first frame only", 2, get("menuIndex"));
        call("keyReleased", Canvas.KEY_NUM8);
        // A release after the key has been read leaves 0, not the unread 1.
        assertEquals(0, keys[1]);
    }

    @Test
    public void secretNeedsPoundThenThreeStarsInARow() throws Exception {
        // KEY_NUM5 between the stars resets the count, so only one '*' follows it.
        press('#', '*', '*', Canvas.KEY_NUM5, '*');
        assertFalse("another key ends the sequence", (Boolean) get("secretActivated"));
        // '#' restarts the count, leaving two stars after it, so the single '*' that follows makes
        // the third.
        press('*', '#', '*', '*');
        assertFalse((Boolean) get("secretActivated"));
        press('*');
        assertTrue("'#' restarts the count", (Boolean) get("secretActivated"));
    }

    @Test
    public void dashNeedsASecondTapTheSameWayWithinFourTicks() throws Exception {
        set("state", -1);
        set("inputState", 0);
        // A first tap right starts the gesture. A second press the same way, here KEY_NUM6, within
        // four ticks sets inputState 4.
        call("keyPressed", -4);
        call("keyReleased", -4);
        call("keyPressed", Canvas.KEY_NUM6);
        assertEquals(4, get("inputState"));
        call("keyReleased", Canvas.KEY_NUM6);
        assertEquals("the dash lasts while the key is held", 0, get("inputState"));
        // A tap right followed by a press left is a different direction, so there is no dash.
        press(-4);
        call("keyPressed", -3);
        assertEquals("the other way is no dash", 0, get("inputState"));
        call("keyReleased", -3);
        // A tap left, then inputTicks is forced to 6, past the four-tick window, before the second
        // left press.
        press(-3);
        set("inputTicks", 6);
        call("keyPressed", -3);
        assertEquals("too slow", 0, get("inputState"));
    }
}
