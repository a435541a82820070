/*
 * Loads the map's sprite sheets in small steps, then each frame draws the tile map with per-cell
 * overlay animations, runs collapse animations on queued cells and scrolls the map toward the
 * player. load() is called repeatedly until it returns true; the draw and update methods use what
 * it builds, together with mapLayer, which load() does not create. queueTile() puts a cell into a
 * ring of 25 animation slots. update() advances those slots, emits their parts into hudLayer and,
 * when an animation ends, switches the cell's map sprite to damage state 2. releaseAll() drops
 * every reference.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map renderer.
 */
public final class MapRenderer {


    /**
     * Scrolling tile layer for the map itself, used by drawMap, update and queueTile.
     */
    static SpriteLayer mapLayer;

    static Image tileImage;

    /**
     * One entry per building kind, indexed by a cell's kind code; queueTile takes the collapse
     * sheet from buildingSheets.
     */
    private static Layer[][] buildingParts;

    static SpriteSheet[] buildingSheets;

    private static Layer[] rubbleParts;

    static SpriteSheet rubbleSheet;

    private static Layer[] tilesA;

    private static SpriteSheet spriteA;

    private static Layer[] tilesB;

    private static SpriteSheet spriteB;

    private static Layer[] tilesC;

    private static SpriteSheet spriteC;

    private static Layer[] tilesD;

    private static SpriteSheet spriteD;

    private static Layer[] itemParts;

    static SpriteSheet itemSheet;

    private static Layer[] artifactParts;

    static SpriteSheet artifactSheet;

    private static Layer[] exitParts;

    static SpriteSheet exitSheet;

    private static Layer[] markerParts;

    static SpriteSheet markerSheet;

    private static Layer[] tilesI;

    private static SpriteSheet spriteI;

    /**
     * Sheet for each part kind 0..18 emitted by slot animations; frameIndexes and layerOfKind give
     * that kind's frame and hudLayer depth.
     */
    private static SpriteSheet[] kindSprites;

    private static Layer[][] actorParts;

    private static SpriteSheet[] actorSheets;

    /**
     * Shared array refilled for each hudLayer.add call with tile, animation frame and part offset.
     */
    static int[] slotCounts = new int[4];

    static int slotIndex = 0;

    /**
     * Ring of collapse slots: slotTiles holds each slot's cell index, slotPending marks slots
     * still animating, and slotCursor is the next slot queueTile overwrites.
     */
    private static AnimatedSprite[] slotItems;

    private static int[] slotTiles;

    private static boolean[] slotPending;

    private static int slotCursor;

    /**
     * Receives up to five part entries of four ints from fillPartRefs, with -1 marking the end.
     */
    private static int[] slotBuffer = new int[20];

    private static int[] frameIndexes = {0, 1, 2, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 0, 1, 2, 3};

    private static int[] layerOfKind = {0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1};

    static SpriteList hudLayer;

    static SpriteList overlayLayer;

    private static int[] indexA = {0, 1, 2, 3};

    private static int[] indexB = {4, 5, 6, 7};

    private static int[] indexC = {8, 9, 10, 11};

    private static int[] indexD = {0, 1, 2, 3};

    static AnimationSet layerMain;

    static AnimationSet layerSecond;

    static AnimationSet layerThird;

    static AnimationSet layerFourth;

    static AnimationSet layerFifth;

    static AnimationSet layerSixth;

    static AnimationSet layerSeventh;

    static ProjectileSet effectLayer;

    private static int[] indexE = {0, 1, 2, 3};


    static AnimationSet[] actorLayers;

    /**
     * Resource ids whose bytes each load a variant of the same layer set, giving one actor sheet
     * and animation set per entry.
     */
    private static int[] actorPaletteIds = {5234, 5233, 5232, 5231};

    private static AnimatedSprite exitSprite;

    private static AnimatedSprite markerSprite;

    private static AnimatedSprite animC;

    private static AnimatedSprite animD;

    private static int loadCursor;

    /**
     * Step of the load() state machine; it persists between calls and returns to 0 when loading
     * ends.
     */
    private static int loadStep = 0;

    /**
     * Performs one loading step per call and returns true only on the finishing call, after which
     * the next call starts over. Steps must run in order, because later steps attach parts to
     * sheets and build animation sets from sheets loaded earlier.
     */
    static boolean load() {
        boolean done = false;
        switch (loadStep) {
            case 0:
                buildingParts = new Layer[21][];
                buildingSheets = new SpriteSheet[21];
                break;
            case 1:
                boolean lastBatch = false;
                // Loads four building kinds per call: loadCursor 0, 4, ..., 20 takes six calls,
                // and the last batch is clamped to 21.
                int batchEnd = (loadCursor + 4);
                if (batchEnd > 21) {
                    batchEnd = 21;
                    lastBatch = true;
                }
                for (int i = loadCursor; i < batchEnd; i++) {
                    buildingParts[i] = ResourceLoader.loadLayers(Indexes.layerIds[i]);
                    buildingSheets[i] = ResourceLoader.loadSheet(Indexes.sheetIds[i]);
                    buildingSheets[i].setParts(buildingParts[i]);
                }

                loadCursor += 4;
                if (!lastBatch) {
                    // Cancels the increment at the end, so the next call repeats this step.
                    loadStep--;
                }
                else {
                    // Reset so the actor batches in step 7 start from 0.
                    loadCursor = 0;
                }
                break;

            case 2:
                rubbleParts = ResourceLoader.loadLayers(0x1425);
                rubbleSheet = ResourceLoader.loadSheet(0x1400);
                rubbleSheet.setParts(rubbleParts);
                break;

            case 3:
                tilesA = ResourceLoader.loadLayers(0x1441);
                spriteA = ResourceLoader.loadSheet(0x141c);
                spriteA.setParts(tilesA);
                tilesB = ResourceLoader.loadLayers(0x143f);
                spriteB = ResourceLoader.loadSheet(0x141a);
                spriteB.setParts(tilesB);
                tilesC = ResourceLoader.loadLayers(0x1440);
                spriteC = ResourceLoader.loadSheet(0x141b);
                spriteC.setParts(tilesC);
                break;

            case 4:
                tilesD = ResourceLoader.loadLayers(0x1444);
                spriteD = ResourceLoader.loadSheet(0x141f);
                spriteD.setParts(tilesD);
                // The index is the part kind: kinds 0-2 use spriteA, 3-14 spriteB and 15-18
                // spriteD, matching frameIndexes and layerOfKind.
                kindSprites = (new SpriteSheet[]{spriteA, spriteA, spriteA, spriteB, spriteB, spriteB, spriteB, spriteB,
                    spriteB, spriteB, spriteB, spriteB, spriteB, spriteB, spriteB, spriteD, spriteD, spriteD, spriteD});
                itemParts = ResourceLoader.loadLayers(0x1429);
                itemSheet = ResourceLoader.loadSheet(0x1404);
                itemSheet.setParts(itemParts);
                break;

            case 5:
                artifactParts = ResourceLoader.loadLayers(0x1428);
                artifactSheet = ResourceLoader.loadSheet(0x1403);
                artifactSheet.setParts(artifactParts);
                exitParts = ResourceLoader.loadLayers(0x1427);
                exitSheet = ResourceLoader.loadSheet(0x1402);
                markerParts = ResourceLoader.loadLayers(0x1426);
                markerSheet = ResourceLoader.loadSheet(0x1401);
                exitSheet.setParts(exitParts);
                markerSheet.setParts(markerParts);
                tilesI = ResourceLoader.loadLayers(0x1443);
                spriteI = ResourceLoader.loadSheet(0x141e);
                spriteI.setParts(tilesI);
                break;

            case 6:
                actorParts = new Layer[actorPaletteIds.length][];
                actorSheets = new SpriteSheet[actorPaletteIds.length];
                break;

            case 7:
                boolean lastRowBatch = false;
                int rowBatchEnd = (loadCursor + 4);
                // With four actors, the first call loads all of them without reaching the clamp,
                // so a second call with an empty batch marks the end.
                if (rowBatchEnd > actorPaletteIds.length) {
                    rowBatchEnd = actorPaletteIds.length;
                    lastRowBatch = true;
                }
                for (int i = loadCursor; i < rowBatchEnd; i++) {
                    byte data[] = ResourceLoader.getBytes(actorPaletteIds[i]);
                    actorParts[i] = ResourceLoader.loadLayersWith(0x1445, data);
                    actorSheets[i] = ResourceLoader.loadSheet(0x1420);
                    actorSheets[i].setParts(actorParts[i]);
                }

                loadCursor += 4;
                if (!lastRowBatch) {
                    loadStep--;
                }
                else {
                    loadCursor = 0;
                }
                break;

            case 8:
                slotCursor = 0;
                slotTiles = new int[25];
                slotPending = new boolean[slotTiles.length];
                slotItems = new AnimatedSprite[slotTiles.length];
                for (int i = 0; i < slotTiles.length; i++) {
                    slotItems[i] = new AnimatedSprite();
                }

                break;

            // Builds the animation sets from sheets loaded in steps 3 to 7, so it must follow
            // them.
            case 9:
                overlayLayer = new SpriteList(1, 3, GameController.viewWidth, GameController.viewHeight);
                hudLayer = new SpriteList(60, 3, GameController.viewWidth, GameController.viewHeight);
                layerMain = new AnimationSet(spriteB, indexA, 1, 2, 465, 2);
                layerSecond = new AnimationSet(spriteB, indexB, 1, 2, 465, 2);
                layerThird = new AnimationSet(spriteB, indexC, 1, 2, 465, 2);
                layerFourth = new AnimationSet(spriteB, indexA, 1, 4, 265, 4);
                layerFifth = new AnimationSet(spriteB, indexB, 1, 4, 265, 4);
                layerSixth = new AnimationSet(spriteB, indexC, 1, 4, 265, 4);
                layerSeventh = new AnimationSet(spriteC, indexD, 1, 4, 265, 4);
                actorLayers = new AnimationSet[actorPaletteIds.length];
                for (int i = 0; i < actorPaletteIds.length; i++) {
                    actorLayers[i] = new AnimationSet(actorSheets[i], indexE, 3, 5, 255, 3);
                }

                effectLayer = new ProjectileSet(spriteD, 50, 40, GameController.viewWidth, GameController.viewHeight);
                exitSprite = new AnimatedSprite(exitSheet);
                exitSprite.setModelIndex(0);
                markerSprite = new AnimatedSprite(markerSheet);
                markerSprite.setModelIndex(0);
                animC = new AnimatedSprite(spriteI);
                animC.setModelIndex(0);
                // Both use spriteI; drawMap chooses between model 0 and model 1 by mode for kinds
                // 16 and 17.
                animD = new AnimatedSprite(spriteI);
                animD.setModelIndex(1);
                break;

            case 10:
                done = true;
                break;

            default:
                break;
        }
        if (done) {
            loadStep = 0;
        }
        else {
            loadStep++;
        }
        return done;
    }

    /**
     * Draws the whole map.
     */
    static void drawMap(Graphics graphics) {
        // Paints the tile layer first, then one animated overlay per visible cell on top of it.
        mapLayer.paint(graphics);
        int oldX = mapLayer.getScrollX();
        int oldY = mapLayer.getScrollY();
        int index = Battlefield.toIndex(oldX, oldY);
        // Pixel offset of the partly visible first cell: scrollX 37 with 16-pixel cells gives
        // xStart -5 and firstCol 2.
        int xStart = -(oldX % Battlefield.cellWidth);
        int yStart = -(oldY % Battlefield.cellHeight);
        int firstCol = oldX / Battlefield.cellWidth;
        int firstRow = oldY / Battlefield.cellHeight;
        // Cells that fit the screen plus one; the loops add one more so partial cells at both
        // edges are covered, and stop at the map edge.
        int canvasWidth = GameScreen.screenWidth / Battlefield.cellWidth + 1;
        int canvasHeight = GameScreen.screenHeight / Battlefield.cellHeight + 1;
        for (int h = 0; h < canvasWidth + 1 && h + firstCol < Battlefield.cols; h++) {
            for (int v = 0; v < canvasHeight + 1 && v + firstRow < Battlefield.rows; v++) {
                // The cell index counts from the scroll position's cell, h columns right and v
                // rows down.
                int t = index + h + Battlefield.cols * v;
                AnimatedSprite sprite = null;
                // Kinds not listed get no overlay.
                switch (Battlefield.itemKinds[t]) {
                    case 0:
                    case 2:
                    case 3:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 1:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 15:
                        sprite = animC;
                        break;

                    // Kinds 16 and 17 swap animC and animD depending on the mode.
                    case 16:
                        if (GameController.isAltMode()) {
                            sprite = animC;
                        }
                        else {
                            sprite = animD;
                        }
                        break;

                    case 17:
                        if (!GameController.isAltMode()) {
                            sprite = animC;
                        }
                        else {
                            sprite = animD;
                        }
                        break;

                    case 25:
                        sprite = exitSprite;
                        break;

                    case 26:
                        sprite = markerSprite;
                        break;
                }
                if (sprite != null) {
                    sprite.paint(graphics, h * Battlefield.cellWidth + xStart, v * Battlefield.cellHeight + yStart, 0);
                }
            }

        }

        // The overlay list is painted last, above the cell animations.
        overlayLayer.draw(graphics);
    }

    /**
     * Paint order sets stacking: actors first, then hudLayer parts, effects and the animation
     * sets, with layerSeventh on top.
     */
    static void drawLayers(Graphics graphics) {
        for (int i = 0; i < actorLayers.length; i++) {
            actorLayers[i].paint(graphics);
        }

        hudLayer.draw(graphics);
        effectLayer.paint(graphics);
        layerFourth.paint(graphics);
        layerFifth.paint(graphics);
        layerSixth.paint(graphics);
        layerMain.paint(graphics);
        layerSecond.paint(graphics);
        layerThird.paint(graphics);
        layerSeventh.paint(graphics);
    }

    /**
     * Advances every animation by delta ms, runs the collapse slots, updates all layers with
     * Stage.active and moves the map scroll. x and y go to Viewport.setTarget whenever the clamped
     * player position differs from the current view position.
     */
    static void update(int delta, int x, int y) {
        exitSprite.advance(delta);
        markerSprite.advance(delta);
        animC.advance(delta);
        animD.advance(delta);
        for (int slot = 0; slot < slotPending.length; slot++) {
            if (!slotPending[slot]) {
                continue;
            }
            // A finished collapse puts the cell into damage state 2, replaces its map sprite with
            // the kind's frame for that state, and frees the slot; the state check keeps the
            // sprite from being set twice.
            if (slotItems[slot].getLoopsLeft() == 0) {
                if (Battlefield.damageStates[slotTiles[slot]] != 2) {
                    Battlefield.damageStates[slotTiles[slot]] = 2;
                    mapLayer.setSprite(
                        LevelData.findFrame(Battlefield.cellKinds[slotTiles[slot]], 2),
                        slotTiles[slot] % Battlefield.cols * Battlefield.cellWidth,
                        slotTiles[slot] / Battlefield.cols * Battlefield.cellHeight,
                        0,
                        Battlefield.spriteSlots[slotTiles[slot]]);
                }
                slotPending[slot] = false;
            }
            else {
                slotItems[slot].advance(delta);
            }
        }

        // Second pass over the slots still animating, including those advanced above.
        for (int slot = 0; slot < slotPending.length; slot++) {
            if (!slotPending[slot]) {
                continue;
            }
            int n;
            for (n = 0; n < slotBuffer.length; n++) {
                slotBuffer[n] = -1;
            }

            slotItems[slot].fillPartRefs(slotBuffer);
            int offset = 0;
            // entries are groups of four: kind, x offset, y offset, unused
            for (; offset < slotBuffer.length && slotBuffer[offset] != -1; offset += 4) {
                // Kinds 0 to 18 spawn a part sprite in hudLayer at the cell's top-left pixel plus
                // the entry offset plus the animation's current offset; kind 19 applies damage
                // state 2 before the animation ends.
                switch (slotBuffer[offset]) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                        slotCounts[0] = slotTiles[slot];
                        slotCounts[1] = slotItems[slot].getFrameIndex();
                        slotCounts[2] = offset;
                        hudLayer.add(
                            kindSprites[slotBuffer[offset]],
                            frameIndexes[slotBuffer[offset]],
                            0,
                            slotTiles[slot] % Battlefield.cols * Battlefield.cellWidth + slotBuffer[offset + 1] + slotItems[slot].getX(),
                            slotTiles[slot] / Battlefield.cols * Battlefield.cellHeight + slotBuffer[offset + 2] + slotItems[slot].getY(),
                            layerOfKind[slotBuffer[offset]],
                            slotCounts);
                        break;

                    case 19:
                        if (Battlefield.damageStates[slotTiles[slot]] != 2) {
                            Battlefield.damageStates[slotTiles[slot]] = 2;
                            mapLayer.setSprite(
                                LevelData.findFrame(Battlefield.cellKinds[slotTiles[slot]], 2),
                                slotTiles[slot] % Battlefield.cols * Battlefield.cellWidth,
                                slotTiles[slot] / Battlefield.cols * Battlefield.cellHeight,
                                0,
                                Battlefield.spriteSlots[slotTiles[slot]]);
                        }
                        break;
                }
            }

        }

        hudLayer.tick(delta);
        overlayLayer.tick(delta);
        effectLayer.update(delta);
        layerFourth.update(delta, Stage.active);
        layerFifth.update(delta, Stage.active);
        layerSixth.update(delta, Stage.active);
        layerMain.update(delta, Stage.active);
        layerSecond.update(delta, Stage.active);
        layerThird.update(delta, Stage.active);
        layerSeventh.update(delta, Stage.active);
        for (int i = 0; i < actorLayers.length; i++) {
            actorLayers[i].update(delta, Stage.active);
        }

        // Player position is held in 64ths of a pixel; it is shifted to pixels, cut to short and
        // clamped to the viewport bounds.
        int posX = Math.min(Viewport.maxX, Math.max(Viewport.minX, (short) (Player.posX >> 6)));
        int posY = Math.min(Viewport.maxY, Math.max(Viewport.minY, (short) (Player.posY >> 6)));
        int distance;
        if ((distance = Math.abs(Viewport.lastX - posX) + Math.abs(Viewport.lastY - posY)) > 0) {
            Viewport.setTarget(x, y);
        }
        // While pendingSpeed counts down with smoothing on, the view eases toward the target as
        // lastX = targetX - pendingSpeed * deltaX / speed: with target 200, deltaX 100, speed 500
        // and 250 left, lastX is 150, reaching 200 at 0.
        if (Viewport.pendingSpeed > 0) {
            if ((Viewport.pendingSpeed -= delta) < 0) {
                Viewport.pendingSpeed = 0;
            }
            if (Viewport.smoothing) {
                if (Viewport.lastX != Viewport.targetX) {
                    Viewport.lastX = Viewport.targetX -
                        Viewport.pendingSpeed * Viewport.deltaX / Viewport.speed;
                }
                if (Viewport.lastY != Viewport.targetY) {
                    Viewport.lastY = Viewport.targetY -
                        Viewport.pendingSpeed * Viewport.deltaY / Viewport.speed;
                }
            }
        }
        // The scroll is the view position less the GameController offset.
        posX = Viewport.lastX - GameController.offsetX;
        posY = Viewport.lastY - GameController.offsetY;
        mapLayer.setScroll(posX, posY);
    }

    /**
     * Nulls every reference built by load(), plus mapLayer and tileImage; draw and update calls
     * then need a fresh load and mapLayer.
     */
    static void releaseAll() {
        mapLayer = null;
        tileImage = null;
        buildingParts = null;
        buildingSheets = null;
        rubbleParts = null;
        rubbleSheet = null;
        tilesA = null;
        spriteA = null;
        tilesB = null;
        spriteB = null;
        tilesC = null;
        spriteC = null;
        tilesD = null;
        spriteD = null;
        exitParts = null;
        exitSheet = null;
        markerParts = null;
        itemParts = null;
        itemSheet = null;
        artifactParts = null;
        artifactSheet = null;
        markerSheet = null;
        tilesI = null;
        spriteI = null;
        kindSprites = null;
        actorParts = null;
        actorSheets = null;
        slotTiles = null;
        slotPending = null;
        slotItems = null;
        overlayLayer = null;
        hudLayer = null;
        layerMain = null;
        layerSecond = null;
        layerThird = null;
        layerFourth = null;
        layerFifth = null;
        layerSixth = null;
        layerSeventh = null;
        actorLayers = null;
        effectLayer = null;
        exitSprite = null;
        markerSprite = null;
        animC = null;
        animD = null;
    }

    /**
     * @param x x coordinate
     * @param y y coordinate
     */
    public static boolean rectOverlaps(int rect[], int x, int y, int width, int height) {
        // rect is {x offset, y offset, width, height} relative to (x, y). The result is true when
        // a left or right edge falls within 0..width-1 and a top or bottom edge within
        // 0..height-1. Example: rect {2, 3, 10, 10} at x -5 has left -3 and right 7, so its right
        // edge counts.
        int right = (x + rect[0]) + rect[2];
        int left = x + rect[0];
        int top = y + rect[1];
        int bottom = (y + rect[1]) + rect[3];
        if ((right >= 0 && right < width || left >= 0 && left < width) && (top >= 0 && top < height || bottom >= 0 && bottom < height)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Starts a collapse animation for a cell in the next ring slot, and kinds with a base level of
     * 8 or more also shake the screen. With 25 slots, a 26th cell reuses slot 0. If that slot is
     * still pending, its cell first goes into damage state 2 at once, unless its kind is -2, its
     * sprite slot is -5 or it is already in state 2.
     */
    static void queueTile(int tile) {
        if (LevelData.baseLevels[Battlefield.cellKinds[tile]] >= 8) {
            GameController.setShake((short) 2500, (short) 1);
        }
        byte code = Battlefield.cellKinds[tile];
        if (slotPending[slotCursor] && Battlefield.cellKinds[slotTiles[slotCursor]] != -2 && Battlefield.spriteSlots[slotTiles[slotCursor]] != -5 && Battlefield.damageStates[slotTiles[slotCursor]] != 2) {
            Battlefield.damageStates[slotTiles[slotCursor]] = 2;
            mapLayer.setSprite(
                LevelData.findFrame(Battlefield.cellKinds[slotTiles[slotCursor]], 2),
                slotTiles[slotCursor] % Battlefield.cols * Battlefield.cellWidth,
                slotTiles[slotCursor] / Battlefield.cols * Battlefield.cellHeight,
                0,
                Battlefield.spriteSlots[slotTiles[slotCursor]]);
        }
        // The reused slot is marked pending again, so the old animation no longer finishes through
        // update.
        slotTiles[slotCursor] = tile;
        slotPending[slotCursor] = true;
        // The cell's kind code picks both the building sheet and its collapse animation index.
        slotItems[slotCursor].setModel(buildingSheets[code]);
        slotItems[slotCursor].setModelIndex(Indexes.collapseAnims[code]);
        slotCursor++;
        if (slotCursor >= slotTiles.length) {
            slotCursor = 0;
        }
    }
}
