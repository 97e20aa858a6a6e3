/*
 * With the loop stopped, tests the game's record-store helpers and the data kept in them. It
 * covers raw read, write, overwrite and delete, and recordScore's sorted TW_HS list with one entry
 * per name. It also covers the TW_GAME and TW_UNLOCKS records, including a truncated saved game
 * and an unknown unit name.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** Record stores, the high-score rules, and saved games and unlocks read back from their records. */
public class RecordsTest extends Host {
    @Before
    public void stopped() throws Exception {
        stopLoop();
    }

    @Test
    public void recordStoresReadWriteOverwriteAndDelete() throws Exception {
        // A missing store does not throw: readRecord gives null and readString gives the empty
        // string.
        assertNull(call("readRecord", "T"));
        assertEquals("absent reads as empty", "", call("readString", "T"));
        call("writeString", "T", "one");
        call("writeString", "T", "two");
        assertEquals("two", call("readString", "T"));
        call("deleteRecord", "T");
        assertNull(call("readRecord", "T"));
        // Deleting the now missing store a second time must not fail.
        call("deleteRecord", "T");
    }

    private String scores() throws Exception {
        StringBuilder out = new StringBuilder();
        // Each entry is a name and a score, joined here like Knight100.
        for (Object entry : (Vector<?>) get("highScores")) out.append(((Object[]) entry)[0]).append(((Object[]) entry)[1]).append(' ');
        return out.toString().trim();
    }

    @Test
    public void highScoresKeepOneEntryPerNameRaisedOnlyByAHigherScoreSorted() throws Exception {
        call("recordScore", "Knight", 100);
        call("recordScore", "Amazon", 300);
        // A lower score for a name already listed is ignored, so Knight keeps 100.
        call("recordScore", "Knight", 50);
        assertEquals("Amazon300 Knight100", scores());
        call("recordScore", "Knight", 400);
        // Wizard ties Amazon at 300 and is placed after it.
        call("recordScore", "Wizard", 300);
        assertEquals("equal scores keep their order", "Knight400 Amazon300 Wizard300", scores());
        // After recordScore the game is in state -13, the high scores.
        assertEquals(-13, state());
        set("highScores", new Vector<Object>());
        call("loadScores");
        assertEquals("stored in TW_HS", "Knight400 Amazon300 Wizard300", scores());
    }

    @Test
    public void savedGameAndUnlocksSurviveBadRecords() throws Exception {
        // Bytes 0 and 6 announce a UTF string of six bytes, but only one follows, so reading the
        // record fails.
        call("writeRecord", "TW_GAME", new byte[] {0, 6, 'K'});
        set("savedGame", null);
        call("loadGame");
        assertNull("a truncated record is no saved game", get("savedGame"));
        // A saved game is a name followed by three ints, level, score and difficulty; saving null
        // deletes the record.
        call("saveGame", (Object) new Object[] {"Wizard", 23, 900, 3});
        call("loadGame");
        assertArrayEquals(new Object[] {"Wizard", 23, 900, 3}, (Object[]) get("savedGame"));
        call("saveGame", (Object) null);
        assertNull(call("readRecord", "TW_GAME"));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A count of 2, then the names. "Nobody" matches no unit and is skipped, while "Ghoul"
        // adds ghoulAltType after the three starting types.
        out.writeInt(2);
        out.writeUTF("Nobody");
        out.writeUTF("Ghoul");
        call("writeRecord", "TW_UNLOCKS", bytes.toByteArray());
        Vector<?> unlocked = (Vector<?>) get("unlockedUnits");
        unlocked.setSize(3);
        call("loadUnlocks");
        assertEquals("an unknown name is skipped", 4, unlocked.size());
        assertEquals(get("ghoulAltType"), unlocked.elementAt(3));
    }
}
