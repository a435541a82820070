import javax.microedition.lcdui.Graphics;

public final class Hud {
    static Layer[] tiles;
    private static Layer[] tilesB;
    private static SpriteSheet sheet;
    static AnimatedSprite hudA;
    static AnimatedSprite hudB;
    private static AnimatedSprite hudC;
    private static AnimatedSprite hudD;
    private static FrameItem barBack;
    private static FrameItem barFill;
    private static FrameItem frameA;
    private static FrameItem frameB;
    private static FrameItem iconA;
    private static FrameItem iconB;
    private static FrameItem iconC;
    private static FrameItem iconD;
    private static FrameItem iconE;
    private static FrameItem iconF;
    private static FrameItem iconG;
    private static FrameItem iconH;
    private static FrameItem iconI;
    private static FrameItem iconJ;
    static short topBarHeight;
    static short bottomBarHeight;
    private static int[] clipBounds;
    private static int[] scratch;
    private static byte stateIdle;
    private static byte stateActive;
    private static short scoreX;
    private static short scoreY;
    private static short timerX;
    private static short flashTimer;
    private static boolean flashOn;
    private static short comboX;
    private static short pulseTick;
    private static boolean pulseOn;
    private static short barX;
    private static short panelX;
    private static short panelY;
    private static short panelW;
    private static short panelH;
    private static int baseSpeed;
    private static short stageX;
    private static short iconX;
    private static short iconY;
    private static short iconW;
    private static short iconH2;
    private static short offsetY2;
    static short flashY;
    static FloatingTextPool meterA;
    static FloatingTextPool meterB;
    static short ticks;
    
    static {
        Hud.clipBounds = new int[4];
        Hud.scratch = new int[5];
        Hud.stateIdle = 0;
        Hud.stateActive = 1;
    }
    
    static void load() {
        Hud.tiles = ResourceLoader.loadLayers(1028);
        Hud.tilesB = ResourceLoader.loadLayers(3077);
        (Hud.sheet = ResourceLoader.loadSheet(3073)).setParts(Hud.tilesB);
        (Hud.hudA = new AnimatedSprite(Hud.sheet)).setModelIndex(0);
        (Hud.hudB = new AnimatedSprite(Hud.sheet)).setModelIndex(1);
        (Hud.hudC = new AnimatedSprite(Hud.sheet)).setModelIndex(2);
        (Hud.hudD = new AnimatedSprite(Hud.sheet)).setModelIndex(3);
        Hud.barBack = Hud.sheet.getFrame(1);
        Hud.barFill = Hud.sheet.getFrame(2);
        Hud.frameA = Hud.sheet.getFrame(6);
        Hud.frameB = Hud.sheet.getFrame(10);
        if (GameController.isAltMode()) {
            Hud.iconF = Hud.sheet.getFrame(13);
            Hud.iconA = Hud.sheet.getFrame(14);
            Hud.iconB = Hud.sheet.getFrame(16);
        }
        else {
            Hud.iconF = Hud.sheet.getFrame(11);
            Hud.iconA = Hud.sheet.getFrame(12);
            Hud.iconB = Hud.sheet.getFrame(15);
        }
        Hud.iconC = Hud.sheet.getFrame(17);
        Hud.iconD = Hud.sheet.getFrame(0);
        Hud.iconE = Hud.sheet.getFrame(7);
        Hud.iconG = Hud.sheet.getFrame(3);
        Hud.iconH = Hud.sheet.getFrame(5);
        Hud.iconI = Hud.sheet.getFrame(8);
        Hud.iconJ = Hud.sheet.getFrame(9);
        Hud.meterA = new FloatingTextPool((byte)3, 1, 1, 180, 30, 1100);
        Hud.meterB = new FloatingTextPool((byte)3, 1, 1, 140, 30, 800);
        Hud.baseSpeed = (Hud.tilesB[1].getWidth(0) - 2 << 6) / GameScore.getCategoryCount();
        Hud.barX = (short)(3 * (GameScreen.centerX >> 1));
        Hud.stageX = (short)(GameScreen.centerX >> 1);
        Hud.panelX = (short)(Hud.barX + Hud.iconG.getOffsetX(0));
        Hud.panelY = (short)Hud.iconG.getOffsetY(0);
        Hud.panelW = (short)Hud.iconG.getWidth(0);
        Hud.panelH = (short)Hud.iconG.getHeight(0);
        Hud.iconY = (short)Hud.iconF.getOffsetY(0);
        Hud.iconH2 = (short)Hud.iconF.getHeight(0);
        Hud.iconX = (short)Hud.iconF.getOffsetX(0);
        Hud.iconW = (short)Hud.iconF.getWidth(0);
        Hud.pulseOn = true;
        Hud.flashOn = true;
    }
    
    static void layout() {
        Hud.tilesB = ResourceLoader.loadLayers(3077);
        (Hud.sheet = ResourceLoader.loadSheet(3073)).setParts(Hud.tilesB);
        Hud.sheet.getFrame(7).layout(0, Hud.scratch, 0);
        Hud.scoreX = (short)(Hud.scratch[0] + GameScreen.centerX);
        Hud.scoreY = (short)(GameScreen.screenHeight + Hud.scratch[1]);
        Hud.sheet.getFrame(7).layout(0, Hud.scratch, Hud.stateActive);
        Hud.comboX = (short)(Hud.scratch[0] + GameScreen.centerX);
        Hud.ticks = (short)(64 * GameScreen.screenHeight >> 9);
        Hud.topBarHeight = (short)Hud.sheet.getFrame(0).getHeight(0);
        Hud.bottomBarHeight = (short)Hud.tilesB[14].getHeight(0);
        // The font height is measured with the layer set swapped in temporarily.
        final Layer[] layers = GameController.layers;
        GameController.layers = ResourceLoader.loadLayers(1027);
        GameScreen.instance.useFont(GameScreen.normalizeIndex((byte)3));
        final short counter = (short)GameScreen.instance.getFontHeight();
        GameController.counter = counter;
        final short height = counter;
        GameController.layers = layers;
        Hud.offsetY2 = (short)(GameScreen.screenHeight - Hud.sheet.getFrame(7).getHeight(0) - 5 - height);
        Hud.flashY = (short)(Hud.offsetY2 - height - 3);
        Hud.tilesB = null;
        Hud.sheet = null;
    }
    
    static void release() {
        Hud.tiles = null;
        Hud.tilesB = null;
        Hud.sheet = null;
        Hud.hudA = null;
        Hud.hudB = null;
        Hud.hudC = null;
        Hud.hudD = null;
        Hud.barBack = null;
        Hud.barFill = null;
        Hud.frameA = null;
        Hud.iconA = null;
        Hud.iconB = null;
        Hud.iconC = null;
        Hud.iconG = null;
        Hud.iconH = null;
        Hud.iconE = null;
        Hud.iconI = null;
        Hud.iconD = null;
        Hud.iconJ = null;
        Hud.iconF = null;
        Hud.meterA = null;
        Hud.meterB = null;
    }
    
    static void update(final int amount) {
        Hud.meterA.update(amount);
        Hud.meterB.update(amount);
        if (GameScore.flashTimer > 0) {
            Hud.hudC.advance(amount);
        }
        if (isBlinking()) {
            Hud.hudD.advance(amount);
        }
        if (GameController.isAltMode() && GameScore.getFillPercent() > 109 && GameScore.getFillPercent() < 128) {
            Hud.pulseTick += (short)amount;
            if (Hud.pulseTick > 150) {
                Hud.pulseTick = 0;
                Hud.pulseOn = !Hud.pulseOn;
            }
        }
        else {
            Hud.pulseOn = true;
        }
        GameScore.getRemaining();
        if (Hud.flashTimer > 0) {
            Hud.timerX += (short)amount;
            if (Hud.timerX > 100) {
                Hud.timerX = 0;
                Hud.flashOn = !Hud.flashOn;
                if (Hud.flashOn) {
                    --Hud.flashTimer;
                }
            }
        }
        else {
            Hud.flashOn = true;
        }
    }
    
    static void paint(final Graphics g) {
        Hud.clipBounds[0] = g.getClipX();
        Hud.clipBounds[1] = g.getClipY();
        Hud.clipBounds[2] = g.getClipWidth();
        Hud.clipBounds[3] = g.getClipHeight();
        Hud.iconD.paint(g, GameScreen.centerX, 0, 0);
        Hud.frameA.paint(g, 0, GameScreen.screenHeight, 0);
        if (isBlinking()) {
            Hud.hudD.paint(g, GameScreen.centerX, GameScreen.screenHeight, 0);
        }
        else if (GameScore.toSeconds(GameScore.getRemaining()) <= 0) {
            Hud.iconI.paint(g, GameScreen.centerX, GameScreen.screenHeight, 0);
        }
        else {
            Hud.iconE.paint(g, GameScreen.centerX, GameScreen.screenHeight, 0);
        }
        Hud.iconJ.paint(g, GameScreen.screenWidth, GameScreen.screenHeight, 0);
        if (GameController.isAltMode()) {
            Hud.frameB.paint(g, 0, GameScreen.screenHeight, 0);
        }
        short panelW = 0;
        if (GameScore.progressCap > 0) {
            panelW = (short)((int)GameScore.progress * (int)Hud.panelW / (int)GameScore.progressCap);
        }
        GameScreen.instance.setClipRect(g, Hud.panelX, Hud.panelY, Hud.panelW, Hud.panelH);
        Hud.barFill.paint(g, Hud.barX, 0, 0);
        GameScreen.instance.setClipRect(g, Hud.panelX, Hud.panelY, panelW, Hud.panelH);
        if (Hud.pulseOn) {
            if (GameScore.flashTimer > 0) {
                Hud.hudC.paint(g, Hud.barX, 0, 0);
            }
            else {
                Hud.iconG.paint(g, Hud.barX, 0, 0);
            }
        }
        GameScreen.instance.setClipRect(g, Hud.clipBounds[0], Hud.clipBounds[1], Hud.clipBounds[2], Hud.clipBounds[3]);
        Hud.tilesB[48].paint(g, Hud.barX, 0, 0);
        Hud.barBack.paint(g, Hud.stageX, 0, 0);
        int n3;
        if (GameScore.categoryLevels[Player.category] >= GameScore.getCategoryCount()) {
            n3 = 0;
        }
        else {
            n3 = (GameScore.categoryPoints[Player.category] << 7) / GameScore.categoryThresholds[GameScore.categoryLevels[Player.category]];
        }
        final short iconPos = (short)(Hud.stageX + (Hud.baseSpeed * GameScore.categoryLevels[Player.category] + (n3 * Hud.baseSpeed >> 7) >> 6));
        Hud.iconH.paint(g, iconPos, 0, 0);
        if (GameScore.boostReady) {
            Hud.iconC.paint(g, 0, GameScreen.screenHeight, 0);
        }
        int heatPercent;
        if ((heatPercent = GameScore.getHeatPercent()) < 128) {
            final short iconH2 = (short)(heatPercent * (int)Hud.iconH2 >> 7);
            final short barY = (short)(GameScreen.screenHeight + (int)Hud.iconY + ((int)Hud.iconH2 - (int)iconH2));
            GameScreen.instance.setClipRect(g, Hud.iconX, barY, Hud.iconW, iconH2);
            if (GameScore.boostActive) {
                Hud.iconA.paint(g, 0, GameScreen.screenHeight, 0);
            }
            else {
                Hud.iconF.paint(g, 0, GameScreen.screenHeight, 0);
            }
            GameScreen.instance.setClipRect(g, Hud.clipBounds[0], Hud.clipBounds[1], Hud.clipBounds[2], Hud.clipBounds[3]);
        }
        else {
            Hud.iconB.paint(g, 0, GameScreen.screenHeight, 0);
        }
        final Graphics g2 = g;
        if (GameController.phase == 0 && GameScore.getComboLevel() >= 2) {
            Hud.meterA.paint(g2);
        }
        Hud.meterB.paint(g2);
        short n4 = 0;
        short n5 = 0;
        if (GameScore.pendingTimer > 0 && GameScore.pendingAmount >> 6 > 0) {
            n4 = Hud.offsetY2;
            if (GameScore.pendingCombo >> 6 > 0) {
                n5 = Hud.flashY;
            }
        }
        else if (GameScore.pendingCombo >> 6 > 0) {
            n5 = Hud.offsetY2;
        }
        if (GameScore.pendingTimer > 0 && GameScore.pendingAmount >> 6 > 0) {
            GameScreen.instance.useFont(GameScreen.normalizeIndex((byte)3));
            g2.setColor(GameScreen.colorFor((byte)3));
            GameScreen.instance.drawString(g2, String.valueOf(GameScore.pendingAmount >> 6), GameScreen.centerX, n4, 17);
        }
        if (GameScore.pendingCombo >> 6 > 0) {
            GameScreen.instance.useFont(GameScreen.normalizeIndex((byte)3));
            g2.setColor(GameScreen.colorFor((byte)3));
            final StringBuffer sb = new StringBuffer(GameScreen.instance.readString(238));
            WrappedText.replaceAll(sb, "{COMBO}", String.valueOf((GameScore.pendingCombo >> 6) * GameScore.getComboLevel()));
            GameScreen.instance.drawString(g2, sb.toString(), GameScreen.centerX, n5, 17);
        }
        GameScreen.instance.useFont(GameScreen.normalizeIndex((byte)4));
        g.setColor(GameScreen.colorFor((byte)4));
        GameScreen.instance.drawString(g, String.valueOf(GameScore.getScaled()), Hud.scoreX, Hud.scoreY, 65);
        if (Hud.flashOn) {
            GameScreen.instance.useFont(GameScreen.normalizeIndex((byte)4));
            g.setColor(GameScreen.colorFor((byte)4));
            GameScreen.instance.drawString(g, GameScore.formatTime(GameScore.getRemaining()), Hud.comboX, Hud.scoreY, 65);
        }
    }
    
    static void resetFlash() {
        Hud.flashTimer = 7;
    }
    
    private static boolean isBlinking() {
        return GameScore.toSeconds(GameScore.getRemaining()) > 0 && GameScore.toSeconds(GameScore.getRemaining()) < 15;
    }
}
