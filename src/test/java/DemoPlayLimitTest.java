/*
 * Runs one demo play, checks that the play count in record 1 has dropped to 0, quits, and finds a
 * second start blocked; confirming that panel records the configured URL in Harness.requests and
 * ends the MIDlet.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** A demo with a play limit counts plays in record store "1" and blocks a new play when they are used up. */
class DemoPlayLimitTest {
    /**
     * Shared by the demo tests: entry 29 from the main menu, then entry 12 on the page it opens.
     */
    static void startDemoGame() throws Exception {
        Harness.choose(29);
        Harness.sleep(800);
        Harness.choose(12);
    }

    @Test
    void usedUpPlayCountBlocksANewPlay() throws Exception {
        Harness.toMainMenu("Glu-Demo-Enabled: true", "Glu-Demo-Play-Limit: 1", "Glu-Wap-Type: 2",
                "Glu-Upsell-URL: http://localhost/buy");
        // With the demo on, the main menu starts on entry 30.
        assertEquals(30, GameMenu.currentMenu.currentKey());
        startDemoGame();
        Harness.waitFor(130, 3000);
        assertTrue(Harness.panelText().contains("1 plays"), Harness.panelText());
        Harness.press(Harness.FIRE);
        PlayTest.confirmUntilPlay();
        // Record 1 holds the remaining plays as text, already 0 while the first play runs.
        assertEquals("0", new String(GameEngine.loadRecord(1)));
        PlayTest.quitLevel();
        Harness.waitFor(131, 8000);
        Harness.press(Harness.SOFT_RIGHT);
        Harness.waitFor(102, 8000);
        Harness.sleep(800);
        startDemoGame();
        Harness.waitFor(131, 3000);
        Harness.press(Harness.FIRE);
        Harness.sleep(500);
        assertEquals("Get the full game.", Harness.panelText());
        Harness.press(Harness.FIRE);
        Harness.sleep(1000);
        assertEquals("[http://localhost/buy]", Harness.requests.toString());
        assertTrue(Harness.destroyed());
    }
}
