import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** A demo with a time limit ends play with the demo-over screen. */
class DemoTimeLimitTest {
    @Test
    void timeLimitEndsPlay() throws Exception {
        Harness.toMainMenu("Glu-Demo-Enabled: true", "Glu-Demo-Time-Limit: 3");
        DemoPlayLimitTest.startDemoGame();
        Harness.waitFor(130, 3000);
        // FIRE passes the prompts until the limit ends play (103); up to 20 presses.
        for (int i = 0; i < 20 && GameScreen.screenId != 103; i++)
            Harness.press(Harness.FIRE);
        Harness.waitFor(103, 1000);
        Harness.waitFor(131, 6000);
        assertEquals("The demo is over. Buy it now!", Harness.panelText());
    }
}
