/*
 * Walks the main menu. Down moves the highlight and up from Play wraps to High scores. Fire opens
 * the high scores and 106 returns from them. 105 on the second item opens the options menu, whose
 * first entry is 5.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The main menu's highlight, picks and soft-key labels. */
public class MainMenuTest extends Host {
    @Test
    public void upDownMovesTheHighlightAndFirePicks() throws Exception {
        toMainMenu();
        // -2 and KEY_NUM8 both move the highlight down; -1 and KEY_NUM2 both move it up.
        tap(-2);
        assertEquals(1, get("menuIndex"));
        tap(Canvas.KEY_NUM8);
        assertEquals(2, get("menuIndex"));
        tap(-1);
        tap(Canvas.KEY_NUM2);
        tap(-1);
        assertEquals("wraps from Play to High scores", 3, get("menuIndex"));
        // The labels are found as text-colour pixels inside the soft-key bar at the screen's
        // bottom.
        waitFor("soft-key labels", () -> count(0xb0c17e, 112 - (Integer) get("softKeyBarHeight"), 112) > 0);
        tapTo(-5, -13);
        tapTo(106, -2);
        tap(-2);
        // 105 picks the highlighted item, just as fire does elsewhere in this test.
        tap(105);
        assertEquals("Options", 5, ((int[]) get("currentMenu"))[0]);
        assertTrue(get("currentMenu") == get("optionsMenuItems"));
    }
}
