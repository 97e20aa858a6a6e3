/*
 * Runs level-script commands one at a time, with the loop stopped and level 11 entered. step()
 * replaces the script with the given text and calls processScriptToken. That call returns true and
 * removes the command when it acts, and returns false and leaves the text in place when it must
 * wait. Further tests load whole sections and check nextLevelId and clampInt as static methods.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The level script: loading a section, each command, waits; nextLevelId and clampInt. */
public class ScriptTest extends Host {
    @Before
    public void inLevelEleven() throws Exception {
        stopLoop();
        call("enterLevel", 11, 0, 2);
    }

    /**
     * The whole remaining script is replaced, so each step sees only the commands passed to it.
     */
    private static boolean step(String commands) throws Exception {
        set("script", new StringBuffer(commands));
        return (Boolean) call("processScriptToken");
    }

    private static Object last(String list) throws Exception {
        Vector<?> units = (Vector<?>) get(list);
        return units.lastElement();
    }

    @Test
    public void commandsSetLimitsBlinkAndSpawn() throws Exception {
        // r sets the right scroll limit from its number: r30 gives 480.
        assertTrue(step("r30"));
        assertEquals(480, get("maxScrollX"));
        assertTrue(step("p6"));
        Object health = last("pickups");
        assertSame(get("miscsType"), get(health, "type"));
        assertEquals(1440, get(health, "x"));
        assertEquals("row 6, mid-tile", 1300, get(health, "y"));
        set("scrollX", 300);
        // With scrollX at 300, the left limit is capped 64 behind the camera, 300 - 64 = 236, and
        // pickups left of it are removed.
        assertTrue(step("l20"));
        assertEquals("never past 64 behind the camera", 236, get("minScrollX"));
        assertFalse("pickups behind the limit go", ((Vector<?>) get("pickups")).contains(health));
        // G sets blinkTimer to 12; g and d spawn the two alternate misc pickups.
        assertTrue(step("G"));
        assertEquals(12, get("blinkTimer"));
        assertTrue(step("g5"));
        assertSame(get("miscsAltType"), get(last("pickups"), "type"));
        assertTrue(step("d5"));
        assertSame(get("miscsAlt2Type"), get(last("pickups"), "type"));

        set("scrollX", 0);
        // e, followed by a digit, a side and a row, spawns an enemy. With scrollX at 0, a
        // right-side spawn lands at x 1440, the same x as the p6 pickup.
        assertTrue(step("e1r5"));
        assertSame(get("gnomeType"), get(last("enemies"), "type"));
        assertEquals(1440, get(last("enemies"), "x"));
        assertEquals(1100, get(last("enemies"), "y"));
        assertTrue(step("e1l1"));
        assertEquals("left of the camera, at least one tile in", 160, get(last("enemies"), "x"));
        assertEquals("a wall row drops to the lowest free row", 1500, get(last("enemies"), "y"));
        // b spawns like e and also makes the new unit both bossTarget and focusUnit; t spawns the
        // arrow type.
        assertTrue(step("b1r4"));
        assertSame(last("enemies"), get("bossTarget"));
        assertSame(last("enemies"), get("focusUnit"));
        assertTrue(step("t1r6"));
        assertSame(get("arrowType"), get(last("enemies"), "type"));
        // # shows message 14, the message PlayLevelTest waits for at the end of the level.
        assertTrue(step("#"));
        assertEquals(14, get("messageId"));
        // An unknown command returns false and stays in the script, so the script waits on it.
        assertFalse("unknown commands wait", step("?"));
        assertEquals("?", get("script").toString());
    }

    @Test
    public void waitsHoldUntilMetAndKillsAreUsedUp() throws Exception {
        Object player = get("player");
        // w5 holds until the player is far enough right. Once setX(80) is reached, only the w5
        // token is removed.
        assertFalse(step("w5G"));
        assertEquals("w5G", get("script").toString());
        callOn(player, "setX", 80);
        assertTrue(step("w5G"));
        assertEquals("G", get("script").toString());
        set("killCount", 1);
        // k2 waits for two kills and then uses them up: 3 - 2 leaves 1.
        assertFalse(step("k2"));
        assertEquals("k2", get("script").toString());
        set("killCount", 3);
        assertTrue(step("k2"));
        assertEquals(1, get("killCount"));
    }

    @Test
    public void sectionsLoadTheirTilesEnemiesShotsAndCommands() throws Exception {
        // Section 13 loads the village tiles, its enemy and shot types, and its commands.
        assertTrue((Boolean) call("loadLevelScript", 13));
        assertSame(call("loadImage", "tile_village"), get(get("tileInfo"), "image"));
        assertArrayEquals(new Object[] {get("wolfType"), get("gnomeType")}, (Object[]) get("enemyTypes"));
        assertArrayEquals(new Object[] {get("arrowType")}, (Object[]) get("shotTypes"));
        assertTrue(get("script").toString().startsWith("r20G"));
        // -1 and 44 have no section, so loading returns false.
        assertFalse((Boolean) call("loadLevelScript", -1));
        assertFalse("no thirteenth section", (Boolean) call("loadLevelScript", 44));
    }

    @Test
    public void nextLevelIdAndClamp() throws Exception {
        Class<?> screen = game.getClass();
        // 11 goes to 12, 13 rolls to 21, 33 rolls to 41, and 43, the last level, gives -1.
        int[][] next = {{11, 12}, {13, 21}, {33, 41}, {43, -1}};
        for (int[] n : next) assertEquals(n[1], callOn(screen, "nextLevelId", n[0]));
        // The bounds are given high, then low, and reversed bounds are swapped first: 15 clamps to
        // 10, -5 clamps to 0, and 7 stays 7.
        assertEquals(10, callOn(screen, "clampInt", 15, 10, 0));
        assertEquals("reversed bounds are swapped", 0, callOn(screen, "clampInt", -5, 10, 0));
        assertEquals(7, callOn(screen, "clampInt", 7, 10, 0));
    }
}
