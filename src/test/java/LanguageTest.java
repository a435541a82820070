/*
 * Starts with a multi-language locale, moves down twice and up once on screen 127, and expects
 * item 1 selected and the sound prompt read from that table.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LanguageTest {
    @Test
    void languageMenuLoadsTheChosenTable() throws Exception {
        Harness.start("Glu-Locale: multi");
        Harness.waitFor(127, 10000);
        Harness.sleep(1500);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.UP);
        Harness.press(Harness.FIRE);
        Harness.waitFor(115, 3000);
        assertEquals(1, Harness.field(GameScreen.class, null, "selectedItem"));
        assertEquals("Enable sound?", GameScreen.instance.readString(73));
    }
}
