/**
 * Static state of the current battlefield. reset() clears the flag and drops the per-cell arrays,
 * while sizes, cols and hint flags keep their values.
 */
public final class Battlefield {

    public static boolean active;
    public static boolean hintA;
    public static boolean[] blocked;
    public static boolean[] loreLeft;
    public static boolean[] visited;

    public static int halfCellWidth;
    public static int halfCellHeight;
    public static int areaSize;
    public static int spriteCount;
    public static int cols; // battlefield columns
    public static int mapPixelW;

    public static short[] backgroundTiles;
    public static short[] health;
    public static byte[] cellKinds;
    public static short[] spriteSlots;

    public static boolean hintI;
    public static boolean hintB;

    public static int[] holderCells;
    public static byte[] piecesLeft;

    public static boolean hintH;
    public static boolean hintG;
    public static boolean hintC;
    public static boolean hintE;
    public static boolean hintD;
    public static int cellWidth; // tile w
    public static int mapPixelH;
    public static int currentCell;
    public static byte[] damageStates;
    public static int halfWidthSq;
    public static int halfHeightSq;
    public static int rows;
    public static int[] timeBonuses;
    public static int[] markerCells;

    public static boolean hintF;
    public static int cellHeight; // tile h
    public static int previousCell;

    public static boolean tutorialShown;

    public static byte[] itemKinds;

    public static boolean tooWeakShown;
    public static boolean strongEnoughShown;
    public static boolean pendingWarning;

    public Battlefield() {
    }

    public static void reset() {
        Battlefield.active = false;

        Battlefield.backgroundTiles = null;
        Battlefield.health = null;

        Battlefield.cellKinds = null;
        Battlefield.damageStates = null;
        Battlefield.itemKinds = null;

        Battlefield.spriteSlots = null;

        Battlefield.spriteCount = 0;

        Battlefield.blocked = null;

        Battlefield.piecesLeft = null;
        Battlefield.holderCells = null;

        Battlefield.visited = null;
    }

    /**
     * Hits the cells around pixel (x, y) out to radius width, starting with the cell that holds
     * that point. With width 0 or less only that cell is visited.
     */
    static void updateArea( final int power, int x, int y, int width) {
        int countX;
        int countY;

        // The rectangle spans width / halfCellWidth + 2 columns. For example, width 20 with
        // halfCellWidth 8 gives 4 columns.
        if (width > 0) {
            countX = width / (Battlefield.halfCellWidth) + 2;
            countY = width / (Battlefield.halfCellHeight) + 2;
        } else {
            countX = 1;
            countY = 0;
        }

        int dx1; // leftmost column offset
        int dy1; // topmost row offset
        int dx2; // rightmost column offset
        int dy2; // bottommost row offset

        // The parity of countX alone picks the branch, for rows as well. An odd count is centred,
        // so 5 columns give offsets -2 to 2. Rows then cover countY + 1 offsets when countY is
        // even.
        if ((countX & 1) == 1) {
            dx1 = -(countX >> 1);
            dy1 = -(countY >> 1);
            dx2 = (countX >> 1);
            dy2 = (countY >> 1);
        } else {
            // An even count leans toward the half of the cell that holds x. With 4 columns the
            // left half gives offsets -2 to 1 and the right half -1 to 2.
            if (x % (Battlefield.cellWidth) < Battlefield.halfCellWidth) {
                dx1 = -(countX >> 1);
                dx2 = (countX >> 1) - 1;
            } else {
                dx1 = -(countX >> 1) + 1;
                dx2 = (countX >> 1);
            }
            if (y % (Battlefield.cellHeight) < Battlefield.halfCellHeight) {
                dy1 = -(countY >> 1);
                dy2 = (countY >> 1) - 1;
            } else {
                dy1 = -(countY >> 1) + 1;
                dy2 = (countY >> 1);
            }
        }

        int vertical = 0; // 1 when the last step added a column, 0 when it added a row
        int left = 0; // current leftmost column offset
        int right = 0; // current rightmost column offset
        int top = 0; // current topmost row offset
        int bottom = 0; // current bottommost row offset
        applyEffect( power, x, y, 0, 0, width);

        // grow the covered area one column or row at a time, on the side furthest from its target
        while (left != dx1 || right != dx2 || top != dy1 || bottom != dy2) {
            final int ldx = left - dx1;
            final int rdx = dx2 - right;
            final int udy = top - dy1;
            final int ddy = dy2 - bottom;

            int vx = 0;
            int vy = 0;

            // prioritize left/right over top/bottom, even if there's a tie
            if ((ldx >= rdx) && (ldx >= udy) && (ldx >= ddy)) {
                vertical = 1;
                left--;
                vx = left; // new column
            } else if ((rdx >= ldx) && (rdx >= udy) && (rdx >= ddy)) {
                vertical = 1;
                right++;
                vx = right; // new column
            } else if ((udy >= ldx) && (udy >= rdx) && (udy >= ddy)) {
                vertical = 0;
                top--;
                vy = top; // new row
            } else if ((ddy >= ldx) && (ddy >= rdx) && (ddy >= udy)) {
                vertical = 0;
                bottom++;
                vy = bottom; // new row
            }

            // A new column spans the rows reached so far and a new row spans the columns reached
            // so far, so every cell of the final rectangle is hit exactly once.
            if (vertical != 0) { // new column: all rows
                for (int i = top; i <= bottom; i++)
                    applyEffect( power, x, y, vx, i, width);
            } else { // new row: all columns
                for (int i = left; i <= right; i++)
                    applyEffect( power, x, y, i, vy, width);
            }
        }
    }

    /**
     * Applies one hit to the cell that is col, row cells away from the one holding (x, y). The hit
     * is weakened by the squared distance from (x, y) to that cell's rectangle.
     */
    private static void applyEffect( final int power, int x, int y, int col, int row, int width) {
        int gx = x / (Battlefield.cellWidth);
        int gy = y / (Battlefield.cellHeight);

        // find the bounds of the affected cell
        final int widthSqr = width * width;
        final int dx = col + gx;
        final int dy = row + gy;
        final int l = dx * (Battlefield.cellWidth);
        final int t = dy * (Battlefield.cellHeight);
        final int r = l + (Battlefield.cellWidth) - 1;
        final int b = t + (Battlefield.cellHeight) - 1;

        // find the closest point on the rect to the circle:
        // clamp the circle's center to the rect bounds, and it will be the closest
        // point to the circle; if the point is inside the bounds, then it's the closest point
        final int vx = (((l < x) && (x < r)) ? x : ((x <= l) ? l : ((x >= r) ? r : 0)));
        final int vy = (((t < y) && (y < b)) ? y : ((y <= t) ? t : ((y >= b) ? b : 0)));

        // compute the squared distance between the circle's center and the closest point
        final int distX = Math.abs(x - vx);
        final int distY = Math.abs(y - vy);
        int distance = distX * distX + distY * distY;

        if (distance > widthSqr)
            return;

        // falloff in sixteenths, the multiplication by 16 is done before the division
        final int invP = ((Math.max( 0, widthSqr - distance) << 4) / widthSqr);
        if (invP <= 0)
            return;

        // get the coordinate of this cell
        final int cellCol = x + (col * (Battlefield.cellWidth));
        final int cellRow = y + (row * (Battlefield.cellHeight));

        // check that the coordinates are valid
        final int gridIndex = Battlefield.toIndex( cellCol, cellRow);
        // Index 0 is rejected along with anything past the grid.
        if ((gridIndex <= 0) || (gridIndex >= Battlefield.health.length))
            return;

        // Cells sharing a spriteSlots value form one object. Its health and kind live at the cell
        // findLeftEdge returns, so all of its cells share one health value. A kind of -2 is
        // skipped.
        final int linkedIndex = Battlefield.findLeftEdge( gridIndex);
        if ((linkedIndex <= 0) || (linkedIndex >= Battlefield.health.length) || (Battlefield.cellKinds[linkedIndex] == -2))
            return;

        // skip cells without health left
        if (Battlefield.health[linkedIndex] <= 0)
            return;

        final short hp = Battlefield.health[linkedIndex];
        final byte gid = Battlefield.cellKinds[linkedIndex];

        // the potency of this hit is the square of the falloff
        int potencyPower = invP * invP;

        int basePower = 0;
        // Base power by player category and cell tier, from 3840 to 8000. Any other category or
        // tier leaves 0, which yields zero damage.
        switch (Player.category) {
            case 0:
                switch (LevelData.tiers[gid]) {
                    case 0:
                        basePower = 6400;
                        break;
                    case 1:
                        basePower = 4800;
                        break;
                    case 2:
                        basePower = 3840;
                        break;
                }
                break;

            case 1:
                switch (LevelData.tiers[gid]) {
                    case 0:
                        basePower = 4800;
                        break;
                    case 1:
                        basePower = 8000;
                        break;
                    case 2:
                        basePower = 6400;
                        break;
                }
                break;

            case 2:
                switch (LevelData.tiers[gid]) {
                    case 0:
                        basePower = 8000;
                        break;
                    case 1:
                        basePower = 3840;
                        break;
                    case 2:
                        basePower = 4800;
                        break;
                }
                break;

            case 3:
                switch (LevelData.tiers[gid]) {
                    case 0:
                        basePower = 3840;
                        break;
                    case 1:
                        basePower = 6400;
                        break;
                    case 2:
                        basePower = 8000;
                        break;
                }
                break;
        }
        // A power of 1024 leaves the value unchanged and 512 halves it, so 6400 becomes 3200.
        basePower = (basePower * power) >> 10; // scale the base power by the power factor

        int bonus = 0;
        // bonusTable holds four codes per kind, one per category. Codes 0 to 5 map to 256 down to
        // 0, and any other code also leaves 0.
        switch (LevelData.bonusTable[(gid << 2) + Player.category]) {
            case 0:
                bonus = 256;
                break;

            case 1:
                bonus = 192;
                break;

            case 2:
                bonus = 128;
                break;

            case 3:
                bonus = 64;
                break;

            case 4:
                bonus = 32;
                break;

            case 5:
                bonus = 0;
                break;
        }

        // attacking at a mismatched level makes weapons less/more effective
        final int medianLevelDiff = GameScore.categoryLevels[Player.category] - LevelData.baseLevels[gid]; // >0: player is above the cell's level, <0: below, =0: equal
        // Take a bonus of 256. Two levels above gives 256 * 176 >> 7 = 352. Three below gives 256
        // * 86 >> 7 = 172, halved to 86 outside alt mode. From ten levels below the factor turns
        // negative and the bonus clamps to 0.
        if (medianLevelDiff > 0) {
            // player is above the cell's level: the bonus grows with each level
            bonus = (bonus * (128 + (medianLevelDiff * 24))) >> 7;
        } else if (medianLevelDiff < 0) {
            // player is below the cell's level: the bonus shrinks with each level
            bonus = Math.max( 0, (bonus * (128 + (medianLevelDiff * 14))) >> 7);

            // outside alt mode the bonus is halved as well
            if (!GameController.isAltMode())
                bonus = bonus >> 1;
        }

        // compute net power, and clamp it between 0 and hp
        final int damage = Math.max( 0, ((bonus * ((basePower * potencyPower) >> 7)) >> 7));
        final int realDamage = Math.min( hp, damage);

        // store the ratio of hp remaining before the attack is made
        final int hpRatioBefore = (Battlefield.health[linkedIndex] << 7) / LevelData.maxHealth[Battlefield.cellKinds[linkedIndex]];

        // do damage to the cell
        Battlefield.health[linkedIndex] -= realDamage;

        // The damage in 128ths, capped at what remained. The hits on one cell therefore pay out at
        // most half its cost in total; the other half is paid when it is destroyed.
        final int healDamage = Math.min( hpRatioBefore, (realDamage << 7) / LevelData.maxHealth[Battlefield.cellKinds[linkedIndex]]);
        int healFactor = 0;
        // Combo goes down by 4 per point in alt mode and up by 10 otherwise.
        if (GameController.isAltMode())
            healFactor = -4;
        else
            healFactor = 10;

        GameScore.addCombo(healFactor * ((healDamage * (LevelData.costs[gid] >> 1)) >> 7));
        GameScore.addProgress(( (healDamage * (LevelData.costs[gid] >> 1)) >> 7));
        if (!GameController.isAltMode()) {
            GameScore.addCategoryPoints(Player.category,  (healDamage * (LevelData.costs[gid] >> 1)) >> 7);
            GameScore.addHeat((healDamage * (64 + (LevelData.baseLevels[gid] << 4))) >> 7);
        }

        Stage.pending = true;

        int healThreshold = 0;
        AnimationSet mNewExplosionAnimLayer = null;
        // healThreshold is the lowest base power at this power, 3840 scaled by power / 1024. A hit
        // reaching it goes to layerSixth, layerFifth or layerFourth according to the tier.
        if (realDamage >= (healThreshold = ((power * 3840) >> 10)))
        {
            switch (LevelData.tiers[gid]) {
                case 0:
                    mNewExplosionAnimLayer = MapRenderer.layerSixth;
                    break;

                case 1:
                    mNewExplosionAnimLayer = MapRenderer.layerFifth;
                    break;

                case 2:
                    mNewExplosionAnimLayer = MapRenderer.layerFourth;
                    break;
                default:
                    break;
            }

            mNewExplosionAnimLayer.add(  gridIndex, cellCol, cellRow);
        }

        int powerThreshold = (power * 8000) >> 10;
        // healThreshold never exceeds powerThreshold for a non-negative power, so this holds
        // whenever realDamage is below powerThreshold. A hit between the two thresholds is added
        // to both layers.
        if ((realDamage < healThreshold) || (realDamage < powerThreshold)) {
            switch (LevelData.tiers[gid]) {
                case 0:
                    mNewExplosionAnimLayer = MapRenderer.layerThird;
                    break;

                case 1:
                    mNewExplosionAnimLayer = MapRenderer.layerSecond;
                    break;

                case 2:
                    mNewExplosionAnimLayer = MapRenderer.layerMain;
                    break;
                default:
                    break;
            }

            mNewExplosionAnimLayer.add(  gridIndex, cellCol, cellRow);
        }

        // Every hit also goes to the tier's actor layer; AnimationSet.add ignores an index it
        // already holds.
        MapRenderer.actorLayers[LevelData.tiers[gid]].add(  gridIndex, cellCol, cellRow);

        // compute whether we need to insert any new particle effects
        if (Battlefield.health[linkedIndex] > 0) {
            // Each rule is four entries: health percent, effect, and x and y offsets in pixels
            // from the cell's top-left corner. A rule fires once the percent falls to its
            // threshold, and isActive with the rule number keeps only one running per cell.
            for (int i = 0; i < (LevelData.spawnRules[gid].length >> 2); i++) {
                final int threshold = i << 2;
                // Integer percent of the maximum health; for example, 37 health out of 100 gives
                // 37.
                if (((100 * Battlefield.health[linkedIndex]) / LevelData.maxHealth[Battlefield.cellKinds[linkedIndex]]) <= LevelData.spawnRules[gid][i << 2]) {
                    // if this effect is already happening, don't start a new one
                    if (!MapRenderer.effectLayer.isActive( linkedIndex, i)) {
                        MapRenderer.effectLayer.spawn(
                                LevelData.spawnRules[gid][(threshold) + 1], // which effect
                                ((linkedIndex % Battlefield.cols) * (Battlefield.cellWidth)) + LevelData.spawnRules[gid][(threshold) + 2],
                                ((linkedIndex / Battlefield.cols) * (Battlefield.cellHeight)) + LevelData.spawnRules[gid][(threshold) + 3],
                                linkedIndex, i);
                    }
                }
            }

            // switch to the damaged state once the health drops low enough
            if ((Battlefield.health[linkedIndex] <= 3776) && (Battlefield.damageStates[linkedIndex] == 0)) {
                Battlefield.damageStates[linkedIndex] = 1;
                MapRenderer.mapLayer.setSprite(
                        LevelData.findFrame(Battlefield.cellKinds[linkedIndex], 1),
                        (linkedIndex % Battlefield.cols) * (Battlefield.cellWidth),
                        (linkedIndex / Battlefield.cols) * (Battlefield.cellHeight),
                        0,
                        Battlefield.spriteSlots[linkedIndex]);
            }

        } else {
            // the cell is destroyed: end its particle effects
            MapRenderer.effectLayer.markDone(linkedIndex);

            // add the remaining progress immediately
            final int unbuiltBonus = ((LevelData.costs[gid] - (LevelData.costs[gid] >> 1)));

            GameScore.addCombo(healFactor * unbuiltBonus);
            GameScore.addProgress(unbuiltBonus);
            if (!GameController.isAltMode()) {
                int unbuiltHeatBonus = ((64 + (LevelData.baseLevels[gid] << 4)) >> 1);

                GameScore.addCategoryPoints(Player.category,  unbuiltBonus);
                GameScore.addHeat(  (unbuiltHeatBonus));
            }

            MapRenderer.queueTile( linkedIndex);
        }
    }

    /**
     * Returns the index of the top-left cell of the object holding px. It walks up while
     * spriteSlots matches, then left along that top row for at most cols - 1 cells. For index 0
     * there is no left scan.
     */
    static int findLeftEdge( int px) {
        int x = 0;
        int y = 0;

        // scan up until we leave the zone of the given cell
        boolean found = false;
        int currentY = px - (Battlefield.cols);
        while (currentY >= 0 && !found) {
            if (Battlefield.spriteSlots[currentY] != Battlefield.spriteSlots[px])
                found = true;
            else
                currentY -= (Battlefield.cols);
        }
        x = Math.max( 0, (currentY + (Battlefield.cols)));

        // scan left until we leave the zone of the given cell
        if (x > 0) {
            found = false;
            int currentX = -1;
            while (currentX > -(Battlefield.cols) && x + currentX >= 0 && !found) {
                if (Battlefield.spriteSlots[x + currentX] != Battlefield.spriteSlots[px])
                    found = true;
                else
                    currentX--;
            }
            y = currentX + 1;
        }

        return x + y;
    }

    /**
     * Converts pixels to a row-major cell index. With 16-pixel cells and cols 20, (40, 35) gives 2
     * + 2 * 20 = 42.
     */
    public static int toIndex(final int px, final int py) {
        return (px / (Battlefield.cellWidth)) + ((py / (Battlefield.cellHeight)) * (Battlefield.cols));
    }

    /**
     * Converts a world pixel to a screen pixel; toScreenY does the same vertically.
     */
    public static int toScreenX(final int px) {
        return px + GameController.offsetX - Viewport.lastX;
    }

    public static int toScreenY(final int py) {
        return py + GameController.offsetY - Viewport.lastY;
    }
};
