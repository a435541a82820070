import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Play in an alt mode: entering the next sector adds its time bonus, and the exit cell of the end sector wins. */
class SurvivalTest {
    @Test
    void crossingIntoTheNextSectorAddsTimeAndTheExitWins() throws Exception {
        Harness.toMainMenu();
        Harness.choose(1);
        Harness.sleep(800);
        Harness.choose(11);
        Harness.sleep(800);
        Harness.choose(14);
        Harness.waitFor(110, 3000);
        PlayTest.confirmUntilPlay();
        assertEquals(1, GameController.mode);
        // Cells are 16 pixels, so +8 hits the center of cell 37,7, which must hold item kind 25.
        assertEquals(25, Battlefield.itemKinds[Battlefield.toIndex(37 * 16 + 8, 7 * 16 + 8)]);
        int limit = GameScore.timeLimit;
        Harness.access().keyPressed(Harness.RIGHT);
        // Holds right until the player leaves sector 0; entering the next sector adds 60000 to the
        // limit.
        for (int i = 0; i < 40 && Battlefield.currentCell == 0; i++) {
            Harness.sleep(300);
            if (MessageBox.active)
                Harness.press(Harness.FIRE);
        }
        assertEquals(limit + 60000, GameScore.timeLimit);
        PlayTest.pushRightUntil(109, false);
        assertEquals(5, GameController.sequence);
    }
}
