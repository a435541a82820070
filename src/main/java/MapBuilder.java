/**
 * Builds the battlefield from encoded map data. Each loader sets mode and subMode, calls
 * GameScreen.instance.decodeMap with a resource id, and resets both to 0 afterward, so the static
 * fields here hold context only during a load. loadLayout decodes a layout, then picks and decodes
 * a piece record for every grid cell through LevelData.pickCandidate. It also sums time limits and
 * progress caps, follows the path from startCell to endCell and marks borders. loadLevel instead
 * builds a one-cell map from one given piece record, and buildMapLayer turns the Battlefield
 * arrays into a SpriteLayer.
 */
public final class MapBuilder {
    static byte mode;
    static byte subMode;
    static byte[] pieceMap = null;
    static byte stride, rows, sectorCount;
    static byte layoutTileWidth;
    static byte layoutTileHeight;
    /**
     * Holds the cell index in [0] and the side in [1]. Side 0 is above, 1 below, 2 right and 3
     * left, matching how the path walk moves.
     */
    static byte[] endCell = new byte[2];
    static byte[] startCell = new byte[2];
    static byte[] claimedCells;
    static byte started;
    private static byte pickIndex;
    static byte lastIndex;
    static boolean found;
    private static byte currentSymbol;
    static byte currentValue;
    static byte cursorY;
    static byte cursorX;
    static byte cellW, cellH;
    static int pendingScore;
    /**
     * Lists the two sides each tile kind connects; {0, 1} links above and below, and {3, 2} links
     * left and right.
     */
    private static byte[][] neighborPairs = new byte[][]{{0, 2}, {0, 1}, {0, 3}, {1, 2}, {1, 3}, {3, 2}};

    static {
        mode = 0;
        subMode = 0;
        // Cells claimed for the symbol sequence in loadLayout; -1 marks an empty slot.
        claimedCells = new byte[4];
    }

    public static void loadBuildingTypes() {
        mode = 2;
        subMode = 2;
        GameScreen.instance.decodeMap(7168);
        mode = 0;
        subMode = 0;

    }

    public static void loadPieceTable() {
        mode = 3;
        subMode = 3;
        GameScreen.instance.decodeMap(7169);
        mode = 0;
        subMode = 0;
    }

    public static void loadLevel(int levelNo, int variant) {
        mode = 4;
        subMode = 5;
        GameScore.piecesTotal = 0;
        GameScore.crystalsTotal = 0;
        GameScore.gemsTotal = 0;
        GameScore.bonusesTotal = 0;
        GameScore.artifactsTotal = 0;
        pendingScore = 0;
        stride = 1;
        rows = 1;
        sectorCount = 1;
        // A level is a one by one grid with one sector, so the per-sector arrays get one entry
        // each, and piecesLeft and holderCells get three.
        pieceMap = new byte[stride * rows];
        Battlefield.piecesLeft = new byte[sectorCount * 3];
        Battlefield.holderCells = new int[sectorCount * 3];
        Battlefield.visited = new boolean[sectorCount];
        Battlefield.timeBonuses = new int[sectorCount];
        Battlefield.loreLeft = new boolean[sectorCount];
        cursorY = 0;
        cursorX = 0;
        found = true;
        int symbolIndex = RandomUtil.randomInt(LevelData.artifactKinds[GameController.level].length);
        currentValue = LevelData.artifactKinds[GameController.level][symbolIndex];
        started = 1;
        startCell[0] = 0;
        for (int i = 0; i < Battlefield.visited.length; i++)
            Battlefield.visited[i] = (i == startCell[0]);
        // variant picks which side of the piece the path starts on, and the other side becomes the
        // end, so variant must be 0 or 1.
        startCell[1] = neighborPairs[LevelData.pieceKinds[levelNo]][variant];
        endCell[0] = 0;
        endCell[1] = neighborPairs[LevelData.pieceKinds[levelNo]][variant == 0 ? 1 : 0];
        GameScreen.instance.decodeMap((int) LevelData.pieceIds[levelNo]);
        int[] values;
        byte[] bits;
        if (GameController.isAltMode()) {
            values = LevelData.altPieceTimes;
            bits = LevelData.altPiecePercents;
        } else {
            values = LevelData.pieceTimes;
            bits = LevelData.piecePercents;
        }
        GameScore.timeLimit = values[levelNo];
        // pendingScore is zeroed above and nothing shown changes it before this line, so the cap
        // is nonzero only if the decode adds to it. A score of 40 with a percent of 75 gives 30.
        GameScore.progressCap = pendingScore * bits[levelNo] / 100;
        markBorders();
        mode = 0;
        subMode = 0;
    }

    public static void loadLayout(int layoutId) {
        mode = 5;
        subMode = 4;
        started = 0;
        for (int i = 0; i < claimedCells.length; i++)
            claimedCells[i] = -1;
        GameScreen.instance.decodeMap(layoutId);
        pickIndex = 0;
        GameScore.piecesTotal = 0;
        GameScore.crystalsTotal = 0;
        GameScore.gemsTotal = 0;
        GameScore.bonusesTotal = 0;
        GameScore.artifactsTotal = 0;
        for (int i = 0; i < Battlefield.visited.length; i++)
            Battlefield.visited[i] = (i == startCell[0]);
        // Outside the closed mode and level 0, symbols follow artifactKinds in order from the
        // first. Otherwise one random symbol is chosen and started is forced to 1.
        if (GameController.mode != SlotTable.CLOSED && GameController.level != 0) {
            currentSymbol = LevelData.artifactKinds[GameController.level][pickIndex];
        } else {
            int symbolIndex = RandomUtil.randomInt(LevelData.artifactKinds[GameController.level].length);
            currentSymbol = LevelData.artifactKinds[GameController.level][symbolIndex];
            started = 1;
        }
        subMode = 5;
        GameScore.timeLimit = GameScore.progressRates[GameController.mode];
        GameScore.progressCap = 0;
        int[] values;
        byte[] bits;
        if (GameController.isAltMode()) {
            values = LevelData.altPieceTimes;
            bits = LevelData.altPiecePercents;
        } else {
            values = LevelData.pieceTimes;
            bits = LevelData.piecePercents;
        }
        // cursorX walks rows and cursorY walks columns. Both are static, so they still name the
        // current cell while its record is decoded.
        for (cursorX = 0; cursorX < rows; cursorX++) {
            for (cursorY = 0; cursorY < stride; cursorY++) {
                int index = cursorY + cursorX * stride;
                int pick = LevelData.pickCandidate(pieceMap[index],
                        LevelData.pieceChances[GameController.level << 1],
                        LevelData.pieceChances[(GameController.level << 1) + 1],
                        LevelData.codeRanges[GameController.mode][GameController.level << 1],
                        LevelData.codeRanges[GameController.mode][(GameController.level << 1) + 1]);
                pendingScore = 0;
                found = false;
                // Claims are checked only while unused symbols remain. A claimed cell takes the
                // current symbol, marks loreLeft and advances to the next symbol of the level.
                if (pickIndex < started) {
                    for (int claim = 0; claim < started && !found; claim++) {
                        if (claimedCells[claim] == index) {
                            found = true;
                            Battlefield.loreLeft[index] = true;
                            currentValue = currentSymbol;
                            lastIndex = pickIndex;
                            if (++pickIndex < LevelData.artifactKinds[GameController.level].length)
                                currentSymbol = LevelData.artifactKinds[GameController.level][pickIndex];
                        }
                    }
                }
                GameScreen.instance.decodeMap(LevelData.pieceIds[pick]);
                // Only the first cell, or every cell in mode 0, adds its time to the limit, but
                // each cell records its own bonus.
                if (index == 0 || GameController.mode == 0)
                    GameScore.timeLimit += values[pick];
                Battlefield.timeBonuses[index] = values[pick];
                GameScore.progressCap += pendingScore * bits[pick] / 100;
            }
        }
        // Scales the summed cap per mode: with a sizeTable entry of 3, a cap of 90 becomes 30.
        GameScore.progressCap /= LevelData.sizeTable[GameController.mode];
        // Follow the path from the start cell to the end cell, entering each cell from the side just left.
        int cell = startCell[0];
        byte dir = startCell[1];
        byte tile = pieceMap[cell];
        // The exit side is whichever of the tile's two sides is not the entry side.
        byte next = neighborPairs[tile][0] == dir ? neighborPairs[tile][1] : neighborPairs[tile][0];
        // The walk stops only on reaching the end cell, so pieceMap must connect the two cells.
        while (cell != endCell[0]) {
            // offset points at the middle of the edge the path enters through, within the new
            // cell's block of tiles. Moving up with cellW 8, cellH 6 and 40 columns gives 4 + 40 *
            // 5 = 204, the middle of the bottom row.
            int offset = 0;
            switch (next) {
                case 0:
                    cell -= stride;
                    dir = 1;
                    offset = (cellW >> 1) + Battlefield.cols * (cellH - 1);
                    break;
                case 1:
                    cell += stride;
                    dir = 0;
                    offset = cellW >> 1;
                    break;
                case 2:
                    cell++;
                    dir = 3;
                    offset = Battlefield.cols * (cellH >> 1);
                    break;
                case 3:
                    cell--;
                    dir = 2;
                    offset = (cellW - 1) + Battlefield.cols * (cellH >> 1);
                    break;
            }
            // In alt mode each entered cell gets a marker item at its entry point, and markerCells
            // records that tile index.
            if (GameController.isAltMode()) {
                int col = cell % stride;
                int row = cell / stride;
                int idx = cellIndex((byte) 0, (byte) 0, (byte) col, (byte) row) + offset;
                Battlefield.itemKinds[idx] = 26;
                Battlefield.markerCells[cell] = idx;
            }
            tile = pieceMap[cell];
            next = neighborPairs[tile][0] == dir ? neighborPairs[tile][1] : neighborPairs[tile][0];
        }
        markBorders();
        mode = 0;
        subMode = 0;
    }

    public static SpriteLayer buildMapLayer() {
        // The layer is no larger than the view or the map in each dimension.
        SpriteLayer layer = SpriteLayer.create((int) Math.min(GameController.viewWidth, Battlefield.mapPixelW),
                (int) Math.min(GameController.viewHeight, Battlefield.mapPixelH));
        layer.setTileSheet(Battlefield.cols, Battlefield.rows, MapRenderer.tileImage, Battlefield.cellWidth, Battlefield.cellHeight);
        int index;
        for (int row = 0; row < Battlefield.rows; row++) {
            for (int col = 0; col < Battlefield.cols; col++) {
                index = row * Battlefield.cols + col;
                layer.setTile(col, row, Battlefield.backgroundTiles[index]);
                }
        }
        // Released after copying, so another call needs the background tiles rebuilt first.
        Battlefield.backgroundTiles = null;
        layer.initSprites(Battlefield.spriteCount);
        int px, py;
        for (int row = 0; row < Battlefield.rows; row++) {
            for (int col = Battlefield.cols - 1; col >= 0; col--) {
                index = row * Battlefield.cols + col;
                px = (index % Battlefield.cols) * Battlefield.cellWidth;
                py = (index / Battlefield.cols) * Battlefield.cellHeight;
                // -2 marks a building's top-left cell. One sprite is added, and its handle is
                // written to every cell the footprint covers to the right and below, so covered
                // cells later in the scan hold the handle instead. -4 marks a single-cell item.
                if (Battlefield.spriteSlots[index] == -2) {
                    short s1 = (short) layer.addSprite(LevelData.findFrame(Battlefield.cellKinds[index], 0), px, py, 0);
                    int spanBase = Battlefield.cellKinds[index] << 1;
                    for (int dy = 0; dy < LevelData.tileSpans[spanBase + 1]; dy++) {
                        for (int dx = 0; dx < LevelData.tileSpans[spanBase]; dx++) {
                            int idx = index + (dx + dy * Battlefield.cols);
                            Battlefield.spriteSlots[idx] = s1;
                        }
                    }
                } else if (Battlefield.spriteSlots[index] == -4) {
                    Battlefield.spriteSlots[index] = (short) layer.addSprite(ActionExecutor.getItemFrame((short) Battlefield.itemKinds[index]), px, py, 0);
                    }
            }
        }
        return layer;
    }

    // Marks the top row, the left and right edges and the bottom row as border cells.
    private static void markBorders() {
        int i;
        for (i = 0; i < Battlefield.cols - 1; i++)
            Battlefield.blocked[i] = true;
        // Marks the last cell of each row and the first cell of the next. With 5 columns and 4
        // rows, the three loops cover 0 to 3, then 4, 5, 9, 10, 14, 15 and 19, then 16 to 18: the
        // whole perimeter.
        for (i = Battlefield.cols - 1; i < Battlefield.blocked.length; i += Battlefield.cols) {
            Battlefield.blocked[i] = true;
            if (i + 1 < Battlefield.blocked.length)
                Battlefield.blocked[i + 1] = true;
        }
        for (i = Battlefield.cols * (Battlefield.rows - 1) + 1; i < Battlefield.blocked.length - 1; i++)
            Battlefield.blocked[i] = true;
    }

    public static int toIndex(int x, int y, int stride) {
        return x + y * stride;
    }

    public static int quotient(int dividend, int divisor) {
        // Integer division, truncating toward zero.
        return dividend / divisor;
    }

    public static int cellIndex(byte baseX, byte baseY, byte col, byte row) {
        // Converts a cell's grid position to the row-major index of its top-left tile. With cellW
        // 8, cellH 6 and 40 columns, col 2 and row 1 give 16 + 6 * 40 = 256.
        int x = baseX + col * cellW;
        int y = baseY + row * cellH;
        return x + y * Battlefield.cols;
    }
}
