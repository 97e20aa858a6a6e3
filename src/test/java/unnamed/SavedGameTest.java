/*
 * Choosing Amazon and entering level 11 writes TW_GAME as a name followed by level, score and
 * difficulty ints. After quitting and reloading, Play opens a menu whose first entry is 34. Its
 * first item continues with the saved character and level; its second starts a new game at the
 * difficulty menu, whose first entry is 10.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** Entering a level saves the game; Play then offers Continue or New game. */
public class SavedGameTest extends Host {
    @Test
    public void continueResumesTheSavedLevel() throws Exception {
        toMainMenu();
        newGame(1);
        slideTo(-4, "amazonType");
        tapTo(-5, -1);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream((byte[]) call("readRecord", "TW_GAME")));
        assertEquals("Amazon", saved.readUTF());
        assertEquals(11, saved.readInt());
        assertEquals(0, saved.readInt());
        // Difficulty index 1 is stored as 2.
        assertEquals(2, saved.readInt());

        quitToMainMenu();
        set("savedGame", null);
        // savedGame is cleared first, so the Continue menu depends only on what loadGame reads
        // from the record.
        call("loadGame");
        tap(-5);
        assertEquals(34, ((int[]) get("currentMenu"))[0]);
        set(get("player"), "type", get("knightType"));
        // The player was set to the knight, so finding Amazon afterwards shows that Continue
        // restores the saved type.
        tapTo(-5, -1);
        assertEquals(11, get("levelId"));
        assertEquals(get("amazonType"), get(get("player"), "type"));

        quitToMainMenu();
        tap(-5);
        // Down then fire picks New game, which opens the difficulty menu.
        tap(-2);
        tap(-5);
        assertEquals(10, ((int[]) get("currentMenu"))[0]);
    }
}
