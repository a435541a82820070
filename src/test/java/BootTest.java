import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BootTest {
    @Test
    void bootReachesTheMainMenuInEnglish() throws Exception {
        Harness.start();
        Harness.waitFor(115, 10000);
        Harness.sleep(1500);
        Harness.press(Harness.SOFT_LEFT);
        Harness.waitFor(102, 20000);
        assertEquals("New Game", ((GameEngine) GameScreen.instance).readString(10));
        assertTrue(Harness.errors.isEmpty(), Harness.errors.toString());
    }
}
