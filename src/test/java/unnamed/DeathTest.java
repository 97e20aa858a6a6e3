/*
 * Checks death in level 11. kill() drains health until the player's state is 5, which brings up
 * the continue prompt (state -9). Paying there takes the price from the score and revives the
 * player. Declining ends the game in the high scores (state -13) and deletes the TW_GAME saved
 * game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Test;

/** At 0 health a continue is offered for the price; 105 pays, 106 declines to game over. */
public class DeathTest extends Host {
    /**
     * Damage is retried every 100 ms because a hit is ignored while the player blinks after a
     * revive, as the first scenario shows.
     */
    static void kill() throws Exception {
        Object player = get("player");
        waitFor("the player's death", () -> {
            call("damagePlayer", 1000, true, null);
            Thread.sleep(100);
            return intOf(player, "state") == 5;
        });
    }

    @Test
    public void payToContinueThenDeclineToGameOver() throws Exception {
        playLevelEleven(0);
        Object player = get("player");
        set("score", 3000);
        kill();
        waitFor("the continue prompt", () -> state() == -9);
        // With a score of 3000 the price line reads 2500, so paying leaves 500 and restores full
        // health of 150.
        assertEquals("(price 2500)", ((String[]) get("deathLines"))[3]);
        tapTo(105, -10);
        assertEquals(500, get("score"));
        assertEquals(150, get(player, "hp"));
        call("damagePlayer", 1000, true, null);
        assertEquals("safe while blinking", 150, get(player, "hp"));
        waitFor("play again after 3 s", () -> state() == -1);

        set("score", 2600);
        // A score of 2600 still covers the 2500 price, so the prompt appears again and is declined
        // this time. The 2600 is then recorded as the knight's high score.
        kill();
        waitFor("the continue prompt", () -> state() == -9);
        tapTo(106, -11);
        waitFor("the high scores", () -> state() == -13);
        Object[] entry = (Object[]) ((Vector<?>) get("highScores")).elementAt(0);
        assertEquals("Knight", entry[0]);
        assertEquals(2600, entry[1]);
        // After a decline no saved game remains to continue.
        assertNull(call("readRecord", "TW_GAME"));
    }
}
