/*
 * Only the first test starts the game, so each later test begins on the screen the one before it
 * left, and a test run alone fails. Checks read the game's static state, or private fields through
 * Harness.field, while Harness.waitFor polls the screen id until its time limit.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Boot, the main menu and its pages, the sound option, a wrong screen size and exit, on one started game in the order a user meets them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BootTest {
    @Test
    @Order(1)
    void bootReachesTheMainMenuInEnglish() throws Exception {
        Harness.toMainMenu();
        // Sound is on once Harness.toMainMenu has answered the prompt with the left soft key.
        assertTrue(GameScreen.musicOn);
        assertEquals(1, GameMenu.currentMenu.currentKey());
        assertEquals("New Game", GameScreen.instance.readString(10));
        // Any error logged by the emulator since start fails the test, with the errors as the
        // message.
        assertTrue(Harness.errors.isEmpty(), Harness.errors.toString());
    }

    @Test
    @Order(2)
    void helpShowsKeyNamesAndAboutShowsTheVersion() throws Exception {
        Harness.choose(4);
        Harness.choose(18);
        Harness.waitFor(108, 3000);
        String help = Harness.panelText();
        assertTrue(help.contains("Press 5 to unleash") && help.contains("with 2, 8, 4 and 6"), help);
        assertFalse(help.contains("{"), help);
        Harness.press(Harness.SOFT_RIGHT);
        Harness.waitFor(102, 3000);
        Harness.press(Harness.SOFT_RIGHT);
        Harness.sleep(800);
        Harness.choose(5);
        Harness.waitFor(108, 3000);
        assertTrue(Harness.panelText().contains("version 1.0.0"), Harness.panelText());
        Harness.press(Harness.SOFT_RIGHT);
        Harness.waitFor(102, 3000);
    }

    @Test
    @Order(3)
    void soundOptionSwitchesItsLabel() throws Exception {
        Harness.sleep(500);
        // Entry 3 opens the page holding entry 7, whose label is read from the private static
        // labels array of GameMenu.
        Harness.choose(3);
        Harness.sleep(500);
        assertEquals("Sound: On", ((String[]) Harness.field(GameMenu.class, null, "labels"))[7]);
        Harness.choose(7);
        Harness.sleep(500);
        // Choosing entry 7 clears the music flag and rewrites the same label slot.
        assertFalse(GameScreen.musicOn);
        assertEquals("Sound: Off", ((String[]) Harness.field(GameMenu.class, null, "labels"))[7]);
        Harness.press(Harness.SOFT_RIGHT);
        Harness.sleep(800);
    }

    @Test
    @Order(4)
    void menuListsBarsAndTextWrapTakeEdgeInput() throws Exception {
        OptionList list = new OptionList(new short[] { 1, 2 }, new short[] { 10, 11 }, new short[] { 0, 0 },
                new boolean[] { true, true }, new boolean[] { true, true }, (short) 1);
        list.setShown((short) 1, false);
        list.setShown((short) 2, false);
        // Hiding both entries and then showing entry 2 again must leave 2 as the current key.
        list.setShown((short) 2, true);
        assertEquals(2, list.currentKey());
        ScrollBar.setRange((short) 5, (short) 10);
        // A position below the range start is clamped to 5, read back from the private position
        // field.
        ScrollBar.setPosition((short) 0);
        assertEquals((short) 5, Harness.field(ScrollBar.class, null, "position"));
        WrappedText text = new WrappedText();
        // A single space still gives one line.
        assertEquals(1, text.wrap(" ", 100, (byte) -1));
        // Width 0 must not hang: the call is stopped after two seconds, and the three characters
        // take three lines.
        assertEquals(3, assertTimeoutPreemptively(Duration.ofSeconds(2), () -> text.wrap("abc", 0, (byte) -1)));
    }

    @Test
    @Order(5)
    void wrongScreenSizeShowsMessageAndPauses() throws Exception {
        GameScreen.instance.sizeChanged(176, 208);
        Harness.sleep(500);
        assertTrue(GameScreen.instance.sizeUnsupported);
        // The message is read from the WrappedText held by the game screen.
        assertEquals("Screen size not supported.", Harness.field(WrappedText.class, GameScreen.instance.sizeMessage, "text"));
        // A switch back to 320 by 240 clears the flag and returns to screen 102, which
        // Harness.toMainMenu waits for as the main menu.
        GameScreen.instance.sizeChanged(320, 240);
        Harness.sleep(1500);
        assertFalse(GameScreen.instance.sizeUnsupported);
        assertEquals(102, GameScreen.screenId);
    }

    @Test
    @Order(6)
    void exitConfirmedDestroysTheMidlet() throws Exception {
        Harness.sleep(500);
        Harness.choose(6);
        Harness.waitFor(108, 3000);
        assertEquals("Quit the game?", Harness.panelText());
        // Harness.press skips the key release once the MIDlet is gone.
        Harness.press(Harness.FIRE);
        Harness.sleep(1000);
        // destroyed holds once the emulator has no context left for the MIDlet.
        assertTrue(Harness.destroyed());
    }
}
