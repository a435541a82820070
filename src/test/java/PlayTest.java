/*
 * Besides the ordered tests, which share one game started by the first, the class holds helpers
 * that other tests call: confirmUntilPlay presses FIRE until screen 103 runs with no message box,
 * pushRightUntil holds right until a given screen, and quitLevel leaves play through the pause
 * menu. Later tests depend on what earlier ones leave, such as the level saved on victory.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** New game, play, pause, level end, continue and the save record, played on one started game in the order a user meets them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlayTest {
    /** Confirms screens (intro, force choice, message boxes) until the playfield runs without a dialog. */
    static void confirmUntilPlay() throws Exception {
        // Up to 30 rounds, each a 300 ms press plus a 300 ms pause, stopping once screen 103 shows
        // with no box active.
        for (int i = 0; i < 30 && (GameScreen.screenId != 103 || MessageBox.active); i++) {
            Harness.press(Harness.FIRE);
            Harness.sleep(300);
        }
        Harness.waitFor(103, 1000);
        assertFalse(MessageBox.active);
    }

    /** Holds the right key, confirming message boxes (and, with confirmScreens, the screens after play) until the screen shows. */
    static void pushRightUntil(int screenId, boolean confirmScreens) throws Exception {
        // Pressed on the display directly, not through Harness.press, so the key stays down for
        // the whole loop.
        Harness.access().keyPressed(Harness.RIGHT);
        for (int i = 0; i < 60 && GameScreen.screenId != screenId; i++) {
            Harness.sleep(300);
            // A message box is always confirmed; other screens only when confirmScreens is set,
            // and otherwise they are just waited on.
            if (MessageBox.active || confirmScreens && GameScreen.screenId != 103)
                Harness.press(Harness.FIRE);
        }
        // The key is released before the check, so a failure does not leave it held.
        Harness.access().keyReleased(Harness.RIGHT);
        assertEquals(screenId, GameScreen.screenId);
    }

    /** Pauses play and leaves the level through the pause menu's Main Menu entry and its confirmation. */
    static void quitLevel() throws Exception {
        Harness.press(Harness.SOFT_RIGHT);
        Harness.sleep(500);
        Harness.choose(9);
        Harness.waitFor(108, 3000);
        assertEquals("Quit this level?", Harness.panelText());
        Harness.press(Harness.FIRE);
    }

    @Test
    @Order(1)
    void newGameReachesPlay() throws Exception {
        Harness.toMainMenu();
        Harness.choose(1);
        Harness.sleep(800);
        Harness.choose(12);
        Harness.waitFor(110, 3000);
        confirmUntilPlay();
        assertEquals(0, GameController.mode);
        assertEquals(0, GameController.level);
        assertEquals(120000, GameScore.timeLimit);
        // The HUD positions come from private static fields of Hud; both x values must lie inside
        // the screen width and y inside the bottom bar.
        short scoreX = (Short) Harness.field(Hud.class, null, "scoreX"), timeX = (Short) Harness.field(Hud.class, null, "timeX");
        short y = (Short) Harness.field(Hud.class, null, "scoreY");
        assertNotEquals(scoreX, timeX);
        for (int x : new int[] { scoreX, timeX })
            assertTrue(x > 0 && x < GameScreen.screenWidth && y > GameScreen.screenHeight - Hud.bottomBarHeight && y < GameScreen.screenHeight, x + "," + y);
        assertTrue(Harness.errors.isEmpty(), Harness.errors.toString());
    }

    @Test
    @Order(2)
    void steeringIntoABuildingDamagesIt() throws Exception {
        int building = Battlefield.toIndex(88, 120);
        int x = Player.posX, health = Battlefield.health[building], score = GameScore.score;
        // Holding right for a second moves the player into that building's cell.
        Harness.hold(Harness.RIGHT, 1000);
        assertTrue(Player.posX > x);
        assertTrue(Battlefield.health[building] < health);
        assertTrue(GameScore.score > score && GameScore.progress > 0);
    }

    @Test
    @Order(3)
    void victoryShowsResultsSavesAndGoesOn() throws Exception {
        // By screen 109 the save table has been updated, which the next two checks read.
        pushRightUntil(109, false);
        assertEquals(1, SlotTable.values[0][0]);
        assertTrue(SlotTable.isSet(7, 1));
        // At most ten presses leave screen 109; screen 118 then leads on to level 1.
        for (int i = 0; i < 10 && GameScreen.screenId == 109; i++)
            Harness.press(Harness.FIRE);
        Harness.waitFor(118, 8000);
        confirmUntilPlay();
        assertEquals(1, GameController.level);
    }

    @Test
    @Order(4)
    void pauseMenuResumesAndReturnsToTheMenu() throws Exception {
        Harness.press(Harness.SOFT_RIGHT);
        Harness.sleep(500);
        assertTrue(GameController.paused);
        Harness.choose(8);
        Harness.sleep(800);
        assertFalse(GameController.paused);
        // quitLevel picks entry 9 of the pause menu and confirms, which returns to screen 102.
        quitLevel();
        Harness.waitFor(102, 8000);
    }

    @Test
    @Order(5)
    void continueResumesTheSavedLevel() throws Exception {
        Harness.sleep(800);
        // Entry 2 resumes the level saved in test 3, so this test needs that save.
        Harness.choose(2);
        Harness.waitFor(110, 3000);
        confirmUntilPlay();
        assertEquals(1, GameController.level);
    }

    @Test
    @Order(6)
    void defeatWhenTimeRunsOutOffersARetry() throws Exception {
        // The limit is set just 300 past the elapsed time, so time runs out soon.
        GameScore.timeLimit = GameScore.elapsedTime + 300;
        for (int i = 0; i < 30 && GameScreen.screenId != 108; i++) {
            Harness.sleep(300);
            if (MessageBox.active)
                Harness.press(Harness.FIRE);
        }
        assertEquals("The city survived your attack.", Harness.panelText());
        Harness.press(Harness.FIRE);
        Harness.sleep(500);
        assertEquals("Try again?", Harness.panelText());
        // Accepting the retry restarts level 1 with progress back at 0.
        Harness.press(Harness.FIRE);
        Harness.waitFor(118, 8000);
        confirmUntilPlay();
        assertEquals(1, GameController.level);
        assertEquals(0, GameScore.progress);
    }

    @Test
    @Order(7)
    void resetGameClearsTheSave() throws Exception {
        quitLevel();
        Harness.waitFor(102, 8000);
        Harness.sleep(800);
        Harness.choose(3);
        Harness.sleep(800);
        Harness.choose(20);
        Harness.waitFor(108, 3000);
        assertEquals("Erase all progress?", Harness.panelText());
        Harness.press(Harness.FIRE);
        Harness.sleep(800);
        assertEquals("All progress has been erased.", Harness.panelText());
        assertEquals(SlotTable.EMPTY, SlotTable.values[0][0]);
        assertFalse(GameScreen.hasSavedGame());
        // Reloading the stored record over a changed value shows the erase reached the record
        // store, not only the table in memory.
        SlotTable.values[0][0] = 5;
        SlotTable.load(GameEngine.loadRecord(0));
        assertEquals(SlotTable.EMPTY, SlotTable.values[0][0]);
    }

    @Test
    @Order(8)
    void offscreenSpritesAndTopRowBuildingsAreFound() throws Exception {
        assertFalse(MapRenderer.rectOverlaps(new int[] { 0, 0, 16, 16 }, 1000, 20, 320, 240));
        int cols = Battlefield.cols;
        short[] slots = Battlefield.spriteSlots;
        // A 4-column grid of two rows, 0 5 5 0 in each, stands in for the real one, and index 6
        // lies in its second row; the real values are put back afterwards.
        Battlefield.cols = 4;
        Battlefield.spriteSlots = new short[] { 0, 5, 5, 0, 0, 5, 5, 0 };
        assertEquals(1, Battlefield.findLeftEdge(6));
        Battlefield.cols = cols;
        Battlefield.spriteSlots = slots;
    }
}
