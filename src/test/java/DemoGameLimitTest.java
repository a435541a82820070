/*
 * Starts a demo limited to one game, wins level 0, confirms past screen 109 and expects screen 131
 * with the level still 0.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** A demo with a game limit stops after the last level it allows. */
class DemoGameLimitTest {
    @Test
    void gameLimitStopsAtItsLevel() throws Exception {
        Harness.toMainMenu("Glu-Demo-Enabled: true", "Glu-Demo-Game-Limit: 1");
        DemoPlayLimitTest.startDemoGame();
        Harness.waitFor(130, 3000);
        Harness.press(Harness.FIRE);
        PlayTest.confirmUntilPlay();
        PlayTest.pushRightUntil(109, false);
        // At most ten FIRE presses, made only while screen 109 remains.
        for (int i = 0; i < 10 && GameScreen.screenId == 109; i++)
            Harness.press(Harness.FIRE);
        Harness.waitFor(131, 3000);
        assertEquals(0, GameController.level);
    }
}
