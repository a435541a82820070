import javax.microedition.lcdui.Graphics;

public final class HudRenderer {
    private static short pendingScreen;
    static String levelTemplate;
    private static String levelText;
    static String foundLabel;
    private static String foundText;
    static String totalLabel;
    private static String totalText;
    static String goldLabel;
    private static String goldText;
    static String lootLabel;
    static String xpLabel;
    private static String xpText;
    static short labelX;
    static short valueX;
    static short rowY;
    static short rowValueY;
    static short lineGap;
    static short columnX;
    static short columnWidth;
    private static String timeText;
    private static String itemsText;
    private static int foundScroll;
    private static int levelScroll;
    static short frameCounter;
    private static int foundTextWidth;
    private static int levelTextWidth;
    static short columnGap;
    static short clipHeight;

    static void refresh(short nextScreen) {
        StringBuffer buffer;
        HudRenderer.pendingScreen = nextScreen;
        StringBuffer levelLabel = buffer = new StringBuffer(levelTemplate);
        WrappedText.replaceAll(levelLabel, "{LEVEL}", GameScreen.instance.readString(LevelData.levelNames[GameController.level]));
        levelText = buffer.toString();
        foundText = String.valueOf(GameScore.reserve >> 6);
        totalText = String.valueOf(GameScore.getSpecialBonus() >> 6);
        goldText = String.valueOf(GameScore.getTimeBonus() >> 6);
        xpText = String.valueOf(GameScore.getTotal());
        timeText = String.valueOf(GameScore.shortStepCount);
        HudRenderer.formatCounts(GameScreen.instance.readString(242), GameScore.piecesFound, GameScore.piecesTotal);
        HudRenderer.formatCounts(GameScreen.instance.readString(242), GameScore.crystalsFound, GameScore.crystalsTotal);
        HudRenderer.formatCounts(GameScreen.instance.readString(242), GameScore.gemsFound, GameScore.gemsTotal);
        HudRenderer.formatCounts(GameScreen.instance.readString(242), GameScore.bonusesFound, GameScore.bonusesTotal);
        itemsText = "";
        for (int i = 0; i < GameScore.artifactsFound; ++i) {
            itemsText = itemsText + GameScreen.instance.readString(ActionExecutor.artifactNames[GameScore.foundArtifacts[i] - 20]);
        }
        HudRenderer.clipHeight = 0;
        HudRenderer.frameCounter = 0;
    }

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
        if (levelTextWidth > GameScreen.screenWidth - 20) {
            if (levelScroll <= -levelTextWidth) {
                levelScroll = GameScreen.screenWidth;
            } else {
                --levelScroll;
            }
            GameScreen.instance.drawString(g, levelText, GameScreen.centerX + levelScroll, labelX, 17);
        } else {
            GameScreen.instance.drawString(g, levelText, GameScreen.centerX, labelX, 17);
        }
        GameScreen.instance.useFont(GameScreen.normalizeIndex((byte)0));
        g.setColor(GameScreen.fontColor((byte)0));
        GameScreen.instance.drawString(g, GameScreen.instance.readString(LevelData.modeNames[GameController.mode]), GameScreen.centerX, rowValueY, 17);
        short y = rowY;
        GameMenu.savedClip[0] = g.getClipX();
        GameMenu.savedClip[1] = g.getClipY();
        GameMenu.savedClip[2] = g.getClipWidth();
        GameMenu.savedClip[3] = g.getClipHeight();
        HudRenderer.paintRow(g, foundLabel, foundText, y += (short)(lineGap + (lineGap >> 1)));
        if (GameController.isAltMode()) {
            HudRenderer.paintRow(g, totalLabel, totalText, y += lineGap);
        }
        HudRenderer.paintRow(g, goldLabel, goldText, y += lineGap);
        HudRenderer.paintRow(g, lootLabel, xpText, y += (short)(lineGap + (lineGap >> 1)));
        HudRenderer.paintRow(g, xpLabel, timeText, y += (short)(lineGap + (lineGap >> 2)));
        g.setClip(GameMenu.savedClip[0], GameMenu.savedClip[1], GameMenu.savedClip[2], GameMenu.savedClip[3]);
    }

    private static void paintRow(Graphics g, String text, String text2, int y) {
        g.setClip(0, y, GameScreen.screenWidth, clipHeight);
        foundTextWidth = GameScreen.instance.stringWidth(text);
        if (foundTextWidth > columnWidth - 10) {
            if (foundScroll <= -foundTextWidth) {
                foundScroll = columnWidth;
            } else {
                --foundScroll;
            }
            g.setClip(10, y, columnWidth, 20);
            GameScreen.instance.drawString(g, text, 10 + foundScroll, y, 20);
        } else {
            GameScreen.instance.drawString(g, text, 10, y, 20);
        }
        g.setClip(columnWidth, y, columnWidth, 20);
        GameScreen.instance.drawString(g, text2, columnWidth + 20, y, 20);
        g.setClip(0, y, GameScreen.screenWidth, clipHeight);
    }

    static void tick() {
        if (HudRenderer.frameCounter >= 600) {
            if (GameScreen.instance.wasPressed((byte)27) || GameScreen.instance.anyPressed(GameScreen.fireKeys)) {
                levelScroll = 0;
                foundScroll = 0;
                GameScreen.instance.showScreen(pendingScreen);
            } else if (GameScreen.instance.wasPressed((byte)29) || GameScreen.instance.wasPressed((byte)15) || GameScreen.instance.wasPressed((byte)4)) {
                if (GameEngine.demoEnabled && GameEngine.demoPlayLimit > 0) {
                    GameEngine.playCounted = false;
                }
                levelScroll = 0;
                foundScroll = 0;
                GameMenu.showMainMenu();
                GameScreen.instance.showScreen((short)144);
            }
        }
    }
}
