/*
 * Three ordered tests share one game started with the cheat key set in the JAD: the about panel
 * opens build information on #, the cheat menu starts a chosen level, and that level is played
 * until screen 137.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The cheat menu of a JAD with Glu-Cheats-Enable, and the ranking after the last level. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CheatTest {
    @Test
    @Order(1)
    void buildInfoOpensFromAbout() throws Exception {
        Harness.toMainMenu("Glu-Cheats-Enable: true");
        Harness.choose(5);
        Harness.waitFor(108, 3000);
        Harness.press('#');
        Harness.sleep(500);
        assertTrue(Harness.panelText().startsWith("Build information"), Harness.panelText());
        Harness.press(Harness.SOFT_RIGHT);
    }

    @Test
    @Order(2)
    void cheatMenuStartsTheChosenLevel() throws Exception {
        Harness.waitFor(102, 5000);
        Harness.press('#');
        Harness.waitFor(124, 3000);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.DOWN);
        // Keys 1 and 0 enter 10, which the check below reads back as the level.
        Harness.press('1');
        Harness.press('0');
        Harness.press(Harness.FIRE);
        Harness.waitFor(110, 3000);
        PlayTest.confirmUntilPlay();
        assertEquals(10, GameController.level);
        assertEquals(0, GameController.mode);
    }

    @Test
    @Order(3)
    void lastLevelWonShowsVictoryAndTheRanking() throws Exception {
        // With confirmScreens set, the screens after the win are confirmed too, until 137 shows.
        PlayTest.pushRightUntil(137, true);
    }
}
