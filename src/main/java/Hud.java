/*
 * Draws the in-game heads-up display: top and bottom bars, a time panel that blinks near the end,
 * a progress bar, a category marker, a vertical heat gauge, floating texts, and the score, time
 * and pending-bonus strings. layout measures text positions and the font height, then drops its
 * sprite sheet. load builds every sprite and caches the bar geometry. update advances animations
 * and flips the visibility toggles once per frame. paint reads those toggles together with
 * GameScore and Player state. paint reads parts, which layout leaves null, so load must run after
 * layout and before the first paint; release drops the sprites again.
 */
import javax.microedition.lcdui.Graphics;

public final class Hud {
    static Layer[] font;
    private static Layer[] parts;
    private static SpriteSheet sheet;
    static AnimatedSprite moreIcon;
    static AnimatedSprite endIcon;
    private static AnimatedSprite progressFlash;
    private static AnimatedSprite timeBlink;
    private static FrameItem categoryBack;
    private static FrameItem progressBack;
    private static FrameItem bottomBar;
    private static FrameItem altOverlay;
    private static FrameItem heatBoostBar;
    private static FrameItem heatFull;
    private static FrameItem boostIcon;
    private static FrameItem topBar;
    private static FrameItem timePanel;
    private static FrameItem heatBar;
    private static FrameItem progressFill;
    private static FrameItem categoryMarker;
    private static FrameItem timeUpPanel;
    private static FrameItem rightPanel;
    static short topBarHeight;
    static short bottomBarHeight;
    /**
     * Clip rectangle saved at the start of paint, so it can be restored after the progress bar and
     * heat gauge draw through narrower clips.
     */
    private static int[] clipBounds;
    /**
     * Receives primitive coordinates from fillPrimitives in layout; only the first two entries are
     * read here, as x and y offsets.
     */
    private static int[] scratch;
    private static byte scorePrimitive;
    /**
     * Selects the primitive of frame 7 whose x offset places the time string.
     */
    private static byte timePrimitive;
    private static short scoreX;
    private static short scoreY;
    private static short flashTick;
    /**
     * Accumulated ticks and remaining blink count for the time string; resetFlash starts seven
     * blink cycles and update counts them down.
     */
    private static short flashTimer;
    private static boolean flashOn;
    private static short timeX;
    /**
     * Tick accumulator and visibility toggle for the pulsing progress fill in alt mode.
     */
    private static short pulseTick;
    private static boolean pulseOn;
    private static short progressBarX;
    private static short progressX;
    private static short progressY;
    private static short progressW;
    private static short progressH;
    /**
     * Width of one category segment in 1/64 pixel units, so the marker can move by fractions of a
     * segment before the final shift back to pixels.
     */
    private static int categoryStep;
    private static short categoryBarX;
    private static short heatX;
    private static short heatY;
    private static short heatW;
    private static short heatH;
    /**
     * Rows for the pending bonus texts; the upper row sits one font height plus three pixels above
     * the lower one.
     */
    private static short lowerRowY;
    static short upperRowY;
    static FloatingTextPool comboTexts;
    static FloatingTextPool pickupTexts;
    static short bonusTextY;
    
    static {
        Hud.clipBounds = new int[4];
        Hud.scratch = new int[5];
        Hud.scorePrimitive = 0;
        Hud.timePrimitive = 1;
    }
    
    static void load() {
        Hud.font = ResourceLoader.loadLayers(1028);
        Hud.parts = ResourceLoader.loadLayers(3077);
        (Hud.sheet = ResourceLoader.loadSheet(3073)).setParts(Hud.parts);
        (Hud.moreIcon = new AnimatedSprite(Hud.sheet)).setModelIndex(0);
        (Hud.endIcon = new AnimatedSprite(Hud.sheet)).setModelIndex(1);
        (Hud.progressFlash = new AnimatedSprite(Hud.sheet)).setModelIndex(2);
        (Hud.timeBlink = new AnimatedSprite(Hud.sheet)).setModelIndex(3);
        Hud.categoryBack = Hud.sheet.getFrame(1);
        Hud.progressBack = Hud.sheet.getFrame(2);
        Hud.bottomBar = Hud.sheet.getFrame(6);
        Hud.altOverlay = Hud.sheet.getFrame(10);
        // Alt mode swaps in a different trio of heat gauge frames, so the normal bar, boost bar
        // and full gauge drawn by paint always come from the same set.
        if (GameController.isAltMode()) {
            Hud.heatBar = Hud.sheet.getFrame(13);
            Hud.heatBoostBar = Hud.sheet.getFrame(14);
            Hud.heatFull = Hud.sheet.getFrame(16);
        }
        else {
            Hud.heatBar = Hud.sheet.getFrame(11);
            Hud.heatBoostBar = Hud.sheet.getFrame(12);
            Hud.heatFull = Hud.sheet.getFrame(15);
        }
        Hud.boostIcon = Hud.sheet.getFrame(17);
        Hud.topBar = Hud.sheet.getFrame(0);
        Hud.timePanel = Hud.sheet.getFrame(7);
        Hud.progressFill = Hud.sheet.getFrame(3);
        Hud.categoryMarker = Hud.sheet.getFrame(5);
        Hud.timeUpPanel = Hud.sheet.getFrame(8);
        Hud.rightPanel = Hud.sheet.getFrame(9);
        Hud.comboTexts = new FloatingTextPool((byte)3, 1, 1, 180, 30, 1100);
        Hud.pickupTexts = new FloatingTextPool((byte)3, 1, 1, 140, 30, 800);
        // The category bar's inner width, two pixels less than part 1, is scaled by 64 and split
        // evenly among categories; a 66-pixel part with four categories gives 64*64/4 = 1024, or
        // 16 pixels per category.
        Hud.categoryStep = (Hud.parts[1].getWidth(0) - 2 << 6) / GameScore.getCategoryCount();
        // The progress bar sits at three quarters of the screen width and the category bar at one
        // quarter; for centerX 120 they land at 180 and 60.
        Hud.progressBarX = (short)(3 * (GameScreen.centerX >> 1));
        Hud.categoryBarX = (short)(GameScreen.centerX >> 1);
        // Frame 3's offset is relative to the bar's anchor, so the fill's x is shifted by
        // progressBarX, while its y stays as is because the bar is painted at y 0.
        Hud.progressX = (short)(Hud.progressBarX + Hud.progressFill.getOffsetX(0));
        Hud.progressY = (short)Hud.progressFill.getOffsetY(0);
        Hud.progressW = (short)Hud.progressFill.getWidth(0);
        Hud.progressH = (short)Hud.progressFill.getHeight(0);
        // The heat gauge's y offset is relative to the screen bottom, because the gauge frames are
        // painted at screenHeight.
        Hud.heatY = (short)Hud.heatBar.getOffsetY(0);
        Hud.heatH = (short)Hud.heatBar.getHeight(0);
        Hud.heatX = (short)Hud.heatBar.getOffsetX(0);
        Hud.heatW = (short)Hud.heatBar.getWidth(0);
        // Both toggles start visible, so nothing is hidden before the first update.
        Hud.pulseOn = true;
        Hud.flashOn = true;
    }
    
    static void layout() {
        // Loads the sheet itself and nulls it again at the end, leaving parts and sheet for load
        // to fill.
        Hud.parts = ResourceLoader.loadLayers(3077);
        (Hud.sheet = ResourceLoader.loadSheet(3073)).setParts(Hud.parts);
        // Frame 7's primitives give anchor offsets, relative to the bottom centre of the screen,
        // for the score string and then the time string; the time string reuses the score's y.
        Hud.sheet.getFrame(7).fillPrimitives(0, Hud.scratch, 0);
        Hud.scoreX = (short)(Hud.scratch[0] + GameScreen.centerX);
        Hud.scoreY = (short)(GameScreen.screenHeight + Hud.scratch[1]);
        Hud.sheet.getFrame(7).fillPrimitives(0, Hud.scratch, Hud.timePrimitive);
        Hud.timeX = (short)(Hud.scratch[0] + GameScreen.centerX);
        // One eighth of the screen height: for a 320-pixel screen, 64*320>>9 = 40.
        Hud.bonusTextY = (short)(64 * GameScreen.screenHeight >> 9);
        Hud.topBarHeight = (short)Hud.sheet.getFrame(0).getHeight(0);
        Hud.bottomBarHeight = (short)Hud.parts[14].getHeight(0);
        // The font height is measured with the layer set swapped in temporarily.
        final Layer[] savedFont = GameController.font;
        GameController.font = ResourceLoader.loadLayers(1027);
        GameScreen.instance.useFont(GameScreen.normalizeIndex((byte)3));
        final short height = (short)GameScreen.instance.getFontHeight();
        GameController.hudFontHeight = height;
        GameController.font = savedFont;
        // The lower row sits 5 pixels plus one font height above frame 7. With a 320-pixel screen,
        // a 30-pixel frame and a 14-pixel font it is 271, which puts the upper row at 254.
        Hud.lowerRowY = (short)(GameScreen.screenHeight - Hud.sheet.getFrame(7).getHeight(0) - 5 - height);
        Hud.upperRowY = (short)(Hud.lowerRowY - height - 3);
        // After this, parts is null until load runs; paint reads parts[48] and would fail without
        // it.
        Hud.parts = null;
        Hud.sheet = null;
    }
    
    static void release() {
        Hud.font = null;
        Hud.parts = null;
        Hud.sheet = null;
        Hud.moreIcon = null;
        Hud.endIcon = null;
        Hud.progressFlash = null;
        Hud.timeBlink = null;
        Hud.categoryBack = null;
        Hud.progressBack = null;
        Hud.bottomBar = null;
        Hud.heatBoostBar = null;
        Hud.heatFull = null;
        Hud.boostIcon = null;
        Hud.progressFill = null;
        Hud.categoryMarker = null;
        Hud.timePanel = null;
        Hud.timeUpPanel = null;
        Hud.topBar = null;
        Hud.rightPanel = null;
        Hud.heatBar = null;
        Hud.comboTexts = null;
        Hud.pickupTexts = null;
    }
    
    static void update(final int amount) {
        // Both pools age every frame, even while paint skips the combo pool.
        Hud.comboTexts.update(amount);
        Hud.pickupTexts.update(amount);
        // The flash animation only advances while GameScore's flash timer is positive, which is
        // also when paint draws it instead of the plain fill.
        if (GameScore.flashTimer > 0) {
            Hud.progressFlash.advance(amount);
        }
        if (isBlinking()) {
            Hud.timeBlink.advance(amount);
        }
        // In alt mode, with a fill percent of 110 to 127, ticks accumulate and the fill's
        // visibility flips each time they pass 150. Outside that band the fill stays shown, and
        // the accumulator keeps its last value.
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
        // Each time more than 100 ticks accumulate the time string flips, and flashTimer drops on
        // every return to visible. A value of 7 therefore gives seven off-on cycles, after which
        // the string stays on.
        if (Hud.flashTimer > 0) {
            Hud.flashTick += (short)amount;
            if (Hud.flashTick > 100) {
                Hud.flashTick = 0;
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
        // The background frames go first, so every later element draws over them.
        Hud.topBar.paint(g, GameScreen.centerX, 0, 0);
        Hud.bottomBar.paint(g, 0, GameScreen.screenHeight, 0);
        // The time panel has three looks: a blinking animation while more than 0 and under 15
        // seconds remain, a time-up panel at zero or below, and the plain panel otherwise.
        if (isBlinking()) {
            Hud.timeBlink.paint(g, GameScreen.centerX, GameScreen.screenHeight, 0);
        }
        else if (GameScore.toSeconds(GameScore.getRemaining()) <= 0) {
            Hud.timeUpPanel.paint(g, GameScreen.centerX, GameScreen.screenHeight, 0);
        }
        else {
            Hud.timePanel.paint(g, GameScreen.centerX, GameScreen.screenHeight, 0);
        }
        Hud.rightPanel.paint(g, GameScreen.screenWidth, GameScreen.screenHeight, 0);
        if (GameController.isAltMode()) {
            Hud.altOverlay.paint(g, 0, GameScreen.screenHeight, 0);
        }
        // A zero progressCap leaves the fill width at 0 and skips the division. Otherwise, 30 of
        // 60 on a 50-pixel bar gives 25.
        short fillWidth = 0;
        if (GameScore.progressCap > 0) {
            fillWidth = (short)(GameScore.progress * Hud.progressW / GameScore.progressCap);
        }
        // The background is clipped to the whole fill rectangle and the fill to its filled part
        // only, so the fill frame is revealed from the left rather than stretched.
        GameScreen.instance.setClipRect(g, Hud.progressX, Hud.progressY, Hud.progressW, Hud.progressH);
        Hud.progressBack.paint(g, Hud.progressBarX, 0, 0);
        GameScreen.instance.setClipRect(g, Hud.progressX, Hud.progressY, fillWidth, Hud.progressH);
        // While the pulse is off, the fill is skipped for this frame and only the background
        // shows.
        if (Hud.pulseOn) {
            if (GameScore.flashTimer > 0) {
                Hud.progressFlash.paint(g, Hud.progressBarX, 0, 0);
            }
            else {
                Hud.progressFill.paint(g, Hud.progressBarX, 0, 0);
            }
        }
        // The saved clip must be restored before drawing anything outside the progress rectangle.
        GameScreen.instance.setClipRect(g, Hud.clipBounds[0], Hud.clipBounds[1], Hud.clipBounds[2], Hud.clipBounds[3]);
        Hud.parts[48].paint(g, Hud.progressBarX, 0, 0);
        Hud.categoryBack.paint(g, Hud.categoryBarX, 0, 0);
        // categoryFraction is the progress inside the current level, out of 128. A category
        // already at the top level gets 0, so no threshold is looked up for that level.
        int categoryFraction;
        if (GameScore.categoryLevels[Player.category] >= GameScore.getCategoryCount()) {
            categoryFraction = 0;
        }
        else {
            categoryFraction = (GameScore.categoryPoints[Player.category] << 7) / GameScore.categoryThresholds[GameScore.categoryLevels[Player.category]];
        }
        // With categoryStep 1024, level 1 and fraction 64, the marker moves (1024 + (64*1024>>7))
        // >> 6 = 1536 >> 6 = 24 pixels right of categoryBarX.
        final short iconPos = (short)(Hud.categoryBarX + (Hud.categoryStep * GameScore.categoryLevels[Player.category] + (categoryFraction * Hud.categoryStep >> 7) >> 6));
        Hud.categoryMarker.paint(g, iconPos, 0, 0);
        if (GameScore.boostReady) {
            Hud.boostIcon.paint(g, 0, GameScreen.screenHeight, 0);
        }
        int heatPercent;
        // Heat is measured out of 128. At 64 with a 40-pixel gauge, the fill is 64*40>>7 = 20
        // pixels and the clip starts 20 pixels below the gauge top. At 128 or more the full frame
        // replaces the clipped bar.
        if ((heatPercent = GameScore.getHeatPercent()) < 128) {
            final short fillHeight = (short)(heatPercent * Hud.heatH >> 7);
            final short barY = (short)(GameScreen.screenHeight + Hud.heatY + (Hud.heatH - fillHeight));
            // The clip runs from barY down to the gauge bottom, so the bar fills upward as heat
            // rises.
            GameScreen.instance.setClipRect(g, Hud.heatX, barY, Hud.heatW, fillHeight);
            if (GameScore.boostActive) {
                Hud.heatBoostBar.paint(g, 0, GameScreen.screenHeight, 0);
            }
            else {
                Hud.heatBar.paint(g, 0, GameScreen.screenHeight, 0);
            }
            GameScreen.instance.setClipRect(g, Hud.clipBounds[0], Hud.clipBounds[1], Hud.clipBounds[2], Hud.clipBounds[3]);
        }
        else {
            Hud.heatFull.paint(g, 0, GameScreen.screenHeight, 0);
        }
        // Combo texts only show in phase 0 with a combo level of at least 2; pickup texts always
        // paint.
        if (GameController.phase == 0 && GameScore.getComboLevel() >= 2) {
            Hud.comboTexts.paint(g);
        }
        Hud.pickupTexts.paint(g);
        // A row value of 0 means unused. When both strings show, the amount takes the lower row
        // and the combo the upper one; otherwise the combo drops to the lower row.
        short amountY = 0;
        short comboY = 0;
        if (GameScore.pendingTimer > 0 && GameScore.pendingAmount >> 6 > 0) {
            amountY = Hud.lowerRowY;
            if (GameScore.pendingCombo >> 6 > 0) {
                comboY = Hud.upperRowY;
            }
        }
        else if (GameScore.pendingCombo >> 6 > 0) {
            comboY = Hud.lowerRowY;
        }
        // Pending amounts are stored scaled by 64 and shown shifted back. Anchor 17 is
        // HCENTER|TOP, centring the text horizontally below amountY.
        if (GameScore.pendingTimer > 0 && GameScore.pendingAmount >> 6 > 0) {
            GameScreen.instance.useFont(GameScreen.normalizeIndex((byte)3));
            g.setColor(GameScreen.fontColor((byte)3));
            GameScreen.instance.drawString(g, String.valueOf(GameScore.pendingAmount >> 6), GameScreen.centerX, amountY, 17);
        }
        if (GameScore.pendingCombo >> 6 > 0) {
            GameScreen.instance.useFont(GameScreen.normalizeIndex((byte)3));
            g.setColor(GameScreen.fontColor((byte)3));
            // String 238 carries a {COMBO} placeholder, filled with the unscaled pending combo
            // times the combo level; pendingCombo 192 at level 3 shows 3*3 = 9.
            final StringBuffer sb = new StringBuffer(GameScreen.instance.readString(238));
            WrappedText.replaceAll(sb, "{COMBO}", String.valueOf((GameScore.pendingCombo >> 6) * GameScore.getComboLevel()));
            GameScreen.instance.drawString(g, sb.toString(), GameScreen.centerX, comboY, 17);
        }
        GameScreen.instance.useFont(GameScreen.normalizeIndex((byte)4));
        g.setColor(GameScreen.fontColor((byte)4));
        // Anchor 65 is HCENTER|BOTTOM, so the score and time strings sit on the same baseline at
        // scoreY.
        GameScreen.instance.drawString(g, String.valueOf(GameScore.getScaled()), Hud.scoreX, Hud.scoreY, 65);
        // The time string disappears while the blink toggle is off.
        if (Hud.flashOn) {
            GameScreen.instance.useFont(GameScreen.normalizeIndex((byte)4));
            g.setColor(GameScreen.fontColor((byte)4));
            GameScreen.instance.drawString(g, GameScore.formatTime(GameScore.getRemaining()), Hud.timeX, Hud.scoreY, 65);
        }
    }
    
    /**
     * Starts seven blink cycles of the time string, which update counts down.
     */
    static void resetFlash() {
        Hud.flashTimer = 7;
    }
    
    /**
     * True when more than 0 and under 15 seconds remain. At 0 or below, paint shows the time-up
     * panel instead.
     */
    private static boolean isBlinking() {
        return GameScore.toSeconds(GameScore.getRemaining()) > 0 && GameScore.toSeconds(GameScore.getRemaining()) < 15;
    }
}
