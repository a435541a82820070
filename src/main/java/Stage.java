/*
 * Owns the per-category player effects: trails, spawners, sprite groups and single particles,
 * loaded from four category sheets plus a shared sheet for the shot effects. loadStage builds them
 * over several calls. update drives them each frame from the player's position, category and
 * state, and paint layers them back to front. The pending flag is cleared at the end of every
 * update, so setting it enables the pending-only spawners for one frame. update also steps the
 * player through the shot sequence of states 1, 2 and 4, and calls Player.enter or release when
 * the shot and overlay animations finish.
 */
import javax.microedition.lcdui.Graphics;

public final class Stage {
    /**
     * Indexed by category; update loads sheets[Player.category] into shotA.
     */
    static SpriteSheet[] sheets;
    private static Layer[] tilesA;
    private static Layer[] tilesB;
    private static Layer[] tilesC;
    private static Layer[] tilesD;
    private static int[] idsA;
    private static SpriteGroup emitterA;
    private static int[] idsB;
    private static Spawner spawnerA;
    private static int[] idsC;
    private static Spawner spawnerB;
    private static int[] idsD;
    private static Spawner spawnerC;
    private static int[] idsE;
    private static Spawner spawnerD;
    private static int[] idsF;
    private static SpriteGroup emitterB;
    private static int[] idsG;
    private static Spawner spawnerE;
    private static AnimatedSprite particleA;
    private static int[] idsH;
    private static SpriteGroup emitterC;
    private static int[] idsI;
    private static Spawner spawnerF;
    private static int[] idsJ;
    private static Spawner spawnerG;
    private static int[] idsK;
    private static SpriteGroup emitterD;
    private static int[] idsL;
    private static Spawner spawnerH;
    private static int[] idsM;
    private static Spawner spawnerI;
    private static int[] rangeA;
    private static int[] rangeB;
    private static SpriteTrail trailA;
    private static AnimatedSprite particleB;
    private static int[] rangeC;
    private static int[] rangeD;
    private static SpriteTrail trailB;
    /**
     * One-frame signal that switches between each category's pending and non-pending spawners;
     * update clears it.
     */
    static boolean pending;
    /**
     * Master switch for spawning, set once loadStage completes.
     */
    static boolean active;
    static final int[] colorA;
    static final int[] colorB;
    static AnimatedSprite shotA;
    private static Layer[] tilesE;
    static SpriteSheet sheetB;
    /**
     * Enables the three shot spawners; cleared when the shot moves into state 4.
     */
    static boolean hitFlag;
    static Spawner spawnerJ;
    private static int[] idsN;
    static Spawner spawnerK;
    private static int[] idsO;
    static Spawner spawnerL;
    private static int[] idsP;
    static AnimatedSprite particleC;
    static AnimatedSprite particleD;
    /**
     * Overlay toggles: update hides each overlay when its animation ends, and showC decides
     * whether the player enters at that moment.
     */
    static boolean showA;
    static boolean showB;
    static boolean showC;
    static final byte[] bytesA;
    static final byte[] bytesB;
    static final int[] valuesA;
    /**
     * Next step for loadStage, returned to 0 after the final step.
     */
    private static short loadStep;

    static {
        // Index lists passed to the spawners and sprite groups built in loadStage; the spawners
        // use theirs as model indices.
        Stage.idsA = new int[] { 5, 6, 7 };
        Stage.idsB = new int[] { 4 };
        Stage.idsC = new int[] { 8 };
        Stage.idsD = new int[] { 0 };
        Stage.idsE = new int[] { 1, 2, 3 };
        Stage.idsF = new int[] { 4, 5, 6, 7 };
        Stage.idsG = new int[] { 8 };
        Stage.idsH = new int[] { 1, 2, 3, 4, 5, 6 };
        Stage.idsI = new int[] { 7 };
        Stage.idsJ = new int[] { 8 };
        Stage.idsK = new int[] { 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 1 };
        Stage.idsL = new int[] { 3, 4, 5, 6 };
        Stage.idsM = new int[] { 19 };
        Stage.rangeA = new int[] { 0, 65, 35, 100, 70, 30, 70, 30, 100, 100 };
        Stage.rangeB = new int[] { 9, 10, 11, 12, 13, 14, 15, 16, 17, 18 };
        Stage.rangeC = new int[] { 0, 65, 35, 100, 70, 30, 70, 30, 100, 100 };
        Stage.rangeD = new int[] { 9, 10, 11, 12, 13, 14, 15, 16, 17, 18 };
        colorA = new int[] { 19, 19, 9, 20 };
        colorB = new int[] { 20, 20, 10, 21 };
        Stage.idsN = new int[] { 0 };
        Stage.idsO = new int[] { 1 };
        Stage.idsP = new int[] { 2 };
        bytesA = new byte[] { 4, 4, 2, 0 };
        bytesB = new byte[] { 3, 3, 1, 0 };
        // Read at category*2 to pick shotA's model index when a shot moves into state 4; category
        // 3 reads entry 6, which is 23.
        valuesA = new int[] { 21, 22, 21, 22, 11, 12, 23, 22 };
        Stage.loadStep = 0;
    }

    // Loads the stage resources one step per call; returns true when the last step has run.
    static boolean loadStage() {
        // Each call runs one step and advances loadStep, so the caller polls until true. On
        // completion loadStep returns to 0, so the next load starts from the first step.
        boolean done = false;
        switch (Stage.loadStep) {
            case 0: {
                // Each category sheet gets its own layer set before any effect is built from it.
                Stage.sheets = new SpriteSheet[4];
                Stage.tilesA = ResourceLoader.loadLayers(5193);
                Stage.sheets[0] = ResourceLoader.loadSheet(5156);
                Stage.sheets[0].setParts(Stage.tilesA);
                Stage.tilesB = ResourceLoader.loadLayers(5192);
                Stage.sheets[1] = ResourceLoader.loadSheet(5155);
                Stage.sheets[1].setParts(Stage.tilesB);
            }
            case 1: {
                Stage.tilesC = ResourceLoader.loadLayers(5191);
                Stage.sheets[2] = ResourceLoader.loadSheet(5154);
                Stage.sheets[2].setParts(Stage.tilesC);
                Stage.tilesD = ResourceLoader.loadLayers(5190);
                Stage.sheets[3] = ResourceLoader.loadSheet(5153);
                Stage.sheets[3].setParts(Stage.tilesD);
                break;
            }
            case 2: {
                Stage.tilesE = ResourceLoader.loadLayers(5186);
                (Stage.sheetB = ResourceLoader.loadSheet(5149)).setParts(Stage.tilesE);
                break;
            }
            case 3: {
                // Trails exist only for categories 0 and 1.
                Stage.trailA = new SpriteTrail(Stage.sheets[0], Stage.rangeB, Stage.rangeA);
                Stage.trailB = new SpriteTrail(Stage.sheets[1], Stage.rangeD, Stage.rangeC);
                break;
            }
            case 4: {
                // The spawner arguments are sheet, model indices, particle count, spawn interval,
                // spread and random frame choice. spawnerH, for example, keeps 8 particles, spawns
                // every 125 ticks within a spread of 30, and picks its frames at random.
                Stage.spawnerA = new Spawner(Stage.sheets[0], Stage.idsB, 7, 100, 5, false);
                Stage.spawnerB = new Spawner(Stage.sheets[0], Stage.idsC, 3, 150, 7, false);
                Stage.spawnerC = new Spawner(Stage.sheets[1], Stage.idsD, 6, 200, 12, false);
                Stage.spawnerD = new Spawner(Stage.sheets[1], Stage.idsE, 6, 150, 10, true);
                Stage.spawnerE = new Spawner(Stage.sheets[1], Stage.idsG, 4, 200, 7, false);
                Stage.spawnerF = new Spawner(Stage.sheets[2], Stage.idsI, 6, 400, 10, false);
                Stage.spawnerG = new Spawner(Stage.sheets[2], Stage.idsJ, 3, 150, 7, false);
                Stage.spawnerH = new Spawner(Stage.sheets[3], Stage.idsL, 8, 125, 30, true);
                Stage.spawnerI = new Spawner(Stage.sheets[3], Stage.idsM, 3, 150, 7, false);
                // The three shot spawners share sheetB and use wide spreads of 100 to 120 around
                // the shot position.
                Stage.spawnerJ = new Spawner(Stage.sheetB, Stage.idsN, 12, 100, 100, false);
                Stage.spawnerK = new Spawner(Stage.sheetB, Stage.idsO, 14, 50, 105, false);
                Stage.spawnerL = new Spawner(Stage.sheetB, Stage.idsP, 12, 80, 120, false);
                break;
            }
            case 5: {
                Stage.emitterA = new SpriteGroup(Stage.sheets[0], Stage.idsA);
                Stage.emitterB = new SpriteGroup(Stage.sheets[1], Stage.idsF);
                Stage.emitterC = new SpriteGroup(Stage.sheets[2], Stage.idsH);
                Stage.emitterD = new SpriteGroup(Stage.sheets[3], Stage.idsK);
                (Stage.particleA = new AnimatedSprite(Stage.sheets[2])).setModelIndex(0);
                (Stage.particleB = new AnimatedSprite(Stage.sheets[3])).setModelIndex(0);
                // shotA gets its sheet and model index in update when a shot moves into state 4.
                Stage.shotA = new AnimatedSprite();
                Stage.particleC = new AnimatedSprite();
                Stage.particleD = new AnimatedSprite();
                // Spawning is enabled and both overlays are hidden once loading completes.
                Stage.active = true;
                Stage.showA = false;
                Stage.showB = false;
                done = true;
                break;
            }
        }
        if (done) {
            Stage.loadStep = 0;
        } else {
            ++Stage.loadStep;
        }
        return done;
    }

    /**
     * Drops every loaded effect. loadStage must run again before update or paint, because both
     * dereference these without checks.
     */
    static void unloadStage() {
        Stage.tilesA = null;
        Stage.tilesB = null;
        Stage.tilesC = null;
        Stage.tilesD = null;
        Stage.tilesE = null;
        Stage.sheets = null;
        Stage.sheetB = null;
        Stage.trailA = null;
        Stage.trailB = null;
        Stage.spawnerA = null;
        Stage.spawnerB = null;
        Stage.spawnerC = null;
        Stage.spawnerD = null;
        Stage.spawnerE = null;
        Stage.spawnerF = null;
        Stage.spawnerG = null;
        Stage.spawnerH = null;
        Stage.spawnerI = null;
        Stage.spawnerJ = null;
        Stage.spawnerK = null;
        Stage.spawnerL = null;
        Stage.emitterA = null;
        Stage.emitterB = null;
        Stage.emitterC = null;
        Stage.emitterD = null;
        Stage.particleA = null;
        Stage.particleB = null;
        Stage.shotA = null;
        Stage.particleC = null;
        Stage.particleD = null;
    }

    static void paint(final Graphics g) {
        // Player positions are stored in 1/64 units, so the shift gives world units before
        // Battlefield converts them; the single particles and the shot draw at this point.
        final int screenX = Battlefield.toScreenX((short)(Player.posX >> 6));
        final int screenY = Battlefield.toScreenY((short)(Player.posY >> 6));
        // Effects behind the overlays come first; the second switch then draws each category's
        // front layer over them.
        switch (Player.category) {
            case 0: {
                Stage.spawnerA.paint(g);
                break;
            }
            case 1: {
                Stage.spawnerC.paint(g);
                Stage.spawnerD.paint(g);
                break;
            }
            case 2: {
                Stage.spawnerF.paint(g);
                break;
            }
        }
        if (Stage.showB) {
            Stage.particleD.paint(g, screenX, screenY, 0);
        }
        if (Stage.showA) {
            Stage.particleC.paint(g, screenX, screenY, 0);
        }
        switch (Player.category) {
            case 0: {
                // Trails and category particles show only while the player is in state 0.
                if (Player.state == 0) {
                    Stage.trailA.paint(g);
                }
                Stage.spawnerB.paint(g);
                Stage.emitterA.paint(g);
                break;
            }
            case 1: {
                Stage.emitterB.paint(g);
                if (Player.state == 0) {
                    Stage.trailB.paint(g);
                }
                Stage.spawnerE.paint(g);
                break;
            }
            case 2: {
                if (Player.state == 0) {
                    Stage.particleA.paint(g, screenX, screenY, 0);
                }
                Stage.emitterC.paint(g);
                Stage.spawnerG.paint(g);
                break;
            }
            case 3: {
                Stage.spawnerH.paint(g);
                if (Player.state == 0) {
                    Stage.particleB.paint(g, screenX, screenY, 0);
                }
                Stage.emitterD.paint(g);
                Stage.spawnerI.paint(g);
                break;
            }
        }
        // Shot visuals are painted last, on top of everything, during states 1, 2 and 4.
        if (Player.state == 1 || Player.state == 2 || Player.state == 4) {
            Stage.shotA.paint(g, screenX, screenY, 0);
            Stage.spawnerJ.paint(g);
            Stage.spawnerK.paint(g);
            Stage.spawnerL.paint(g);
        }
    }

    static void update(final int delta, final int x, final int y) {
        // Each category drives only its own effects. Spawners gated on pending fire only in the
        // frame it was set, while those gated on its negation pause during that frame.
        switch (Player.category) {
            case 0: {
                Stage.spawnerA.update(delta, x, y, Stage.active);
                Stage.spawnerB.update(delta, x, y, Stage.active && Stage.pending);
                // The trail records the position every frame, whether or not spawning is active.
                Stage.trailA.addPoint(delta, x, y);
                Stage.emitterA.advance(delta, x, y, Stage.active);
                break;
            }
            case 1: {
                Stage.spawnerC.update(delta, x, y, Stage.active && !Stage.pending);
                Stage.spawnerD.update(delta, x, y, Stage.active && !Stage.pending);
                Stage.emitterB.advance(delta, x, y, Stage.active);
                Stage.trailB.addPoint(delta, x, y);
                Stage.spawnerE.update(delta, x, y, Stage.active && Stage.pending);
                break;
            }
            case 2: {
                Stage.spawnerF.update(delta, x, y, Stage.active && !Stage.pending);
                Stage.spawnerG.update(delta, x, y, Stage.active && Stage.pending);
                Stage.particleA.advance(delta);
                Stage.emitterC.advance(delta, x, y, Stage.active);
                break;
            }
            case 3: {
                Stage.spawnerH.update(delta, x, y, Stage.active);
                GameScreen.advanceOrRestart(Stage.particleB, delta);
                Stage.emitterD.advance(delta, x, y, Stage.active);
                Stage.spawnerI.update(delta, x, y, Stage.active && Stage.pending);
                break;
            }
        }
        switch (Player.state) {
            case 1:
            case 2:
            case 4: {
                // While the shot has loops left, it advances and feeds its spawners. Once it runs
                // out the player moves on: state 1 releases, state 2 either chains into state 4 in
                // alt mode or resets, and state 4 resets.
                if (Stage.shotA.getLoopsLeft() == 0) {
                    switch (Player.state) {
                        case 1: {
                            Player.release();
                            break;
                        }
                        case 2: {
                            if (GameController.isAltMode()) {
                                Player.state = 4;
                                // The follow-up shot is rebuilt at the origin from the category's
                                // sheet. hitFlag is cleared, so its spawners stay idle until
                                // something sets it again.
                                Stage.shotA.setX(0);
                                Stage.shotA.setY(0);
                                Stage.shotA.setModel(Stage.sheets[Player.category]);
                                Stage.shotA.setModelIndex(Stage.valuesA[Player.category << 1]);
                                Stage.hitFlag = false;
                            }
                            else {
                                Player.reset();
                            }
                            break;
                        }
                        case 4: {
                            Player.reset();
                            break;
                        }
                    }
                    // Leaving here skips advancing the finished shot in this frame.
                    break;
                }
                Stage.shotA.advance(delta);
                Stage.spawnerJ.update(delta, x, y, Stage.hitFlag);
                Stage.spawnerK.update(delta, x, y, Stage.hitFlag);
                Stage.spawnerL.update(delta, x, y, Stage.hitFlag);
                break;
            }
        }
        // When particleD finishes, the player enters unless showC is set. When particleC finishes,
        // the player enters only with showC set and in state 3, and Player.active ends up false
        // either way.
        if (Stage.showB) {
            if (Stage.particleD.getLoopsLeft() == 0) {
                Stage.showB = false;
                if (!Stage.showC) {
                    Player.enter();
                }
            }
            else {
                Stage.particleD.advance(delta);
            }
        }
        if (Stage.showA) {
            if (Stage.particleC.getLoopsLeft() == 0) {
                Stage.showA = false;
                if (Stage.showC && Player.state == 3) {
                    Player.enter();
                }
                if (Player.active) {
                    Player.active = false;
                }
            }
            else {
                Stage.particleC.advance(delta);
            }
        }
        // Clearing pending here makes it a one-frame signal.
        Stage.pending = false;
    }

    /**
     * Rewinds only the given category's effects; the trail restarts at (x, y) so it does not
     * streak from an old position.
     */
    static void restartEffects(final int category, final int x, final int y) {
        switch (category) {
            case 0: {
                Stage.emitterA.restart();
                Stage.trailA.reset(x, y);
                Stage.spawnerA.reset();
                Stage.spawnerB.reset();
                break;
            }
            case 1: {
                Stage.trailB.reset(x, y);
                Stage.spawnerC.reset();
                Stage.spawnerD.reset();
                Stage.emitterB.restart();
                Stage.spawnerE.reset();
                break;
            }
            case 2: {
                // Re-applies the sprite's current model index rather than changing it.
                Stage.particleA.setModelIndex(Stage.particleA.getModelIndex());
                Stage.emitterC.restart();
                Stage.spawnerF.reset();
                Stage.spawnerG.reset();
                break;
            }
            case 3: {
                Stage.particleB.setModelIndex(Stage.particleB.getModelIndex());
                Stage.emitterD.restart();
                Stage.spawnerH.reset();
                Stage.spawnerI.reset();
                break;
            }
        }
    }
}
