/*
 * Plays from level 11 to the end of the game, skipping each level with the secret key sequence. It
 * then checks the completion summary (state -14), the TW_UNLOCKS record, the removal of the saved
 * game, and the knight's entry in the high scores. Finally it checks that the unlocked orc type is
 * read back from its record and offered at character select.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import org.junit.Test;

/** After level 43 the summary unlocks the companion, kept for the next character select. */
public class FinishTest extends Host {
    @Test
    public void finishingUnlocksTheCompanion() throws Exception {
        playLevelEleven(0);
        // The wait accepts either a new levelId or a change of state, because the last level has
        // no next one and leaves play instead.
        while (state() == -1) {
            int level = (Integer) get("levelId");
            secret();
            waitFor("the next level", () -> (Integer) get("levelId") != level || state() != -1);
        }
        assertEquals(-14, state());
        assertArrayEquals(new String[] {"Game complete!", "Score 0", "Unlocked", "Orc"}, (String[]) get("summaryLines"));
        assertNotNull(call("readRecord", "TW_UNLOCKS"));
        assertNull(call("readRecord", "TW_GAME"));
        tapTo(-5, -13);
        assertEquals("Knight", ((Object[]) ((Vector<?>) get("highScores")).elementAt(0))[0]);

        Vector<?> unlocked = (Vector<?>) get("unlockedUnits");
        // Cutting the vector to the three starting types drops the unlock from memory, so
        // loadUnlocks must append it again from the record as element 3.
        unlocked.setSize(3);
        call("loadUnlocks");
        assertSame("read back at a restart", get("orcAltType"), unlocked.elementAt(3));
        tapTo(106, -2);
        newGame(0);
        // -3 from the knight wraps to the last type, which is now the unlocked orc rather than the
        // wizard.
        slideTo(-3, "orcAltType");
    }
}
