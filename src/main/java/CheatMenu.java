/*
 * Runs a cheat screen of four value rows: a mode row that picks a full level or a level section,
 * then difficulty, level, and a seed or spawn point. open sets the labels, row positions and
 * starting values. draw paints the rows and marks the active one. handleInput edits the values
 * once per frame. Row 0 decides which limit table and which label set apply, so any change to it
 * resets the other rows. Confirming writes the values into SlotTable, GameController and
 * RandomUtil and switches screens.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Cheat menu. Picks a full level or a level section, a difficulty, a level
 * and a seed or spawn point. Confirming stores the values in
 * {@link SlotTable} and {@link GameController}, the seed in {@link RandomUtil},
 * and starts the level.
 */
public final class CheatMenu {

    /**
     * Index of the row being edited, kept in 0..3 by the left and right keys.
     */
    private static short selectedRow;
    private static short[] rowY            = new short[4];
    /**
     * Current value of each row; entry 0 is the mode, 0 for full level and 1 for level section.
     */
    private static short[] rowValues       = new short[4];

    // {minInclusive, maxInclusive} per row for the full level mode.
    private static short[][] rowLimits
            = {{0, 1}, {0, (short) (LevelData.modeNames.length - 1)}, {0, (short) (LevelData.lastLevel + 1)}, {0, 9999}};

    // {minInclusive, maxInclusive} per row for the level section mode.
    private static short[][] rowLimitsSpecial
            = {{0, 1}, {0, (short) (LevelData.modeNames.length - 1)}, {0, (short) (LevelData.pieceIds.length - 1)}, {0, 1}};

    private static String   title;
    private static String[] labels         = new String[4];
    private static String[] labelsSection  = new String[4];

    static void open() {
        title = "CHEATS";
        labels[0] = "FULL LEVEL";
        labels[1] = "DIFFICULTY";
        labels[2] = "LEVEL";
        labels[3] = "SEED";
        labelsSection[0] = "LEVEL SECTION";
        labelsSection[1] = "DIFFICULTY";
        labelsSection[2] = "LEVEL";
        labelsSection[3] = "SPAWN POINT";

        selectedRow = 0;
        // Rows sit an eighth of the screen height apart, with the first row one step below the
        // title item; on a 320-pixel screen that is 40 pixels per row.
        short step = (short) (GameScreen.screenHeight >> 3);
        for (int i = 0; i < rowY.length; i++) {
            if (i == 0) {
                rowY[i] = (short) (HudRenderer.titleY + GameMenu.itemHeight + step);
            } else {
                rowY[i] = (short) (rowY[i - 1] + step);
            }
        }
        // Every row starts at its full-level minimum, so the menu always opens in full level mode.
        for (int i = 0; i < rowValues.length; i++) {
            rowValues[i] = rowLimits[i][0];
        }
    }

    static void draw(Graphics graphics) {
        GameScreen.instance.useFont(GameScreen.normalizeIndex((byte) 1));
        // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so each string is centred on centerX with
        // its top edge at the given y.
        GameScreen.instance.drawString(graphics, title, GameScreen.centerX, HudRenderer.titleY, 17);

        // Render the 4 value rows.
        String[] names = (rowValues[0] == 0) ? labels : labelsSection;
        String[] values = new String[4];
        values[0] = names[0];
        // The difficulty row shows the mode name read through readString, while the other rows
        // show their raw numbers.
        values[1] = names[1] + ": " + GameScreen.instance.readString(LevelData.modeNames[rowValues[1]]);
        values[2] = names[2] + ": " + String.valueOf(rowValues[2]);
        values[3] = names[3] + ": " + String.valueOf(rowValues[3]);

        GameScreen.instance.useFont(GameScreen.normalizeIndex((byte) 0));
        graphics.setColor(GameScreen.fontColor(GameScreen.normalizeIndex((byte) 0)));
        for (int i = 0; i < values.length; i++) {
            GameScreen.instance.drawString(graphics, values[i], GameScreen.centerX, rowY[i], 17);
        }

        // Mark the active row with a line on each side of its text.
        short width = (short) GameScreen.instance.stringWidth(values[selectedRow]);
        // The marker lines stop 5 pixels from the text. With centerX 120 and a 60-pixel string,
        // the left line ends at 85 and the right line starts at 155.
        short left = (short) (GameScreen.centerX - (width >> 1) - 5);
        short right = (short) (GameScreen.centerX + (width >> 1) + 5);
        // Half the font height below the row top puts the lines level with the middle of the text.
        short y = (short) (rowY[selectedRow] + (GameScreen.fontHeight >> 1));
        graphics.setColor(0xAA5522);
        graphics.drawLine(0, y, left, y);
        graphics.drawLine(right, y, GameScreen.screenWidth, y);
    }

    static void handleInput() {
        short[][] limits;
        // Up lowers the active value by one and down raises it by one, clamped to the current
        // mode's range. The limit table is picked again for each key because row 0 may have just
        // changed.
        if (GameScreen.instance.anyPressed(GameScreen.upKeys)) {
            limits = (rowValues[0] == 0) ? rowLimits : rowLimitsSpecial;
            short old = rowValues[selectedRow];
            rowValues[selectedRow] = (short) Math.max(limits[selectedRow][0], rowValues[selectedRow] - 1);
            // Only a real change to row 0 resets the other rows, so pressing at a limit leaves
            // them alone.
            if (selectedRow == 0 && old != rowValues[selectedRow]) {
                resetRows(rowValues[selectedRow]);
            }
        }
        if (GameScreen.instance.anyPressed(GameScreen.downKeys)) {
            limits = (rowValues[0] == 0) ? rowLimits : rowLimitsSpecial;
            short old = rowValues[selectedRow];
            rowValues[selectedRow] = (short) Math.min(limits[selectedRow][1], rowValues[selectedRow] + 1);
            if (selectedRow == 0 && old != rowValues[selectedRow]) {
                resetRows(rowValues[selectedRow]);
            }
        }
        if (GameScreen.instance.anyPressed(GameScreen.leftKeys)) {
            selectedRow = (short) Math.max(0, selectedRow - 1);
        }
        if (GameScreen.instance.anyPressed(GameScreen.rightKeys)) {
            selectedRow = (short) Math.min(3, selectedRow + 1);
        }
        // Reset the active row to its minimum.
        if (GameScreen.instance.wasPressed((byte) 4) || GameScreen.instance.wasPressed((byte) 15)) {
            limits = (rowValues[0] == 0) ? rowLimits : rowLimitsSpecial;
            short old = rowValues[selectedRow];
            rowValues[selectedRow] = limits[selectedRow][0];
            if (selectedRow == 0 && old != rowValues[selectedRow]) {
                resetRows(rowValues[selectedRow]);
            }
        }
        if (GameScreen.instance.wasPressed((byte) 29)) {
            GameScreen.instance.showScreen((short) 102);
        }
        // Difficulty is stored in both modes. Full level mode stores the level as an offset from
        // the row minimum, seeds RandomUtil with the seed row and sets the play stage. Section
        // mode stores level 0 and passes the level and spawn point rows as targetX and targetY for
        // the warp stage.
        if (GameScreen.instance.anyPressed(GameScreen.fireKeys) || GameScreen.instance.wasPressed((byte) 27)) {
            SlotTable.flags[1][0] = (byte) rowValues[1];
            if (rowValues[0] == 0) {
                SlotTable.values[0][0] = (byte) (rowValues[2] - rowLimits[2][0]);
                RandomUtil.setSeed(rowValues[3]);
                GameController.stage = GameController.STAGE_PLAY;
            } else {
                SlotTable.values[0][0] = 0;
                GameController.stage = GameController.STAGE_WARP;
                GameController.targetX = rowValues[2];
                GameController.targetY = rowValues[3];
            }
            GameScreen.instance.showScreen((short) 110);
        }

        // Digit keys append a digit to the active row's value.
        for (short d = 0; d < GameMenu.digitKeys.length; d++) {
            // The key's position in digitKeys is used as the digit value.
            if (GameScreen.instance.wasPressed(GameMenu.digitKeys[d])) {
                // An int holds 10 times the value plus the digit, which can exceed a short before
                // the clamp. Past the maximum, entry restarts at the digit alone, or at the
                // maximum if the digit is too large. For example, seed 1234 followed by 5 gives 5,
                // and value 1 followed by 7 with a maximum of 2 gives 2.
                int value = 10 * rowValues[selectedRow] + d;
                limits = (rowValues[0] == 0) ? rowLimits : rowLimitsSpecial;
                if (value > limits[selectedRow][1]) {
                    value = (d <= limits[selectedRow][1]) ? d : limits[selectedRow][1];
                }
                short old = rowValues[selectedRow];
                rowValues[selectedRow] = (short) value;
                if (selectedRow == 0 && old != rowValues[selectedRow]) {
                    resetRows(rowValues[selectedRow]);
                }
            }
        }
    }

    /**
     * Sets rows 1 to 3 to the given mode's minimums and leaves row 0 as it is, so values from one
     * mode's range never carry over into the other.
     */
    private static void resetRows(short mode) {
        short[][] limits = (mode == 0) ? rowLimits : rowLimitsSpecial;
        for (int i = 1; i < rowValues.length; i++) {
            rowValues[i] = limits[i][0];
        }
    }
}
