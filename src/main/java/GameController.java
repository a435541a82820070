import javax.microedition.lcdui.Graphics;

public final class GameController
{

  //game stages
  static final byte STAGE_PLAY = 0;
  static final byte STAGE_WARP = 1;

  //game background color
  private static final int BG_COLOR = 0x000000;

  //game view size and position
  static short viewWidth;
  static short offsetX;
  static short viewHeight;
  static short offsetY;
  static short viewTop;
  static short tilesAcross;
  static short tilesDown;

  //layer array and frame step
  static Layer[] layers;
  static short counter;
  static short phase;

  //list indices
  static byte level;
  static byte mode;

  //paused state and animation flags
  public static boolean paused;
  private static boolean busy;
  private static short step;
  private static byte subStep;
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

  private static short savedX;
  private static short savedY;
  private static boolean redraw;

  private static short[] leftKeys =
  {
    57, 56, 55, 58
  };
  private static short[] rightKeys =
  {
    61, 60, 59, 62
  };

  //win sequence state
  static short sequence;
  static short result;
  static boolean firstMove;
  static boolean hintShown;

  //command dispatch
  public static void handleCommand(int command)
  {
    switch (command)
    {
      case 0:
        TileMap.reset();
        break;

      case 1:
        Menu.release();
        break;

      case 2:
        CategoryScreen.layoutScreen();

        if (isAltMode())
        {
          for (int i = 0; i < PlayerStats.categoryLevels.length; ++i)
            PlayerStats.setCategory(i, LevelData.rowIndex[level]);
        }
        else
        {
          for (int i = 0; i < PlayerStats.categoryLevels.length; ++i)
            PlayerStats.setCategory(i, LevelData.colIndex[level]);
        }
        break;

      case 3:
        if (stage == STAGE_PLAY)
          LevelLoader.revealPath(LevelData.tileAnimIds[level]);
        else if (stage == STAGE_WARP)
          LevelLoader.loadLevel(targetX, targetY);
        break;

      case 4:
        layers = ObjectLoader.loadObjects(1027);
        viewTop = Hud.hudX;
        viewWidth = GameApp.screenWidth;
        offsetX = (short)(viewWidth >> 1);
        viewHeight = (short)(GameApp.screenHeight - Hud.hudX - Hud.hudY);
        offsetY = (short)(viewHeight >> 1);
        tilesAcross = (short)(viewWidth / TileMap.tileWidth + 1);
        tilesDown = (short)(viewHeight / TileMap.tileHeight + 1);
        MessageBar.spareCounter = viewTop - 2;
        MessageBar.spareValue = GameApp.fontHeight - 4;
        MessageBar.active = false;
        break;

      case 5:
      case 6:
      case 7:
        Effects.loadStage();
        break;

      case 8:
        if (!Effects.loadStage())
          --GameApp.retries;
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
        if (GameApp.hintId == 1)
        {
          Vehicle.maxSpeed = 0;
          Vehicle.maxTotal = 230;
          Vehicle.bounce = 112;
          Vehicle.rateX = 400;
        }
        else if (GameApp.hintId == 0)
        {
          Vehicle.maxSpeed = 32;
          Vehicle.maxTotal = 230;
          Vehicle.bounce = 80;
          Vehicle.rateX = 208;
        }

        Vehicle.maxSpeed *= TileMap.tileWidth;
        Vehicle.maxTotal *= TileMap.tileWidth;
        Vehicle.bounce = Vehicle.bounce * TileMap.tileWidth >> 6;
        Vehicle.rateX = Vehicle.rateX * TileMap.tileWidth >> 6;

        if (GameApp.hintId == 0)
          Vehicle.deadZone = 10 * (Vehicle.rateX - Vehicle.bounce) >> 3;
        else if (GameApp.hintId == 1)
          Vehicle.deadZone = 10 * (Vehicle.rateX - Vehicle.bounce) >> 3 >> 7;

        Vehicle.velX = 0;
        Vehicle.velY = 0;
        Vehicle.slideX = 0;
        Vehicle.slideY = 0;
        Vehicle.active = false;

      case 18:
        World.load();
        break;

      case 19:
        if (!World.load())
          --GameApp.retries;
        break;

      case 20:
        ObjectLoader.reset();
        Vehicle.posX = Vehicle.tickCount << 6;
        Vehicle.posY = Vehicle.lastInput << 6;
        Camera.smoothing = true;
        Camera.speed = 750;

        if (Camera.pendingSpeed > Camera.speed)
          Camera.pendingSpeed = Camera.speed;

        short camMinX = offsetX;
        short camMinY = offsetY;
        int camMaxX = Math.max(camMinX, TileMap.pixelWidth - camMinX - (viewWidth % 2));
        int camMaxY = Math.max(camMinY, TileMap.pixelHeight - camMinY - (viewHeight % 2));
        Camera.minX = camMinX;
        Camera.minY = camMinY;
        Camera.maxX = camMaxX;
        Camera.maxY = camMaxY;
        Camera.setPosition((short)(Vehicle.posX >> 6), (short)(Vehicle.posY >> 6));
        Camera.setTarget((short)(Vehicle.posX >> 6), (short)(Vehicle.posY >> 6));
        break;

      case 21:
        if (GameApp.elapsed < 2000)
          --GameApp.retries;
        break;

      case 22:
        ((GameCanvas)GameApp.canvas).setMaxFrameTime(250);

        if (pendingPrompt && (mode == Records.OPEN || mode == 0))
        {
          pendingPrompt = false;
          GameApp.canvas.switchState((short)145);
        }
        else
        {
          CategoryScreen.loadCategory();
          GameApp.canvas.switchState((short)118);
        }
        break;

      default:
        break;
    }

    //end command dispatch
  }

  //release command dispatch
  public static void handleReleaseCommand(int releaseCommand)
  {
    switch (releaseCommand)
    {
      case 0:
        Menu.banner = null;
        break;

      case 1:
        CategoryScreen.releaseText();
        break;

      case 2:
        World.pageState = LevelLoader.buildImage();

        short offsetScreenX = (short)(Camera.lastX - offsetX);
        short offsetScreenY = (short)(Camera.lastY - offsetY);
        World.pageState.setOffset(offsetScreenX, offsetScreenY);
        Dialog.init();
        break;

      case 3:
        Hud.load();
        break;

      case 4:
        World.update(0, (short)(Vehicle.posX >> 6), (short)(Vehicle.posY >> 6));
        Hud.update(0);
        MessageBar.tick(0);
        break;

      case 5:
        GameApp.setMenuItems(false);
        break;

      case 6:
        panelWidth = (short)(GameApp.screenWidth - 6);
        panelHeight = (short)Dialog.contentHeight;
        panelX = (short)(GameApp.centerX - (panelWidth >> 1));
        panelY = (short)(GameApp.centerY - (panelHeight >> 1));
        Triggers.loadLabels();
        phase = 0;
        PlayerStats.reset();
        Vehicle.select(Vehicle.forcePending, false);
        step = 0;
        paused = false;

        redraw = false;
        PlayerStats.active = true;
        sequence = 0;
        flashTime = 0;
        flashOn = false;
        busy = false;
        fading = false;
        fadeLevel = 0;
        subStep = 0;
        firstMove = (level == 0);
        hasBonus = false;
        hintShown = false;
        ObjectLoader.reset();
        break;

      case 7:
        if (GameApp.elapsed < 2000)
          --GameApp.retries;
        break;

      case 8:
        ((GameCanvas)GameApp.canvas).setMaxFrameTime(250);
        GameApp.canvas.switchState((short)103);
        break;

      default:
        break;
    }

    //end release command dispatch
  }

  //layer release
  static void releaseLayers()
  {
    layers = null;
  }

  //game paint routine
  static void paint(Graphics g)
  {
    if (!paused || ((GameCanvas)GameApp.canvas).isLetterboxed())
    {
      //map paint routine
      g.translate(0, viewTop);
      g.setClip(0, 0, viewWidth, viewHeight);

      if (shakeTime > 0)
        g.translate(shakeX, shakeY);

      World.drawMap(g);

      if (fading)
      {
        short alpha = (short)(12800 * fadeLevel / 2000 >> 6);
        GameApp.drawBorder(g, 0, 0, GameApp.screenWidth, GameApp.screenHeight, 0, alpha);
      }

      Effects.paint(g);
      World.drawLayers(g);

      if (shakeTime > 0)
        g.translate(-shakeX, -shakeY);


      if (flashOn)
      {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, viewWidth, viewHeight);
      }

      g.translate(0, -viewTop);
      g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
      Hud.paint(g);

      if (phase == 0)
        if (MessageBar.active)
        {
          g.setColor(BG_COLOR);
          g.fillRect(0, viewTop, viewWidth, MessageBar.spareValue);
          GameApp.canvas.setFont(GameApp.getFont((byte)0));
          ((GameCanvas)GameApp.canvas).drawString(g, MessageBar.text, MessageBar.timer >> 6, MessageBar.spareCounter, 20);
        }


      Dialog.draw(g);
    }


    //map paint routine end
    if (paused)
    {
      if (redraw || ((GameCanvas)GameApp.canvas).isLetterboxed())
      {
        redraw = false;
        GameApp.drawBorder(g, 0, 0, GameApp.screenWidth, GameApp.screenHeight, 0, 200);
      }

      paintHud(g);
      Dialog.drawFrame(g, panelX, panelY, panelWidth, panelHeight);
      Menu.paintMenu(g, GameApp.centerY);

    }
  }

  //bottom bar paint routine
  static void paintHud(Graphics g)
  {
    g.setColor(BG_COLOR);
    g.fillRect(0, GameApp.screenHeight - GameApp.cursorHeight, GameApp.screenWidth, GameApp.cursorHeight);
    Dialog.drawBar(g);

    GameApp.paintSoftKeys(g);
  }

  //update game
  static void update()
  {
    if (paused)
    {
      Menu.handleInput();
      return;
    }

    //map update routine
    if (Dialog.active)
    {
      Dialog.handleInput();
    }
    else
    {
      Vehicle.wallStopX = 0;
      Vehicle.wallStopY = 0;

      if (GameApp.canvas.isKeyDown(GameApp.upKeysAlt))
      {
        Vehicle.wallStopX -= Vehicle.rateX;
        firstMove = false;
      }

      if (GameApp.canvas.isKeyDown(GameApp.downKeysAlt))
      {
        Vehicle.wallStopX += Vehicle.rateX;
        firstMove = false;
      }

      if (GameApp.canvas.isKeyDown(GameApp.leftKeysAlt))
      {
        Vehicle.wallStopY -= Vehicle.rateX;
        firstMove = false;
      }

      if (GameApp.canvas.isKeyDown(GameApp.rightKeysAlt))
      {
        Vehicle.wallStopY += Vehicle.rateX;
        firstMove = false;
      }

      if (((GameCanvas)GameApp.canvas).wasPressed((byte)27))
        if ( PlayerStats.boostReady && Vehicle.state == 0)
        {
          short key = isAltMode() ? leftKeys[Vehicle.category] : rightKeys[Vehicle.category];
          MessageBar.show(((GameCanvas)GameApp.canvas).readString(key));
          Vehicle.beginPress();
          PlayerStats.boostReady = false;
          ((GameCanvas)GameApp.canvas).requestRepaint();
        }

    }

    //end map update routine
    if (((GameCanvas)GameApp.canvas).wasPressed((byte)29) || ((GameCanvas)GameApp.canvas).wasPressed((byte)15) || ((GameCanvas)GameApp.canvas).wasPressed((byte)4))
      setPaused(true);


    //cheat keys
    if (GameCanvas.cheatsEnabled)
    {
      if (((GameCanvas)GameApp.canvas).wasPressed((byte)17))
      {
        PlayerStats.addHeat(512);
        GameCanvas.unusedFlagC = false;
      }

      if (((GameCanvas)GameApp.canvas).wasPressed((byte)19))
      {
        if (PlayerStats.categoryLevels[Vehicle.category] < PlayerStats.categoryThresholds.length)
          PlayerStats.addCategoryPoints(Vehicle.category, PlayerStats.categoryThresholds[PlayerStats.categoryLevels[Vehicle.category]] >> 1);

        GameCanvas.unusedFlagD = false;
      }

      if (((GameCanvas)GameApp.canvas).wasPressed((byte)23))
      {
        PlayerStats.addProgress(PlayerStats.progressCap / 20);
        GameCanvas.unusedFlagE = false;
      }

      if (((GameCanvas)GameApp.canvas).wasPressed((byte)16))
      {
        byte next = (byte)RandomUtil.randomInt(4);

        while (next == Vehicle.category)
          next = (byte)RandomUtil.randomInt(4);

        Vehicle.select((short)next, true);
        GameCanvas.unusedFlagB = false;
      }

      if (((GameCanvas)GameApp.canvas).wasPressed((byte)25))
      {
        phase = 1;
        GameCanvas.unusedFlagF = false;
      }

      if (((GameCanvas)GameApp.canvas).wasPressed((byte)24))
      {
        ++step;

        if (step > 2)
          step = 0;
      }

      if (GameCanvas.hashPressed)
      {
        PlayerStats.timeLimit += 15000;
        GameCanvas.hashPressed = false;
        GameCanvas.unusedFlagH = false;
      }
    }

  }

  //set paused state
  static void setPaused(boolean state)
  {
    paused = state;

    if (state)
    {
      GameApp.lastTrack = GameApp.trackId;
      savedX = GameApp.leftSoftKey;
      savedY = GameApp.rightSoftKey;
      Menu.showOptionsMenu();
      Menu.optionList.select((short)8);
      Menu.updateTitle();
      Menu.setState((short)5);
      PlayerStats.active = false;
      GameApp.stopTrack();
      redraw = true;
      ((GameCanvas)GameApp.canvas).requestRepaint();
    }
    else
    {
      GameApp.setSoftKeys(savedX, savedY);
      PlayerStats.active = true;
      GameApp.trackId = GameApp.lastTrack;
      GameApp.ensureCharBuffer(GameApp.trackId);
      ((GameCanvas)GameApp.canvas).requestRepaint();
    }
  }

  //advance game frame
  static void advance(short delta)
  {
    if (paused)
    {
      Menu.tick(delta);
      return;
    }

    short step = delta;

    PlayerStats.settlePending(step);

    if (fading)
      fadeLevel = (short)Math.min(fadeLevel + step, 2000);

    Dialog.update(delta);

    if (Dialog.active)
      return;

    if (phase != 0)
      handleTurn(phase == 1);

    if (stage == STAGE_PLAY)
    {
      if (mode == Records.OPEN && level != 0 && subStep < LevelData.tileOffsets[level - 1].length)
      {
        Dialog.show(LevelData.tileLinks[level - 1][subStep], ((GameCanvas)GameApp.canvas).readString(LevelData.tileOffsets[level - 1][subStep]));
        ++subStep;
      }
      else if ((mode == Records.LOCKED || mode == Records.SOLVED) && subStep == 0 && level == LevelData.oneFlag)
      {
        int key = 0;

        if (mode == Records.LOCKED)
          key = 158;
        else if (mode == Records.SOLVED)
          key = 159;

        Dialog.show(1, ((GameCanvas)GameApp.canvas).readString(key));
        ++subStep;
      }
      else if (mode == 0 && level == 0 && subStep == 0)
      {
        Dialog.show(1, ((GameCanvas)GameApp.canvas).readString(149));
        ++subStep;
      }


      else if (firstMove && PlayerStats.elapsedTime >= 5000)
      {
        firstMove = false;
        Dialog.show(1, ((GameCanvas)GameApp.canvas).readString(165));
      }


    }


    short pX = (short)(Vehicle.posX >> 6);
    short pY = (short)(Vehicle.posY >> 6);

    PlayerStats.update(step);

    if (Vehicle.state == 0 && phase == 0)
    {
      for (int n = step; n > 0; n -= 10)
      {
        int deltaChunk = n > 10 ? 10 : n;
        Vehicle.steer(deltaChunk, Vehicle.wallStopX, Vehicle.wallStopY);
        Vehicle.move(deltaChunk);
      }

    }

    boolean isStopped = phase == 0 && Vehicle.state == 0;

    for (int i = 0; i < World.actorLayers.length; ++i)
      World.actorLayers[i].animate();

    World.layerFourth.animate();
    World.layerFifth.animate();
    World.layerSixth.animate();
    World.layerMain.animate();
    World.layerSecond.animate();
    World.layerThird.animate();
    World.layerSeventh.animate();

    if (isStopped)
    {
      int tileIndex = TileMap.toIndex(pX, pY);

      if ((TileMap.tileKinds[tileIndex] != 25) && (TileMap.tileKinds[tileIndex] != 12) && (TileMap.tileKinds[tileIndex] != 14) && (TileMap.tileKinds[tileIndex] != 13) && (TileMap.tileKinds[tileIndex] != 27) && (TileMap.tileKinds[tileIndex] != 28) && (TileMap.tileKinds[tileIndex] != 29) && (TileMap.tileKinds[tileIndex] != 30) && (TileMap.tileKinds[tileIndex] != 31) && (TileMap.tileKinds[tileIndex] != 32) && (TileMap.tileKinds[tileIndex] != 33) && (TileMap.tileKinds[tileIndex] != 34))
        TileMap.changed = true;

      if (TileMap.tileKinds[tileIndex] != -2)
        Triggers.execute(step, (short)tileIndex);

      TileMap.updateArea(step, pX, pY, Vehicle.pageCost);
      TileMap.previousCell = TileMap.currentCell;
      short newX = (short)(Vehicle.posX >> 6);
      short newY = (short)(Vehicle.posY >> 6);

      //derive tile coordinates
      int tileCol = newX / TileMap.tileWidth;
      int tileRow = newY / TileMap.tileHeight;
      TileMap.currentCell = tileCol / LevelLoader.cellW + tileRow / LevelLoader.cellH * LevelLoader.stride;

      if (!TileMap.visited[TileMap.currentCell])
      {
        TileMap.visited[TileMap.currentCell] = true;

        if (isAltMode())
        {
          PlayerStats.timeLimit += TileMap.timeBonuses[TileMap.currentCell];
          StringBuffer buffer = new StringBuffer(((GameCanvas)GameApp.canvas).readString(297));
          TextUtil.replaceAll(buffer, "{TIME}", PlayerStats.formatTime(TileMap.timeBonuses[TileMap.currentCell]));
          Hud.meterB.showText(buffer.toString(), GameApp.centerX, Hud.ticks, 0, 0, (byte)1, 0, 1800, true);
          World.overlayLayer.add(World.sheet, 1, 0, TileMap.cellIndices[TileMap.currentCell] % TileMap.cols * TileMap.tileWidth, TileMap.cellIndices[TileMap.currentCell] / TileMap.cols * TileMap.tileHeight, 2, null);
          Triggers.finishSlot(TileMap.cellIndices[TileMap.currentCell]);
        }

        if (!TileMap.tutorialShown && level == 0 && isAltMode() && stage == 0)
        {
          Dialog.show(1, ((GameCanvas)GameApp.canvas).readString(167));
          TileMap.tutorialShown = true;
          Records.set(4, 12, TileMap.tutorialShown);
        }

        if (TileMap.flagged[TileMap.previousCell])
          if (mode == Records.LOCKED || mode == Records.SOLVED)
            Dialog.show(1, ((GameCanvas)GameApp.canvas).readString(298));

      }



      int curTileIdx = TileMap.toIndex((short)(Vehicle.posX >> 6) - offsetX, (short)(Vehicle.posY >> 6) - offsetY);
      int lowerBoundRx = tilesAcross * 4 >> 4;
      int upperBoundRx = tilesAcross - (tilesAcross * 4 >> 4);
      int lowerBoundRy = tilesDown * 4 >> 4;
      int upperBoundRy = tilesDown - (tilesDown * 4 >> 4);

      for (int rx = lowerBoundRx; rx < upperBoundRx; ++rx)
      {
        for (int ry = lowerBoundRy; ry < upperBoundRy; ++ry)
        {
          int vTileIndex = curTileIdx + rx + ry * TileMap.cols;

          if ((vTileIndex >= 0) && (vTileIndex < TileMap.tileKinds.length))
          {
            if (stage == STAGE_PLAY)
            {
              if (mode == Records.OPEN)
              {
                if (!TileMap.hintA && ((TileMap.tileKinds[vTileIndex] == 3) || (TileMap.tileKinds[vTileIndex] == 0) || (TileMap.tileKinds[vTileIndex] == 1) || (TileMap.tileKinds[vTileIndex] == 2)))
                {
                  Dialog.show(1, ((GameCanvas)GameApp.canvas).readString(153));
                  TileMap.hintA = true;
                  Records.set(4, 1, TileMap.hintA);
                }
                else if (!TileMap.hintB && ((TileMap.tileKinds[vTileIndex] == 24) || (TileMap.tileKinds[vTileIndex] == 23) || (TileMap.tileKinds[vTileIndex] == 22) || (TileMap.tileKinds[vTileIndex] == 20) || (TileMap.tileKinds[vTileIndex] == 21)))
                {
                  Dialog.show(1, ((GameCanvas)GameApp.canvas).readString(154));
                  TileMap.hintB = true;
                  Records.set(4, 2, TileMap.hintB);
                }
                else if (!TileMap.hintC && (TileMap.tileKinds[vTileIndex] == 17))
                {
                  Dialog.show(1, ((GameCanvas)GameApp.canvas).readString(152));
                  TileMap.hintC = true;
                  Records.set(4, 15, TileMap.hintC);
                }

              }
              else
              {
                if ((mode == Records.LOCKED) || (mode == Records.SOLVED))
                {
                  if (!TileMap.hintG && (TileMap.tileKinds[vTileIndex] == 15))
                  {
                    Dialog.show(1, ((GameCanvas)GameApp.canvas).readString(157));
                    TileMap.hintG = true;
                    Records.set(4, 5, TileMap.hintG);
                  }
                  else if (!TileMap.hintH && ((TileMap.tileKinds[vTileIndex] == 14) || (TileMap.tileKinds[vTileIndex] == 13) || (TileMap.tileKinds[vTileIndex] == 12)))
                  {
                    Dialog.show(1, ((GameCanvas)GameApp.canvas).readString(156));
                    TileMap.hintH = true;
                    Records.set(4, 4, TileMap.hintH);
                  }

                }
                else if (mode == 0)
                {
                  if ((!TileMap.hintD && (TileMap.tileKinds[vTileIndex] == 17)))
                  {
                    Dialog.show(1, ((GameCanvas)GameApp.canvas).readString(151));
                    TileMap.hintD = true;
                    Records.set(4, 0, TileMap.hintD);
                  }
                  else if ((!TileMap.hintE && (TileMap.tileKinds[vTileIndex] == 16)))
                  {
                    Dialog.show(1, ((GameCanvas)GameApp.canvas).readString(150));
                    TileMap.hintE = true;
                    Records.set(4, 8, TileMap.hintE);
                  }
                  else if ((!TileMap.hintF && (TileMap.tileKinds[vTileIndex] == 19)))
                  {
                    Dialog.show(1, ((GameCanvas)GameApp.canvas).readString(88));
                    TileMap.hintF = true;
                    Records.set(4, 9, TileMap.hintF);
                  }

                }

              }

              if ((!TileMap.hintI && (TileMap.tileKinds[vTileIndex] == 18)))
              {
                Dialog.show(1, ((GameCanvas)GameApp.canvas).readString(81));
                TileMap.hintI = true;
                Records.set(4, 7, TileMap.hintI);
              }

            }

          }

        }

      }

    }

    if (!busy)
    {
      World.update(delta, pX, pY);
      Effects.update(delta, pX, pY);
    }

    Hud.update(delta);
    MessageBar.tick(delta);
    step = delta;

    if (shakeTime > 0)
    {
      shakeTime = (short)(shakeTime - step);
      shakeY = (short)(((shakeTime >> 7 & 1) == 0) ? shakeAmount : -shakeAmount);
      shakeX = (short)(((shakeTime >> 6 & 1) == 0) ? shakeAmount : -shakeAmount);
    }

    step = delta;

    if (flashTime > 0)
    {
      flashTime = (short)(flashTime - step);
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
    if ((PlayerStats.pendingCombo > 0 || PlayerStats.pendingTimer > 0) && PlayerStats.score > 0)
      PlayerStats.resetCombo();


    if (!fading)
    {
      fading = true;
      fadeLevel = 0;
    }

    if (forward)
    {
      if (sequence == 0)
      {
        GameApp.ensureCharBuffer(1);
        Vehicle.state = 5;
        Effects.active = false;
        Effects.showA = true;
        Effects.particleC.setImage(Effects.sheets[Vehicle.category]);
        Effects.particleC.setFrame(Effects.valuesA[(Vehicle.category << 1) + 1]);
        Vehicle.active = true;
        sequence = 7;
      }
      else if (sequence == 7)
      {
        if (!Vehicle.active)
          sequence = 8;
      }
      else if (sequence == 8)
      {
        if (PlayerStats.pendingTimer == 0 || PlayerStats.pendingAmount == 0)
        {
          busy = true;
          sequence = 1;

          if (mode == Records.OPEN && level > 0)
          {
            Dialog.show(LevelData.frameCounts[level - 1], ((GameCanvas)GameApp.canvas).readString(LevelData.frameStarts[level - 1]));
            return;
          }

          handleTurn(forward);
        }
      }
      else if (sequence == 1)
      {
        sequence = 2;
        int n;

        if (isAltMode())
          n = 11;
        else
          n = 12;

        StringBuffer endMsg;

        if (isAltMode())
        {
          endMsg = new StringBuffer(((GameCanvas)GameApp.canvas).readString(144));
        }
        else
        {
          endMsg = new StringBuffer(((GameCanvas)GameApp.canvas).readString(147));
        }

        TextUtil.replaceAll(endMsg, "{TIME}", PlayerStats.formatTime(PlayerStats.elapsedTime));

        TextUtil.replaceAll(endMsg, "{GRADE}", ((GameCanvas)GameApp.canvas).readString(PlayerStats.getSpawnTile()));

        Dialog.show(n, endMsg.toString());
      }
      else if (sequence == 2)
      {
        if (level == LevelData.tenFlag)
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
            Records.set(4, isAltMode() ? 0 : 1, true);
        }

        Records.values[1][0] += PlayerStats.getTotal();

        PlayerStats.shortStepCount = Records.values[1][0];


        if (Records.values[0][0] >= LevelData.tenFlag)
        {
          int n;

          if (isAltMode())
            n = 2;
          else
            n = 3;

          result = (short)Records.insert(n, Records.values[1][0], Records.flags[1][0]);

          GameApp.resetState();

          if (((Records.flags[0][0] == Records.OPEN) && (mode == Records.OPEN)) || ((Records.flags[0][0] == Records.LOCKED) && (mode == Records.LOCKED)))
          {
            if ((Records.flags[0][0] == Records.OPEN) && (mode == Records.OPEN))
            {
              Records.flags[0][0] = Records.LOCKED;
              Records.flags[1][0] = Records.LOCKED;
            }
            else if ((Records.flags[0][0] == Records.LOCKED) && (mode == Records.LOCKED))
            {
              Records.flags[0][0] = Records.SOLVED;
              Records.flags[1][0] = Records.SOLVED;
            }

            Dialog.show(1, ((GameCanvas)GameApp.canvas).readString(160));
            hintShown = true;
            Records.values[0][0] = LevelData.oneFlag;
          }

        }
        else
        {
          ++Records.values[0][0];

          if ((mode == Records.OPEN) && (level == 0) && !Records.isSet(7, 0))
            Records.set(7, 0, true);
          else if ((mode == 0) && (level == 0) && !Records.isSet(7, 1))
            Records.set(7, 1, true);
        }

        GameApp.canvas.saveRecords();
      }
      else if (sequence == 3 || sequence == 4)
      {
        Menu.showMainMenu();
        Transition.refresh((short)136);
        GameApp.canvas.switchState((short)159);
      }
      else if (sequence == 5)
      {
        if (GameCanvas.demoEnabled && GameCanvas.demoGameLimit > 0 && level >= GameCanvas.demoGameLimit - 1)
        {
          Transition.refresh((short)131);
        }
        else
        {
          stage = STAGE_PLAY;
          Transition.refresh((short)138);
        }
        GameApp.canvas.switchState((short)109);
      }
    }
    else if (sequence == 0)
    {
      GameApp.ensureCharBuffer(2);
      busy = true;
      sequence = 6;
      PlayerStats.pendingTimer = 0;

      int textKey;
      int boxIndex;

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

        Dialog.show(boxIndex, ((GameCanvas)GameApp.canvas).readString(textKey));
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

        Dialog.show(boxIndex, ((GameCanvas)GameApp.canvas).readString(textKey));
      }
    }
    else if (sequence == 6)
    {
      GameApp.canvas.switchState((short)160);
    }
  }

  //begin screen shake
  public static void setShake(short shakeTime, short shakeAmount)
  {
    GameController.shakeTime = shakeTime;
    GameController.shakeAmount = shakeAmount;
  }

  //trigger white flash
  public static void startFlash()
  {
    flashTime = 300;
  }

  //check mode flag
  public static boolean isAltMode()
  {

    if (mode != 0)
      return true;

    return false;

  }

}
