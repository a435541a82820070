/*
 * Runs one level of the game from loading to its end screen, with all of its state kept in static
 * fields. loadLevelStep and startPlayStep are called with rising indices, one chunk of work per
 * call. Several steps move GameScreen.step back by one so that their index is not passed until a
 * load reports done or GameScreen.elapsed reaches 2000. During play, update turns held keys into
 * player input, and advance moves the player in 10 ms slices and runs timers, tutorial hints and
 * the end sequence. paint draws the view from the same fields. setPaused switches between play and
 * the options menu, and handleTurn steps through a win or failure sequence, one state per call,
 * once phase is nonzero.
 */
import javax.microedition.lcdui.Graphics;

public final class GameController
{

  //game stages
  static final byte STAGE_PLAY = 0;
  /**
   * Load step 3 uses stage to choose the map: STAGE_PLAY loads the layout for the current level,
   * and STAGE_WARP loads the map at targetX, targetY.
   */
  static final byte STAGE_WARP = 1;

  //game background color
  private static final int BG_COLOR = 0x000000;

  //game view size and position
  static short viewWidth;
  /**
   * offsetX and offsetY are half of the view size, so that a centre point minus them gives the
   * view's top-left corner; load step 20 also uses them as the camera's minimum centre.
   */
  static short offsetX;
  static short viewHeight;
  static short offsetY;
  static short viewTop;
  /**
   * tilesAcross and tilesDown count the whole cells that fit in the view, plus one for a partly
   * shown cell at the edge.
   */
  static short tilesAcross;
  static short tilesDown;

  //layer array and frame step
  static Layer[] font;
  static short hudFontHeight;
  /**
   * While phase is 0, play goes on as normal. In advance, phase 1 drives the win sequence and any
   * other nonzero value drives the failure sequence.
   */
  static short phase;

  //list indices
  static byte level;
  /**
   * isAltMode treats every nonzero mode as alt mode, and elsewhere mode is compared with
   * SlotTable.OPEN, LOCKED and SOLVED.
   */
  static byte mode;

  //paused state and animation flags
  public static boolean paused;
  /**
   * handleTurn sets busy when the end of a level begins, and from then on advance skips the
   * MapRenderer and Stage updates.
   */
  private static boolean busy;
  /**
   * Cheat key 24 cycles step through 0, 1 and 2, and play start step 6 resets it to 0.
   */
  private static short step;
  /**
   * subStep counts the opening messages already shown in this play, so that advance shows each
   * message once and in order.
   */
  private static byte subStep;
  /**
   * Load step 22 clears pendingPrompt after showing screen 145 in place of screen 118.
   */
  static boolean pendingPrompt;

  //selects the alternate failure message
  static boolean hasBonus;

  //warp state
  static short stage;
  static short targetX;
  static short targetY;

  //panel geometry
  private static short panelWidth;
  private static short panelHeight;
  private static short panelX;
  private static short panelY;

  //screen shake timers
  private static short shakeTime;
  private static short shakeAmount;
  private static short shakeX;
  private static short shakeY;

  //flash timers
  private static short flashTime;
  private static boolean flashOn;

  //fade timers
  private static short fadeLevel;
  private static boolean fading;

  private static short savedLeftSoftKey;
  private static short savedRightSoftKey;
  private static boolean redraw;

  /**
   * Both boost text tables are indexed by Player.category, so the category must be 0 to 3; the alt
   * table is used in alt mode.
   */
  private static short[] altBoostTexts =
  {
    57, 56, 55, 58
  };
  private static short[] boostTexts =
  {
    61, 60, 59, 62
  };

  //win sequence state
  static short sequence;
  /**
   * rank keeps the position that SlotTable.insert returns when a finished run is entered into a
   * score table.
   */
  static short rank;
  /**
   * firstMove is true only on level 0 and is cleared by the first movement key; if it is still set
   * once GameScore.elapsedTime reaches 5000, advance shows text 165.
   */
  static boolean firstMove;
  static boolean hintShown;

  //level load steps
  public static void loadLevelStep(int index)
  {
    switch (index)
    {
      case 0:
        Battlefield.reset();
        break;

      case 1:
        GameMenu.releaseResources();
        break;

      case 2:
        Scene.layoutScreen();

        // Every score category starts at the level's start value, which comes from altStartLevels
        // in alt mode and from startLevels otherwise.
        if (isAltMode())
        {
          for (int i = 0; i < GameScore.categoryLevels.length; ++i)
            GameScore.setCategory(i, LevelData.altStartLevels[level]);
        }
        else
        {
          for (int i = 0; i < GameScore.categoryLevels.length; ++i)
            GameScore.setCategory(i, LevelData.startLevels[level]);
        }
        break;

      case 3:
        if (stage == STAGE_PLAY)
          MapBuilder.loadLayout(LevelData.layoutIds[level]);
        else if (stage == STAGE_WARP)
          MapBuilder.loadLevel(targetX, targetY);
        break;

      case 4:
        // For example, a 176x208 screen with top and bottom bars of 20 and a cellWidth of 16 gives
        // viewHeight 168, offsetX 88, offsetY 84 and tilesAcross 176/16+1 = 12.
        font = ResourceLoader.loadLayers(1027);
        viewTop = Hud.topBarHeight;
        viewWidth = GameScreen.screenWidth;
        offsetX = (short)(viewWidth >> 1);
        viewHeight = (short)(GameScreen.screenHeight - Hud.topBarHeight - Hud.bottomBarHeight);
        offsetY = (short)(viewHeight >> 1);
        tilesAcross = (short)(viewWidth / Battlefield.cellWidth + 1);
        tilesDown = (short)(viewHeight / Battlefield.cellHeight + 1);
        ToastMessage.textY = viewTop - 2;
        ToastMessage.bandHeight = GameScreen.fontHeight - 4;
        ToastMessage.active = false;
        break;

      case 5:
      case 6:
      case 7:
        Stage.loadStage();
        break;

      case 8:
        // While loadStage returns false, the step counter is moved back by one, so this step is
        // not passed until the stage reports that it has finished loading.
        if (!Stage.loadStage())
          --GameScreen.step;
        break;

      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
        // Speeds are set per steering mode and then scaled by the cell size below; any other
        // steering mode keeps the values it had before.
        if (GameScreen.steeringMode == 1)
        {
          Player.minSpeed = 0;
          Player.maxSpeed = 230;
          Player.friction = 112;
          Player.acceleration = 400;
        }
        else if (GameScreen.steeringMode == 0)
        {
          Player.minSpeed = 32;
          Player.maxSpeed = 230;
          Player.friction = 80;
          Player.acceleration = 208;
        }

        Player.minSpeed *= Battlefield.cellWidth;
        Player.maxSpeed *= Battlefield.cellWidth;
        // Friction and acceleration are scaled by cellWidth/64. With a cellWidth of 16, mode 1
        // gives friction 112*16>>6 = 28 and acceleration 400*16>>6 = 100.
        Player.friction = Player.friction * Battlefield.cellWidth >> 6;
        Player.acceleration = Player.acceleration * Battlefield.cellWidth >> 6;

        // The dead zone is 10/8 of the net acceleration. In mode 0 with a cellWidth of 16, this is
        // 10*(52-20)>>3 = 40. Mode 1 also divides by 128, so 10*(100-28)>>3>>7 gives 0.
        if (GameScreen.steeringMode == 0)
          Player.deadZone = 10 * (Player.acceleration - Player.friction) >> 3;
        else if (GameScreen.steeringMode == 1)
          Player.deadZone = 10 * (Player.acceleration - Player.friction) >> 3 >> 7;

        Player.velX = 0;
        Player.velY = 0;
        Player.frictionX = 0;
        Player.frictionY = 0;
        // There is no break here, so each of cases 9 to 17 also runs MapRenderer.load from case
        // 18.
        Player.active = false;

      case 18:
        MapRenderer.load();
        break;

      case 19:
        // This step is held in the same way as step 8 until MapRenderer.load returns true.
        if (!MapRenderer.load())
          --GameScreen.step;
        break;

      case 20:
        ResourceLoader.reset();
        // Positions are kept in 1/64-pixel fixed point: a shift left by 6 stores a pixel value,
        // and a shift right by 6 reads it back.
        Player.posX = Player.startX << 6;
        Player.posY = Player.startY << 6;
        Viewport.smoothing = true;
        Viewport.speed = 750;

        // The pending speed is capped at the new speed of 750.
        if (Viewport.pendingSpeed > Viewport.speed)
          Viewport.pendingSpeed = Viewport.speed;

        short camMinX = offsetX;
        short camMinY = offsetY;
        // The camera centre is kept far enough in from the map edges that the view stays on the
        // map. With viewWidth 176 and a map 320 wide, the centre runs from 88 to 232. With an odd
        // width of 175, it runs from 87 to 320-87-1 = 232, so the right edge still falls at 320.
        // If the map is narrower than the view, max keeps the largest centre equal to the
        // smallest, and the camera does not move.
        int camMaxX = Math.max(camMinX, Battlefield.mapPixelW - camMinX - (viewWidth % 2));
        int camMaxY = Math.max(camMinY, Battlefield.mapPixelH - camMinY - (viewHeight % 2));
        Viewport.minX = camMinX;
        Viewport.minY = camMinY;
        Viewport.maxX = camMaxX;
        Viewport.maxY = camMaxY;
        // The camera's position and its target are both set to the player, so the first frame
        // starts there without a glide.
        Viewport.setPosition((short)(Player.posX >> 6), (short)(Player.posY >> 6));
        Viewport.setTarget((short)(Player.posX >> 6), (short)(Player.posY >> 6));
        break;

      case 21:
        // This step is held while GameScreen.elapsed is under 2000.
        if (GameScreen.elapsed < 2000)
          --GameScreen.step;
        break;

      case 22:
        GameScreen.instance.setMaxFrameTime(250);

        // The prompt screen is shown only in mode OPEN or mode 0; in any other mode, pendingPrompt
        // stays set.
        if (pendingPrompt && (mode == SlotTable.OPEN || mode == 0))
        {
          pendingPrompt = false;
          GameScreen.instance.showScreen((short)145);
        }
        else
        {
          Scene.prepare();
          GameScreen.instance.showScreen((short)118);
        }
        break;

      default:
        break;
    }

    //end level load steps
  }

  //play start steps
  public static void startPlayStep(int index)
  {
    switch (index)
    {
      case 0:
        GameMenu.greyFontParts = null;
        break;

      case 1:
        Scene.releaseText();
        break;

      case 2:
        MapRenderer.mapLayer = MapBuilder.buildMapLayer();

        // The map layer is scrolled so that the viewport centre at lastX, lastY sits in the middle
        // of the view: the scroll is the centre minus half the view.
        short offsetScreenX = (short)(Viewport.lastX - offsetX);
        short offsetScreenY = (short)(Viewport.lastY - offsetY);
        MapRenderer.mapLayer.setScroll(offsetScreenX, offsetScreenY);
        MessageBox.init();
        break;

      case 3:
        Hud.load();
        break;

      case 4:
        // Renderer, HUD and toast are run once with a delta of 0, so the first frame has content
        // before play starts.
        MapRenderer.update(0, (short)(Player.posX >> 6), (short)(Player.posY >> 6));
        Hud.update(0);
        ToastMessage.tick(0);
        break;

      case 5:
        GameScreen.loadSounds(false);
        break;

      case 6:
        // The pause panel leaves 3 pixels on each side of the screen, takes its height from the
        // message content and is centred on the screen.
        panelWidth = (short)(GameScreen.screenWidth - 6);
        panelHeight = (short)MessageBox.contentHeight;
        panelX = (short)(GameScreen.centerX - (panelWidth >> 1));
        panelY = (short)(GameScreen.centerY - (panelHeight >> 1));
        ActionExecutor.loadLabels();
        phase = 0;
        GameScore.reset();
        // Steps below reset all per-play state, so nothing from an earlier play carries into this
        // one.
        Player.select(Player.forcePending, false);
        step = 0;
        paused = false;

        redraw = false;
        GameScore.active = true;
        sequence = 0;
        flashTime = 0;
        flashOn = false;
        busy = false;
        fading = false;
        fadeLevel = 0;
        subStep = 0;
        // The first-move hint can only fire on level 0.
        firstMove = (level == 0);
        hasBonus = false;
        hintShown = false;
        ResourceLoader.reset();
        break;

      case 7:
        // This step is held in the same way as load step 21.
        if (GameScreen.elapsed < 2000)
          --GameScreen.step;
        break;

      case 8:
        GameScreen.instance.setMaxFrameTime(250);
        GameScreen.instance.showScreen((short)103);
        break;

      default:
        break;
    }

    //end play start steps
  }

  //layer release
  static void releaseLayers()
  {
    font = null;
  }

  //game paint routine
  static void paint(Graphics g)
  {
    // While the game is paused, the scene is redrawn only when a full redraw is needed; otherwise
    // only the pause panel is painted again.
    if (!paused || GameScreen.instance.needsFullRedraw())
    {
      //map paint routine
      g.translate(0, viewTop);
      g.setClip(0, 0, viewWidth, viewHeight);

      // The shake offset covers the map, the fade, the stage and the layers, and it is undone
      // before the flash and the HUD are drawn, so those stay still.
      if (shakeTime > 0)
        g.translate(shakeX, shakeY);

      MapRenderer.drawMap(g);

      if (fading)
      {
        // 12800>>6 is 200, so the alpha grows from 0 to 200 as fadeLevel goes from 0 to 2000. For
        // example, fadeLevel 1000 gives 6400>>6 = 100.
        short alpha = (short)(12800 * fadeLevel / 2000 >> 6);
        GameScreen.drawShade(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0, alpha);
      }

      Stage.paint(g);
      MapRenderer.drawLayers(g);

      if (shakeTime > 0)
        g.translate(-shakeX, -shakeY);


      // flashOn flips on each advance, so the white fill shows on every other frame while the
      // flash lasts.
      if (flashOn)
      {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, viewWidth, viewHeight);
      }

      // Drawing returns to screen coordinates and a full-screen clip for the HUD.
      g.translate(0, -viewTop);
      g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      Hud.paint(g);

      // The toast is drawn only while phase is 0, over a black band at the top of the view.
      if (phase == 0)
        if (ToastMessage.active)
        {
          g.setColor(BG_COLOR);
          g.fillRect(0, viewTop, viewWidth, ToastMessage.bandHeight);
          GameScreen.instance.useFont(GameScreen.normalizeIndex((byte)0));
          // ToastMessage.x is in 1/64 pixels; the anchor 20 is Graphics.TOP | Graphics.LEFT in
          // MIDP.
          GameScreen.instance.drawString(g, ToastMessage.text, ToastMessage.x >> 6, ToastMessage.textY, 20);
        }


      MessageBox.draw(g);
    }


    //map paint routine end
    if (paused)
    {
      // The dark shade is laid once, after pausing (redraw) or on a full redraw, and not on every
      // paused frame.
      if (redraw || GameScreen.instance.needsFullRedraw())
      {
        redraw = false;
        GameScreen.drawShade(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0, 200);
      }

      paintHud(g);
      MessageBox.drawFrame(g, panelX, panelY, panelWidth, panelHeight);
      GameMenu.paintMenu(g, GameScreen.centerY);

    }
  }

  //bottom bar paint routine
  static void paintHud(Graphics g)
  {
    // The bottom bar is cleared to the background colour before the message bar and soft keys are
    // drawn over it.
    g.setColor(BG_COLOR);
    g.fillRect(0, GameScreen.screenHeight - GameScreen.cursorHeight, GameScreen.screenWidth, GameScreen.cursorHeight);
    MessageBox.drawBar(g);

    GameScreen.paintSoftKeys(g);
  }

  //update game
  static void update()
  {
    if (paused)
    {
      GameMenu.handleInput();
      return;
    }

    //map update routine
    if (MessageBox.active)
    {
      // While a message box is open, it takes the input and the player gets no steering; the pause
      // keys below are still checked either way.
      MessageBox.handleInput();
    }
    else
    {
      // Input is rebuilt on every update. As the code stands, the up and down key groups drive
      // inputX and the left and right groups drive inputY, and opposite keys held together cancel
      // to 0.
      Player.inputX = 0;
      Player.inputY = 0;

      if (GameScreen.instance.anyHeld(GameScreen.upKeysAlt))
      {
        Player.inputX -= Player.acceleration;
        firstMove = false;
      }

      if (GameScreen.instance.anyHeld(GameScreen.downKeysAlt))
      {
        Player.inputX += Player.acceleration;
        firstMove = false;
      }

      if (GameScreen.instance.anyHeld(GameScreen.leftKeysAlt))
      {
        Player.inputY -= Player.acceleration;
        firstMove = false;
      }

      if (GameScreen.instance.anyHeld(GameScreen.rightKeysAlt))
      {
        Player.inputY += Player.acceleration;
        firstMove = false;
      }

      if (GameScreen.instance.wasPressed((byte)27))
        if ( GameScore.boostReady && Player.state == 0)
        {
          // The boost only fires when it is ready and Player.state is 0; the text shown is chosen
          // by category and mode.
          short key = isAltMode() ? altBoostTexts[Player.category] : boostTexts[Player.category];
          ToastMessage.show(GameScreen.instance.readString(key));
          Player.beginPress();
          GameScore.boostReady = false;
          GameScreen.instance.requestRepaint();
        }

    }

    //end map update routine
    if (GameScreen.instance.wasPressed((byte)29) || GameScreen.instance.wasPressed((byte)15) || GameScreen.instance.wasPressed((byte)4))
      setPaused(true);


    //cheat keys
    if (GameEngine.cheatsEnabled)
    {
      if (GameScreen.instance.wasPressed((byte)17))
      {
        GameScore.addHeat(512);
        GameEngine.unusedFlagC = false;
      }

      if (GameScreen.instance.wasPressed((byte)19))
      {
        // The guard keeps the category level a valid index into categoryThresholds; the cheat adds
        // half the threshold of the current level.
        if (GameScore.categoryLevels[Player.category] < GameScore.categoryThresholds.length)
          GameScore.addCategoryPoints(Player.category, GameScore.categoryThresholds[GameScore.categoryLevels[Player.category]] >> 1);

        GameEngine.unusedFlagD = false;
      }

      if (GameScreen.instance.wasPressed((byte)23))
      {
        // The progress cheat adds 1/20 of progressCap.
        GameScore.addProgress(GameScore.progressCap / 20);
        GameEngine.unusedFlagE = false;
      }

      if (GameScreen.instance.wasPressed((byte)16))
      {
        byte next = (byte)RandomUtil.randomInt(4);

        // The category is redrawn until it differs from the current one, so the cheat always
        // switches to one of the other three.
        while (next == Player.category)
          next = (byte)RandomUtil.randomInt(4);

        Player.select((short)next, true);
        GameEngine.unusedFlagB = false;
      }

      if (GameScreen.instance.wasPressed((byte)25))
      {
        // Setting phase to 1 starts the win sequence on the next advance.
        phase = 1;
        GameEngine.unusedFlagF = false;
      }

      if (GameScreen.instance.wasPressed((byte)24))
      {
        ++step;

        if (step > 2)
          step = 0;
      }

      // hashPressed is cleared once used, so each press adds 15000 to timeLimit only once.
      if (GameEngine.hashPressed)
      {
        GameScore.timeLimit += 15000;
        GameEngine.hashPressed = false;
        GameEngine.unusedFlagH = false;
      }
    }

  }

  //set paused state
  static void setPaused(boolean state)
  {
    paused = state;

    if (state)
    {
      // The current track is stored before it is stopped, so that resuming can play it again; the
      // soft keys are saved so they can be restored as well.
      GameScreen.lastTrack = GameScreen.trackId;
      savedLeftSoftKey = GameScreen.leftSoftKey;
      savedRightSoftKey = GameScreen.rightSoftKey;
      GameMenu.showOptionsMenu();
      // Menu item 8 is selected beforehand when the pause menu opens.
      GameMenu.currentMenu.select((short)8);
      GameMenu.updateTitle();
      GameMenu.setState(GameMenu.ANIM_TITLE);
      GameScore.active = false;
      GameScreen.stopTrack();
      redraw = true;
      GameScreen.instance.requestRepaint();
    }
    else
    {
      // Resuming restores the soft keys and the track saved when the game was paused, and turns
      // score updates back on.
      GameScreen.setSoftKeys(savedLeftSoftKey, savedRightSoftKey);
      GameScore.active = true;
      GameScreen.trackId = GameScreen.lastTrack;
      GameScreen.playTrack(GameScreen.trackId);
      GameScreen.instance.requestRepaint();
    }
  }

  //advance game frame
  static void advance(short delta)
  {
    if (paused)
    {
      GameMenu.tick(delta);
      return;
    }


    // Pending score and the fade are updated before the message box check, so both keep running
    // while a box is open.
    GameScore.settlePending(delta);

    if (fading)
      fadeLevel = (short)Math.min(fadeLevel + delta, 2000);

    MessageBox.update(delta);

    // An open message box freezes the rest of the frame. For that reason, tutorial messages and
    // end-sequence states move on only after each box closes.
    if (MessageBox.active)
      return;

    // handleTurn runs before movement, and movement is skipped for every nonzero phase.
    if (phase != 0)
      handleTurn(phase == 1);

    if (stage == STAGE_PLAY)
    {
      // The tutorial text tables are indexed by level-1, so level 0 is excluded. With the else-if
      // chain, at most one opening message starts per frame.
      if (mode == SlotTable.OPEN && level != 0 && subStep < LevelData.tutorialTexts[level - 1].length)
      {
        MessageBox.show(LevelData.tutorialSpeakers[level - 1][subStep], GameScreen.instance.readString(LevelData.tutorialTexts[level - 1][subStep]));
        ++subStep;
      }
      else if ((mode == SlotTable.LOCKED || mode == SlotTable.SOLVED) && subStep == 0 && level == LevelData.firstLevel)
      {
        // In mode LOCKED or SOLVED on the first level, text 158 or 159 is shown once, as subStep
        // then leaves 0.
        int key = 0;

        if (mode == SlotTable.LOCKED)
          key = 158;
        else if (mode == SlotTable.SOLVED)
          key = 159;

        MessageBox.show(1, GameScreen.instance.readString(key));
        ++subStep;
      }
      else if (mode == 0 && level == 0 && subStep == 0)
      {
        MessageBox.show(1, GameScreen.instance.readString(149));
        ++subStep;
      }


      else if (firstMove && GameScore.elapsedTime >= 5000)
      {
        firstMove = false;
        MessageBox.show(1, GameScreen.instance.readString(165));
      }


    }


    // The position from before movement is used for the tile actions, the area update and the
    // MapRenderer and Stage updates below.
    short pX = (short)(Player.posX >> 6);
    short pY = (short)(Player.posY >> 6);

    GameScore.update(delta);

    if (Player.state == 0 && phase == 0)
    {
      // delta is split into slices of at most 10: a delta of 25 runs 10, 10 and 5, and a delta of
      // 0 runs none.
      for (int n = delta; n > 0; n -= 10)
      {
        int deltaChunk = n > 10 ? 10 : n;
        Player.steer(deltaChunk, Player.inputX, Player.inputY);
        Player.move(deltaChunk);
      }

    }

    // isStopped means play is in normal mode (phase 0, Player.state 0), not that the player has
    // zero speed.
    boolean isStopped = phase == 0 && Player.state == 0;

    // Every layer is emptied each frame, before the updates below fill it again.
    for (int i = 0; i < MapRenderer.actorLayers.length; ++i)
      MapRenderer.actorLayers[i].reset();

    MapRenderer.layerFourth.reset();
    MapRenderer.layerFifth.reset();
    MapRenderer.layerSixth.reset();
    MapRenderer.layerMain.reset();
    MapRenderer.layerSecond.reset();
    MapRenderer.layerThird.reset();
    MapRenderer.layerSeventh.reset();

    if (isStopped)
    {
      int tileIndex = Battlefield.toIndex(pX, pY);

      // pendingWarning is set when the tile's kind is none of the kinds listed.
      if ((Battlefield.itemKinds[tileIndex] != 25) && (Battlefield.itemKinds[tileIndex] != 12) && (Battlefield.itemKinds[tileIndex] != 14) && (Battlefield.itemKinds[tileIndex] != 13) && (Battlefield.itemKinds[tileIndex] != 27) && (Battlefield.itemKinds[tileIndex] != 28) && (Battlefield.itemKinds[tileIndex] != 29) && (Battlefield.itemKinds[tileIndex] != 30) && (Battlefield.itemKinds[tileIndex] != 31) && (Battlefield.itemKinds[tileIndex] != 32) && (Battlefield.itemKinds[tileIndex] != 33) && (Battlefield.itemKinds[tileIndex] != 34))
        Battlefield.pendingWarning = true;

      // Tiles of kind -2 have no action to run.
      if (Battlefield.itemKinds[tileIndex] != -2)
        ActionExecutor.execute(delta, (short)tileIndex);

      Battlefield.updateArea(delta, pX, pY, Player.reach);
      // The previous cell is kept before the new one is computed, for the lore check below.
      Battlefield.previousCell = Battlefield.currentCell;
      short newX = (short)(Player.posX >> 6);
      short newY = (short)(Player.posY >> 6);

      //derive tile coordinates
      int tileCol = newX / Battlefield.cellWidth;
      int tileRow = newY / Battlefield.cellHeight;
      // Cells group tiles into blocks of cellW by cellH, numbered row by row with stride blocks
      // per row. For example, with a cellWidth of 16, x = 100 is tile column 6, which is block
      // column 1 when cellW is 4.
      Battlefield.currentCell = tileCol / MapBuilder.cellW + tileRow / MapBuilder.cellH * MapBuilder.stride;

      // The code inside runs only the first time each cell is entered, since visited is set
      // straight away.
      if (!Battlefield.visited[Battlefield.currentCell])
      {
        Battlefield.visited[Battlefield.currentCell] = true;

        if (isAltMode())
        {
          // In alt mode, entering a cell adds its time bonus, shows the {TIME} text, draws a
          // marker at the cell's marker tile (index % cols gives the column, index / cols the row)
          // and finishes that slot.
          GameScore.timeLimit += Battlefield.timeBonuses[Battlefield.currentCell];
          StringBuffer buffer = new StringBuffer(GameScreen.instance.readString(297));
          WrappedText.replaceAll(buffer, "{TIME}", GameScore.formatTime(Battlefield.timeBonuses[Battlefield.currentCell]));
          Hud.pickupTexts.showText(buffer.toString(), GameScreen.centerX, Hud.bonusTextY, 0, 0, (byte)1, 0, 1800, true);
          MapRenderer.overlayLayer.add(MapRenderer.markerSheet, 1, 0, Battlefield.markerCells[Battlefield.currentCell] % Battlefield.cols * Battlefield.cellWidth, Battlefield.markerCells[Battlefield.currentCell] / Battlefield.cols * Battlefield.cellHeight, 2, null);
          ActionExecutor.finishSlot(Battlefield.markerCells[Battlefield.currentCell]);
        }

        // The flag is stored in SlotTable group 4, index 12, so the message appears at most once
        // while that flag stays set.
        if (!Battlefield.tutorialShown && level == 0 && isAltMode() && stage == STAGE_PLAY)
        {
          MessageBox.show(1, GameScreen.instance.readString(167));
          Battlefield.tutorialShown = true;
          SlotTable.set(4, 12, Battlefield.tutorialShown);
        }

        // This check uses the cell just left, not the one just entered.
        if (Battlefield.loreLeft[Battlefield.previousCell])
          if (mode == SlotTable.LOCKED || mode == SlotTable.SOLVED)
            MessageBox.show(1, GameScreen.instance.readString(298));

      }



      // curTileIdx is the tile at the view's top-left corner (player minus half the view). The
      // scan then covers the middle half of the view: with tilesAcross 12, columns 3 to 8.
      int curTileIdx = Battlefield.toIndex((short)(Player.posX >> 6) - offsetX, (short)(Player.posY >> 6) - offsetY);
      int lowerBoundRx = tilesAcross * 4 >> 4;
      int upperBoundRx = tilesAcross - (tilesAcross * 4 >> 4);
      int lowerBoundRy = tilesDown * 4 >> 4;
      int upperBoundRy = tilesDown - (tilesDown * 4 >> 4);

      for (int rx = lowerBoundRx; rx < upperBoundRx; ++rx)
      {
        for (int ry = lowerBoundRy; ry < upperBoundRy; ++ry)
        {
          int vTileIndex = curTileIdx + rx + ry * Battlefield.cols;

          // Only the array range is checked before itemKinds is read.
          if ((vTileIndex >= 0) && (vTileIndex < Battlefield.itemKinds.length))
          {
            if (stage == STAGE_PLAY)
            {
              if (mode == SlotTable.OPEN)
              {
                // Each hint is shown once and stored in SlotTable group 4 under its own index. The
                // else-if chain allows at most one hint per tile within each mode group.
                if (!Battlefield.hintA && ((Battlefield.itemKinds[vTileIndex] == 3) || (Battlefield.itemKinds[vTileIndex] == 0) || (Battlefield.itemKinds[vTileIndex] == 1) || (Battlefield.itemKinds[vTileIndex] == 2)))
                {
                  MessageBox.show(1, GameScreen.instance.readString(153));
                  Battlefield.hintA = true;
                  SlotTable.set(4, 1, Battlefield.hintA);
                }
                else if (!Battlefield.hintB && ((Battlefield.itemKinds[vTileIndex] == 24) || (Battlefield.itemKinds[vTileIndex] == 23) || (Battlefield.itemKinds[vTileIndex] == 22) || (Battlefield.itemKinds[vTileIndex] == 20) || (Battlefield.itemKinds[vTileIndex] == 21)))
                {
                  MessageBox.show(1, GameScreen.instance.readString(154));
                  Battlefield.hintB = true;
                  SlotTable.set(4, 2, Battlefield.hintB);
                }
                else if (!Battlefield.hintC && (Battlefield.itemKinds[vTileIndex] == 17))
                {
                  MessageBox.show(1, GameScreen.instance.readString(152));
                  Battlefield.hintC = true;
                  SlotTable.set(4, 15, Battlefield.hintC);
                }

              }
              else
              {
                if ((mode == SlotTable.LOCKED) || (mode == SlotTable.SOLVED))
                {
                  if (!Battlefield.hintG && (Battlefield.itemKinds[vTileIndex] == 15))
                  {
                    MessageBox.show(1, GameScreen.instance.readString(157));
                    Battlefield.hintG = true;
                    SlotTable.set(4, 5, Battlefield.hintG);
                  }
                  else if (!Battlefield.hintH && ((Battlefield.itemKinds[vTileIndex] == 14) || (Battlefield.itemKinds[vTileIndex] == 13) || (Battlefield.itemKinds[vTileIndex] == 12)))
                  {
                    MessageBox.show(1, GameScreen.instance.readString(156));
                    Battlefield.hintH = true;
                    SlotTable.set(4, 4, Battlefield.hintH);
                  }

                }
                else if (mode == 0)
                {
                  if ((!Battlefield.hintD && (Battlefield.itemKinds[vTileIndex] == 17)))
                  {
                    MessageBox.show(1, GameScreen.instance.readString(151));
                    Battlefield.hintD = true;
                    SlotTable.set(4, 0, Battlefield.hintD);
                  }
                  else if ((!Battlefield.hintE && (Battlefield.itemKinds[vTileIndex] == 16)))
                  {
                    MessageBox.show(1, GameScreen.instance.readString(150));
                    Battlefield.hintE = true;
                    SlotTable.set(4, 8, Battlefield.hintE);
                  }
                  else if ((!Battlefield.hintF && (Battlefield.itemKinds[vTileIndex] == 19)))
                  {
                    MessageBox.show(1, GameScreen.instance.readString(88));
                    Battlefield.hintF = true;
                    SlotTable.set(4, 9, Battlefield.hintF);
                  }

                }

              }

              if ((!Battlefield.hintI && (Battlefield.itemKinds[vTileIndex] == 18)))
              {
                MessageBox.show(1, GameScreen.instance.readString(81));
                Battlefield.hintI = true;
                SlotTable.set(4, 7, Battlefield.hintI);
              }

            }

          }

        }

      }

    }

    // Once busy is set by handleTurn, the map and stage are no longer updated, but the HUD and
    // toast still are.
    if (!busy)
    {
      MapRenderer.update(delta, pX, pY);
      Stage.update(delta, pX, pY);
    }

    Hud.update(delta);
    ToastMessage.tick(delta);

    if (shakeTime > 0)
    {
      // shakeY changes sign each time bit 7 of shakeTime flips (every 128 units) and shakeX each
      // time bit 6 flips (every 64). shakeTime can drop below 0, and paint checks for > 0.
      shakeTime = (short)(shakeTime - delta);
      shakeY = (short)(((shakeTime >> 7 & 1) == 0) ? shakeAmount : -shakeAmount);
      shakeX = (short)(((shakeTime >> 6 & 1) == 0) ? shakeAmount : -shakeAmount);
    }


    if (flashTime > 0)
    {
      flashTime = (short)(flashTime - delta);
      // While flashTime counts down, flashOn toggles once per advance; it is forced off after
      // that.
      flashOn = !flashOn;
    }
    else
    {
      flashOn = false;
    }

  }

  //turn handling
  private static void handleTurn(boolean forward)
  {
    // While a combo or timer is pending and the score is positive, the combo is reset on every
    // call.
    if ((GameScore.pendingCombo > 0 || GameScore.pendingTimer > 0) && GameScore.score > 0)
      GameScore.resetCombo();


    // The fade starts from 0 only on the first call, and advance then raises it toward 2000.
    if (!fading)
    {
      fading = true;
      fadeLevel = 0;
    }

    if (forward)
    {
      // Win sequence: 0 starts the win animation, 7 waits for it to end, and 8 waits for pending
      // score. 1 shows the result, 2 records and saves it, 3 and 4 end the run and 5 goes on to
      // the next level.
      if (sequence == 0)
      {
        GameScreen.playTrack(1);
        Player.state = 5;
        Stage.active = false;
        Stage.showA = true;
        Stage.particleC.setModel(Stage.sheets[Player.category]);
        Stage.particleC.setModelIndex(Stage.valuesA[(Player.category << 1) + 1]);
        Player.active = true;
        sequence = 7;
      }
      else if (sequence == 7)
      {
        if (!Player.active)
          sequence = 8;
      }
      else if (sequence == 8)
      {
        // The sequence waits until the pending score transfer has finished before the end screens
        // begin.
        if (GameScore.pendingTimer == 0 || GameScore.pendingAmount == 0)
        {
          busy = true;
          sequence = 1;

          // If a level frame message is shown, the sequence returns; with sequence already 1, the
          // result appears on the first advance after the box closes. Otherwise the recursive call
          // runs state 1 at once.
          if (mode == SlotTable.OPEN && level > 0)
          {
            MessageBox.show(LevelData.frameCounts[level - 1], GameScreen.instance.readString(LevelData.frameStarts[level - 1]));
            return;
          }

          handleTurn(forward);
        }
      }
      else if (sequence == 1)
      {
        sequence = 2;
        int speaker;

        if (isAltMode())
          speaker = 11;
        else
          speaker = 12;

        StringBuffer endMsg;

        if (isAltMode())
        {
          endMsg = new StringBuffer(GameScreen.instance.readString(144));
        }
        else
        {
          endMsg = new StringBuffer(GameScreen.instance.readString(147));
        }

        // Both placeholders are filled in: {TIME} with the elapsed time, and {GRADE} with the text
        // at the index returned by getSpawnTile.
        WrappedText.replaceAll(endMsg, "{TIME}", GameScore.formatTime(GameScore.elapsedTime));

        WrappedText.replaceAll(endMsg, "{GRADE}", GameScreen.instance.readString(GameScore.getSpawnTile()));

        MessageBox.show(speaker, endMsg.toString());
      }
      else if (sequence == 2)
      {
        // On the last level, sequence 3 or 4 is chosen by mode; on any other level, the sequence
        // moves on to 5, and level 0 also sets its completion flag in group 7.
        if (level == LevelData.lastLevel)
        {
          if (isAltMode())
          {
            sequence = 3;
          }
          else
          {
            sequence = 4;
          }

        }
        else
        {
          sequence = 5;

          if (level == 0)
            SlotTable.set(7, isAltMode() ? 0 : 1, true);
        }

        // SlotTable.values[1][0] keeps a running total across levels, and the HUD reads it through
        // grandTotal.
        SlotTable.values[1][0] += GameScore.getTotal();

        GameScore.grandTotal = SlotTable.values[1][0];


        // When values[0][0] has reached lastLevel, the run is over. The total goes into score
        // table 2 in alt mode and table 3 otherwise.
        if (SlotTable.values[0][0] >= LevelData.lastLevel)
        {
          int table;

          if (isAltMode())
            table = 2;
          else
            table = 3;

          rank = (short)SlotTable.insert(table, SlotTable.values[1][0], SlotTable.flags[1][0]);

          GameScreen.resetState();

          // A finished run promotes the save flags from OPEN to LOCKED, or from LOCKED to SOLVED,
          // only when mode matches the current flag. It then shows text 160 and resets the level
          // counter to firstLevel.
          if (((SlotTable.flags[0][0] == SlotTable.OPEN) && (mode == SlotTable.OPEN)) || ((SlotTable.flags[0][0] == SlotTable.LOCKED) && (mode == SlotTable.LOCKED)))
          {
            if ((SlotTable.flags[0][0] == SlotTable.OPEN) && (mode == SlotTable.OPEN))
            {
              SlotTable.flags[0][0] = SlotTable.LOCKED;
              SlotTable.flags[1][0] = SlotTable.LOCKED;
            }
            else if ((SlotTable.flags[0][0] == SlotTable.LOCKED) && (mode == SlotTable.LOCKED))
            {
              SlotTable.flags[0][0] = SlotTable.SOLVED;
              SlotTable.flags[1][0] = SlotTable.SOLVED;
            }

            MessageBox.show(1, GameScreen.instance.readString(160));
            hintShown = true;
            SlotTable.values[0][0] = LevelData.firstLevel;
          }

        }
        else
        {
          // Otherwise the level counter goes up, and a finished level 0 sets its group 7 flag if
          // it is not already set.
          ++SlotTable.values[0][0];

          if ((mode == SlotTable.OPEN) && (level == 0) && !SlotTable.isSet(7, 0))
            SlotTable.set(7, 0, true);
          else if ((mode == 0) && (level == 0) && !SlotTable.isSet(7, 1))
            SlotTable.set(7, 1, true);
        }

        // The game is saved on each pass through state 2.
        GameScreen.instance.saveGame();
      }
      else if (sequence == 3 || sequence == 4)
      {
        GameMenu.showMainMenu();
        HudRenderer.refresh((short)136);
        GameScreen.instance.showScreen((short)159);
      }
      else if (sequence == 5)
      {
        // In a demo, the next-level path stops once the level reaches the demo game limit, and
        // refresh 131 is used in its place.
        if (GameEngine.demoEnabled && GameEngine.demoGameLimit > 0 && level >= GameEngine.demoGameLimit - 1)
        {
          HudRenderer.refresh((short)131);
        }
        else
        {
          stage = STAGE_PLAY;
          HudRenderer.refresh((short)138);
        }
        GameScreen.instance.showScreen((short)109);
      }
    }
    else if (sequence == 0)
    {
      // Failure sequence: 0 plays track 2 and shows the failure message, and 6 then moves to
      // screen 160.
      GameScreen.playTrack(2);
      busy = true;
      sequence = 6;
      GameScore.pendingTimer = 0;

      int textKey;
      int boxIndex;

      // hasBonus chooses text 146 in either mode. Otherwise text 145 is used in alt mode and 148
      // otherwise; the box index is 12 in alt mode and 11 otherwise.
      if (hasBonus)
      {
        if (isAltMode())
        {
          textKey = 146;
          boxIndex = 12;
        }
        else
        {
          textKey = 146;
          boxIndex = 11;
        }

        MessageBox.show(boxIndex, GameScreen.instance.readString(textKey));
      }
      else
      {
        if (isAltMode())
        {
          textKey = 145;
          boxIndex = 12;
        }
        else
        {
          textKey = 148;
          boxIndex = 11;
        }

        MessageBox.show(boxIndex, GameScreen.instance.readString(textKey));
      }
    }
    else if (sequence == 6)
    {
      GameScreen.instance.showScreen((short)160);
    }
  }

  //begin screen shake
  public static void setShake(short shakeTime, short shakeAmount)
  {
    // The parameters shadow the fields, so the class name is needed here. The shake runs until
    // advance has counted shakeTime down past 0.
    GameController.shakeTime = shakeTime;
    GameController.shakeAmount = shakeAmount;
  }

  //trigger white flash
  public static void startFlash()
  {
    // Each call restarts the strobe at 300 units; advance counts it down by delta.
    flashTime = 300;
  }

  //check mode flag
  public static boolean isAltMode()
  {

    // Any nonzero mode counts as alt mode.
    if (mode != 0)
      return true;

    return false;

  }

}
