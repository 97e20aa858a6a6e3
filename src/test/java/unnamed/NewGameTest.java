package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Play with no saved game, the difficulty sets the price and scales the enemies. */
public class NewGameTest extends Host {
    @Test
    public void hardSetsPriceAndScalesEnemies() throws Exception {
        toMainMenu();
        tap(-5);
        // Play with no saved game opens the difficulty menu, whose first label is 10.
        assertEquals(10, ((int[]) get("currentMenu"))[0]);
        tap(-2);
        // Two downs reach the third difficulty, stored as difficulty 3 with a price of 7500.
        tap(-2);
        tapTo(-5, -4);
        assertEquals(7500, get("targetScore"));
        assertEquals(3, get("difficulty"));
        // Integer arithmetic: 30 * 14 / 10 = 42.
        assertEquals("archer health 30 * 14 / 10", 42, intOf(get("archerType"), "maxHp"));
        assertEquals("knights are not scaled", 150, intOf(get("knightType"), "maxHp"));
    }
}
