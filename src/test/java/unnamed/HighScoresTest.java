/*
 * Writes a TW_HS record of four entries: a count, then name and score pairs scored 400 down to
 * 100. It reloads the record, opens the high scores from the main menu, and counts text-colour
 * pixels to check that only three rows are drawn although all four entries are loaded.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** The three best entries of TW_HS, then back to the main menu. */
public class HighScoresTest extends Host {
    @Test
    public void showsTheTopThreeFromTheRecordStore() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(4);
        String[] names = {"Knight", "Amazon", "Wizard", "Orc"};
        for (int i = 0; i < 4; i++) {
            out.writeUTF(names[i]);
            out.writeInt(400 - i * 100);
        }
        call("writeRecord", "TW_HS", bytes.toByteArray());
        call("loadScores");
        toMainMenu();
        // Up from Play wraps to the last main-menu item, the high scores.
        tap(-1);
        tapTo(-5, -13);
        int row = (Integer) get("rowHeight");
        // The layout is centred for four rows in the 112-pixel screen, then raised 5 pixels. With
        // a rowHeight of 20, top is (112 - 80) / 2 - 5 = 11, and the third entry's band runs from
        // row 71 to row 91.
        int top = (112 - 4 * row) / 2 - 5;
        waitFor("the third entry", () -> count(0xb0c17e, top + 3 * row, top + 4 * row) > 0);
        // From just below the third entry down to the soft-key bar, no text colour may appear.
        assertEquals("no fourth entry", 0, count(0xb0c17e, top + 4 * row + 5, 112 - (Integer) get("softKeyBarHeight")));
        assertTrue(((java.util.Vector<?>) get("highScores")).size() == 4);
        tapTo(-5, -2);
    }
}
