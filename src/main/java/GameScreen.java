/*
 * Runs the game as a state machine keyed by screenId. onStateChange reacts to lifecycle codes, and
 * updateFrame runs one frame of the current screen: a multi-frame loading sequence driven by step,
 * menus, dialogs, play and timed splashes. drawFrame paints the matching screen. setScreen does
 * the entry work for a requested screen, often remapping dialog screens to 108, and stores the
 * result in screenId. Static fields shared by all of these hold screen metrics, soft-key icons,
 * music state and loading-bar geometry. The onTileset/onTile/onMapSize/onMapCell/onObject
 * callbacks fill LevelData, MapBuilder and Battlefield from map data by MapBuilder.mode and
 * subMode, so onMapSize must size the arrays before cells and objects are written into them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Inherited GameEngine methods used throughout include key polling (isKeyHeld, wasPressed,
 * anyKeyPressed), record storage (loadRecord, saveRecord), string lookup (readString), frame
 * timing and setState.
 */
public final class GameScreen
        extends GameEngine {

    /**
     * The last code passed to setScreen, kept before setScreen remaps dialog codes to 108.
     * updateFrame compares it with 152 to allow the cheat shortcut only from that dialog.
     */
    private short currentAction;

    /**
     * Layers handed to softKeySheet, whose frames 0 to 7 serve as the left and right soft-key
     * icons chosen in setSoftKeys.
     */
    private static Layer[] softKeyParts;

    private static SpriteSheet softKeySheet;

    /**
     * Stay null until setSoftKeys first sees a nonzero code for that side. paintSoftKeys only
     * paints an icon when its code is nonzero.
     */
    private static FrameItem leftIcon;
    private static FrameItem rightIcon;

    private static Layer[] arrowParts;
    private static SpriteSheet arrowSheet;

    /**
     * Package-visible so other code can run a pressed animation. The paint methods show a pressed
     * sprite only while it still has loops left.
     */
    static AnimatedSprite leftArrowPressed;
    static AnimatedSprite rightArrowPressed;
    private static AnimatedSprite leftArrow;
    private static AnimatedSprite rightArrow;

    /**
     * Derived from the canvas by initMetrics and zero until its first call in onStateChange(0).
     * Most layout below is computed from these values.
     */
    public static short screenWidth = 0;
    public static short centerX = 0;
    public static short tenthWidth = 0;

    public static short screenHeight = 0;
    public static short centerY = 0;
    public static short fifthHeight = 0;

    /**
     * screenId selects the branch in updateFrame and drawFrame. step counts frames through the
     * multi-step loading and unloading screens and is reset to 0 by setScreen for those screens.
     */
    public static short screenId;
    public static short step;

    private static Layer[] loadingBarParts;

    public static Layer[] defaultFont;

    /**
     * Both images are loaded in loading step 0. After the logo splash (screen 114) finishes, both
     * are set to null along with the logo objects.
     */
    private static Image splashImage;
    private static Image titleImage;

    /**
     * Toggled by toggleMusic, turned on by screen 116 and forced off every frame while the
     * language picker (127) is shown.
     */
    static boolean musicOn;

    /**
     * Soft-key codes 0 to 4, stored already swapped when softKeysReversed is set. A code of 0
     * hides that side.
     */
    static short leftSoftKey;
    static short rightSoftKey;

    /**
     * Copied from save slot values[6][0] in loading step 5.
     */
    static short steeringMode;

    /**
     * Set while the save record is read or written during loading. Loading step 19 consumes them
     * to choose between the reset notice, the failure notice and the normal start.
     */
    private static boolean saveReset;
    private static boolean saveFailed;

    /**
     * Save-record signature: a valid record starts with this array's length (8) followed by these
     * eight bytes. resetGame also passes the array to SlotTable.allocate.
     */
    private static byte[] expectedHeader = new byte[]{
            1, 1, 5, 5, 16, 1, 1, 2};

    private static Layer[] logoParts;

    private static AnimatedSprite logo;
    private static SpriteSheet logoSheet;

    /**
     * Counts milliseconds on screen 173 and then on screen 114. Each screen sets it back to 0 when
     * it leaves, so both get their own 2000 ms minimum.
     */
    private static short splashTimer;

    /**
     * trackId is the last track requested through playTrack, even one that was not started. -1
     * means no music, and the loading screens set it so the resume timeout has nothing to play.
     */
    static int trackId = 0;
    static int lastTrack = 0;

    /**
     * Created in onStateChange(0) with 7 as its argument. loadSounds fills slots 0 to 6 and
     * playTrack requests them by slot.
     */
    private static SoundPlayer musicPlayer;

    // Text resource ids, one per selectable language
    private static short[] languageTextIds = {1035, 1036, 1037, 1038, 1039, 1040, 1041};
    /**
     * Index into languageTextIds and into the even/odd pairs of Language.languageNames. Set from
     * the locale property in onStateChange(0) or by the arrows on screen 127.
     */
    private static int selectedItem;

    /**
     * Set at the start of onStateChange(0) so the static helpers (setSoftKeys, formatKeyNames) can
     * reach instance methods.
     */
    public static GameScreen instance;

    /**
     * fontHeight is the default font's height, measured right after that font is selected.
     * cursorHeight is element 3 of the metrics filled from soft-key frame 0.
     */
    public static short fontHeight;
    public static short cursorHeight;

    /**
     * Filled by fillAllPrimitives on soft-key frame 0. Only element 3 is read here.
     */
    private static int[] layoutMetrics = new int[5];

    /**
     * Computed in loading step 0 and reused by every loading screen's ScrollBar.paint and by the
     * text placed above the bar.
     */
    private static short loadingBarX;
    private static short loadingBarY;

    /**
     * Computed in loading step 8 relative to loadingBarY. drawFrame uses them for the mode and
     * level names on screens 110 and 138.
     */
    private static short levelNameY;
    private static short modeNameY;

    /**
     * Milliseconds since the current loading screen started. Loading step 18 and unloadLevelStep
     * step 8 hold the sequence until it reaches 2000.
     */
    static short elapsed;

    /**
     * Each array lists alternative key codes for one action. anyHeld and anyPressed treat a match
     * on any element as that action.
     */
    public static final byte[] upKeys = {2, 20};
    public static final byte[] downKeys = {5, 22};
    public static final byte[] leftKeys = {1, 18};
    public static final byte[] rightKeys = {6, 24};
    public static final byte[] fireKeys = {8, 21};

    /**
     * The Alt arrays add codes that appear in two directions each: 17 is in both upKeysAlt and
     * leftKeysAlt, so that one key reads as a diagonal.
     */
    public static final byte[] upKeysAlt = {2, 20, 17, 23};
    public static final byte[] downKeysAlt = {5, 22, 19, 25};
    public static final byte[] leftKeysAlt = {1, 18, 17, 19};
    public static final byte[] rightKeysAlt = {6, 24, 23, 25};

    /**
     * Stops at the first held key. An empty array yields false.
     */
    public final boolean anyHeld(byte[] keys) {
        for (short i = 0; i < keys.length; i++) {
            if (isKeyHeld(keys[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as anyHeld but tests wasPressed, so it reacts to new presses only. An empty array
     * yields false.
     */
    public final boolean anyPressed(byte[] keys) {
        short i = 0;
        while (i < keys.length) {
            if (wasPressed(keys[i])) {
                return true;
            }
            i++;
        }
        return false;
    }

    /**
     * All setup waits for onStateChange(0). The constructor only hands the MIDlet to GameEngine.
     */
    public GameScreen(MIDlet midlet) {
        super(midlet);
    }

    /**
     * Handles lifecycle codes: 0 initialises everything and picks the first screen, 1 pauses play
     * and stops music, 2 repaints, 5 schedules music to resume and leaves screen 142, and 3
     * releases the sound player. Every code, including unknown ones, is then passed on to
     * GameEngine.
     */
    public final void onStateChange(int state) {

        switch (state) {
            case 0:

                instance = this;
                musicPlayer = new SoundPlayer(this, 7);

                // Metrics are needed before any layout. They are computed again after a language
                // table is loaded, because applySize runs there.
                initMetrics();

                defaultFont = ResourceLoader.loadLayers(1024);

                // normalizeIndex(0) returns 0, so this selects defaultFont, which was loaded just
                // above, before its height is measured.
                useFont(normalizeIndex((byte) 0));
                fontHeight = (short) getFontHeight();

                // Only the exact value "true" reverses the soft keys; an absent or other value
                // leaves them as they are. softKeysSwapped makes the swap of key codes 27 and 29
                // happen once, so running this case again does not swap them back.
                String softKeyMode = midlet.getAppProperty("Glu-Softkey-Reverse");
                GameEngine.softKeysReversed = softKeyMode == null ? false : softKeyMode.equals("true");
                if (GameEngine.softKeysReversed && !GameEngine.softKeysSwapped) {
                    int temp = GameEngine.keyCodes[27];
                    GameEngine.keyCodes[27] = GameEngine.keyCodes[29];
                    GameEngine.keyCodes[29] = temp;
                    GameEngine.softKeysSwapped = true;
                }

                softKeyParts = ResourceLoader.loadLayers(3075);
                softKeySheet = ResourceLoader.loadSheet(3072);
                softKeySheet.setParts(softKeyParts);
                // Measures soft-key frame 0 into layoutMetrics; element 3 becomes cursorHeight.
                softKeySheet.getFrame(0).fillAllPrimitives(0, layoutMetrics);
                cursorHeight = (short) layoutMetrics[3];

                MenuPanel.init();
                // Without a locale property, the first language whose text id is not -1 is used.
                // With the ids shown that is index 0, so the code taken is languageNames[0].
                // Language names come in pairs: even entries are codes matched here, odd entries
                // are the names drawn by the picker.
                String localeCode = midlet.getAppProperty("Glu-Locale");
                if (localeCode == null) {
                    for (int i = 0; i < languageTextIds.length; i++) {
                        if (languageTextIds[i] != -1) {
                            localeCode = Language.languageNames[i << 1];
                            break;
                        }
                    }
                }

                // "multi" or "1" sends the player to the language picker (127). Any other code is
                // matched against the even-indexed names; on a match that language's table is
                // loaded and selectedItem is set. With no match, nothing is loaded here and
                // selectedItem keeps its value.
                if (localeCode.trim().equals("multi") || localeCode.trim().equals("1")) {

                    setScreen((short) 127);
                } else {

                    for (int i = 0; i < languageTextIds.length; i++) {
                        if (localeCode.trim().equals(Language.languageNames[i << 1])) {
                            loadStringTable(languageTextIds[i]);
                            ResourceLoader.reset();
                            selectedItem = i;
                            break;
                        }
                    }
                    // Sizing is applied again and metrics are refreshed after the table loads,
                    // before screen 115 is set up.
                    applySize(-1, -1);
                    initMetrics();

                    setScreen((short) 115);
                }
                // Runs the size check once with the real canvas size. That check decides whether
                // the game is marked unsupported or moved to state 2.
                sizeChanged(getWidth(), getHeight());

                break;

            case 1:
                // Play (screen 103) is paused before music stops, so returning shows the paused
                // menus that setScreen(103) sets up.
                if (screenId == 103) {
                    GameController.setPaused(true);
                }

                stopTrack();

                break;
            case 2:
                requestRepaint();

                break;
            case 5:
                // Music is not restarted directly. A 500 ms countdown is armed and checked at the
                // end of updateFrame, and it plays trackId only if music is on, the game is not
                // paused and a track is set.
                if (musicOn && !GameController.paused && trackId != -1) {
                    timeoutMs = 500;
                }
                // Screen 142 follows a URL launch; resuming from it returns to the main menu
                // screen.
                if (screenId == 142) {
                    setScreen((short) 102);
                }

                break;
            case 3:
                // Disables the player before releasing all its slots (-1), so nothing starts while
                // it is torn down.
                if (musicPlayer != null) {
                    musicPlayer.setEnabled(false);
                    musicPlayer.release(-1);
                }

                break;
        }
        super.onStateChange(state);
    }

    /**
     * Each frame: take the elapsed time, refresh key state, run the current screen's logic, then
     * count down the music-resume timer. Screen logic may call setScreen, which changes screenId
     * for the next frame.
     */
    public final void updateFrame() {
        short delta = (short) getFrameTime();

        // Key state must be refreshed before any wasPressed or anyPressed call in the branches
        // below.
        updateKeys();

        switch (screenId) {

            // Loading screen: one numbered step runs per frame, because step is incremented after
            // this inner switch. The bar range is 0 to 18, so its position tracks progress. Steps
            // with no case, such as 4 and 15, only advance the bar.
            case 101:
                switch (step) {
                    case 0:

                        elapsed = 0;

                        // Step 0 loads the logo used later by screen 114, the bar graphics and
                        // both splash images, and clears the save-status flags.
                        logoParts = ResourceLoader.loadLayers(2053);
                        logo = new AnimatedSprite();
                        logoSheet = ResourceLoader.loadSheet(2048);
                        logoSheet.setParts(logoParts);
                        logo.setModel(logoSheet);
                        logo.setModelIndex(0);
                        loadingBarParts = ResourceLoader.loadLayers(3076);

                        ScrollBar.setItems(loadingBarParts);
                        ScrollBar.setLength((short) (screenWidth - 40));

                        ScrollBar.setRange((short) 0, (short) 18);
                        // Centres the bar: with a 320-pixel width the length is 280 and x = (320 -
                        // 280) >> 1 = 20.
                        loadingBarX = (short) ((screenWidth - (ScrollBar.getLength())) >> 1);
                        // The bar sits one fifth of the height above the bottom: with height 240,
                        // y = 240 - 48 = 192.
                        loadingBarY = (short) (screenHeight - fifthHeight);

                        saveReset = false;
                        saveFailed = false;
                        titleImage = ResourceLoader.loadImage(2060);
                        splashImage = ResourceLoader.loadImage(2061);

                        break;
                    case 1: {
                        byte[] buf;
                        // Step 1 reads save record 0. A missing record is replaced by a fresh save
                        // without setting saveReset, so no notice is shown later.
                        if ((buf = loadRecord(0)) == null) {
                            resetGame();
                            break;
                        }

                        byte[] data = buf;

                        boolean match = true;

                        boolean valuesValid = true;

                        // The first byte must equal the signature length. The loop then compares
                        // record bytes 1 to 8 with expectedHeader.
                        if (data.length < 1 || expectedHeader.length != data[0]) {
                            match = false;
                        }

                        for (int index = 0; match && index < expectedHeader.length && index + 1 < data.length; index++) {
                            if (expectedHeader[index] != data[index + 1]) {
                                match = false;
                            }
                        }

                        // A signature mismatch rebuilds the save and sets saveReset, so step 19
                        // shows the reset notice (screen 155).
                        if (!match) {

                            saveReset = true;
                            resetGame();
                            break;
                        }

                        SlotTable.load(buf);

                        // Reject a save whose stored values are out of range
                        for (int i = 0; i < SlotTable.values.length && valuesValid; i++) {
                            for (int j = 0; j < SlotTable.values[i].length && valuesValid; j++) {
                                // Row 0 needs a level between EMPTY and lastLevel and a flag of
                                // OPEN, LOCKED or SOLVED. Row 1's flag must be below COUNT. Row
                                // 5's value must be EMPTY or a valid language index 0 to 6. Other
                                // rows are not checked. The first failure ends both loops.
                                switch (i) {
                                    case 0:
                                        if (SlotTable.values[i][j] < SlotTable.EMPTY ||
                                                SlotTable.values[i][j] > LevelData.lastLevel ||
                                                SlotTable.flags[i][j] != SlotTable.OPEN &&
                                                        SlotTable.flags[i][j] != SlotTable.LOCKED &&
                                                        SlotTable.flags[i][j] != SlotTable.SOLVED) {
                                            valuesValid = false;
                                        }
                                        break;
                                    case 1:
                                        if (SlotTable.flags[i][j] >= SlotTable.COUNT) {
                                            valuesValid = false;
                                        }
                                        break;
                                    case 5:
                                        if ((SlotTable.values[i][j] < 0 && SlotTable.values[i][j] != SlotTable.EMPTY) ||
                                                SlotTable.values[i][j] >= languageTextIds.length) {
                                            valuesValid = false;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        // Out-of-range values reset the save and raise the same notice as a bad
                        // signature.
                        if (!valuesValid) {
                            saveReset = true;
                            resetGame();
                        }

                        break;
                    }
                    case 2:

                        // Step 2 builds four arrow sprites on one sheet: models 0 and 1 are the
                        // pressed left and right arrows, and models 3 and 4 are the idle ones.
                        arrowParts = ResourceLoader.loadLayers(2055);
                        arrowSheet = ResourceLoader.loadSheet(2049);
                        arrowSheet.setParts(arrowParts);

                        leftArrowPressed = new AnimatedSprite();
                        leftArrowPressed.setModel(arrowSheet);
                        leftArrowPressed.setModelIndex(0);
                        rightArrowPressed = new AnimatedSprite();
                        rightArrowPressed.setModel(arrowSheet);
                        rightArrowPressed.setModelIndex(1);
                        leftArrow = new AnimatedSprite();
                        leftArrow.setModel(arrowSheet);
                        leftArrow.setModelIndex(3);
                        rightArrow = new AnimatedSprite();
                        rightArrow.setModel(arrowSheet);
                        rightArrow.setModelIndex(4);

                        break;
                    case 3:
                        setupMidlet(midlet);
                        break;
                    case 5:
                        // Step 5 runs after step 1 has loaded or rebuilt the save, so the steering
                        // value comes from a validated or fresh table.
                        steeringMode = (short) SlotTable.values[6][0];
                        break;
                    case 6:
                        MenuPanel.init();

                        break;
                    case 7:
                        Hud.layout();

                        break;
                    case 8:
                        // Step 8 runs GameMenu.init before placing the name lines, because
                        // levelNameY depends on GameMenu.itemHeight. With the bar at 192, a
                        // 16-pixel font and an item height of 20: modeNameY 176, levelNameY 153.
                        GameMenu.init();

                        modeNameY = (short) (loadingBarY - fontHeight);
                        levelNameY = (short) (modeNameY - GameMenu.itemHeight - 3);

                        break;
                    case 9:
                        Scene.layoutScreen();
                        break;
                    case 10:
                        // Step 10 caches the result-screen labels and lays out its columns from
                        // fontHeight and GameMenu.itemHeight as they stand after step 8.
                        HudRenderer.levelTemplate = readString(236);

                        HudRenderer.scoreLabel = readString(42);

                        HudRenderer.specialBonusLabel = readString(39);

                        HudRenderer.timeBonusLabel = readString(37);

                        HudRenderer.levelTotalLabel = readString(40);

                        HudRenderer.grandTotalLabel = readString(41);
                        // With width 320: valueX 32, columnX 160 - 16 = 144, columnWidth 176. With
                        // fontHeight 16, titleY = 48 >> 3 = 6.
                        HudRenderer.valueX = (short) (screenWidth / 10);
                        HudRenderer.columnX = (short) (centerX - (HudRenderer.valueX >> 1));
                        HudRenderer.columnWidth = (short) (HudRenderer.columnX + HudRenderer.valueX);
                        HudRenderer.lineGap = fontHeight;
                        HudRenderer.titleY = (short) ((3 * HudRenderer.lineGap) >> 3);
                        HudRenderer.modeY = (short) (HudRenderer.titleY + 5 * (GameMenu.itemHeight >> 2));
                        HudRenderer.rowY = (short) (HudRenderer.modeY + (GameMenu.itemHeight >> 3));
                        HudRenderer.columnGap = fontHeight;

                        break;
                    case 11:
                        GameMenu.initMenus();
                        break;
                    case 12:
                        MapBuilder.loadBuildingTypes();
                        break;
                    case 13:
                        MapBuilder.loadPieceTable();
                        break;
                    case 14:
                        LevelData.loadAnimations();

                        break;
                    case 16:

                        // After loading the menu sounds, step 16 falls through into step 17's
                        // frame-rate settings. Step 17 then applies the same settings again on the
                        // next frame.
                        loadSounds(true);

                    case 17:
                        setFrameRate(30);
                        setMaxFrameTime(250);
                        break;
                    case 18:
                        // Cancels the increment below, so loading stays on step 18, with the bar
                        // at 18, until at least 2000 ms have passed since step 0.
                        if (elapsed < 2000) {
                            step--;
                        }

                        break;
                    case 19:

                        // Step 19 chooses where loading goes. A reset save shows notice 155, a
                        // failed write shows notice 156, and otherwise the splash screen 173
                        // starts. Both flags are cleared so the notices appear once.
                        if (saveReset) {
                            saveReset = false;
                            saveFailed = false;
                            setScreen((short) 155);
                            break;
                        } else if (saveFailed) {
                            saveReset = false;
                            saveFailed = false;
                            MenuPanel.showLeft(readString(260), (byte) 1, readString(261), (byte) 0, (short) 173, (short) -1);
                            setScreen((short) 156);
                        } else {
                            setScreen((short) 173);
                        }

                        break;
                    default:
                        break;
                }

                // Reached after every step, including a step that leaves its case early with
                // break, so each step runs exactly once unless it decrements step.
                elapsed += delta;
                step++;
                ScrollBar.setPosition(step);

                // Key 4 quits the application during any loading step.
                if (wasPressed((byte) 4)) {
                    setState(3);
                }

                break;

            case 102:
                GameMenu.handleInput();
                GameMenu.animateBackground(delta);
                GameMenu.tick(delta);

                break;

            case 103:

                // Demo time limit: wall-clock time between frames is added up only while play is
                // not paused. Gaps of 3000 ms or more, such as after a suspension, are not
                // counted. With a limit of 60, play ends once 60000 ms have been used.
                if (GameEngine.demoEnabled && !GameController.paused && GameEngine.demoTimeLimit > 0L) {

                    // demoLastTime of -1 marks the first measurement. After the limit is reached
                    // it is set to 0, so the next gap is far above 3000 ms and is skipped rather
                    // than counted.
                    if (GameEngine.demoLastTime != -1L) {
                        long sliceTime;
                        sliceTime = (System.currentTimeMillis() - GameEngine.demoLastTime);

                        GameEngine.demoLastTime = System.currentTimeMillis();

                        if (sliceTime < 3000L && (GameEngine.demoTimeUsed += sliceTime) >= GameEngine.demoTimeLimit * 1000L) {
                            setScreen((short) 131);
                            GameEngine.demoLastTime = 0L;
                            GameEngine.demoTimeUsed = 0L;
                        }

                    } else {
                        GameEngine.demoLastTime = System.currentTimeMillis();
                    }
                }

                // Game logic updates from input first, then advances by the frame time.
                GameController.update();

                GameController.advance(delta);

                break;

            // Dialog screens share one handler. While dialog 152 is showing, the hash key with
            // cheats enabled jumps to the build-info dialog (171). An exception from the panel is
            // swallowed so that frame is simply skipped.
            case 108:
            case 128:
            case 130:
            case 131:
            case 133:
            case 134:
            case 145:
                try {
                    if (GameEngine.cheatsEnabled && currentAction == 152 && GameEngine.hashPressed) {
                        setScreen((short) 171);
                        GameEngine.hashPressed = false;
                        GameEngine.unusedFlagH = false;
                        break;
                    }
                    MenuPanel.handleInput(delta);
                    MenuPanel.updateScroll(delta);
                    break;
                } catch (Exception ignored) {
                    break;
                }

            case 109: {
                HudRenderer.tick();


                // The result screen reveals over 600 ms: clipHeight grows linearly, so with
                // columnGap 16 and 300 ms elapsed it is 16 * 300 / 600 = 8.
                if (HudRenderer.frameCounter < 600) {
                    HudRenderer.frameCounter = (short) Math.min(600, HudRenderer.frameCounter + delta);
                    HudRenderer.clipHeight = (short) ((HudRenderer.columnGap * HudRenderer.frameCounter) / 600);
                }

                break;
            }

            // Loading and unloading screens run one step per frame. 110 loads a level, 135 and 136
            // unload toward 119 and 137, 138 unloads and then reloads, and 139 prepares play. The
            // callees move to the next screen themselves when done, for example unloadLevelStep
            // step 9.
            case 110:
            case 135:
            case 136:
            case 138:
            case 139:

                switch (screenId) {
                    case 110:
                        GameController.loadLevelStep(step);
                        break;
                    case 135:
                        unloadLevelStep(step, (short) 119);
                        // Garbage collection runs after each unload step on the way back to the
                        // menu, so released resources can be freed between steps.
                        System.gc();
                        break;
                    case 136:
                        unloadLevelStep(step, (short) 137);
                        break;

                    case 138: {
                        short current = step;
                        switch (current) {
                            case 0:
                                Battlefield.reset();
                                break;

                            case 1:
                                Stage.unloadStage();
                                break;

                            case 2:
                                GameController.releaseLayers();
                                break;

                            case 3:
                                MapRenderer.releaseAll();
                                break;

                            case 4:
                                Hud.release();
                                break;

                            case 5:
                                MessageBox.clear();
                                break;

                            case 6:
                                // Step 6 of the reload rebuilds the grey menu font before the
                                // level steps begin.
                                GameMenu.greyFontParts = ResourceLoader.loadLayersWith(1025, ResourceLoader.getBytes(1034));
                                loadSounds(true);
                                break;

                            case 7: case 8: case 9: case 10: case 11: case 12: case 13:
                            case 14: case 15: case 16: case 17: case 18: case 19: case 20:
                            case 21: case 22: case 23: case 24: case 25: case 26: case 27:
                            case 28: case 29:
                                // Reload steps 7 to 29 map to level-loading steps 0 to 22,
                                // matching the bar range of 27 set in setScreen(138).
                                GameController.loadLevelStep(current - 7);
                                break;

                            default:
                                break;
                        }
                        break;
                    }

                    case 139:
                        GameController.startPlayStep(step);
                        break;
                    default:
                        break;
                }
                // The pre-increment stores the next step and shows it on the bar in one call.
                ScrollBar.setPosition(++step);
                elapsed += delta;

                break;

            case 111:
            case 137: {

                // Keys 15, 4 and 29 leave the rank screen; other input moves through the list. A
                // move that can actually happen (down when not on the last item, up when not on
                // the first) starts the collapse animation (mode 1).
                if (!instance.wasPressed((byte) 15) && !instance.wasPressed((byte) 4) && !instance.wasPressed((byte) 29)) {
                    if (!GameMenu.currentMenu.isLast() && instance.anyPressed(downKeys) ||
                            !GameMenu.currentMenu.isFirst() && instance.anyPressed(upKeys)) {
                        RankScreen.setMode((short) 1);
                    }
                    GameMenu.handleInput();
                } else if (screenId == 137 && GameController.mode == SlotTable.OPEN && GameController.hintShown) {
                    instance.setScreen((short) 148);
                } else if (screenId == 137 && GameController.mode == SlotTable.LOCKED && GameController.hintShown) {
                    instance.setScreen((short) 149);
                } else {
                    instance.setScreen((short) 147);
                }

                GameMenu.tick(delta);

                // Mode 1 collapses the detail area over 120 ms and switches to mode 2 once the
                // selected key differs from the saved one. Modes 2 and 3 expand over 240 or 600 ms
                // and then settle in mode 0.
                switch (RankScreen.mode) {
                    case 1:
                        if (RankScreen.savedState != GameMenu.currentMenu.currentKey()) {
                            RankScreen.savedState = GameMenu.currentMenu.currentKey();
                            RankScreen.setMode((short) 2);
                            break;
                        }
                        if (RankScreen.cursor < 120) {
                            // clipHeight = defaultHeight * (120 - cursor) / 120: with
                            // defaultHeight 40 and cursor 60 that is 20, and clipOffset becomes 40
                            // - 20 = 20.
                            RankScreen.cursor = (short) Math.min(
                                    120, RankScreen.cursor + delta);
                            RankScreen.clipHeight = (short) (
                                    (RankScreen.defaultHeight * (120 - RankScreen.cursor)) / 120);
                            RankScreen.clipOffset = (short) (RankScreen.defaultHeight -
                                    RankScreen.clipHeight);
                        }
                        break;
                    case 2:
                    case 3: {
                        short limit = (short) (RankScreen.mode == 3 ? 600 : 240);
                        if (RankScreen.cursor < limit) {
                            RankScreen.cursor = (short) Math.min(limit, RankScreen.cursor + delta);
                            // Expansion mirrors the collapse: in mode 2 with defaultHeight 40 and
                            // cursor 120 of 240, clipHeight is 20.
                            RankScreen.clipHeight = (short) ((RankScreen.defaultHeight * RankScreen.cursor) / limit);
                            break;
                        }
                        RankScreen.setMode((short) 0);
                        break;
                    }
                    default:
                        break;
                }

                break;
            }

            case 113:
                setState(3);
                break;

            // The logo animates for at least 2000 ms unless a key cuts it short. The splash images
            // and logo references are then dropped before the main menu (119).
            case 114:
                logo.advance(delta);
                if (((splashTimer += delta) < 2000) && !anyKeyPressed()) {
                    break;
                }

                splashTimer = 0;
                splashImage = null;
                titleImage = null;
                logoParts = null;
                logo = null;
                logoSheet = null;
                setScreen((short) 119);
                break;

            case 115:
                if (screenId == 115) {
                    // Key 4 quits from this screen before the dialog processes input.
                    if (wasPressed((byte) 4)) {
                        setState(3);
                    }
                }

                MenuPanel.handleInput(delta);
                break;

            // Enables music and restarts loading; setScreen(101) resets step to 0.
            case 116:
                musicOn = true;
                musicPlayer.setEnabled(musicOn);
                setScreen((short) 101);
                break;

            case 118:
                Scene.handleInput();
                Scene.advance(delta);

                break;

            case 121:

                // Rebuilds and saves a fresh table, then shows notice 157.
                resetGame();

                setScreen((short) 157);

                break;

            case 124:

                CheatMenu.handleInput();

                if (GameEngine.cheatsEnabled) {
                }
                break;

            case 125: {

                // The menu's selected slot becomes the game mode. A mode whose unlock bit in row 7
                // (bit 0 for OPEN, bit 1 for mode 0) is not set starts at level 0. So does a demo
                // with a game limit; otherwise play starts at firstLevel.
                byte category = GameMenu.selectedSlot;

                if ((category == SlotTable.OPEN && !SlotTable.isSet(7, 0)) || (category == 0 && !SlotTable.isSet(7, 1))) {
                    SlotTable.values[0][0] = 0;

                } else {

                    if (GameEngine.demoEnabled && GameEngine.demoGameLimit > 0) {
                        SlotTable.values[0][0] = 0;
                    } else {
                        SlotTable.values[0][0] = LevelData.firstLevel;
                    }

                }

                // The mode is written into flags[1][0] and saved before loading, because
                // setScreen(110) reads level and mode back from the table.
                SlotTable.flags[1][0] = category;

                saveGame();

                if (!GameEngine.demoEnabled) {
                    GameController.stage = GameController.STAGE_PLAY;
                    setScreen((short) 110);
                } else {
                    // Record 1 holds the remaining demo plays as decimal text, and demoPlaysUsed
                    // is the fallback when it is missing. With no play limit, or with plays left,
                    // the demo intro (130) follows; zero remaining plays lead to the demo-over
                    // dialog (131).
                    int current;
                    byte[] buffer;
                    if ((buffer = loadRecord(1)) != null) {
                        current = Integer.parseInt(new String(buffer));
                    } else {
                        current = GameEngine.demoPlaysUsed;
                    }

                    if (GameEngine.demoPlayLimit <= 0 || current != 0) {

                        setScreen((short) 130);
                    } else {
                        setScreen((short) 131);
                    }
                }
                break;
            }

            case 127:

                if (wasPressed((byte) 4)) {
                    setState(3);
                }

                // Right wraps forward: index 6 + 1 becomes 0.
                if (anyPressed(rightKeys)) {
                    selectedItem = (selectedItem + 1) % languageTextIds.length;
                } else if (anyPressed(leftKeys)) {
                    // Left wraps backward: from 0 it gives 0 + 7 - 1 = 6, and from 3 it gives 2.
                    selectedItem = (selectedItem - 1 < 0 ? selectedItem + languageTextIds.length - 1 : selectedItem - 1) % languageTextIds.length;
                } else if (anyPressed(fireKeys) || wasPressed((byte) 27)) {

                    // Confirming loads the chosen language's table, refreshes sizing and metrics,
                    // and continues to the music prompt (115).
                    loadStringTable(languageTextIds[selectedItem]);
                    ResourceLoader.reset();
                    applySize(-1, -1);
                    initMetrics();
                    setScreen((short) 115);
                }

                // Music stays off every frame while the picker is open, before the music prompt is
                // reached.
                musicOn = false;
                musicPlayer.setEnabled(musicOn);
                break;

            case 129:
                // Opens the URL if one is set, then requests exit and leaves screen 142 behind,
                // which returns to the main menu on resume or on the next frame.
                if (GameEngine.demoUrl != null) {
                    openUrl(GameEngine.demoUrl);
                }

                setState(3);
                setScreen((short) 142);

                break;
            case 132:
                if (GameEngine.upsellUrl != null) {
                    openUrl(GameEngine.upsellUrl);
                }

                setState(3);
                setScreen((short) 142);

                break;

            case 142:
                setScreen((short) 102);
                break;

            case 173:

                // First splash: key 4 quits. Otherwise it waits 2000 ms or for any key, then moves
                // to the logo screen (114).
                if (wasPressed((byte) 4)) {
                    setState(3);
                }

                if (((splashTimer += delta) < 2000) && !anyKeyPressed()) {
                    break;
                }

                splashTimer = 0;
                setScreen((short) 114);

                break;

            default:
                break;
        }

        // A non-negative timeoutMs counts down by the frame time. When it reaches 0 or below it is
        // disarmed with -1 and trackId is played, so music resumes 500 ms after onStateChange(5).
        if (timeoutMs >= 0 && (timeoutMs -= delta) <= 0) {
            timeoutMs = -1;
            playTrack(trackId);
        }
    }

    /**
     * All four arrow sprites advance together so pressed and idle animations stay in step
     * whichever one is painted.
     */
    public static void updateArrows(short delta) {
        leftArrow.advance(delta);
        rightArrow.advance(delta);
        leftArrowPressed.advance(delta);
        rightArrowPressed.advance(delta);
    }

    /**
     * Paints the pressed sprite while it still has loops to run, then falls back to the idle
     * arrow.
     */
    public static void paintLeftArrow(Graphics g, short x, short y) {
        (leftArrowPressed.getLoopsLeft() > 0
                ? leftArrowPressed
                : leftArrow).paint(g, x, y, 0);
    }

    /**
     * Same choice as paintLeftArrow for the right arrow.
     */
    public static void paintRightArrow(Graphics g, short x, short y) {
        (rightArrowPressed.getLoopsLeft() > 0
                ? rightArrowPressed
                : rightArrow).paint(g, x, y, 0);
    }

    /**
     * Runs the entry work for a requested screen. Many dialog codes set up MenuPanel (text plus
     * two screen codes) and then replace screen with 108, so updateFrame and drawFrame use the
     * shared dialog branch. currentAction keeps the requested code and screenId receives the final
     * value.
     */
    private void setScreen(short screen) {
        currentAction = screen;

        switch (screen) {
            case 101:
                step = 0;
                break;

            // Entering play while paused restores the options menu, or the title animation when
            // the title menu is current.
            case 103:
                if (GameController.paused) {
                    if (GameMenu.currentMenu != GameMenu.titleMenu) {
                        GameMenu.showOptionsMenu();
                    } else {
                        GameMenu.setState(GameMenu.ANIM_TITLE);
                        GameMenu.refresh(false);
                    }
                }

                // Each demo play is counted once: the remaining count is decremented and stored in
                // record 1 as decimal text. playCounted blocks further decrements until the
                // demo-over dialog clears it.
                if (GameEngine.demoEnabled && GameEngine.demoPlayLimit > 0 && !GameEngine.playCounted) {
                    GameEngine.demoPlaysUsed--;

                    GameEngine.saveRecord(1, String.valueOf(GameEngine.demoPlaysUsed).getBytes());

                    GameEngine.playCounted = true;
                }

                requestRepaint();
                break;

            case 108:
                try {
                    setSoftKeys((short) 0, (short) 3);
                } catch (Exception ignored) {
                }
                break;

            case 109:
                setSoftKeys((short) 1, (short) 3);
                break;

            case 110:
            case 135:
            case 136:
            case 138:
            case 139:
                // Loading screens stop music and set trackId to -1, so neither the resume timer
                // nor toggleMusic starts a track mid-load.
                musicPlayer.stopPlayback();
                trackId = -1;

                switch (screen) {
                    case 110:
                        // Bar ranges match each sequence's length: 20 for level loading, 8 for
                        // unloading, 27 for unload plus reload, and 6 for play setup.
                        ScrollBar.setRange((short) 0, (short) 20);

                        // Level and mode are taken from the save table, where screen 125 stored
                        // them.
                        GameController.level = (byte) SlotTable.values[0][0];
                        GameController.mode = SlotTable.flags[1][0];

                        break;
                    case 135:
                    case 136:
                        ScrollBar.setRange((short) 0, (short) 8);
                        break;
                    case 138:

                        ScrollBar.setRange((short) 0, (short) 27);

                        GameController.level = (byte) SlotTable.values[0][0];
                        GameController.mode = SlotTable.flags[1][0];

                        break;

                    case 139:

                        ScrollBar.setRange((short) 0, (short) 6);

                        break;
                }
                // A long maximum frame time is allowed while loading; unloadLevelStep step 9
                // restores 250.
                setMaxFrameTime(10000);
                elapsed = 0;
                step = 0;
                ScrollBar.setPosition((short) 0);
                break;

            case 111:
            case 137:
                switch (screen) {
                    case 111:
                        RankScreen.initLayout(true, (short) -1);
                        break;
                    case 137:
                        RankScreen.initLayout(GameController.isAltMode(), GameController.rank);
                        break;
                }
                setSoftKeys((short) 0, (short) 3);
                break;

            case 115:
                MenuPanel.showCentered(null, (byte) -1, readString(73), (byte) 0,
                        (short) 116, (short) 101);
                setSoftKeys((short) 1, (short) 2);
                break;

            case 118:
                setSoftKeys((short) 1, (short) 3);
                break;

            case 119:
            case 146:
            case 147:

                // Main menu entry: screen 147 selects item 17; otherwise item 2 is selected when a
                // saved game exists and item 1 when not.
                GameMenu.showMainMenu();
                if (screen == 147) {
                    GameMenu.currentMenu.select((short) 17);
                } else {
                    GameMenu.currentMenu.select((short) (hasSavedGame()
                            ? 2
                            : 1));
                }

                GameMenu.setState(GameMenu.ANIM_TITLE);

                // 119 and 147 continue as 102 through the fall-through below. 146 also falls
                // through but becomes 102 only after choosing refresh(false) instead of
                // refresh(true).
                if (screen == 119 || screen == 147) {
                    screen = 102;
                }
            case 102:

                // Menu entry always requests track 0; playTrack itself skips playback when music
                // is off.
                playTrack(0);
                if (screen == 146) {
                    screen = 102;
                    GameMenu.refresh(false);
                } else {
                    GameMenu.refresh(true);
                }

                break;

            case 120:
                // Each dialog below passes two follow-up screen codes to MenuPanel and is then
                // handled as dialog screen 108.
                MenuPanel.showCentered(null, (byte) -1, readString(74), (byte) 0, (short) 138, (short) 135);
                setSoftKeys((short) 1, (short) 2);
                screen = 108;
                break;
            case 122:
                MenuPanel.showCentered(readString(269), (byte) 1, readString(244), (byte) 0, (short) 125, (short) 102);
                setSoftKeys((short) 1, (short) 2);
                screen = 108;
                break;
            case 123:
                GameMenu.showShopMenu();
                screen = 102;
                break;
            case 124:
                CheatMenu.open();
                setSoftKeys((short) 1, (short) 3);
                break;

            case 127: {
                setSoftKeys((short) 1, (short) 0);

                String rightCode;
                // Key-code properties override soft-key codes 29 and 27 when present. A value that
                // is not a number makes Integer.parseInt throw.
                if ((rightCode = midlet.getAppProperty("Glu-Soft_Right-Key-Code")) != null) {
                    GameEngine.rightSoftKeyCode = Integer.parseInt(rightCode);
                    GameEngine.keyCodes[29] = GameEngine.rightSoftKeyCode;
                }
                String leftCode;
                if ((leftCode = midlet.getAppProperty("Glu-Soft_Left-Key-Code")) != null) {
                    GameEngine.leftSoftKeyCode = Integer.parseInt(leftCode);
                    GameEngine.keyCodes[27] = GameEngine.leftSoftKeyCode;
                }
                break;
            }

            case 128: {
                // With wapType 2 the dialog offers screen 129, which opens the demo URL. Its back
                // target depends on where it was opened: 113 (quit) from 131, 119 from the main
                // menu, otherwise 0.
                if (GameEngine.wapType == 2) {
                    int back = 0;
                    if (screenId == 131) {
                        back = 113;
                    } else if (screenId == 102) {
                        back = 119;
                    }
                    MenuPanel.showCentered("", (byte) 1, new StringBuffer(readString(245)).toString(), (byte) 0,
                            (short) 129, (short) back);
                    setSoftKeys((short) 1, (short) 3);
                    break;
                }
                MenuPanel.showCentered("", (byte) 1, new StringBuffer(readString(314)).toString(), (byte) 0,
                        (short) -1, (short) 102);
                setSoftKeys((short) 0, (short) 3);
                break;
            }

            case 130:

                // With a demo play limit, the demo intro runs setupMidlet again before showing
                // demoText.
                if (GameEngine.demoEnabled && GameEngine.demoPlayLimit > 0) {
                    setupMidlet(midlet);
                }

                MenuPanel.showCentered(readString(274), (byte) 1,
                        GameEngine.demoText,
                        (byte) 0, (short) 110, (short) 102);
                setSoftKeys((short) 1, (short) 2);

                break;

            case 131:
                MenuPanel.showLeft(readString(306), (byte) 1,
                        new StringBuffer().append(readString(273)).append(readString(312)).toString(), (byte) 0,
                        (short) 172, (short) 135);
                // When plays remain, playCounted is cleared so the next play is counted again. The
                // cleared bit (7, 0) is the one screen 125 checks for OPEN mode.
                if (GameEngine.demoPlaysUsed < GameEngine.demoPlayLimit) {
                    GameEngine.playCounted = false;
                }
                SlotTable.set(7, 0, false);
                setSoftKeys((short) 1, (short) 2);
                break;

            case 133:
                MenuPanel.showLeft(readString(45), (byte) 1, readString(46), (byte) 0, (short) 118, (short) -1);
                setSoftKeys((short) 1, (short) 0);
                break;

            case 134:
                MenuPanel.showLeft(readString(47), (byte) 1, readString(48), (byte) 0, (short) 118, (short) -1);
                setSoftKeys((short) 1, (short) 0);
                break;

            case 144: {
                // The screen showing before this dialog becomes its back target. Confirming goes
                // to 131 in the demo and to 135 (unload to menu) otherwise.
                short prev = screenId;
                MenuPanel.showCentered(readString(22), (byte) 1,
                        readString(72), (byte) 0, (short) ((GameEngine.demoEnabled) ? 131 : 135), prev);
                setSoftKeys((short) 1, (short) 2);
                screen = 108;
                break;
            }

            case 145:
                // OPEN mode and mode 0 each show their own intro text first. Other modes prepare
                // the scene and run the entry work of screen 118 directly.
                if (GameController.mode == SlotTable.OPEN) {
                    MenuPanel.showRight(readString(24), (byte) 1, readString(49), (byte) 0, (short) 133, (short) -1);
                    Scene.prepare();
                    setSoftKeys((short) 1, (short) 0);
                    screen = 108;
                    break;
                }
                if (GameController.mode == 0) {
                    MenuPanel.showRight(readString(25), (byte) 1, readString(50), (byte) 0, (short) 134, (short) -1);
                    Scene.prepare();
                    setSoftKeys((short) 1, (short) 0);
                    screen = 108;
                    break;
                }
                Scene.prepare();
                setScreen((short) 118);
                break;

            case 149:
            case 148: {
                // String 301 has {LEVEL} replaced by string 27 for screen 148 or string 28 for
                // screen 149.
                int keyModified = 0;
                switch (screen) {
                    case 148:
                        keyModified = 27;
                        break;
                    case 149:
                        keyModified = 28;
                        break;
                }

                StringBuffer m = new StringBuffer(readString(301));
                WrappedText.replaceAll(m, "{LEVEL}", readString(keyModified));

                MenuPanel.showLeft(readString(302), (byte) 1, m.toString(),
                        (byte) 0, (short) 147, (short) -1);
                setSoftKeys((short) 1, (short) 0);
                screen = 108;

                break;
            }

            case 150: {
                short prev = screenId;
                // The help text is two strings whose key placeholders formatKeyNames replaces,
                // separated by a blank line.
                MenuPanel.showLeft(readString(16), (byte) 1, new StringBuffer()
                        .append(formatKeyNames(instance.readString(6)))
                        .append("\n\n")
                        .append(formatKeyNames(readString(5)))
                        .toString(), (byte) 0, (short) -1, prev);
                setSoftKeys((short) 0, (short) 3);
                screen = 108;
                break;
            }
            case 151: {

                short prev = screenId;
                MenuPanel.showLeft(readString(17), (byte) 1,
                        readString(7),
                        (byte) 0, (short) -1, prev);
                setSoftKeys((short) 0, (short) 3);
                screen = 108;
                break;
            }
            case 152: {
                short prev = screenId;
                StringBuffer list = new StringBuffer(readString(8));
                // {VERSION} is replaced with the MIDlet-Version application property.
                WrappedText.replaceAll(list, "{VERSION}", getMidlet()
                        .getAppProperty("MIDlet-Version"));

                MenuPanel.showLeft(readString(14), (byte) 1,
                        list.toString(),
                        (byte) 0, (short) -1, prev);

                setSoftKeys((short) 0, (short) 3);
                screen = 108;
                break;
            }

            case 153:
                MenuPanel.showCentered(readString(30), (byte) 1, readString(243), (byte) 0, (short) 121, (short) 123);
                setSoftKeys((short) 1, (short) 2);
                screen = 108;
                break;

            case 155:

                MenuPanel.showLeft(readString(258), (byte) 1, readString(259),
                        (byte) 0, (short) 114, (short) -1);
                setSoftKeys((short) 1, (short) 0);
                screen = 108;
                break;
            case 156:
                MenuPanel.showLeft(readString(260), (byte) 1, readString(261),
                        (byte) 0, (short) 114, (short) -1);
                setSoftKeys((short) 1, (short) 0);
                screen = 108;
                break;
            case 157:
                MenuPanel.showLeft(readString(291), (byte) 1, readString(290),
                        (byte) 0, (short) 102, (short) -1);
                setSoftKeys((short) 1, (short) 0);
                screen = 108;
                break;

            case 158: {
                short prev = screenId;
                MenuPanel.showCentered(readString(18), (byte) 1,
                        readString(71), (byte) 0, (short) 113, prev);
                setSoftKeys((short) 1, (short) 2);
                screen = 108;
                break;
            }

            case 159: {
                int textId;
                // Sequence 3 uses text 67 and every other sequence uses text 69.
                if (GameController.sequence == 3) {
                    textId = 67;
                } else {
                    textId = 69;
                }
                MenuPanel.showRight(readString(64), (byte) 1, readString(textId),
                        (byte) 0, (short) 109, (short) -1);
                setSoftKeys((short) 1, (short) 0);
                screen = 108;
                break;
            }

            case 160:
                try {
                    int textId;
                    // Alt mode shows text 68, otherwise 70. In the demo the dialog leads to 131
                    // and 119; otherwise it leads to 120 and -1.
                    if (GameController.isAltMode()) {
                        textId = 68;
                    } else {
                        textId = 70;
                    }
                    int screenAltMode, screenMode;
                    if (GameEngine.demoEnabled) {
                        screenAltMode = 131;
                        screenMode = 119;
                    } else {
                        screenAltMode = 120;
                        screenMode = -1;
                    }

                    MenuPanel.showRight(readString(65), (byte) 1, readString(textId), (byte) 0, (short) screenAltMode, (short) screenMode);
                    setSoftKeys((short) 1, (short) 0);
                    screen = 108;
                } catch (Exception ignored) {
                }
                break;

            case 171: {
                StringBuffer buildInfo;
                // Build information is string 305 followed by a fixed literal on a new line.
                buildInfo = new StringBuffer(new StringBuffer().append(readString(305)).append("\n$Name: TWENTY12_20090913-2133_J $").toString());

                MenuPanel.showLeft(readString(14), (byte) 1, buildInfo.toString(),
                        (byte) 0, (short) -1, (short) 119);
                setSoftKeys((short) 0, (short) 3);
                screen = 108;
                break;
            }

            case 172: {
                // Same choice as screen 128 with left-aligned text. The URL target here is 132,
                // and both branches continue as dialog screen 108.
                if (GameEngine.wapType == 2) {
                    int back = 0;
                    if (screenId == 131) {
                        back = 113;
                    } else if (screenId == 102) {
                        back = 119;
                    }
                    MenuPanel.showLeft("", (byte) 1, new StringBuffer(readString(245)).toString(), (byte) 0,
                            (short) 132, (short) back);
                    setSoftKeys((short) 1, (short) 3);
                } else {
                    MenuPanel.showLeft("", (byte) 1, new StringBuffer(readString(314)).toString(), (byte) 0,
                            (short) -1, (short) 119);
                    setSoftKeys((short) 0, (short) 3);
                }
                screen = 108;
                break;
            }

            default:
                break;
        }
        // Stored last, so a remapped code such as 108 or 102 is what updateFrame and drawFrame see
        // from the next frame on.
        screenId = screen;
    }

    /**
     * Lets other classes in the package request a screen through the private setScreen.
     */
    final void showScreen(short code) {
        setScreen(code);
    }

    /**
     * Paints the current screen. Most branches return after painting their soft keys; screen 118
     * and unknown screens fall out with nothing further drawn.
     */
    public final void drawFrame(Graphics g) {

        switch (screenId) {
            case 101:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (titleImage != null) {
                    // Subtraction binds tighter than the shift, so y = (height - height/5) >> 1:
                    // with height 240, (240 - 48) >> 1 = 96. Anchor 3 centres the image on that
                    // point.
                    g.drawImage(titleImage, centerX, screenHeight - fifthHeight >> 1, 3);
                }
                ScrollBar.paint(g, loadingBarX, loadingBarY);
                return;

            case 102: {
                GameMenu.paintBackground(g);

                if (GameEngine.demoEnabled && screenId != 127) {
                    useFont(normalizeIndex((byte) 2));
                    g.setColor(fontColor((byte) 2));
                    drawString(g, readString(275), centerX, centerY + 10, 17);
                }

                GameMenu.paintMenu(g, GameMenu.menuY);

                paintSoftKeys(g);

                return;
            }

            case 103:
                GameController.paint(g);
                return;

            case 108:
            case 128:
            case 130:
            case 131:
            case 133:
            case 134:
            case 145:
                try {
                    clearBackground(g);
                    MenuPanel.paint(g);
                    paintSoftKeys(g);
                    return;
                } catch (Exception ignored) {
                    return;
                }

            case 109:
                HudRenderer.paint(g);
                paintSoftKeys(g);
                return;

            case 110:
            case 138:
                // The names are redrawn only on the first step or when a full redraw is needed;
                // later frames repaint just the bar.
                if (step == 0 || needsFullRedraw()) {
                    clearBackground(g);
                    useFont(normalizeIndex((byte) 0));
                    g.setColor(fontColor((byte) 0));
                    drawString(g, readString(LevelData.modeNames[GameController.mode]), centerX, modeNameY, 17);
                    useFont(normalizeIndex((byte) 1));
                    g.setColor(fontColor((byte) 1));
                    drawString(g, new StringBuffer(
                            readString(LevelData.levelNames[GameController.level])).toString(), centerX, levelNameY, 17);
                }

                ScrollBar.paint(g, loadingBarX, loadingBarY);
                return;

            case 111:
            case 137:
                RankScreen.paint(g);
                paintSoftKeys(g);
                return;

            case 114:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);

                logo.paint(g, centerX, centerY, 0);
                return;

            case 115:
            case 116:
                clearBackground(g);
                paintSoftKeys(g);
                MenuPanel.paint(g);
                return;

            case 118:
                Scene.render(g);
                paintSoftKeys(g);
                break;

            case 124:
                clearBackground(g);
                CheatMenu.draw(g);
                paintSoftKeys(g);
                GameEngine.drawKeyGrid(g);
                return;

            case 127: {
                clearBackground(g);
                g.setColor(0xff0000);
                // Centres the language list vertically: with height 240, 7 languages and a
                // 16-pixel font, yOffset = (240 - 112) >> 1 = 64. A red bar marks the selected
                // row, for example row 2 at y 96.
                int yOffset = (screenHeight - languageTextIds.length * getFontHeight()) >> 1;
                g.fillRect(0,
                        selectedItem * getFontHeight() + yOffset,
                        screenWidth, getFontHeight());
                for (int i = 0; i < languageTextIds.length; i++) {
                    useFont(normalizeIndex((byte) 0));
                    g.setColor(fontColor((byte) 2));
                    drawString(g, Language.languageNames[(i << 1) + 1], centerX, i * getFontHeight() + yOffset, 17);
                }
                paintSoftKeys(g);
                return;
            }

            case 135:
            case 136:
            case 139:
                if (step == 0 || needsFullRedraw()) {
                    clearBackground(g);
                    useFont(normalizeIndex((byte) 1));
                    g.setColor(fontColor((byte) 1));
                    // The text is placed one and a half menu-item heights above the bar.
                    drawString(g, readString(300), centerX, loadingBarY - ((3 * GameMenu.itemHeight) >> 1), 17);
                }

                ScrollBar.paint(g, loadingBarX, loadingBarY);
                return;

            case 173:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(splashImage, centerX, centerY, 3);
                return;

            default:
                break;
        }
    }

    /**
     * An unchanged request returns without a repaint. When softKeysReversed is set the two codes
     * are stored swapped. Codes 1 to 4 take left frames 2, 4, 0, 6 and right frames 3, 5, 1, 7.
     * Code 0 keeps the old icon, which paintSoftKeys then skips.
     */
    public static void setSoftKeys(short left, short right) {

        if (leftSoftKey == left && rightSoftKey == right) {
            return;
        }
        instance.requestRepaint();

        if (GameEngine.softKeysReversed) {

            leftSoftKey = right;
            rightSoftKey = left;
        } else {
            leftSoftKey = left;
            rightSoftKey = right;
        }

        switch (leftSoftKey) {
            case 1:
                leftIcon = softKeySheet.getFrame(2);
                break;
            case 2:
                leftIcon = softKeySheet.getFrame(4);
                break;
            case 3:
                leftIcon = softKeySheet.getFrame(0);
                break;
            case 4:
                leftIcon = softKeySheet.getFrame(6);
                break;
        }

        switch (rightSoftKey) {
            case 1:
                rightIcon = softKeySheet.getFrame(3);
                break;
            case 2:
                rightIcon = softKeySheet.getFrame(5);
                break;
            case 3:
                rightIcon = softKeySheet.getFrame(1);
                break;
            case 4:
                rightIcon = softKeySheet.getFrame(7);
                break;
        }

    }

    /**
     * Icons are painted at softkeyXOffset in from each side at y = screenHeight, so each frame's
     * own drawing sets how it sits against the bottom edge.
     */
    public static void paintSoftKeys(Graphics g) {
        if (leftSoftKey != 0) {
            leftIcon.paint(g, GameEngine.softkeyXOffset,
                    screenHeight,
                    0);
        }
        if (rightSoftKey != 0) {
            rightIcon.paint(g, (screenWidth - GameEngine.softkeyXOffset),
                    screenHeight,
                    0);

        }
    }

    /**
     * Only a width of 320 or a height of 240 is accepted: 320x240 and 240x240 pass, 240x320 does
     * not. A rejected size marks the game unsupported and runs the pause path (state 1). In both
     * cases sizing and metrics are then refreshed.
     */
    public final void sizeChanged(int w, int h) {

        if (w == 320 || h == 240) {
            sizeMessage = null;
            sizeUnsupported = false;
            setState(2);
            if (screenId == 102) {
                playTrack(0);
            }
        } else {
            sizeUnsupported = true;
            onStateChange(1);
        }

        applySize(w, h);

        initMetrics();

        // The language picker is set up again for the new size, which also re-reads the soft-key
        // code properties.
        if (screenId == 127) {
            setScreen((short) 127);
        }
    }

    /**
     * With a 320x240 canvas: centerX 160, tenthWidth 32, centerY 120, fifthHeight 48.
     */
    private void initMetrics() {
        screenWidth = (short) getCanvasWidth();
        centerX = (short) (screenWidth >> 1);
        tenthWidth = (short) (screenWidth / 10);
        screenHeight = (short) getCanvasHeight();
        centerY = (short) (screenHeight >> 1);
        fifthHeight = (short) (screenHeight / 5);
    }

    /**
     * One unload step per call: steps 0 to 5 release play resources, 6 loads menu sounds, and 7
     * re-initialises the menu and resets the loader. Step 8 holds until 2000 ms have passed by
     * undoing the caller's increment. Step 9 restores the 250 ms frame cap and moves to the next
     * screen.
     */
    private void unloadLevelStep(short index, short next) {
        switch (index) {
            case 0:
                Battlefield.reset();
                return;

            case 1:
                Stage.unloadStage();
                return;

            case 2:
                GameController.releaseLayers();
                return;

            case 3:
                MapRenderer.releaseAll();
                return;

            case 4:
                Hud.release();
                return;

            case 5:
                MessageBox.clear();
                return;

            case 6:
                loadSounds(true);
                return;

            case 7:
                GameMenu.init();
                ResourceLoader.reset();
                return;

            case 8:
                if (elapsed < 2000) {
                    step--;
                    return;
                }
                break;
            case 9:
                setMaxFrameTime(250);
                setScreen(next);
                break;
        }
    }

    public static boolean hasSavedGame() {
        // A saved game exists when the level slot is not EMPTY; resetState sets it back to EMPTY.
        return SlotTable.values[0][0] != SlotTable.EMPTY;
    }

    /**
     * Every slot is released first. The menu set loads only slot 0, which playTrack(0) requests;
     * the play set fills slots 1 to 6.
     */
    public static void loadSounds(boolean menu) {
        musicPlayer.release(-1);
        if (menu) {
            musicPlayer.load(0, 6147, -1, 0);
            return;
        }

        musicPlayer.load(1, 6149, 1, 0);
        musicPlayer.load(2, 6146, 1, 0);
        musicPlayer.load(5, 6144, -1, 0);
        musicPlayer.load(3, 6148, -1, 0);
        musicPlayer.load(4, 6145, -1, 0);
        musicPlayer.load(6, 6150, -1, 0);
    }

    /**
     * After flipping the setting, the remembered track is requested again; playTrack returns early
     * when music is now off.
     */
    public static void toggleMusic() {
        musicOn = !musicOn;
        musicPlayer.setEnabled(musicOn);

        playTrack(trackId);
    }

    /**
     * -1 means no music resume is pending; onStateChange(5) arms it with 500.
     */
    private static int timeoutMs = -1;

    public static void playTrack(int track) {

        // The track is recorded before the checks, so a track asked for while muted or paused
        // starts later through toggleMusic or the resume timer.
        trackId = track;
        if (track == -1) {
            return;
        }

        // No playback while muted, or while play (screen 103) is paused.
        if (!musicOn || GameController.paused && screenId == 103) {
            return;
        }

        musicPlayer.stopPlayback();

        if (!musicPlayer.isPlaying(track)) {
            musicPlayer.request(track);
        }

    }

    public static void stopTrack() {
        musicPlayer.stopPlayback();
    }

    public final void confirmNewGame() {
        // Outside the demo, an existing save asks for confirmation first (122, which leads to
        // 125). Otherwise the mode start (125) runs directly.
        setScreen((short) (!GameEngine.demoEnabled && hasSavedGame() ? 122 : 125));
    }

    private void resetGame() {

        // Builds a fresh table marked with the signature, sets the start values and writes it. A
        // failed write sets saveFailed for loading step 19.
        SlotTable.allocate(expectedHeader);
        SlotTable.values[1][0] = 0;
        SlotTable.flags[0][0] = SlotTable.OPEN;
        SlotTable.values[6][0] = 0;

        saveGame();
    }

    /**
     * Clears the level and mode slots in memory only; nothing is saved here.
     */
    public static void resetState() {
        SlotTable.values[0][0] = SlotTable.EMPTY;

        SlotTable.values[1][0] = 0;
        SlotTable.flags[1][0] = SlotTable.EMPTY;

    }

    public final void saveGame() {
        // Only a failed write is recorded; success leaves an earlier failure flag unchanged.
        if (!(GameEngine.saveRecord(0, SlotTable.serialize()))) {
            saveFailed = true;
        }
    }

    public static void clearBackground(Graphics g) {
        g.setColor(0x101821);
        g.fillRect(0, 0, screenWidth, screenHeight);

    }

    public static void drawShade(Graphics g, int x, int y, int width, int height, int x_2, int alpha) {
        g.setColor(0);
        // Fills a width by height area from the origin in black at the given alpha through
        // GameEngine.fillTranslucent.
        GameEngine.fillTranslucent(g, 0, 0, width, height, alpha);
    }

    /**
     * Scales full by value/total in 1/128 steps, with the fraction clamped to 0..128. For value
     * 30, total 60 and full 100: delta = 3840 / 60 = 64, and 100 * 64 >> 7 = 50. A total of 0
     * gives full for a positive value and 0 otherwise.
     */
    public static int scaleLength(int value, int full, int total) {

        if (total == 0) {
            return value > 0 ? full : 0;
        }
        int delta = Math.min(128, (value << 7) / total);

        if (delta < 0) {
            delta = 0;
        }

        return (full * delta >> 7);

    }

    /**
     * Modes 2 and 3 size the cell or tile tables from the tileset's tile count. In modes 4 and 5,
     * subMode 4 keeps the first layout tile size it sees. subMode 5 loads the tile image once and
     * sets the cell size once, with half sizes and their squares: a 16-pixel width gives 8 and 64.
     */
    public final void onTileset(int tileCount, int imageId, int tileWidth, int tileHeight) {
        switch (MapBuilder.mode) {
            case 2:
                LevelData.allocateCells(tileCount);
                return;

            case 3:
                LevelData.allocateTiles(tileCount);
                return;

            case 4:
            case 5:

                switch (MapBuilder.subMode) {

                    case 4:
                        if (MapBuilder.layoutTileWidth != 0 && MapBuilder.layoutTileHeight != 0) {
                            return;
                        }
                        MapBuilder.layoutTileWidth = (byte) tileWidth;
                        MapBuilder.layoutTileHeight = (byte) tileHeight;
                        return;

                    case 5:

                        if (MapRenderer.tileImage == null) {
                            MapRenderer.tileImage = ResourceLoader.loadImage(imageId);
                        }

                        if (Battlefield.cellWidth != 0 && Battlefield.cellHeight != 0) {
                            return;
                        }

                        Battlefield.cellWidth = tileWidth;
                        Battlefield.halfWidthSq = (Battlefield.halfCellWidth = (tileWidth >> 1)) * Battlefield.halfCellWidth;

                        Battlefield.cellHeight = tileHeight;
                        Battlefield.halfHeightSq = (Battlefield.halfCellHeight = (tileHeight >> 1)) * Battlefield.halfCellHeight;
                        return;

                    default:
                        return;
                }

            default:
                break;
        }

    }

    /**
     * Record ids in the map data start at 1, so they are stored 0-based. Mode 2 reads only tag 1
     * and mode 3 reads only tag 2.
     */
    public final void onTile(int tag, int id) {
        switch (MapBuilder.mode) {
            case 2:
                switch (tag) {
                    case 1:
                        LevelData.readCellRecord(id - 1);
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                switch (tag) {
                    case 2:
                        LevelData.readTileRecord(id - 1);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Mode 4 first sets a one-sector layout with three item slots, then falls into the mode 5
     * handling. There subMode 4 resizes everything to width times height sectors, and subMode 5
     * builds the battlefield grid once until Battlefield.active is cleared.
     */
    public final void onMapSize(int width, int height) {
        switch (MapBuilder.mode) {
            case 4:

                MapBuilder.stride = 1;
                MapBuilder.rows = 1;
                MapBuilder.sectorCount = 1;

                MapBuilder.pieceMap = new byte[1];

                Battlefield.piecesLeft = new byte[MapBuilder.sectorCount * 3];
                Battlefield.holderCells = new int[MapBuilder.sectorCount * 3];

            case 5:

                switch (MapBuilder.subMode) {
                    case 4:
                        MapBuilder.stride = (byte) width;
                        MapBuilder.rows = (byte) height;
                        // Sector count is the layout's width times height; piece counters and
                        // holder cells get three slots per sector.
                        MapBuilder.pieceMap = new byte[MapBuilder.sectorCount = (byte) (width * height)];

                        Battlefield.piecesLeft = new byte[MapBuilder.sectorCount * 3];
                        Battlefield.holderCells = new int[MapBuilder.sectorCount * 3];

                        Battlefield.visited = new boolean[MapBuilder.sectorCount];
                        Battlefield.timeBonuses = new int[MapBuilder.sectorCount];
                        Battlefield.loreLeft = new boolean[MapBuilder.sectorCount];
                        Battlefield.markerCells = new int[MapBuilder.sectorCount];

                        // Sectors start with no lore left and marker -1, meaning no marker cell.
                        for (int index = 0; index < Battlefield.visited.length; index++) {
                            Battlefield.loreLeft[index] = false;
                            Battlefield.markerCells[index] = -1;
                        }
                        return;
                    case 5:

                        if (!Battlefield.active) {
                            MapBuilder.cellW = (byte) width;
                            MapBuilder.cellH = (byte) height;

                            // The field is cells per sector times sectors: 10x8 cells in a 3x2
                            // layout gives 30x16 = 480 cells.
                            Battlefield.cols = width * MapBuilder.stride;
                            Battlefield.rows = height * MapBuilder.rows;
                            int size = Battlefield.areaSize = Battlefield.cols * Battlefield.rows;
                            Battlefield.active = true;

                            Battlefield.backgroundTiles = new short[size];
                            Battlefield.health = new short[size];
                            Battlefield.spriteCount = 0;

                            Battlefield.cellKinds = new byte[size];
                            Battlefield.damageStates = new byte[size];
                            Battlefield.itemKinds = new byte[size];

                            Battlefield.spriteSlots = new short[size];
                            Battlefield.blocked = new boolean[size];

                            // Sentinels used by the object callbacks: -2 marks no cell kind or
                            // item, and -5 marks a free sprite slot that onObject may claim.
                            for (int index = 0; index < Battlefield.spriteSlots.length; index++) {
                                Battlefield.cellKinds[index] = -2;
                                Battlefield.damageStates[index] = 0;
                                Battlefield.itemKinds[index] = -2;
                                Battlefield.spriteSlots[index] = -5;
                                Battlefield.blocked[index] = false;
                            }
                            Battlefield.pendingWarning = true;

                            // Hint and message flags are restored from bits of save row 4, so
                            // hints already shown stay hidden in later levels.
                            Battlefield.hintA = SlotTable.isSet(4, 1);
                            Battlefield.hintI = SlotTable.isSet(4, 7);
                            Battlefield.hintB = SlotTable.isSet(4, 2);
                            Battlefield.hintH = SlotTable.isSet(4, 4);
                            Battlefield.hintG = SlotTable.isSet(4, 5);
                            Battlefield.hintE = SlotTable.isSet(4, 8);
                            Battlefield.hintD = SlotTable.isSet(4, 0);
                            Battlefield.hintF = SlotTable.isSet(4, 9);
                            Battlefield.tutorialShown = SlotTable.isSet(4, 12);
                            Battlefield.tooWeakShown = SlotTable.isSet(4, 10);
                            Battlefield.strongEnoughShown = SlotTable.isSet(4, 11);
                            Battlefield.hintC = SlotTable.isSet(4, 15);

                            GameScore.victoryShown = GameController.isAltMode()
                                    ? SlotTable.isSet(4, 13)
                                    : SlotTable.isSet(4, 14);

                            // Map pixel size is the cell grid times the cell size set in
                            // onTileset.
                            Battlefield.mapPixelW = Battlefield.cols * Battlefield.cellWidth;
                            Battlefield.mapPixelH = Battlefield.rows * Battlefield.cellHeight;

                        }
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    public final void onMapCell(int x, int y, int id) {
        switch (MapBuilder.mode) {
            case 4:
            case 5:
                switch (MapBuilder.subMode) {
                    case 4:
                        // Layout piece ids are 1-based in the data and stored 0-based by sector
                        // index.
                        MapBuilder.pieceMap[MapBuilder.toIndex(x, y, MapBuilder.stride)] = (byte) (id - 1);
                        return;
                    case 5: {
                        // The cell position is offset by the sector under MapBuilder's cursor, so
                        // each sector's map lands in its own part of the field.
                        int index = MapBuilder.cellIndex((byte) x, (byte) y, MapBuilder.cursorY, MapBuilder.cursorX);

                        Battlefield.backgroundTiles[index] = (short) id;

                        return;
                    }
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Each object reads extra fields from the bit stream according to its id. In subMode 4 pixel
     * positions are divided by the layout tile size into sector indexes. Id 9 records the start
     * sector and then falls into id 6, so the start sector is also added to the claimed list up to
     * its length.
     */
    public final void onObject(int id, int x, int y) {
        switch (MapBuilder.mode) {
            case 4:
            case 5:
                switch (MapBuilder.subMode) {
                    case 4:

                        switch (id) {
                            case 5: {
                                byte stageIndex = (byte) readBits(3);
                                MapBuilder.endCell[0] = (byte) MapBuilder.toIndex(MapBuilder.quotient(x, MapBuilder.layoutTileWidth),
                                        MapBuilder.quotient(y, MapBuilder.layoutTileHeight), MapBuilder.stride);
                                MapBuilder.endCell[1] = stageIndex;
                                return;
                            }
                            case 9: {
                                byte stageIndex = (byte) readBits(3);
                                MapBuilder.startCell[0] = (byte) MapBuilder.toIndex(MapBuilder.quotient(x, MapBuilder.layoutTileWidth),
                                        MapBuilder.quotient(y, MapBuilder.layoutTileHeight), MapBuilder.stride);
                                MapBuilder.startCell[1] = stageIndex;
                            }
                            case 6:
                                if (MapBuilder.started < MapBuilder.claimedCells.length) {
                                    MapBuilder.claimedCells[MapBuilder.started] = (byte) MapBuilder.toIndex(
                                            MapBuilder.quotient(x, MapBuilder.layoutTileWidth),
                                            MapBuilder.quotient(y, MapBuilder.layoutTileHeight), MapBuilder.stride);
                                    MapBuilder.started++;
                                }
                                break;
                            default:
                                break;
                        }
                        return;

                    case 5: {
                        // anchoredSlot is the sector index of the cursor; piece counters, holders
                        // and lore flags are kept per sector.
                        byte cellX = (byte) MapBuilder.quotient(x, Battlefield.cellWidth);
                        byte cellY = (byte) MapBuilder.quotient(y, Battlefield.cellHeight);
                        short index = (short) MapBuilder.cellIndex(cellX, cellY, MapBuilder.cursorY, MapBuilder.cursorX);
                        byte anchoredSlot = (byte) MapBuilder.toIndex(MapBuilder.cursorY, MapBuilder.cursorX, MapBuilder.stride);

                        switch (id) {
                            case 0: {
                                // Blocked runs from four 8-bit lengths: up marks cells 1..up
                                // above, down marks the object's own cell and down - 1 below, left
                                // marks 1..left to the left, right marks the own cell and right -
                                // 1 to the right. With up 2 and down 1, rows y-2, y-1 and y are
                                // blocked.
                                int up = readBits(8);
                                int down = readBits(8);
                                int left = readBits(8);
                                int right = readBits(8);
                                readBit();
                                for (byte distance = 1; distance < up + 1; distance++) {
                                    Battlefield.blocked[MapBuilder.cellIndex(cellX, (byte) (cellY - distance), MapBuilder.cursorY, MapBuilder.cursorX)] = true;
                                }
                                for (byte distance = 0; distance < down; distance++) {
                                    Battlefield.blocked[MapBuilder.cellIndex(cellX, (byte) (cellY + distance), MapBuilder.cursorY, MapBuilder.cursorX)] = true;
                                }
                                for (byte distance = 1; distance < left + 1; distance++) {
                                    Battlefield.blocked[MapBuilder.cellIndex((byte) (cellX - distance), cellY, MapBuilder.cursorY, MapBuilder.cursorX)] = true;
                                }
                                for (byte distance = 0; distance < right; distance++) {
                                    Battlefield.blocked[MapBuilder.cellIndex((byte) (cellX + distance), cellY, MapBuilder.cursorY, MapBuilder.cursorX)] = true;
                                }
                                return;
                            }
                            case 3: {
                                // Building type is 5 bits reduced to 0..20. Only a free cell takes
                                // a building: it gets that type's full health and its cost is
                                // added to pendingScore.
                                byte type = (byte) (readBits(5) % 21);
                                if (Battlefield.spriteSlots[index] == -5) {
                                    Battlefield.spriteSlots[index] = -2;
                                    Battlefield.cellKinds[index] = type;
                                    Battlefield.health[index] = LevelData.maxHealth[Battlefield.cellKinds[index]];
                                    MapBuilder.pendingScore += LevelData.costs[type];
                                    // Mark the remaining cells covered by a multi-cell object
                                    for (int row = 0; row < LevelData.tileSpans[(Battlefield.cellKinds[index] << 1) + 1]; row++) {
                                        for (int col = 0; col < LevelData.tileSpans[Battlefield.cellKinds[index] << 1]; col++) {
                                            if (row > 0 || col > 0) {
                                                int cell = index + (col + row * Battlefield.cols);
                                                if (Battlefield.spriteSlots[cell] == -5) {
                                                    Battlefield.spriteSlots[cell] = -3;
                                                    Battlefield.cellKinds[cell] = Battlefield.cellKinds[index];
                                                }
                                            }
                                        }
                                    }
                                    Battlefield.spriteCount++;
                                    return;
                                }
                                break;
                            }
                            case 5: {
                                int stageIndex = readBits(3);
                                if (GameController.isAltMode()) {
                                    // In alt mode the end marker matching the recorded end sector
                                    // and stage gets kind 25, with kinds 25 to 34 around it. The
                                    // row above runs from index-cols-1 to index-cols+1, then left
                                    // and right neighbours, then the row below from index+cols-1
                                    // to index+cols+1. Indexes outside the array are skipped.
                                    if (anchoredSlot == MapBuilder.endCell[0] && stageIndex == MapBuilder.endCell[1]) {
                                        Battlefield.itemKinds[index] = 25;
                                        int above;
                                        if ((above = index - Battlefield.cols - 1) >= 0) {
                                            Battlefield.itemKinds[above++] = 31;
                                            Battlefield.itemKinds[above++] = 29;
                                            Battlefield.itemKinds[above] = 32;
                                        }
                                        int leftCell;
                                        if ((leftCell = index - 1) >= 0) {
                                            Battlefield.itemKinds[leftCell] = 27;
                                        }
                                        int rightCell;
                                        if ((rightCell = index + 1) < Battlefield.itemKinds.length) {
                                            Battlefield.itemKinds[rightCell] = 28;
                                        }
                                        int below;
                                        if ((below = index + Battlefield.cols - 1) < Battlefield.itemKinds.length) {
                                            Battlefield.itemKinds[below++] = 33;
                                        }
                                        if (below < Battlefield.itemKinds.length) {
                                            Battlefield.itemKinds[below++] = 30;
                                        }
                                        if (below < Battlefield.itemKinds.length) {
                                            Battlefield.itemKinds[below] = 34;
                                        }
                                    }
                                    if (Battlefield.spriteSlots[index] == -5 && Battlefield.itemKinds[index] != -2) {
                                        return;
                                    }
                                }
                                break;
                            }
                            case 6:
                                // Artifacts are placed only when MapBuilder has a found value and
                                // the cell is free. The artifact index is kept in the health array
                                // and the sector is flagged as still holding lore.
                                if (MapBuilder.found && Battlefield.spriteSlots[index] == -5) {
                                    Battlefield.itemKinds[index] = MapBuilder.currentValue;
                                    Battlefield.health[index] = (short) MapBuilder.lastIndex;
                                    Battlefield.spriteSlots[index] = -4;
                                    Battlefield.loreLeft[anchoredSlot] = true;
                                    GameScore.artifactsTotal++;
                                    Battlefield.spriteCount++;
                                }
                                break;
                            case 7: {
                                // An item carries a 5-bit kind, a 3-bit owner stage and alt-only
                                // and normal-only flags.
                                byte kind = (byte) readBits(5);
                                byte owner = (byte) readBits(3);
                                boolean altOnly = readBit();
                                boolean normalOnly = readBit();
                                if (anchoredSlot == MapBuilder.startCell[0] && owner == MapBuilder.startCell[1]
                                        || anchoredSlot == MapBuilder.endCell[0] && owner == MapBuilder.endCell[1]
                                        || (!GameController.isAltMode() || !altOnly) && (GameController.isAltMode() || !normalOnly)
                                        || Battlefield.spriteSlots[index] != -5) {
                                    break;
                                }
                                // In OPEN mode, kinds not coded OPEN or costing more than the
                                // current level become kind 4. So do SOLVED-coded kinds in LOCKED
                                // mode.
                                if (GameController.mode == SlotTable.OPEN
                                        && (ActionExecutor.kindCodes[kind] != SlotTable.OPEN || ActionExecutor.levelCosts[kind] > GameController.level)
                                        || GameController.mode == SlotTable.LOCKED && ActionExecutor.kindCodes[kind] == SlotTable.SOLVED) {
                                    kind = 4;
                                } else {
                                    // Pieces count three per sector: kind 5 uses offset 0, kind 6
                                    // offset 1, and kind 7 sets 1 and falls into the increment,
                                    // giving 2. The health array stores the counter slot for the
                                    // item.
                                    short offset = 0;
                                    switch (kind) {
                                        case 5:
                                            Battlefield.piecesLeft[anchoredSlot * 3 + offset]++;
                                            Battlefield.health[index] = (short) (anchoredSlot * 3 + offset);
                                            break;
                                        case 7:
                                            offset = 1;
                                        case 6:
                                            offset++;
                                            Battlefield.piecesLeft[anchoredSlot * 3 + offset]++;
                                            Battlefield.health[index] = (short) (anchoredSlot * 3 + offset);
                                            break;
                                        // Holder kinds are folded into 12, 13 and 14, and each
                                        // records its cell in the sector's matching holder slot.
                                        case 9:
                                        case 12:
                                            Battlefield.holderCells[anchoredSlot * 3] = index;
                                            Battlefield.health[index] = (short) (anchoredSlot * 3);
                                            kind = 12;
                                            break;
                                        case 10:
                                        case 13:
                                            Battlefield.holderCells[anchoredSlot * 3 + 1] = index;
                                            Battlefield.health[index] = (short) (anchoredSlot * 3 + 1);
                                            kind = 13;
                                            break;
                                        case 11:
                                        case 14:
                                            Battlefield.holderCells[anchoredSlot * 3 + 2] = index;
                                            Battlefield.health[index] = (short) (anchoredSlot * 3 + 2);
                                            kind = 14;
                                            break;
                                        case 15:
                                            Battlefield.health[index] = 1000;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                Battlefield.spriteSlots[index] = -4;
                                Battlefield.spriteCount++;
                                // Collection totals are counted by the final kind's category:
                                // pieces, crystals, gems or bonuses.
                                switch (ActionExecutor.kindIndex[kind]) {
                                    case 1:
                                        GameScore.piecesTotal++;
                                        break;
                                    case 2:
                                        GameScore.crystalsTotal++;
                                        break;
                                    case 3:
                                        GameScore.gemsTotal++;
                                        break;
                                    case 4:
                                        GameScore.bonusesTotal++;
                                        break;
                                    default:
                                        break;
                                }
                                Battlefield.itemKinds[index] = kind;
                                return;
                            }
                            case 9: {
                                int stageIndex = readBits(3);
                                // The player starts at the centre of the matching start cell:
                                // index 45 with 30 columns is column 15, row 1, so a 16-pixel cell
                                // gives x = 240 + 8 = 248.
                                if (anchoredSlot == MapBuilder.startCell[0] && stageIndex == MapBuilder.startCell[1]) {
                                    Player.startX = index % Battlefield.cols * Battlefield.cellWidth + Battlefield.halfCellWidth;
                                    Player.startY = index / Battlefield.cols * Battlefield.cellHeight + Battlefield.halfCellHeight;
                                    return;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;

            default:
                break;
        }

    }

    /**
     * Direction placeholders become the digit keys 4, 6, 2 and 8. OK and soft-key placeholders
     * come from strings 315, 317 and 318, and the two soft labels are exchanged when soft keys are
     * reversed.
     */
    public static String formatKeyNames(String subject) {

        StringBuffer formatText;

        WrappedText.replaceAll(formatText = new StringBuffer(subject),
                "{KEY_LEFT}", "4");
        WrappedText.replaceAll(formatText, "{KEY_RIGHT}", "6");
        WrappedText.replaceAll(formatText, "{KEY_UP}", "2");
        WrappedText.replaceAll(formatText, "{KEY_DOWN}", "8");

        WrappedText.replaceAll(formatText, "{KEY_OK}", instance.readString(315));
        if (GameEngine.softKeysReversed) {
            WrappedText.replaceAll(formatText, "{KEY_SOFT_LEFT}", instance.readString(318));
            WrappedText.replaceAll(formatText, "{KEY_SOFT_RIGHT}", instance.readString(317));
        } else {
            WrappedText.replaceAll(formatText, "{KEY_SOFT_LEFT}", instance.readString(317));
            WrappedText.replaceAll(formatText, "{KEY_SOFT_RIGHT}", instance.readString(318));
        }

        return new String(formatText);
    }

    /**
     * Resets the sprite's position and sets its current model index again to start its animation
     * over.
     */
    public static void restartAnimation(AnimatedSprite sprite) {
        sprite.setX(0);
        sprite.setY(0);
        sprite.setModelIndex(sprite.getModelIndex());
    }

    /**
     * A sprite with no loops left starts over; otherwise it advances by delta.
     */
    public static void advanceOrRestart(AnimatedSprite sprite, int delta) {
        if (sprite.getLoopsLeft() == 0) {
            restartAnimation(sprite);
        } else {
            sprite.advance(delta);
        }
    }

    /**
     * Ids 0 to 5 select a layer font from the module that owns it, and 7 switches to the engine
     * font with selectFont(0). Any other id leaves the current font unchanged.
     */
    public final void useFont(byte id) {

        if (id == 5) {
            setFont(GameMenu.titleFontParts);
        }
        if (id == 4) {
            setFont(Hud.font);
        }
        if (id == 1) {
            setFont(GameMenu.fontParts);
        }
        if (id == 2) {
            setFont(GameMenu.greyFontParts);
        }
        if (id == 3) {
            setFont(GameController.font);
        }
        if (id == 0) {
            setFont(defaultFont);
        }
        if (id == 7) {
            selectFont(0);
        }
    }

    public static byte normalizeIndex(byte font) {
        // Only 6 is mapped to 0; every other value is returned unchanged.
        if (font != 5 && font != 4 && font != 1 && font != 2 && font != 3 && font == 6) {
            font = 0;
        }
        return font;
    }

    public static int fontColor(byte font) {
        // Font 2 (grey) draws in grey and every other font in white.
        return (font == 2) ? 0x9D9D9D : 0xffffff;
    }

}
