/*
 * Draws and drives the end-of-level score screen. refresh must come first: it records the screen
 * to show next, turns GameScore values into cached strings and resets the clip height and frame
 * counter. paint draws the level title, the mode name and the label/value rows, scrolling any text
 * too wide for its space. tick ignores keys until frameCounter reaches 600, then leaves to
 * pendingScreen or to the main menu.
 */
import javax.microedition.lcdui.Graphics;

public final class HudRenderer {
    private static short pendingScreen;
    static String levelTemplate;
    private static String levelText;
    static String scoreLabel;
    private static String scoreText;
    static String specialBonusLabel;
    private static String specialBonusText;
    static String timeBonusLabel;
    private static String timeBonusText;
    static String levelTotalLabel;
    static String grandTotalLabel;
    private static String levelTotalText;
    static short titleY;
    static short valueX;
    static short rowY;
    static short modeY;
    static short lineGap;
    static short columnX;
    static short columnWidth;
    private static String grandTotalText;
    private static String itemsText;
    private static int labelScroll;
    private static int levelScroll;
    static short frameCounter;
    private static int labelTextWidth;
    private static int levelTextWidth;
    static short columnGap;
    static short clipHeight;

    /**
     * Score, special bonus and time bonus are shifted right six bits for display, while the two
     * totals show as stored; e.g. a reserve of 6400 shows as 100. itemsText joins the found
     * artifact names, which needs every found kind to be 20–24 to keep artifactNames in range.
     */
    static void refresh(short nextScreen) {
        HudRenderer.pendingScreen = nextScreen;
        StringBuffer levelLabel = new StringBuffer(levelTemplate);
        WrappedText.replaceAll(levelLabel, "{LEVEL}", GameScreen.instance.readString(LevelData.levelNames[GameController.level]));
        levelText = levelLabel.toString();
        scoreText = String.valueOf(GameScore.reserve >> 6);
        specialBonusText = String.valueOf(GameScore.getSpecialBonus() >> 6);
        timeBonusText = String.valueOf(GameScore.getTimeBonus() >> 6);
        levelTotalText = String.valueOf(GameScore.getTotal());
        grandTotalText = String.valueOf(GameScore.grandTotal);
        HudRenderer.formatCounts(GameScreen.instance.readString(242), GameScore.piecesFound, GameScore.piecesTotal);
        HudRenderer.formatCounts(GameScreen.instance.readString(242), GameScore.crystalsFound, GameScore.crystalsTotal);
        HudRenderer.formatCounts(GameScreen.instance.readString(242), GameScore.gemsFound, GameScore.gemsTotal);
        HudRenderer.formatCounts(GameScreen.instance.readString(242), GameScore.bonusesFound, GameScore.bonusesTotal);
        itemsText = "";
        for (int i = 0; i < GameScore.artifactsFound; ++i) {
            itemsText = itemsText + GameScreen.instance.readString(ActionExecutor.artifactNames[GameScore.foundArtifacts[i] - 20]);
        }
        // clipHeight sets the height of the clip paintRow uses for labels that fit and after each
        // row.
        HudRenderer.clipHeight = 0;
        HudRenderer.frameCounter = 0;
    }

    /**
     * Fills {FOUND} and {TOTAL} in a copy of the template, so the passed string is unchanged; a
     * template {FOUND}/{TOTAL} with 3 and 7 gives 3/7.
     */
    static String formatCounts(String string, short found, short total) {
        StringBuffer buffer;
        StringBuffer result = buffer = new StringBuffer(string);
        WrappedText.replaceAll(result, "{FOUND}", String.valueOf(found));
        WrappedText.replaceAll(result, "{TOTAL}", String.valueOf(total));
        return buffer.toString();
    }

    static void paint(Graphics g) {
        GameScreen.clearBackground(g);
        GameScreen.instance.useFont(GameScreen.normalizeIndex((byte)1));
        g.setColor(GameScreen.fontColor((byte)1));
        levelTextWidth = GameScreen.instance.stringWidth(levelText);
        // A title wider than the screen minus 20 pixels scrolls left one pixel per paint; once it
        // has moved its full width off the left it restarts at screenWidth.
        if (levelTextWidth > GameScreen.screenWidth - 20) {
            if (levelScroll <= -levelTextWidth) {
                levelScroll = GameScreen.screenWidth;
            } else {
                --levelScroll;
            }
            // Anchor 17 is Graphics.HCENTER | Graphics.TOP.
            GameScreen.instance.drawString(g, levelText, GameScreen.centerX + levelScroll, titleY, 17);
        } else {
            GameScreen.instance.drawString(g, levelText, GameScreen.centerX, titleY, 17);
        }
        GameScreen.instance.useFont(GameScreen.normalizeIndex((byte)0));
        g.setColor(GameScreen.fontColor((byte)0));
        GameScreen.instance.drawString(g, GameScreen.instance.readString(LevelData.modeNames[GameController.mode]), GameScreen.centerX, modeY, 17);
        short y = rowY;
        // The clip is saved because paintRow changes it for every row, and it is restored at the
        // end.
        GameMenu.savedClip[0] = g.getClipX();
        GameMenu.savedClip[1] = g.getClipY();
        GameMenu.savedClip[2] = g.getClipWidth();
        GameMenu.savedClip[3] = g.getClipHeight();
        // Rows step down by lineGap, with 1.5 gaps before the score and level-total rows and 1.25
        // before the grand total; e.g. lineGap 16 gives steps of 24, 16, 16, 24 and 20 in alt
        // mode. The special bonus row appears only in alt mode.
        HudRenderer.paintRow(g, scoreLabel, scoreText, y += (short)(lineGap + (lineGap >> 1)));
        if (GameController.isAltMode()) {
            HudRenderer.paintRow(g, specialBonusLabel, specialBonusText, y += lineGap);
        }
        HudRenderer.paintRow(g, timeBonusLabel, timeBonusText, y += lineGap);
        HudRenderer.paintRow(g, levelTotalLabel, levelTotalText, y += (short)(lineGap + (lineGap >> 1)));
        HudRenderer.paintRow(g, grandTotalLabel, grandTotalText, y += (short)(lineGap + (lineGap >> 2)));
        g.setClip(GameMenu.savedClip[0], GameMenu.savedClip[1], GameMenu.savedClip[2], GameMenu.savedClip[3]);
    }

    /**
     * Draws a label at x 10 and its value at columnWidth + 20 with anchor 20 (Graphics.TOP |
     * Graphics.LEFT). labelScroll is one field shared by every row, so each label that needs
     * scrolling moves it on every paint.
     */
    private static void paintRow(Graphics g, String text, String text2, int y) {
        g.setClip(0, y, GameScreen.screenWidth, clipHeight);
        labelTextWidth = GameScreen.instance.stringWidth(text);
        if (labelTextWidth > columnWidth - 10) {
            if (labelScroll <= -labelTextWidth) {
                labelScroll = columnWidth;
            } else {
                --labelScroll;
            }
            g.setClip(10, y, columnWidth, 20);
            GameScreen.instance.drawString(g, text, 10 + labelScroll, y, 20);
        } else {
            GameScreen.instance.drawString(g, text, 10, y, 20);
        }
        // The value is clipped to the second column, from columnWidth to 2 * columnWidth, 20
        // pixels high.
        g.setClip(columnWidth, y, columnWidth, 20);
        GameScreen.instance.drawString(g, text2, columnWidth + 20, y, 20);
        g.setClip(0, y, GameScreen.screenWidth, clipHeight);
    }

    /**
     * The numbers passed to wasPressed are action slots of GameEngine.keyCodes, set up by
     * KeyBinder. Both exits reset the scroll offsets so scrolling starts from zero the next time
     * this screen is shown.
     */
    static void tick() {
        if (HudRenderer.frameCounter >= 600) {
            if (GameScreen.instance.wasPressed((byte)27) || GameScreen.instance.anyPressed(GameScreen.fireKeys)) {
                levelScroll = 0;
                labelScroll = 0;
                GameScreen.instance.showScreen(pendingScreen);
            } else if (GameScreen.instance.wasPressed((byte)29) || GameScreen.instance.wasPressed((byte)15) || GameScreen.instance.wasPressed((byte)4)) {
                // With a demo play limit in force, playCounted is cleared before returning to the
                // main menu.
                if (GameEngine.demoEnabled && GameEngine.demoPlayLimit > 0) {
                    GameEngine.playCounted = false;
                }
                levelScroll = 0;
                labelScroll = 0;
                GameMenu.showMainMenu();
                GameScreen.instance.showScreen((short)144);
            }
        }
    }
}
