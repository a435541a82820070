/*
 * Runs a one-line carousel menu: init loads the fonts, menu art and title art, initMenus builds
 * the option lists and their labels, and one currentMenu at a time shows its selected option as
 * centred text between arrows over an animated background. A small state machine drives it:
 * setState fixes the clip strip and slide endpoints, tick advances stateTimer and chains states,
 * paintMenu interpolates the slide from them, and handleInput starts or cuts short transitions.
 * Choosing an option plays the shrink animation, and only then does tick act on the stored key.
 * init and initMenus must run before any show method, tick or paint.
 */
import javax.microedition.lcdui.Graphics;

public final class GameMenu
{	
    /**
     * fontParts and greyFontParts survive releaseResources, unlike the title font and menu art, so
     * other code can still use them afterwards.
     */
    static Layer fontParts[];
    static Layer greyFontParts[];
    static Layer titleFontParts[];
    private static Layer menuParts[];
    private static SpriteSheet menuSheet;
    private static AnimatedSprite animA, animB, animC, animD;
    private static Layer titleParts[];
    private static SpriteSheet titleSheet;
    private static AnimatedSprite titleAnim;
    private static short menuOffset;
    private static short titleY;
    static short menuY;
    static byte selectedSlot;
    /**
     * Filled by the title animation's countPrimitives; only element 1 is read, to compute titleY.
     */
    private static int bounds[] = new int[5];
    private static int hintCounter;
    static final byte digitKeys[] = { 16, 17, 18, 19, 20, 21, 22, 23, 24, 25 };
    /**
     * One of the NORMAL..ANIM_POPUP codes; written only by setState, so the clip and slide fields
     * match it.
     */
    private static short state;
    static int savedClip[] = new int[4];
    /**
     * Option key, or nextAction, that tick acts on once the ANIM_POPUP time is over.
     */
    private static short pendingAction;
    private static String currentText;
    /**
     * Clip strip for the menu text: clipY and clipHeight are relative to the y given to paintMenu,
     * while clipX and clipWidth are absolute.
     */
    private static short clipY, clipHeight, clipX, clipWidth;
    /**
     * Width of currentText in font 1 plus one pixel, and the x that centres that width; both are
     * measured in setState.
     */
    private static short textStartX, textWidth;
    private static short stateTimer;
    /**
     * Horizontal text offsets at the start and end of a slide; paintMenu blends between them by
     * stateTimer.
     */
    private static short moveStart, moveEnd;
    private static short hiddenY, shownY;
    private static short blinkCounter;
    /**
     * Text ids indexed by option key, where 0 gives an empty label; updateTitle indexes labels by
     * key, so every key used by a menu must be below 34.
     */
    private static short textIds[] = { 0, 10, 11, 12, 13, 14, 18, 0, 21, 22, 0, 24, 25, 0, 26, 27, 28, 29, 16, 17, 30, 252, 253, 254, 255, 256, 257, 32, 31, 271, 270, 24, 25, 0 };
    private static String labels[];
    private static OptionList mainMenu;
    private static OptionList shopMenu;
    public static OptionList titleMenu;
    private static OptionList optionsMenu;
    private static OptionList promptMenu;
    private static OptionList colorMenu;
    public static OptionList currentMenu;
    public static OptionList confirmMenu;
    /**
     * Action run when a back key (codes 15, 4 or 29) is pressed; each menu switch sets it.
     */
    private static short nextAction;
    /**
     * When true, the option text keeps font 1 and never gets the disabled suffix, whatever the
     * option's enabled flag.
     */
    private static boolean confirmMode;
    static final short CONFIRM_TRUE = 31;
    static final short CONFIRM_FALSE = 32;
    static short itemHeight;
    static final short CLIP_LEFT = 30;
    static final byte NORMAL = 0;
    static final byte MOV_DOWN = 1;
    static final byte MOV_UP = 2;
    static final byte MOV_FROM_DOWN = 3;
    static final byte MOV_FROM_UP = 4;
    static final byte ANIM_TITLE = 5;
    static final byte ANIM_POPUP = 6;
    static final short MENU_APPEAR = 180;
    static final short MENU_DISAPPEAR = 200;

    public static void init()
    {
	    // Only the fontParts load depends on this test; every following line runs on each call.
	    if (fontParts == null && greyFontParts == null)
		    fontParts = ResourceLoader.loadLayers(1025);
		// Same layer data as fontParts, with the bytes of resource 1034 passed as replacement
		// image data.
		greyFontParts = ResourceLoader.loadLayersWith(1025, ResourceLoader.getBytes(1034));
		titleFontParts = ResourceLoader.loadLayers(1026);
		menuParts = ResourceLoader.loadLayers(2057);
		menuSheet = ResourceLoader.loadSheet(2051);
		menuSheet.setParts(menuParts);
		titleParts = ResourceLoader.loadLayers(2058);
		titleSheet = ResourceLoader.loadSheet(2052);
		titleSheet.setParts(titleParts);
		titleAnim = new AnimatedSprite();
		titleAnim.setModel(titleSheet);
		titleAnim.setModelIndex(0);
		animA = new AnimatedSprite(menuSheet);
		animA.setModelIndex(1);
		animB = new AnimatedSprite(menuSheet);
		animB.setModelIndex(2);
		animC = new AnimatedSprite(menuSheet);
		animC.setModelIndex(3);
		animD = new AnimatedSprite(menuSheet);
		animD.setModelIndex(4);
		menuOffset = (short)(GameScreen.fifthHeight);
		GameScreen.instance.useFont(GameScreen.normalizeIndex((byte)1));
		itemHeight = (short)GameScreen.instance.getFontHeight();
		// The text line sits 1.25 item heights above the cursor area; e.g. screenHeight 320,
		// cursorHeight 20 and itemHeight 16 give 320 - 20 - 20 = 280.
		menuY = (short)(GameScreen.screenHeight - GameScreen.cursorHeight - ((5 * itemHeight) >> 2));
		titleAnim.countPrimitives(bounds);
		titleY = (short)(menuOffset + bounds[1]);
		hintCounter = 0;
		// With itemHeight 16 the strip starts at y - 8 and is 20 pixels tall, so it begins exactly
		// at the top of the text, which paintMenu draws at y - itemHeight / 2.
		hiddenY = (short)(-itemHeight >> 1);
		shownY = (short)((5 * itemHeight) >> 2);
    }
    
    /**
     * After this, paintBackground, animateBackground and refresh(true) need init again; the two
     * body fonts are kept.
     */
    public static void releaseResources()
    {
        titleFontParts = null;
		menuParts = null;
		menuSheet = null;
		titleParts = null;
		titleSheet = null;
		titleAnim = null;
		animA = null;
		animB = null;
		animC = null;
		animD = null;
    }
    
    /**
     * Each menu is built from parallel arrays, the first listing option keys; those keys index
     * labels and choose the branch tick takes when the option is picked. Labels are read once here
     * through GameScreen.instance.
     */
    public static void initMenus()
    {
        mainMenu = new OptionList(new short[] { 1, 2, 30, 29, 28, 17, 3, 4, 5, 6 }, new short[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 }, new short[] { 3, 3, 3, 3, 3, 3, 3, 3, 3, 3 }, new boolean[] { true, true, false, false, false, true, true, true, true, true }, new boolean[] { true, true, true, true, true, true, true, true, true, true }, (short)1);
        shopMenu = new OptionList(new short[] { 7, 20 }, new short[] { 4, 1 }, new short[] { 3, 3 }, new boolean[] { false, true }, new boolean[] { true, true }, (short)20);
        shopMenu.setShown((short)7, true);
        shopMenu.select((short)7);
        titleMenu = new OptionList(new short[] { 18, 19 }, new short[] { 1, 1 }, new short[] { 3, 3 }, new boolean[] { true, true }, new boolean[] { true, true }, (short)18);
        optionsMenu = new OptionList(new short[] { 8, 7, 4, 9, 6 }, new short[] { 1, 4, 1, 1, 1 }, new short[] { 3, 3, 3, 3, 3 }, new boolean[] { true, true, true, true, true }, new boolean[] { true, true, true, true, true }, (short)8);
        optionsMenu.setShown((short)7, true);
        promptMenu = new OptionList(new short[] { 11, 12 }, new short[] { 1, 1 }, new short[] { 3, 3 }, new boolean[] { true, true }, new boolean[] { true, true }, (short)11);
        colorMenu = new OptionList(new short[] { 14, 15, 16 }, new short[] { 1, 1, 1 }, new short[] { 3, 3, 3 }, new boolean[] { true, true, true }, new boolean[] { true, true, false }, (short)14);
        confirmMenu = new OptionList(new short[] { CONFIRM_TRUE, CONFIRM_FALSE }, new short[] { 0, 0 }, new short[] { 3, 3 }, new boolean[] { true, true }, new boolean[] { false, false }, (short)(CONFIRM_TRUE));
        // One label per textIds entry; ids of zero become empty strings without reading any text.
        labels = new String[textIds.length];
        for (short i = 0; i < labels.length; i++)
        {
            if (textIds[i] != 0)
                labels[i] = GameScreen.instance.readString(textIds[i]);
            else
                labels[i] = "";
        }
        currentMenu = mainMenu;
    }
    
    /**
     * Label slot 7, left empty by textIds, holds the music option's text; it is rewritten from
     * musicOn whenever a menu with key 7 is shown or the option is toggled.
     */
    private static void updateMusicLabel()
    {
        if (GameScreen.musicOn)
            labels[7] = GameScreen.instance.readString(19);
        else
            labels[7] = GameScreen.instance.readString(20);
    }
    
    /**
     * With animate set, the background and title animations restart; in every case the text and
     * soft keys are refreshed and the appear animation starts.
     */
    public static void refresh(boolean animate)
    {
        if (animate)
        {
            titleAnim.setModelIndex(0);
            GameScreen.restartAnimation(animA);
            GameScreen.restartAnimation(animB);
            GameScreen.restartAnimation(animC);
            GameScreen.restartAnimation(animD);
        }
        updateTitle();
        setState(ANIM_TITLE);
    }
    
    public static void showMainMenu()
    {
        currentMenu = mainMenu;
        // Key 2 is listed only when GameScreen reports a saved game.
        mainMenu.setShown((short)2, GameScreen.hasSavedGame());
        final String upsell;
        // Key 28 follows the application property read here, compared case-insensitively; when the
        // property is absent its visibility is left as it was.
        if ((upsell = GameScreen.instance.getMidlet().getAppProperty("Glu-Upsell-Enabled")) != null)
            mainMenu.setShown((short)28, upsell.toLowerCase().equals("true"));
        // Demo mode is checked last, so it overrides the saved-game result for key 2, hides key 1
        // and shows keys 29 and 30.
        if (GameEngine.demoEnabled)
        {
            mainMenu.setShown((short)1, false);
            mainMenu.setShown((short)2, false);
            mainMenu.setShown((short)29, true);
            mainMenu.setShown((short)30, true);
        }
        // Back from the main menu runs action 6, which opens screen 158.
        nextAction = 6;
        confirmMode = false;
        refresh(false);
    }
    
    public static void showShopMenu()
    {
        currentMenu = shopMenu;
        updateMusicLabel();
        // Back returns to the main menu through action 0; the music label is refreshed because key
        // 7 is listed in this menu.
        nextAction = 0;
        confirmMode = false;
        refresh(false);
    }
    
    public static void showOptionsMenu()
    {
        currentMenu = optionsMenu;
        updateMusicLabel();
        // Back runs action 8, which unpauses the controller.
        nextAction = 8;
        confirmMode = false;
        refresh(false);
    }
    
    /**
     * Preselects the first or second answer; confirmMode keeps both in the normal font without the
     * disabled suffix, and back returns to the main menu.
     */
    public static void showConfirm(final boolean selectFirst)
    {
        currentMenu = confirmMenu;
        if (selectFirst)
            currentMenu.select(CONFIRM_TRUE);
        else
            currentMenu.select(CONFIRM_FALSE);
        nextAction = 0;
        confirmMode = true;
        refresh(false);
    }
    
    /**
     * Draws the selected text inside the clip strip at its current slide offset, then restores the
     * caller's clip. Disabled options use font 2 unless confirmMode is on.
     */
    public static void paintMenu(final Graphics graphics, final short y)
    {
        savedClip[0] = graphics.getClipX();
        savedClip[1] = graphics.getClipY();
        savedClip[2] = graphics.getClipWidth();
        savedClip[3] = graphics.getClipHeight();
        graphics.setClip((int)(clipX), (int)(y + clipY), (int)(clipWidth), (int)(clipHeight));
        byte fontIndex;
        if (currentMenu.currentEnabled() || confirmMode)
            fontIndex = 1;
        else
            fontIndex = 2;
        GameScreen.instance.useFont(GameScreen.normalizeIndex(fontIndex));
        graphics.setColor(GameScreen.fontColor(fontIndex));
        short slideOffset = 0;
        switch (state)
        {
            case 1:
            case 2:
            case 3:
            case 4:
            {
                int duration;
                // Slide-in states last 180 and slide-out states 120, matching the limits in tick.
                if (state == MOV_UP || state == MOV_FROM_UP)
                    duration = 180;
                else
                    duration = 120;
                // Linear blend from moveStart to moveEnd; e.g. MOV_DOWN on a 240-wide screen has
                // moveEnd -90, and at stateTimer 60 the offset is (60*0 + 60*-90) / 120 = -45.
                slideOffset = (short)(((duration - stateTimer) * moveStart + stateTimer * moveEnd) / duration);
                // stateTimer can pass the duration by up to one delta, so incoming text is clamped
                // and never passes the centre, whichever side it enters from.
                if (state == 2)
                {
                    slideOffset = (short)Math.max(0, slideOffset);
                    break;
                }
                else if (state == 4)
                {
                    slideOffset = (short)Math.min(0, slideOffset);
                    break;
                }
                break;
            }
        }
        // The blink counts paint calls, not time: one cycle is 30 paints, and the text is hidden
        // during 11 of them.
        if (currentMenu.currentKey() == 28)
        {
            // blink: hidden while the counter runs from 20 to 30
            blinkCounter++;
            if (blinkCounter >= 20 && blinkCounter <= 30)
            {
                if (blinkCounter == 30)
                    blinkCounter = 0;
            }
            else
                GameScreen.instance.drawString(graphics, currentText, slideOffset + GameScreen.centerX, y - (itemHeight >> 1), Graphics.TOP | Graphics.HCENTER);
        }
        else
            GameScreen.instance.drawString(graphics, currentText, slideOffset + GameScreen.centerX, y - (itemHeight >> 1), Graphics.TOP | Graphics.HCENTER);
        // Restoring the clip before the arrows keeps them visible, since they lie outside the text
        // strip.
        graphics.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
        // Arrows appear only where a neighbouring option exists, which is the same test
        // handleInput uses to allow a move.
        if (!currentMenu.isFirst())
            GameScreen.paintLeftArrow(graphics, (short)10, y);
        if (!currentMenu.isLast())
            GameScreen.paintRightArrow(graphics, (short)(GameScreen.screenWidth - 10), y);
    }
    
    /**
     * The order of painting sets the layering: cleared background, the four menu animations, the
     * title at menuOffset, then text 299 in font 5 at titleY.
     */
    public static void paintBackground(final Graphics graphics)
    {
        GameScreen.clearBackground(graphics);
        animA.paint(graphics, 0, 0, 0);
        animB.paint(graphics, 0, 0, 0);
        animC.paint(graphics, 0, 0, 0);
        animD.paint(graphics, 0, 0, 0);
        titleAnim.paint(graphics, GameScreen.centerX, menuOffset, 0);
        GameScreen.instance.useFont(GameScreen.normalizeIndex((byte)(5)));
        graphics.setColor(GameScreen.fontColor((byte)(5)));
        GameScreen.instance.drawString(graphics, GameScreen.instance.readString(299), GameScreen.centerX, titleY, Graphics.TOP | Graphics.HCENTER);
    }
    
    public static void animateBackground(final short delta)
    {
        // The title plays model 0 until its loops run out, then switches to model 1, which
        // advanceOrRestart keeps cycling.
        if (titleAnim.getModelIndex() == 0)
        {
            if (titleAnim.getLoopsLeft() == 0)
                titleAnim.setModelIndex(1);
            else
                titleAnim.advance(delta);
        }
        else
            GameScreen.advanceOrRestart(titleAnim, delta);
        // animB, animC and animD run at half speed, so delta 33 advances them by 16; animA is not
        // advanced here.
        final short halfDelta = (short)(delta >> 1);
        GameScreen.advanceOrRestart(animB, halfDelta);
        GameScreen.advanceOrRestart(animC, halfDelta);
        GameScreen.advanceOrRestart(animD, halfDelta);
    }
    
    /**
     * Resets stateTimer and sets the clip strip and slide endpoints that paintMenu and tick read
     * for the new state; the state field itself is written last.
     */
    public static void setState(final short newState)
    {
        stateTimer = 0;
        switch (newState)
        {
            case 0:
            {
                clipY = hiddenY;
                clipHeight = shownY;
                clipWidth = textWidth;
                clipX = textStartX;
                moveStart = 0;
                moveEnd = 0;
                break;
            }
            // Slide-out moves the current text three eighths of the screen width, to the left for
            // MOV_DOWN and to the right for MOV_FROM_DOWN; e.g. (240 >> 3) * 3 = 90. The clip
            // widens to the screen less 30 pixels on each side so the moving text stays visible.
            case 1:
            case 3:
            {
                moveStart = 0;
                if (newState == MOV_DOWN)
                    moveEnd = (short)(-3 * (GameScreen.screenWidth >> 3));
                else
                    moveEnd = (short)(3 * (GameScreen.screenWidth >> 3));
                clipX = (short)(CLIP_LEFT);
                clipWidth = (short)(GameScreen.screenWidth - (clipX << 1));
                break;
            }
            // Slide-in moves the selection (next for MOV_UP, previous for MOV_FROM_UP), so the
            // text and its width are measured again; the new text enters from the side opposite to
            // where the old one left.
            case 2:
            case 4:
            {
                moveEnd = 0;
                if (newState == MOV_UP)
                {
                    moveStart = (short)(3 * (GameScreen.screenWidth >> 3));
                    currentMenu.next();
                }
                else
                {
                    moveStart = (short)(-3 * (GameScreen.screenWidth >> 3));
                    currentMenu.previous();
                }
                updateTitle();
                GameScreen.instance.useFont(GameScreen.normalizeIndex((byte)1));
                textWidth = (short)(GameScreen.instance.stringWidth(currentText) + 1);
                // Subtraction binds before the shift, so this centres the text; e.g. (240 - 101)
                // >> 1 = 69.
                textStartX = (short)(GameScreen.screenWidth - textWidth >> 1);
                clipX = (short)(CLIP_LEFT);
                clipWidth = (short)(GameScreen.screenWidth - (clipX << 1));
                break;
            }
            // The appear animation starts with a clip zero pixels wide at the text's left edge,
            // and tick widens it.
            case 5:
            {
                updateTitle();
                GameScreen.instance.useFont(GameScreen.normalizeIndex((byte)1));
                textWidth = (short)(GameScreen.instance.stringWidth(currentText) + 1);
                textStartX = (short)(GameScreen.screenWidth - textWidth >> 1);
                clipY = hiddenY;
                clipHeight = shownY;
                clipWidth = 0;
                clipX = textStartX;
                moveStart = 0;
                moveEnd = 0;
                break;
            }
            case 6:
            {
                clipY = hiddenY;
                clipHeight = shownY;
                clipWidth = textWidth;
                clipX = textStartX;
                moveStart = 0;
                moveEnd = 0;
                break;
            }
        }
        state = newState;
    }
    
    /**
     * Each state check comes before delta is added, so a state ends on the first tick after its
     * limit is reached.
     */
    public static void tick(final short delta)
    {
        switch (state)
        {
            // A downward slide-out leads to the slide-in of the next option; case 3 leads in the
            // same way to the previous one.
            case 1:
            {
                if (stateTimer < 120)
                    stateTimer += delta;
                else
                    setState((short)(MOV_UP));
                break;
            }
            case 2:
            {
                if (stateTimer < 180)
                    stateTimer += delta;
                else
                    setState((short)(NORMAL));
                break;
            }
            case 3:
            {
                if (stateTimer < 120)
                    stateTimer += delta;
                else
                    setState((short)(MOV_FROM_UP));
                break;
            }
            case 4:
            {
                if (stateTimer < 180)
                    stateTimer += delta;
                else
                    setState((short)(NORMAL));
                break;
            }
            case 5:
            {
                if (stateTimer < MENU_APPEAR)
                {
                    // The clip grows in proportion to time: with textWidth 100 and stateTimer 90,
                    // (9000 << 6) / 180 >> 6 = 50, which is half the text.
                    clipWidth = (short)((textWidth * stateTimer << 6) / 180 >> 6);
                    stateTimer += delta;
                }
                else
                    setState((short)(NORMAL));
                break;
            }
            case 6:
            {
                if (stateTimer < MENU_DISAPPEAR)
                {
                    // Width shrinks to 0 over 120 while the state lasts until 200, so the clamp
                    // keeps the text hidden for the rest of that time. clipX moves right, wiping
                    // the text from the left; e.g. at stateTimer 60 the width is 50 and clipX is
                    // textStartX + 50.
                    clipWidth = (short)Math.max(0, (textWidth * (120 - stateTimer) << 6) / 120 >> 6);
                    clipX = (short)(textStartX + (textWidth - clipWidth));
                    stateTimer += delta;
                }
                else
                {
                    // For keys with no case here, the state stays ANIM_POPUP and this switch is
                    // reached again on the next tick.
                    switch (pendingAction)
                    {
                        case 0:
                            showMainMenu();
                            break;
                        // Keys 1 and 29 open the prompt menu and raise
                        // GameController.pendingPrompt; back from that menu goes to the main menu.
                        case 1:
                        case 29:
                            GameController.pendingPrompt = true;
                            currentMenu = promptMenu;
                            nextAction = 0;
                            confirmMode = false;
                            refresh(false);
                            break;
                        case 2:
                            GameController.pendingPrompt = false;
                            GameController.stage = GameController.STAGE_PLAY;
                            GameScreen.instance.showScreen((short)(110));
                            break;
                        case 3:
                            showShopMenu();
                            break;
                        case 4:
                            currentMenu = titleMenu;
                            // Back from the title menu goes to the options menu only when the
                            // current screen id is 103, and to the main menu otherwise.
                            if (GameScreen.screenId == 103)
                                nextAction = 10;
                            else
                                nextAction = 0;
                            confirmMode = false;
                            refresh(false);
                            break;
                        case 5:
                            GameScreen.instance.showScreen((short)(152));
                            break;
                        case 6:
                            GameScreen.instance.showScreen((short)(158));
                            break;
                        case 7:
                            // The music setting toggles in place: the label is rewritten and the
                            // appear animation replays on the same menu.
                            GameScreen.toggleMusic();
                            updateMusicLabel();
                            setState((short)(ANIM_TITLE));
                            break;
                        case 8:
                            GameController.setPaused(false);
                            break;
                        case 9:
                            GameScreen.instance.showScreen((short)(144));
                            break;
                        case 10:
                            showOptionsMenu();
                            break;
                        case 11:
                            {
                                currentMenu = colorMenu;
                                // Key 15 is enabled when the first slot flag is SOLVED or LOCKED,
                                // and key 16 only when it is SOLVED; back from this menu returns
                                // to the prompt menu through action 1.
                                final short flag = (short)(SlotTable.flags[0][0]);
                                final boolean solved = flag == SlotTable.SOLVED;
                                final boolean unlocked = solved || flag == SlotTable.LOCKED;
                                colorMenu.setEnabled((short)15, unlocked);
                                colorMenu.setEnabled((short)16, solved);
                                nextAction = 1;
                                confirmMode = false;
                                refresh(false);
                                break;
                            }
                        case 12:
                            {
                                // Keys 12, 14, 15 and 16 each store a slot value in selectedSlot
                                // before GameScreen is asked to confirm a new game.
                                selectedSlot = 0;
                                GameScreen.instance.confirmNewGame();
                                break;
                            }
                        case 14:
                            {
                                selectedSlot = SlotTable.OPEN;
                                GameScreen.instance.confirmNewGame();
                                break;
                            }
                        case 15:
                            {
                                selectedSlot = SlotTable.LOCKED;
                                GameScreen.instance.confirmNewGame();
                                break;
                            }
                        case 16:
                            {
                                selectedSlot = SlotTable.SOLVED;
                                GameScreen.instance.confirmNewGame();
                                break;
                            }
                        case 17:
                            GameScreen.instance.showScreen((short)(111));
                            break;
                        case 18:
                            GameScreen.instance.showScreen((short)(150));
                            break;
                        case 19:
                            GameScreen.instance.showScreen((short)(151));
                            break;
                        case 20:
                            GameScreen.instance.showScreen((short)(153));
                            break;
                        case 28:
                            GameScreen.instance.showScreen((short)(128));
                            break;
                        case 30:
                            GameScreen.instance.showScreen((short)(172));
                            break;
                    }
                }
                break;
            }
        }
        // Arrow animations advance on every tick, whatever the state.
        GameScreen.updateArrows(delta);
        // A hash press opens screen 124 and clears both engine flags, so it is handled once;
        // hintCounter restarts.
        if (GameEngine.hashPressed)
        {
            if (GameEngine.hashPressed)
            {
                GameScreen.instance.showScreen((short)(124));
                GameEngine.hashPressed = false;
                GameEngine.unusedFlagH = false;
            }
            hintCounter = 0;
        }
    }
    
    public static void handleInput()
    {
        // During any animation except ANIM_POPUP, a move, fire or back key cuts the animation
        // short. The normal-state checks below then run in the same call, so that key also starts
        // a new action.
        if (state != NORMAL && ((GameScreen.instance.anyPressed(GameScreen.upKeys) && !currentMenu.isFirst()) || (GameScreen.instance.anyPressed(GameScreen.downKeys) && !currentMenu.isLast()) || GameScreen.instance.anyPressed(GameScreen.fireKeys) || GameScreen.instance.wasPressed((byte)27) || GameScreen.instance.wasPressed((byte)15) || GameScreen.instance.wasPressed((byte)4) || GameScreen.instance.wasPressed((byte)29)))
        {
            switch (state)
            {
                case 1:
                case 3:
                {
                    // Passing through the slide-in state still moves the selection before the menu
                    // settles to NORMAL.
                    setState((short)((state == 1) ? 2 : 4));
                    setState((short)(NORMAL));
                    break;
                }
                case 2:
                case 4:
                case 5:
                {
                    setState((short)(NORMAL));
                    break;
                }
            }
        }
        if (state == NORMAL)
        {
            // Up moves to the previous option and down to the next. When several keys are pressed
            // together, each setState replaces the one before, so the last matching check wins.
            if (GameScreen.instance.anyPressed(GameScreen.upKeys) && !currentMenu.isFirst())
            {
                GameScreen.leftArrowPressed.setModelIndex(0);
                setState((short)(MOV_FROM_DOWN));
            }
            if (GameScreen.instance.anyPressed(GameScreen.downKeys) && !currentMenu.isLast())
            {
                GameScreen.rightArrowPressed.setModelIndex(1);
                setState((short)(MOV_DOWN));
            }
            if (GameScreen.instance.anyPressed(GameScreen.fireKeys) || GameScreen.instance.wasPressed((byte)27))
            {
                // Fire does nothing on a disabled option; otherwise the option key becomes the
                // action tick runs after the popup animation.
                if (currentMenu.currentEnabled())
                {
                    pendingAction = currentMenu.currentKey();
                    setState((short)(ANIM_POPUP));
                    updateTitle();
                }
            }
            // Back keys run nextAction without checking whether the selected option is enabled.
            if (GameScreen.instance.wasPressed((byte)15) || GameScreen.instance.wasPressed((byte)4) || GameScreen.instance.wasPressed((byte)29))
            {
                pendingAction = nextAction;
                setState((short)(ANIM_POPUP));
            }
        }
    }
    
    /**
     * Sets the soft keys from the selected option and currentText from its label; a disabled
     * option gets text 299's neighbour, text 289, appended unless confirmMode is on.
     */
    static void updateTitle()
    {
        GameScreen.setSoftKeys(currentMenu.currentLabel(), currentMenu.currentExtra());
        currentText = labels[currentMenu.currentKey()];
        if (!currentMenu.currentEnabled() && !confirmMode)
            currentText = currentText + GameScreen.instance.readString(289);
    }
    
}
