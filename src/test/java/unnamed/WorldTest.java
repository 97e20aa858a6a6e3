/*
 * Checks game rules after entering level 11: setDifficulty recomputes archer stats and
 * targetScore; canMoveTo applies walls, map edges, the player's scroll window and a minimum
 * distance from the player; and damage handles state changes, kills, score and rage. The test then
 * checks the player's knockback and death, enemy movement around the player, and how a continue is
 * priced.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** Difficulty scaling, walls and the scroll window, damage and death, and the continue price. */
public class WorldTest extends Host {
    private Object player;

    @Before
    public void inLevelEleven() throws Exception {
        stopLoop();
        call("enterLevel", 11, 0, 2);
        player = get("player");
    }

    private Object unitAt(String type, int x, int y) throws Exception {
        return call("spawnUnit", x, y, get(type));
    }

    @Test
    public void difficultyScalesFromThePresetEachTime() throws Exception {
        // The columns are: difficulty, targetScore, and the archer's maxHp, attackDamage,
        // attackChance and points. Difficulty 1 is set twice, and 3 is followed by 2, so the
        // values have to be rebuilt from the preset each time rather than scaled again.
        int[][] cases = {{1, 2500, 18, 7, 15, 75}, {1, 2500, 18, 7, 15, 75}, {3, 7500, 42, 13, 22, 225}, {2, 5000, 30, 10, 20, 150}};
        for (int[] c : cases) {
            call("setDifficulty", c[0]);
            Object archer = get("archerType");
            assertEquals(c[1], get("targetScore"));
            assertEquals(c[2], get(archer, "maxHp"));
            assertEquals(c[3], get(archer, "attackDamage"));
            assertEquals(c[4], get(archer, "attackChance"));
            assertEquals(c[5], get(archer, "points"));
        }
    }

    @Test
    public void wallsMapEdgesAndThePlayersScrollWindow() throws Exception {
        assertTrue((Boolean) call("canMoveTo", player));
        callOn(player, "setY", 50);
        assertFalse("row 2 is wall", (Boolean) call("canMoveTo", player));
        callOn(player, "setY", 120);
        callOn(player, "setX", 4);
        assertFalse("map edge", (Boolean) call("canMoveTo", player));
        set("maxScrollX", 320);
        callOn(player, "setX", 316);
        // With maxScrollX at 320, an x of 316 is too far right for the player.
        assertFalse("past the script's right limit", (Boolean) call("canMoveTo", player));
        set("maxScrollX", 40);
        callOn(player, "setX", 120);
        assertTrue("the right limit is at least one screen", (Boolean) call("canMoveTo", player));
        set("minScrollX", 120);
        // The player stands at x 120, which equals minScrollX, and that already counts as behind
        // the left limit.
        assertFalse("behind the left limit", (Boolean) call("canMoveTo", player));
        assertTrue("enemies ignore the window", (Boolean) call("canMoveTo", unitAt("gnomeType", 400, 120)));
        // A gnome at x 125 is only 5 from the player at x 120, so it is refused; a miscs unit at
        // the same spot is allowed.
        assertFalse("no closer than 10 to the player", (Boolean) call("canMoveTo", unitAt("gnomeType", 125, 120)));
        assertTrue("pickups may", (Boolean) call("canMoveTo", unitAt("miscsType", 125, 120)));
    }

    @Test
    public void damageHurtsKillsAtZeroAndScoresKills() throws Exception {
        Object gnome = unitAt("gnomeType", 60, 120);
        ((Vector<Object>) get("enemies")).addElement(gnome);
        // 29 damage without the flag leaves the gnome in state 0; the later 0 and 1 hits show its
        // hp started at 30, since the 1 brings it to exactly zero and kills it.
        assertFalse((Boolean) call("applyDamage", gnome, 29, false));
        assertEquals("no interrupt", 0, get(gnome, "state"));
        assertFalse((Boolean) call("applyDamage", gnome, 0, true));
        assertEquals(4, get(gnome, "state"));
        assertTrue("exactly zero kills", (Boolean) call("applyDamage", gnome, 1, true));
        assertEquals(5, get(gnome, "state"));
        // Removing the dead gnome adds one to killCount and 100 to score.
        call("removeUnit", gnome);
        assertEquals(1, get("killCount"));
        assertEquals(100, get("score"));

        Object orc = unitAt("orcType", 50, 120);
        ((Vector<Object>) get("enemies")).addElement(orc);
        Object behind = unitAt("orcType", 20, 120);
        ((Vector<Object>) get("enemies")).addElement(behind);
        callOn(player, "setX", 40);
        set(player, "facingLeft", false);
        set("rage", 0);
        call("attackNearby", false);
        // The orc at x 50 is in front of a right-facing player at x 40, so its 45 hp drops by 13;
        // the orc at x 20 is behind and is untouched, and rage goes from 0 to 5.
        assertEquals("hit for the knight's 13", 32, get(orc, "hp"));
        assertEquals("not behind", 45, get(behind, "hp"));
        assertEquals(5, get("rage"));

        call("damagePlayer", 20, true, orc);
        assertEquals(130, get(player, "hp"));
        // The player, at 400 tenths with the attacker to the right, loses 20 hp from 150 and is
        // pushed 50 tenths left.
        assertEquals("pushed away from the attacker", 350, get(player, "x"));
        set("state", -10);
        call("damagePlayer", 200, true, orc);
        assertEquals("safe while blinking", 130, get(player, "hp"));
        set("state", -1);
        // 130 damage takes the remaining hp to zero, which sets the player to state 5 and
        // messageId to 15.
        call("damagePlayer", 130, true, null);
        assertEquals(5, get(player, "state"));
        assertEquals(15, get("messageId"));
    }

    @Test
    public void enemiesInReachStepAwayOnTheirOwnSide() throws Exception {
        callOn(player, "setX", 40);
        callOn(player, "setY", 120);
        set(get("gnomeType"), "moveChance", 100);
        int step = intOf(get("gnomeType"), "speedX");
        Object left = unitAt("gnomeType", 20, 120);
        Object right = unitAt("gnomeType", 60, 120);
        call("moveTowardAttack", left, 1);
        call("moveTowardAttack", right, 3);
        assertEquals(200 - step, get(left, "x"));
        assertEquals(600 + step, get(right, "x"));
    }

    /**
     * Puts the player in state 5 at frame 9 with the given score, then lets updatePlayer handle
     * the death.
     */
    private void dieWithScore(int score) throws Exception {
        set("score", score);
        callOn(player, "setState", 5);
        set(player, "frame", 9);
        call("updatePlayer");
    }

    @Test
    public void aContinueCostsThePrice() throws Exception {
        dieWithScore(4999);
        // A score of 4999 is below the 5000 price, so the game ends in state -11 and nothing is
        // stored under TW_GAME.
        assertEquals("below the price: game over", -11, state());
        assertNull(call("readRecord", "TW_GAME"));
        set("state", -1);
        dieWithScore(5000);
        assertEquals(-9, state());
        byte[] keys = (byte[]) get("keyStates");
        // Setting keyStates[5] answers the continue prompt: the score is charged down to 0, hp is
        // restored to 150, and the state becomes -10, the same state that blocked damage earlier.
        keys[5] = 7;
        call("updateContinuePrompt");
        assertEquals(0, get("score"));
        assertEquals(-10, state());
        assertEquals(150, get(player, "hp"));
    }
}
