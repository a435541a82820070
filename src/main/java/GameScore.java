/**
 * Keeps a round's score state in static fields: collected-item counts, elapsed time against a
 * limit, a capped progress meter, a heat gauge that arms a boost, a combo score that raises a
 * multiplier, a banked reserve, and per-category points with levels. reset() runs first, reloading
 * text templates and zeroing counters. update() then runs each frame with the elapsed
 * milliseconds: it adds time, drains combo score, moves heat and progress, and switches
 * GameController.phase. Points reach the reserve directly through addCombo() and later through a
 * pending amount that settlePending() releases over time. getTotal() adds the reserve to the
 * end-of-round bonuses.
 */
public final class GameScore {

    static short piecesFound;
    static short piecesTotal;
    static short crystalsFound;
    static short crystalsTotal;
    static short gemsFound;
    static short gemsTotal;
    static short bonusesFound;
    static short bonusesTotal;
    static short artifactsTotal;
    static short[] foundArtifacts = new short[4];
    static short artifactsFound;
    static int elapsedTime;
    static boolean active;
    static int timeLimit;
    static final int[] progressRates = new int[] { 0x0000, 0x7530, 0x3a98, 0x0000 };
    static int progress;
    static int progressCap;
    private static boolean dirty;
    static int reserve;
    static int grandTotal;
    /**
     * Points carried within each category's current level; addCategoryPoints subtracts or adds
     * back thresholds as levels change.
     */
    public static int[] categoryPoints = new int[4];
    public static byte[] categoryLevels = new byte[4];
    private static String categoryTemplate;
    private static String[] categoryNames = new String[4];
    /**
     * Points needed to leave each level, indexed by the current level; nine entries allow levels 0
     * to 9.
     */
    public static final int[] categoryThresholds =
        { 0x3e80, 0x7d00, 0xbb80, 0xfa00, 0x12c00, 0x15e00, 0x19000, 0x1c200, 0x1f400 };
    /**
     * Heat from 0 up to 6400; getHeatPercent maps it to 0..128.
     */
    private static int heat;
    private static int progressRate;
    public static boolean boostReady;
    static boolean boostActive;
    static int flashTimer;
    static boolean victoryShown;
    /**
     * pendingAmount is released into reserve by settlePending over pendingTimer milliseconds, and
     * pendingCombo collects the combo points that resetCombo banks.
     */
    static int pendingTimer;
    static int pendingAmount;
    static int pendingCombo;
    private static int comboCount;
    static int score;
    private static int stepAccum;
    /**
     * Score needed to raise comboCount from each level to the next; the last entry doubled
     * (0x1f400 << 1 = 256000) is the score ceiling.
     */
    private static int[] comboThresholds = new int[]
        { 0x4b00, 0xfa00, 0x1f400 };
    private static int maxScore = comboThresholds[comboThresholds.length - 1] << 1;
    private static String comboTextTemplate;
    /**
     * Rows of {minimum remaining milliseconds, tile}, ordered from the largest threshold down so
     * getSpawnTile can take the first row reached.
     */
    private static int[][] scoreTable =
        new int[][] { { 0xc350, 0x11c }, { 0x88b8, 0x11d }, { 0x4e20, 0x11e }, { 0x2710, 0x11f }, { 0x0, 0x120 } };

    static void reset() {
        elapsedTime = 0;
        active = true;
        progress = 0;
        // Negative rate of 35/128 of the cap, applied per 1024 ms: with progressCap 1280 it is
        // -(44800) >> 7 = -350.
        progressRate =
            -(progressCap * 0x23) >> 7;
        reserve = 0;
        heat = 0;
        boostReady = false;
        boostActive = false;
        flashTimer = 0;
        pendingTimer = 0;
        pendingAmount = 0;
        pendingCombo = 0;
        comboCount = 0;
        // GameScreen.instance must exist before reset() runs, since the combo and category texts
        // are read from it here.
        comboTextTemplate = GameScreen.instance.readString(0xef);
        stepAccum = 0;
        piecesFound = 0;
        crystalsFound = 0;
        gemsFound = 0;
        bonusesFound = 0;
        artifactsFound = 0;
        categoryTemplate = GameScreen.instance.readString(0xed);
        int i = 0;
        for (; i < LevelData.forceNames.length; i++) {
            categoryNames[i] = GameScreen.instance.readString(LevelData.forceNames[i]);
        }

        dirty = false;
    }

    static void update(int delta) {
        if (active && Player.state == 0)
        {
            // The clock stops once progress is full or the phase leaves 0, which freezes
            // getRemaining.
            if (GameController.phase == 0 && !isFull()) {
                elapsedTime += delta;
            }
            stepAccum += delta;
            // Combo score decays every 256 ms or more of play by stepAccum * 19200 * combo level /
            // 12000, so 256 ms costs 409 points at level 1 and 1228 at level 3.
            if (stepAccum >= 256) {
                int multiplier = 1 + comboCount;
                int penalty = -((stepAccum * comboThresholds[0] * multiplier) / 12000);
                addScore(penalty);
                stepAccum = 0;
            }
        }
        // A running boost drains heat at 7 per millisecond; otherwise, outside alt mode, heat
        // rises by delta/16, so 16 ms adds 1 and filling 6400 takes about 102 s.
        if (boostActive) {
            addHeat(delta * -7);
        }
        else if (!GameController.isAltMode()) {
            addHeat((delta << 6) >> 10);
        }
        if (flashTimer > 0) {
            flashTimer -= delta;
            addProgress((delta * progressRate) >> 10);
        }
        // Running out of time ends the round in either mode and sets hasBonus; in alt mode a full
        // meter also gives phase 2.
        if ((GameController.isAltMode() && isFull()) || getRemaining() <= 0) {
            if (getRemaining() <= 0) {
                GameController.hasBonus = true;
            }
            GameController.phase = 2;
        }
        // Outside alt mode a full meter sets phase 1; because this check runs after the one above,
        // it replaces a phase 2 set in the same call.
        if (!GameController.isAltMode() && isFull()) {
            GameController.phase = 1;
        }
        dirty = false;
    }

    /**
     * Releases pendingAmount into reserve. Nothing is released while more than 1000 ms remain
     * after this step; after that each call releases a delta/pendingTimer share, and everything
     * once delta reaches the timer. Example: with 640 pending and the timer falling to 1000 with
     * delta 50, the call releases 50*640/1000 = 32.
     */
    static void settlePending(int delta) {
        int amount;
        if (pendingTimer > delta) {
            pendingTimer -= delta;
            if (pendingTimer <= 1000) {
                amount = (delta * pendingAmount) / pendingTimer;
            }
            else {
                amount = 0;
            }
        }
        else {
            amount = pendingAmount;
            pendingTimer = 0;
        }
        addReserve(amount);
        pendingAmount -= amount;
    }

    /**
     * Clamps score to 0..256000, and a positive score pays any pending amount into reserve at
     * once. Each threshold passed raises comboCount and shows the combo text with the new level,
     * unless progress is full. A score of 0 or less ends the combo through resetCombo().
     */
    private static void addScore(int amount) {
        score += amount;
        score = Math.max(0, Math.min(maxScore, score));
        if (comboCount == 0 && score < 0) {
            score = 0;
        }
        if (score > 0 && pendingAmount > 0) {
            addReserve(pendingAmount);
            pendingAmount = 0;
        }
        // A single large gain can cross several thresholds, giving one text per level.
        for (; comboCount < comboThresholds.length && score >= comboThresholds[comboCount] && !isFull();) {
            comboCount++;
            StringBuffer stringbuffer = new StringBuffer(comboTextTemplate);
            int level = 1 + comboCount;
            WrappedText.replaceAll(stringbuffer, "{COMBO}", String.valueOf(level));
            Hud.comboTexts.showText(stringbuffer.toString(), GameScreen.centerX, Hud.upperRowY, 0, 0, (byte) 1, 0, 1800, true);
        }

        if (score <= 0) {
            resetCombo();
        }
    }

    /**
     * Ends the combo and banks pendingCombo. At level 2 or more, any earlier pending amount is
     * flushed first, then pendingCombo is rounded down to a multiple of 64 and multiplied by the
     * level, to be spread over 2000 ms: 200 at level 3 gives (3*3) << 6 = 576. At level 1 it goes
     * straight into reserve.
     */
    public static void resetCombo() {
        score = 0;
        if (1 + comboCount >= 2) {
            addReserve(pendingAmount);
            pendingAmount = (pendingCombo >> 6) * (1 + comboCount) << 6;
            pendingTimer = 2000;
        }
        else {
            addReserve(pendingCombo * (1 + comboCount));
        }
        comboCount = 0;
        pendingCombo = 0;
    }

    public static int getComboLevel() {
        return 1 + comboCount;
    }

    static int getRemaining() {
        GameController.isAltMode();
        return Math.max(0, timeLimit - elapsedTime);
    }

    /**
     * Formats minutes:seconds with two-digit seconds, e.g. 75500 gives 1:15 and 5000 gives 0:05.
     */
    static String formatTime(int millis) {
        int seconds = millis / 1000;
        int secondsPart = seconds;
        int minutes = seconds / 60;
        secondsPart %= 60;
        String secondsText = String.valueOf(secondsPart);
        if (secondsText.length() < 2) {
            secondsText = "0" + secondsText;
        }
        String text;
        text = String.valueOf(minutes) + ":" + secondsText;
        if (secondsPart < 0 || minutes < 0) {
            text = "-" + text;
        }
        return text;
    }

    static int toSeconds(int millis) {
        return millis / 1000;
    }

    /**
     * Fill in 128ths, not hundredths: progress 640 of 1280 gives 64, and a cap of 0 gives 0.
     */
    static int getFillPercent() {
        int percent = 0;
        if (progressCap > 0) {
            percent = (progress << 7) / progressCap;
        }
        return percent;
    }

    static void addProgress(int amount) {
        progress += amount;
        progress = Math.min(progressCap, Math.max(0, progress));
        dirty = true;
    }

    /**
     * Scales amount by progressCap/64 before adding, so 64 moves the whole cap and -8 removes an
     * eighth of it.
     */
    static void reduceProgress(int amount) {
        amount = (amount * progressCap) >> 6;
        addProgress(amount);
    }

    /**
     * The reserve holds 64ths of a point; this returns whole points.
     */
    static int getScaled() {
        return reserve >> 6;
    }

    private static void addReserve(int amount) {
        reserve += amount;
        reserve = Math.max(0, reserve);
    }

    /**
     * Each part is shifted to whole points separately, so each part's fraction is dropped before
     * the sum.
     */
    static int getTotal() {
        return (reserve >> 6) + (getTimeBonus() >> 6) + (getSpecialBonus() >> 6);
    }

    /**
     * Remaining time as 128ths of timeLimit, times 640000 per sector: with half the limit left, 64
     * * 640000 >> 7 = 320000 per sector, or 5000 points after getTotal's >> 6. timeLimit must be
     * nonzero.
     */
    static int getTimeBonus() {
        return (((timeLimit - elapsedTime) << 7) / timeLimit) * (0x9c400 * MapBuilder.sectorCount) >> 7;
    }

    /**
     * Only in alt mode: 320000 per sector scaled by the empty share of the meter, so an empty
     * meter pays in full and a full one pays 0.
     */
    static int getSpecialBonus() {
        if (GameController.isAltMode()) {
            return ((0x80 - getFillPercent()) * (0x4e200 * MapBuilder.sectorCount)) >> 7;
        }
        else {
            return 0;
        }
    }

    /**
     * Adds points, possibly negative, and moves the level. While points exceed the current
     * threshold, that threshold is subtracted, the level rises and a toast shows the new level
     * (one-based) and the category name. Example: level 0 with 20000 passes 16000, leaving level 1
     * with 4000. Points equal to the threshold do not level up, and only level 0 is clamped at 0.
     */
    public static void addCategoryPoints(int category, int points) {
        categoryPoints[category] += points;
        if (categoryLevels[category] == 0 && categoryPoints[category] < 0) {
            categoryPoints[category] = 0;
        }
        for (; categoryLevels[category] < categoryThresholds.length;) {
            if (categoryPoints[category] <= categoryThresholds[categoryLevels[category]]) {
                break;
            }
            categoryPoints[category] -= categoryThresholds[categoryLevels[category]];
            categoryLevels[category]++;
            StringBuffer stringbuffer = new StringBuffer(categoryTemplate);
            WrappedText.replaceAll(stringbuffer, "{CATEGORY}", String.valueOf(categoryLevels[category] + 1));
            WrappedText.replaceAll(stringbuffer, "{FORCE_TYPE}", categoryNames[category]);
            ToastMessage.show(stringbuffer.toString());
            // Reach follows the player's own category, which may differ from the one changed here.
            Player.reach = Player.computeReach(categoryLevels[Player.category], GameController.isAltMode());
        }

        // Negative points drop levels, adding back the lower threshold: level 1 with -1000 returns
        // to level 0 with 15000.
        while (categoryLevels[category] > 0 && categoryPoints[category] < 0) {
            categoryLevels[category]--;
            categoryPoints[category] += categoryThresholds[categoryLevels[category]];
            Player.reach = Player.computeReach(categoryLevels[Player.category], GameController.isAltMode());
        }
    }

    public static int getCategoryCount() {
        return categoryThresholds.length;
    }

    public static void setCategory(int category, int level) {
        categoryPoints[category] = 0;
        categoryLevels[category] = (byte) level;
        Player.reach = Player.computeReach(categoryLevels[Player.category], GameController.isAltMode());
    }

    /**
     * Caps heat at 6400, and boostReady follows whether the cap is reached; a running boost stops,
     * with heat set to 0, once heat drains to 0. The first time the cap is reached, a key-hint
     * message for the current mode is shown and victoryShown is passed to SlotTable.set, so the
     * message is not repeated.
     */
    public static void addHeat(int amount) {
        heat += amount;
        heat = Math.min(6400, heat);
        if (!boostReady && heat >= 6400) {
            boostReady = true;
            if (!victoryShown) {
                int messageId = 0xa8;
                if (!GameController.isAltMode()) {
                    messageId = 0xa9;
                }
                String message = GameScreen.instance.readString(messageId);
                message = GameScreen.formatKeyNames(message);
                MessageBox.show(1, message);
                victoryShown = true;
                SlotTable.set(4, GameController.isAltMode() ? 13 : 14, victoryShown);
            }
        }
        else if (boostReady && heat < 6400) {
            boostReady = false;
        }
        if (boostActive && heat <= 0) {
            boostActive = false;
            heat = 0;
        }
    }

    /**
     * Starting a boost clears boostReady; update() then drains heat until addHeat stops the boost
     * at 0.
     */
    public static void enableBoost() {
        boostReady = false;
        boostActive = true;
    }

    public static void resetHeat() {
        heat = 0;
        boostReady = false;
    }

    /**
     * Heat in 128ths: 3200 gives 64.
     */
    public static int getHeatPercent() {
        return (heat << 7) / 6400;
    }

    /**
     * A combo gain goes into reserve at once and also into pendingCombo, kept at 0 or above, for
     * the bonus resetCombo banks.
     */
    public static void addCombo(int amount) {
        addReserve(amount);
        pendingCombo += amount;
        pendingCombo = Math.max(0, pendingCombo);
        addScore(amount);
    }

    public static boolean isFull() {
        if (progress >= progressCap) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Takes the tile of the first row whose threshold the remaining time reaches: 40000 ms left
     * skips 50000 and takes the 35000 row. The last row's threshold is 0, which getRemaining
     * always reaches.
     */
    public static int getSpawnTile() {
        int tile = -1;
        for (int i = 0; i < scoreTable.length && tile < 0;
             i++) {
            if (getRemaining() >= scoreTable[i][0]) {
                tile = scoreTable[i][1];
            }
        }

        if (tile < 0) {
            tile = scoreTable[scoreTable.length - 1][1];
        }
        return tile;
    }
}
