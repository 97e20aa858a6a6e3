/*
 * In level 11, 106 opens the pause menu. The test toggles sound there, opens help (page 13) and
 * returns, then resumes play. It checks that ScreenManager.showError, which puts an alert over the
 * game, also pauses it, and finally quits to the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** 106 in play, or the host hiding the screen, opens the pause menu. */
public class PauseTest extends Host {
    @Test
    public void pauseMenuTogglesSoundShowsHelpResumesAndQuits() throws Exception {
        playLevelEleven(0);
        tapTo(106, -6);
        int[] pause = (int[]) get("currentMenu");
        assertSame(get("pauseMenuItems"), pause);
        tap(-5);
        assertFalse((Boolean) get("soundOn"));
        assertEquals(6, pause[0]);
        tap(-2);
        tapTo(-5, -7);
        assertEquals(13, get("pageIndex"));
        tapTo(106, -6);
        tap(-1);
        tapTo(-5, -1);

        // Putting another screen over the canvas pauses the game, just as 106 does.
        callOn(hostClass("app.screen.ScreenManager"), "showError", "hidden", null);
        waitFor("the pause menu", () -> state() == -6);
        // Making the game current again leaves it paused, so 106 is still needed to resume.
        display.setCurrent(game);
        tapTo(106, -1);

        quitToMainMenu();
        assertSame(get("mainMenuItems"), get("currentMenu"));
    }
}
