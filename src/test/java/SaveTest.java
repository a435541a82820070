/*
 * Writes an unreadable record into save slot 0, presses soft-left, and checks that the reset
 * message appears and that both the slot table and the stored record are reset.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SaveTest {
    @Test
    void foreignSaveRecordIsResetWithAMessage() throws Exception {
        Harness.start();
        Harness.waitFor(115, 10000);
        assertTrue(GameEngine.saveRecord(0, new byte[] { 8, 9, 9, 9 }));
        Harness.sleep(1500);
        Harness.press(Harness.SOFT_LEFT);
        Harness.waitFor(108, 20000);
        assertEquals("The saved game could not be read and was reset.", Harness.panelText());
        // The in-memory slot table is checked here, and the stored record is checked on the next
        // line.
        assertEquals(SlotTable.EMPTY, SlotTable.values[0][0]);
        assertEquals(1, GameEngine.loadRecord(0)[1]);
        Harness.press(Harness.FIRE);
        Harness.waitFor(102, 10000);
    }
}
