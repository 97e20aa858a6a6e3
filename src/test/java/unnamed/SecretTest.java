package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** '#' then '*' three times in play skips to the next level. */
public class SecretTest extends Host {
    @Test
    public void poundThenThreeStarsSkipsALevel() throws Exception {
        // Start from level eleven before entering the skip sequence.
        playLevelEleven(0);
        secret();
        // The level switch appears asynchronously, so poll until levelId reaches 12 instead of
        // asserting at once.
        waitFor("level 12", () -> (Integer) get("levelId") == 12);
        assertEquals(-1, state());
    }
}
