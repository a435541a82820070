/**
 * Applies what happens when a map cell's item is triggered, choosing the effect from
 * Battlefield.itemKinds[index]. Most kinds update GameScore counters and combo, progress and heat.
 * Many also show a pickup text, toast or message box, then clear the cell through finishSlot,
 * which removes its sprite and marks it as kind -2. Kind 25 and the direction kinds 27–34 instead
 * fall into a shared exit step after the switch, governed by GameController.mode and the missing
 * artifacts. loadLabels must run before kinds 16 and 17 show footerText and hintText.
 */
public final class ActionExecutor {
    private static String footerText;
    /**
     * String ids for the five artifact kinds 20–24, indexed by kind minus 20; HudRenderer uses
     * them to list the artifacts found.
     */
    static final short[] artifactNames = new short[]{268, 266, 267, 265, 264};
    /**
     * Twenty entries, the same length as kindCodes and kindIndex; only entries 16, 18 and 19 are
     * non-zero.
     */
    static final byte[] levelCosts = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 2, 5};
    /**
     * Each entry copies SlotTable.OPEN or SlotTable.LOCKED when this class is initialised; those
     * SlotTable fields are not final, so a later change to them is not reflected here.
     */
    static final byte[] kindCodes = new byte[]{SlotTable.OPEN, SlotTable.OPEN, SlotTable.OPEN, SlotTable.OPEN, SlotTable.OPEN, SlotTable.LOCKED, SlotTable.LOCKED, SlotTable.LOCKED, SlotTable.OPEN, SlotTable.LOCKED, SlotTable.LOCKED, SlotTable.LOCKED, SlotTable.LOCKED, SlotTable.LOCKED, SlotTable.LOCKED, SlotTable.LOCKED, SlotTable.OPEN, SlotTable.OPEN, SlotTable.OPEN, SlotTable.OPEN};
    /**
     * Loaded by loadLabels and shown as a toast when a kind 17 item is triggered.
     */
    private static String hintText;
    /**
     * Four strings filled by loadLabels, in the order of labelIds.
     */
    static String[] labels;
    private static short[] labelIds;
    /**
     * Final but assigned in the static block below, which groups the twenty kinds into buckets
     * 0–4.
     */
    static final short[] kindIndex;
    /**
     * String ids chosen by the number of artifacts still missing; see the warning at the end of
     * execute.
     */
    private static short[] extraIds;

    /**
     * Reads the label, hint and footer strings through GameScreen.instance, so that instance must
     * exist first; labels must already be allocated, which the static initialiser does.
     */
    static void loadLabels() {
        int i = 0;
        while (i < labels.length) {
            ActionExecutor.labels[i] = GameScreen.instance.readString(labelIds[i]);
            // Set inside the loop, so hintText is filled only when labels has at least one entry;
            // the static block gives it four.
            ActionExecutor.hintText = GameScreen.instance.readString(63);
            ++i;
        }
        footerText = GameScreen.instance.readString(66);
    }

    /**
     * Triggers the item in cell index, with cells numbered row by row (column = index % cols, row
     * = index / cols). slot is used only by kind 15, as the damage taken from the cell's health
     * and as the first argument to Player.steer and Player.move. Every kind except 25 and 27–34
     * returns inside the switch; kind 26 and unknown kinds do nothing.
     */
    static void execute(short slot, short index) {
        switch (Battlefield.itemKinds[index]) {
            // Kinds 0–3 give the same combo and call Player.select with 2, 1, 0 and 3
            // respectively, not with their own kind number.
            case 0: {
                GameScore.addCombo(25600);
                Player.select((short)2, true);
                ActionExecutor.finishSlot(index);
                return;
            }
            case 1: {
                GameScore.addCombo(25600);
                Player.select((short)1, true);
                ActionExecutor.finishSlot(index);
                return;
            }
            case 2: {
                GameScore.addCombo(25600);
                Player.select((short)0, true);
                ActionExecutor.finishSlot(index);
                return;
            }
            case 3: {
                GameScore.addCombo(25600);
                Player.select((short)3, true);
                ActionExecutor.finishSlot(index);
                return;
            }
            // Kind 4 counts toward piecesFound and gives the same combo, progress and heat as
            // kinds 5–7, without touching any holder group.
            case 4: {
                GameScore.piecesFound++;
                GameScore.addCombo(6400);
                GameScore.addProgress(-64);
                GameScore.addHeat(128);
                ActionExecutor.finishSlot(index);
                return;
            }
            // For kinds 5–7, health[index] is a group number indexing piecesLeft and holderCells.
            // Each pickup decrements that group's count; at zero the holder cell becomes kind 9,
            // 10 or 11 and its sprite is replaced. E.g. kind 6 with piecesLeft[g] at 1 drops to 0
            // and the holder turns into kind 10.
            case 5: 
            case 6: 
            case 7: {
                GameScore.piecesFound++;
                Battlefield.piecesLeft[Battlefield.health[index]]--;
                if (Battlefield.piecesLeft[Battlefield.health[index]] <= 0) {
                    byte upgradedKind = 0;
                    switch (Battlefield.itemKinds[index]) {
                        case 5: {
                            upgradedKind = 9;
                            break;
                        }
                        case 6: {
                            upgradedKind = 10;
                            break;
                        }
                        case 7: {
                            upgradedKind = 11;
                            break;
                        }
                    }
                    GameController.setShake((short)300, (short)1);
                    // The upgraded kinds 9–11 award a gem when that holder cell is triggered
                    // later.
                    Battlefield.itemKinds[Battlefield.holderCells[Battlefield.health[index]]] = upgradedKind;
                    SpriteLayer layer = MapRenderer.mapLayer;
                    Widget widget = ActionExecutor.getItemFrame(upgradedKind);
                    // Cell index to pixel corner: with cols 20 and cellWidth 16, holder cell 45
                    // sits in column 5, row 2, so tileX is 80 and tileY is 2 * cellHeight.
                    int tileX = Battlefield.holderCells[Battlefield.health[index]] % Battlefield.cols * Battlefield.cellWidth;
                    int tileY = Battlefield.holderCells[Battlefield.health[index]] / Battlefield.cols * Battlefield.cellHeight;
                    layer.setSprite(widget, tileX, tileY, 0, Battlefield.spriteSlots[Battlefield.holderCells[Battlefield.health[index]]]);
                }
                GameScore.addCombo(6400);
                GameScore.addProgress(-64);
                GameScore.addHeat(128);
                ActionExecutor.finishSlot(index);
                return;
            }
            case 8: {
                GameScore.crystalsFound++;
                GameScore.addCombo(32000);
                GameScore.addProgress(-128);
                GameScore.addHeat(1280);
                // screenHeight * 64 >> 7 is half the screen height, e.g. 320 gives 160; every
                // pickup text here uses that position and the value 1800.
                Hud.pickupTexts.showText(GameScreen.instance.readString(280) + " " + HudRenderer.formatCounts(GameScreen.instance.readString(242), GameScore.crystalsFound, GameScore.crystalsTotal), GameScreen.centerX, GameScreen.screenHeight * 64 >> 7, 0, 0, (byte)1, 0, 1800, true);
                ActionExecutor.finishSlot(index);
                return;
            }
            case 9: 
            case 10: 
            case 11: {
                GameScore.gemsFound++;
                GameScore.addCombo(32000);
                GameScore.addProgress(-128);
                GameScore.addHeat(1280);
                Hud.pickupTexts.showText(GameScreen.instance.readString(262) + " " + HudRenderer.formatCounts(GameScreen.instance.readString(242), GameScore.gemsFound, GameScore.gemsTotal), GameScreen.centerX, GameScreen.screenHeight * 64 >> 7, 0, 0, (byte)1, 0, 1800, true);
                ActionExecutor.finishSlot(index);
                return;
            }
            // Kinds 12–14 only report how many pieces of the group in health[index] are still
            // missing; they never call finishSlot, so the cell stays and shows the text on each
            // trigger.
            case 12: 
            case 13: 
            case 14: {
                int gemName = 0;
                if (Battlefield.itemKinds[index] == 12) {
                    gemName = 277;
                } else if (Battlefield.itemKinds[index] == 13) {
                    gemName = 278;
                } else {
                    gemName = 279;
                }
                StringBuffer buffer = new StringBuffer(GameScreen.instance.readString(162));
                // Template 162 is filled with the gem name for the kind and the group's remaining
                // piece count.
                WrappedText.replaceAll(buffer, "{SMALL_GEM}", GameScreen.instance.readString(gemName));
                WrappedText.replaceAll(buffer, "{NUMBER}", String.valueOf(Battlefield.piecesLeft[Battlefield.health[index]]));
                Hud.pickupTexts.showText(buffer.toString(), GameScreen.centerX, GameScreen.screenHeight * 64 >> 7, 0, 0, (byte)1, 0, 1800, true);
                return;
            }
            case 15: {
                // The player position is shifted right six bits to compare with cell pixel
                // coordinates; dx and dy are the player's offset from the cell centre.
                short plX = (short)(Player.posX >> 6);
                short plY = (short)(Player.posY >> 6);
                short cellX = (short)(index % Battlefield.cols * Battlefield.cellWidth + Battlefield.halfCellWidth);
                short cellY = (short)(index / Battlefield.cols * Battlefield.cellHeight + Battlefield.halfCellHeight);
                short dx = (short)(plX - cellX);
                short dy = (short)(plY - cellY);
                // Falloff is (halfCellWidth - dx)^2 times 64, divided by halfWidthSq. E.g.
                // halfCellWidth 8, halfWidthSq 64 and dx 4: 16 << 6 = 1024, / 64 = 16, so pushX =
                // 50 * 16 >> 6 = 12.
                int falloffX = (Battlefield.halfCellWidth - dx) * (Battlefield.halfCellWidth - dx) << 6;
                falloffX /= Battlefield.halfWidthSq;
                int falloffY = (Battlefield.halfCellHeight - dy) * (Battlefield.halfCellHeight - dy) << 6;
                falloffY /= Battlefield.halfHeightSq;
                // The push sign follows the player's side of the centre: dx > 0 pushes toward +x,
                // while dx of zero or less pushes toward -x.
                int pushX = (dx > 0 ? 50 : -50) * falloffX >> 6;
                int pushY = (dy > 0 ? 50 : -50) * falloffY >> 6;
                // Both layers get an entry at the player's position on every hit, not only on the
                // last one.
                MapRenderer.layerSeventh.add(index, plX, plY);
                MapRenderer.actorLayers[3].add(index, plX, plY);
                // Each hit subtracts slot from the cell's health; at zero or below the item is
                // used up, the push is multiplied by eight and a bonus is counted.
                Battlefield.health[index] -= slot;
                if (Battlefield.health[index] <= 0) {
                    GameScore.bonusesFound++;
                    Player.steer(slot, pushX << 3, pushY << 3);
                    Player.move(slot);
                    GameScore.addCombo(32000);
                    GameScore.addProgress(-128);
                    GameScore.addHeat(1280);
                    Hud.pickupTexts.showText(GameScreen.instance.readString(263) + " " + HudRenderer.formatCounts(GameScreen.instance.readString(242), GameScore.bonusesFound, GameScore.bonusesTotal), GameScreen.centerX, GameScreen.screenHeight * 64 >> 7, 0, 0, (byte)1, 0, 1800, true);
                    ActionExecutor.finishSlot(index);
                    return;
                }
                // A hit that leaves health above zero applies the plain push and keeps the item in
                // place.
                Player.steer(slot, pushX, pushY);
                return;
            }
            case 16: {
                ToastMessage.show(footerText);
                // slotCounts holds the current slotIndex and two -1 entries for hudLayer.add, then
                // slotIndex advances so the next use gets a new value.
                MapRenderer.slotCounts[0] = MapRenderer.slotIndex;
                MapRenderer.slotCounts[1] = -1;
                MapRenderer.slotCounts[2] = -1;
                MapRenderer.hudLayer.add(Stage.sheetB, 3, 0, (short)(Player.posX >> 6), (short)(Player.posY >> 6), 2, MapRenderer.slotCounts);
                MapRenderer.slotIndex++;
                // The combo is +32000 in alt mode and -32000 otherwise; when GameScore.isFull() it
                // doubles to ±64000 and progress is untouched, otherwise reduceProgress(-18) is
                // applied.
                int direction = 32000;
                if (!GameController.isAltMode()) {
                    direction = -32000;
                }
                int combo = direction < 0 ? -32000 : 32000;
                if (GameScore.isFull()) {
                    combo <<= 1;
                }
                GameScore.addCombo(combo);
                if (!GameScore.isFull()) {
                    GameScore.reduceProgress(-18);
                }
                // Subtracts the last entry of categoryThresholds from the points of the player's
                // current category.
                GameScore.addCategoryPoints(Player.category, -GameScore.categoryThresholds[GameScore.categoryThresholds.length - 1]);
                ActionExecutor.finishSlot(index);
                return;
            }
            case 17: {
                // Kind 17 uses the opposite sign to kind 16: -32000 in alt mode, +32000 otherwise,
                // plus a shake and an area update around the player.
                ToastMessage.show(hintText);
                GameController.setShake((short)425, (short)3);
                int direction = 32000;
                if (GameController.isAltMode()) {
                    direction = -32000;
                }
                GameScore.addCombo(direction < 0 ? -32000 : 32000);
                Battlefield.updateArea(1500, (short)(Player.posX >> 6), (short)(Player.posY >> 6), 40);
                ActionExecutor.finishSlot(index);
                return;
            }
            case 18: {
                Hud.resetFlash();
                GameScore.addCombo(25600);
                // Adds 15000 to timeLimit after clearing the HUD flash.
                GameScore.timeLimit += 15000;
                ActionExecutor.finishSlot(index);
                return;
            }
            case 19: {
                GameScore.addCombo(25600);
                GameScore.addHeat(2048);
                ActionExecutor.finishSlot(index);
                return;
            }
            // Artifact kinds are appended to foundArtifacts at position artifactsFound, so
            // artifactsFound must stay below that array's length. health[index] here picks the
            // lore text and speaker for the current level.
            case 20: 
            case 21: 
            case 22: 
            case 23: 
            case 24: {
                GameScore.addCombo(128768);
                GameScore.foundArtifacts[GameScore.artifactsFound] = (short)Battlefield.itemKinds[index];
                GameScore.artifactsFound++;
                String lore = GameScreen.instance.readString(LevelData.loreTexts[GameController.level][Battlefield.health[index]]);
                StringBuffer buffer = new StringBuffer(GameScreen.instance.readString(161));
                WrappedText.replaceAll(buffer, "{FOUND}", String.valueOf(GameScore.artifactsFound));
                WrappedText.replaceAll(buffer, "{TOTAL}", String.valueOf(GameScore.artifactsTotal));
                WrappedText.replaceAll(buffer, "{LORE}", lore);
                String message = buffer.toString();
                MessageBox.show(LevelData.loreSpeakers[GameController.level][Battlefield.health[index]], message);
                ActionExecutor.finishSlot(index);
                // Clears the region flag covering this cell. Column and row, left unchanged by the
                // multiply and divide by cell size, are divided by MapBuilder.cellW and cellH and
                // combined with stride. E.g. cols 40, index 130 gives column 10, row 3; with cellW
                // 8, cellH 4 and stride 5 the region is 1 + 0 * 5 = 1.
                Battlefield.loreLeft[(byte)((byte)(index % Battlefield.cols * Battlefield.cellWidth / Battlefield.cellWidth / MapBuilder.cellW) + (byte)(index / Battlefield.cols * Battlefield.cellHeight / Battlefield.cellHeight / MapBuilder.cellH) * MapBuilder.stride)] = false;
                return;
            }
            // Kind 25 goes straight to the exit step using its own cell.
            case 25: {
                break;
            }
            // Kinds 27–34 move index to a neighbour (next or previous column, next or previous
            // row, or one of the four diagonals), so the exit step draws on and clears that
            // neighbour instead of the triggering cell.
            case 27: 
            case 28: 
            case 29: 
            case 30: 
            case 31: 
            case 32: 
            case 33: 
            case 34: {
                switch (Battlefield.itemKinds[index]) {
                    case 27: {
                        index = (short)(index + 1);
                        break;
                    }
                    case 28: {
                        index = (short)(index - 1);
                        break;
                    }
                    case 29: {
                        index = (short)(index + Battlefield.cols);
                        break;
                    }
                    case 30: {
                        index = (short)(index - Battlefield.cols);
                        break;
                    }
                    case 31: {
                        index = (short)(index + Battlefield.cols + 1);
                        break;
                    }
                    case 32: {
                        index = (short)(index + Battlefield.cols - 1);
                        break;
                    }
                    case 33: {
                        index = (short)(index - Battlefield.cols + 1);
                        break;
                    }
                    case 34: {
                        index = (short)(index - Battlefield.cols - 1);
                        break;
                    }
                }
                break;
            }
            default: {
                return;
            }
        }
        // In mode 0 the exit does nothing and the cell keeps its kind, so it can trigger again.
        if (GameController.mode == 0) return;
        // In the LOCKED and SOLVED modes the exit stays shut while artifacts are missing; the
        // warning shows once until pendingWarning is set again, and the cell is not cleared.
        if ((GameController.mode == SlotTable.LOCKED || GameController.mode == SlotTable.SOLVED) && GameScore.artifactsFound < GameScore.artifactsTotal) {
            if (!Battlefield.pendingWarning) return;
            // The string id comes from extraIds at foundArtifacts.length - artifactsFound - 1, so
            // that difference must be 1–4. E.g. length 4 with one found uses extraIds[2] and shows
            // {NUMBER} as 3.
            StringBuffer buffer = new StringBuffer(GameScreen.instance.readString(extraIds[GameScore.foundArtifacts.length - GameScore.artifactsFound - 1]) + GameScreen.instance.readString(143));
            WrappedText.replaceAll(buffer, "{NUMBER}", String.valueOf(GameScore.foundArtifacts.length - GameScore.artifactsFound));
            MessageBox.show(1, buffer.toString());
            Battlefield.pendingWarning = false;
            return;
        }
        // Otherwise the exit opens: phase becomes 1 and the exit sprite is drawn on the cell at
        // index, which for kinds 27–34 is the shifted neighbour.
        GameController.phase = 1;
        MapRenderer.overlayLayer.add(MapRenderer.exitSheet, 1, 0, index % Battlefield.cols * Battlefield.cellWidth, index / Battlefield.cols * Battlefield.cellHeight, 2, null);
        ActionExecutor.finishSlot(index);
    }

    /**
     * Marks a cell empty by setting its sprite slot to -5 and its kind to -2. Sprite removal is
     * skipped for kinds 25 and 26 and for cells already at -2, so a second call on the same cell
     * removes nothing.
     */
    static void finishSlot(int index) {
        if (Battlefield.itemKinds[index] != -2 && Battlefield.itemKinds[index] != 25 && Battlefield.itemKinds[index] != 26) {
            MapRenderer.mapLayer.removeSprite(Battlefield.spriteSlots[index]);
        }
        Battlefield.spriteSlots[index] = -5;
        Battlefield.itemKinds[index] = -2;
    }

    /**
     * Kinds 0–19 map to the itemSheet frame of the same number and 20–24 to artifactSheet frames
     * 0–4; any other kind yields null.
     */
    static Widget getItemFrame(short kind) {
        Widget tile = null;
        switch (kind) {
            case 0: {
                tile = MapRenderer.itemSheet.getFrame(0);
                break;
            }
            case 1: {
                tile = MapRenderer.itemSheet.getFrame(1);
                break;
            }
            case 2: {
                tile = MapRenderer.itemSheet.getFrame(2);
                break;
            }
            case 3: {
                tile = MapRenderer.itemSheet.getFrame(3);
                break;
            }
            case 4: {
                tile = MapRenderer.itemSheet.getFrame(4);
                break;
            }
            case 5: {
                tile = MapRenderer.itemSheet.getFrame(5);
                break;
            }
            case 6: {
                tile = MapRenderer.itemSheet.getFrame(6);
                break;
            }
            case 7: {
                tile = MapRenderer.itemSheet.getFrame(7);
                break;
            }
            case 8: {
                tile = MapRenderer.itemSheet.getFrame(8);
                break;
            }
            case 9: {
                tile = MapRenderer.itemSheet.getFrame(9);
                break;
            }
            case 10: {
                tile = MapRenderer.itemSheet.getFrame(10);
                break;
            }
            case 11: {
                tile = MapRenderer.itemSheet.getFrame(11);
                break;
            }
            case 12: {
                tile = MapRenderer.itemSheet.getFrame(12);
                break;
            }
            case 13: {
                tile = MapRenderer.itemSheet.getFrame(13);
                break;
            }
            case 14: {
                tile = MapRenderer.itemSheet.getFrame(14);
                break;
            }
            case 15: {
                tile = MapRenderer.itemSheet.getFrame(15);
                break;
            }
            case 16: {
                tile = MapRenderer.itemSheet.getFrame(16);
                break;
            }
            case 17: {
                tile = MapRenderer.itemSheet.getFrame(17);
                break;
            }
            case 18: {
                tile = MapRenderer.itemSheet.getFrame(18);
                break;
            }
            case 19: {
                tile = MapRenderer.itemSheet.getFrame(19);
                break;
            }
            case 20: {
                tile = MapRenderer.artifactSheet.getFrame(0);
                break;
            }
            case 21: {
                tile = MapRenderer.artifactSheet.getFrame(1);
                break;
            }
            case 22: {
                tile = MapRenderer.artifactSheet.getFrame(2);
                break;
            }
            case 23: {
                tile = MapRenderer.artifactSheet.getFrame(3);
                break;
            }
            case 24: {
                tile = MapRenderer.artifactSheet.getFrame(4);
            }
        }
        return tile;
    }

    static {
        // Sized to match the four ids in labelIds.
        labels = new String[4];
        labelIds = new short[]{53, 52, 51, 54};
        // One bucket per kind: 0–3 and 16–19 share bucket 0, 4–7 use bucket 1, 8 bucket 2, 9–14
        // bucket 3 and 15 bucket 4.
        kindIndex = new short[]{0, 0, 0, 0, 1, 1, 1, 1, 2, 3, 3, 3, 3, 3, 3, 4, 0, 0, 0, 0};
        // Four ids for the artifact warning, picked by how many artifacts remain (index =
        // remaining - 1).
        extraIds = new short[]{139, 140, 141, 142};
    }
}
