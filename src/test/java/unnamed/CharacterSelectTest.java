/*
 * Walks the character select of a new game and checks which unit type ends up on the player. The
 * player object stays the same, and only its type field changes. 106 backs out to the main menu
 * (state -2), so newGame runs again before fire confirms Amazon and play starts in level 11.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Left/right slides through the characters; fire starts level 11, 106 goes back. */
public class CharacterSelectTest extends Host {
    @Test
    public void slidesThroughCharactersAndStarts() throws Exception {
        toMainMenu();
        newGame(1);
        Object player = get("player");
        assertSame(get("knightType"), get(player, "type"));
        // The stats panel is pure green between menuY and the screen's bottom row 112, so sliding
        // starts only after the screen has been drawn.
        waitFor("the stats drawn", () -> count(0x00ff00, (Integer) get("menuY"), 112) > 0);
        // -4 and KEY_NUM6 step the same way, knight to amazon to wizard and back to knight. -3
        // steps the other way, so from knight it wraps to wizard.
        slideTo(-4, "amazonType");
        slideTo(Canvas.KEY_NUM6, "wizardType");
        slideTo(-4, "knightType");
        slideTo(-3, "wizardType");
        tapTo(106, -2);
        newGame(1);
        slideTo(-4, "amazonType");
        tapTo(-5, -1);
        assertEquals(11, get("levelId"));
        assertSame(get("amazonType"), get(player, "type"));
    }
}
