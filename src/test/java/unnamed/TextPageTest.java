/*
 * Drives the help page from the main menu: it opens as page 13 with maxTextScroll above 7,
 * scrolls, and returns to the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The help page wraps, scrolls and returns to its menu. */
public class TextPageTest extends Host {
    @Test
    public void helpScrollsAndReturns() throws Exception {
        toMainMenu();
        tap(-2);
        tap(-2);
        tapTo(-5, -7);
        assertEquals(13, get("pageIndex"));
        assertTrue("wraps to more lines than fit", (Integer) get("maxTextScroll") > 7);
        tap(-2);
        tap(Canvas.KEY_NUM8);
        // From 2, three -1 taps must end at 0, not below.
        assertEquals(2, get("textScroll"));
        tap(-1);
        tap(-1);
        tap(-1);
        assertEquals(0, get("textScroll"));
        tapTo(106, -2);
        assertEquals(3, ((int[]) get("currentMenu"))[0]);
    }
}
