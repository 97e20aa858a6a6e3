/*
 * Plays level 11 at difficulty index 1 with real key events. It tries a diagonal step, a
 * double-tap dash (state 6) and the special at full rage (state 7). A simple loop then walks right
 * while no damageable enemy is listed; otherwise it lines up vertically, turns toward the target
 * and attacks. The loop runs until the level changes to 12, noting on the way that the player
 * blinked and that message 14 was shown.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Moving, dashing, the special, fighting through level 11 to its end message and level 12. */
public class PlayLevelTest extends Host {
    @Test
    public void playsLevelElevenToItsEnd() throws Exception {
        playLevelEleven(1);
        Object player = get("player");
        int x = intOf(player, "x");
        int y = intOf(player, "y");
        // One tap of KEY_NUM3 moves right and up: x grows and y shrinks.
        tap(Canvas.KEY_NUM3);
        assertTrue("diagonal up-right", intOf(player, "x") > x && intOf(player, "y") < y);
        waitFor("the HUD's health bar", () -> count(0x00ff00, 5, 11) > 0);

        // Raw events without tap's wait, so the second press lands inside the dash window.
        display.keyPressed(-4);
        display.keyReleased(-4);
        display.keyPressed(-4);
        waitFor("a dash", () -> intOf(player, "state") == 6);
        display.keyReleased(-4);

        set("rage", 100);
        // With rage set to 100, fire brings the special (state 7) rather than an ordinary attack.
        display.keyPressed(-5);
        waitFor("the special", () -> intOf(player, "state") == 7);
        display.keyReleased(-5);
        assertEquals("the knight's two shock waves", 2, ((Vector<?>) get("projectiles")).size());

        boolean blink = false, endMessage = false, right = false;
        while ((Integer) get("levelId") == 11) {
            assertEquals(-1, state());
            blink |= (Integer) get("blinkTimer") > 0;
            endMessage |= (Integer) get("messageTimer") > 0 && (Integer) get("messageId") == 14;
            Object target = null;
            for (Object unit : (Vector<?>) get("enemies")) {
                if ((Boolean) call("isDamageable", get(unit, "type"))) target = unit;
            }
            if (target == null) {
                // Right is pressed only once and held across turns of the loop, then released as
                // soon as a target appears.
                if (!right) display.keyPressed(-4);
                right = true;
            } else {
                if (right) display.keyReleased(-4);
                right = false;
                int dx = intOf(target, "x") - intOf(player, "x");
                int dy = intOf(target, "y") - intOf(player, "y");
                // A target more than 40 px above or below means stepping vertically first.
                // Otherwise a target behind the player or more than 200 px away means stepping
                // toward it. Otherwise the player attacks.
                if (Math.abs(dy) > 40) tap(dy < 0 ? -1 : -2);
                else if ((dx < 0) != (Boolean) get(player, "facingLeft") || Math.abs(dx) > 200) tap(dx < 0 ? -3 : -4);
                else tap(-5);
            }
            // Gives the game loop time to act between decisions.
            Thread.sleep(100);
        }
        assertEquals(12, get("levelId"));
        assertTrue(blink && endMessage);
        assertTrue("kills scored", (Integer) get("score") >= 300);
    }
}
