/*
 * Builds and runs the screen where the player picks one of four force options for the category
 * read from SlotTable.values[0][0]. layoutScreen loads the sprites and computes the positions from
 * screen and font metrics, prepare loads the strings and starts the opening grow animation, and
 * both must run before advance, render or handleInput. handleInput starts a blink when the
 * selection moves; advance shrinks the detail rows, applies the pending move and grows them back;
 * render draws through clip windows sized by that animation. releaseText drops the loaded sprites
 * and strings.
 */
import javax.microedition.lcdui.Graphics;

public final class Scene {
	private static Layer[] sprites;
	private static SpriteSheet menuHolder;
	private static FrameItem fontHolder;
	/**
	 * Three string ids per category; prepare puts index 2 into percentTextA, index 0 into
	 * percentTextB and index 1 into percentTextC.
	 */
	private static short[][] textIds = {{181, 183, 182}, {184, 186, 185}, {187, 189, 188}, {190, 192, 191},
			{193, 195, 194}, {196, 198, 197}, {199, 201, 200}, {202, 204, 203}, {205, 207, 206}, {208, 210, 209},
			{211, 213, 212}};

	/**
	 * Indexed by force value from optionOrder, not by screen slot; updateLabels takes index 2 for
	 * descA, 0 for descB and 1 for descC.
	 */
	private static short[][] optionIds = {{223, 224, 222}, {226, 227, 225}, {232, 233, 231}, {229, 230, 228}};
	/**
	 * Sprite indices per force; render uses lightIds for the selected slot, or for every slot when
	 * options are enabled, and lightIdsAlt for the rest.
	 */
	private static short[] lightIds = {4, 3, 2, 5};
	private static short[] lightIdsAlt = {8, 7, 6, 9};
	/**
	 * Maps each left-to-right screen slot to a force value; selectedIndex is a slot, so every
	 * force lookup goes through this table.
	 */
	private static short[] optionOrder = {2, 1, 0, 3};
	private static String titleText;
	private static String percentTextA;
	private static String percentTextB;
	private static String percentTextC;
	private static String forceText;
	private static String forceFormat;
	private static String descText;
	private static String labelText;
	private static String labelTextB;
	private static String labelTextC;
	private static String descA;
	private static String descB;
	private static String descC;
	private static short selectedIndex;
	private static short pendingMove;
	private static boolean hasOptions;
	private static short colLeft;
	private static short colMid;
	private static short colRight;
	private static short rowY;
	private static short iconY;
	private static short forceY;
	private static short fontY;
	/**
	 * Same value as CATEGORYBLINK; handleInput's switch uses this name.
	 */
	private static final short FULL = 1;
	private static short barFull;
	private static final short FADE_DUR = 120;
	private static final short SCROLL_DUR = 600;
	private static final short GROW_DUR = 240;
	private static short descY;
	private static short barX;
	private static short labelX;
	private static short valueX;
	private static short rowA;
	private static short valueXA;
	private static short rowB;
	private static short valueXB;
	private static short rowC;
	private static short valueXC;
	/**
	 * Holds one of the four animation constants declared before advance and changes only through
	 * setState.
	 */
	private static short stateKind;
	private static short animTime;
	private static short barMax;
	private static short barCur;
	private static short barHalf;
	private static short barOffset;
	private static short barOffsetB;

	private static int textWidth;

	/**
	 * Horizontal shift of the description, lowered by one pixel per render while the text is too
	 * wide and reset to 0 on each selection move.
	 */
	private static int scrollOffset;

	static void layoutScreen() {
		sprites = ResourceLoader.loadLayers(2056);
		menuHolder = ResourceLoader.loadSheet(2050);
		menuHolder.setParts(sprites);
		fontHolder = menuHolder.getFrame(0);
		rowY = (short) (HudRenderer.titleY + (11 * GameMenu.itemHeight >> 3));
		short offset = (short) (GameScreen.screenWidth >> 2);
		colLeft = (short) (GameScreen.centerX - offset);
		colMid = GameScreen.centerX;
		colRight = (short) (GameScreen.centerX + offset);

		// Centres an icon of sprites[11]'s height within one font line: (fontHeight - height) / 2,
		// so font 16 and icon 10 give 3.
		short iconOffset = (short) (GameScreen.fontHeight - sprites[11].height >> 1);

		iconY = (short) (rowY + iconOffset);
		forceY = (short) (rowY + (3 * GameMenu.itemHeight >> 2));
		fontY = (short) (forceY + GameMenu.itemHeight + (fontHolder.getHeight(0) >> 1) + (GameMenu.itemHeight >> 2));
		offset = (short) (GameScreen.screenWidth / 12);

		// The four slots sit at 3, 5, 7 and 9 twelfths of the width; width 240 gives 60, 100, 140
		// and 180.
		for (int i = 0; i < rowXs.length; ++i)
			rowXs[i] = (short) (((i << 1) + 3) * offset);

		// The arrows sit at one ninth and eight ninths of the width: 26 and 208 for width 240.
		barWidthA = offset = (short) (GameScreen.screenWidth / 9);
		barWidthB = (short) (offset << 3);

		short spacing = (short) (GameScreen.fontHeight >> 3);

		descY = (short) (fontY + (fontHolder.getHeight(0) >> 1) + (GameMenu.itemHeight >> 2));
		labelX = (short) (3 * GameScreen.tenthWidth);
		
		// The width of 'y' puts the icon column one character left of the labels and the value
		// column four characters right of centre.
		offset = (short) (GameScreen.instance.charWidth('y'));
		barX = (short) (labelX - offset);
		valueX = (short) (GameScreen.centerX + (offset << 1 << 1));

		rowA = (short) (descY + GameMenu.itemHeight + (spacing << 1));
		// valueXA, valueXB and valueXC are vertical positions: each row's top plus iconOffset,
		// used as the y of its icon in render.
		valueXA = (short) (rowA + iconOffset);
		rowB = (short) (GameScreen.fontHeight + rowA + spacing);
		valueXB = (short) (rowB + iconOffset);
		rowC = (short) (GameScreen.fontHeight + rowB + spacing);
		valueXC = (short) (rowC + iconOffset);
		// barMax is the full height of the description window and barFull that of each detail row;
		// the animations scale the clips between 0 and these.
		barMax = (short) (5 * (GameMenu.itemHeight >> 2));
		barFull = GameScreen.fontHeight;
	}

	/**
	 * Its length comes from optionOrder, so this initializer must stay below optionOrder's
	 * declaration, since static initializers run in textual order.
	 */
	private static short[] rowXs = new short[optionOrder.length];
	private static short barWidthA;
	private static short barWidthB;

	/**
	 * After this, layoutScreen and prepare must run again before the next render.
	 */
	static void releaseText() {
		sprites = null;
		menuHolder = null;
		fontHolder = null;
		titleText = null;
		percentTextA = null;
		percentTextB = null;
		percentTextC = null;
		descText = null;
		forceText = null;
		forceFormat = null;
		labelText = null;
		descA = null;
		labelTextB = null;
		descB = null;
		labelTextC = null;
		descC = null;
	}

	static void prepare() {
		short category = (short) SlotTable.values[0][0];
		selectedIndex = -1;

		// Picks the slot whose force equals the category's suggested force; the loop stops at the
		// first match.
		for (short i = 0; i < optionOrder.length && selectedIndex < 0; ++i)
			if (optionOrder[i] == LevelData.suggestedForces[category])
				selectedIndex = i;

		titleText = GameScreen.instance.readString(LevelData.levelNames[category]);
		percentTextA = new StringBuffer().append(GameScreen.instance.readString(textIds[category][2]))
				.append('%').toString();

		percentTextB = new StringBuffer().append(GameScreen.instance.readString(textIds[category][0]))
				.append('%').toString();

		percentTextC = new StringBuffer().append(GameScreen.instance.readString(textIds[category][1]))
				.append('%').toString();

		forceText = GameScreen.instance.readString(234);
		forceFormat = GameScreen.instance.readString(235);
		updateLabels();
		// Without options, render draws unselected slots with lightIdsAlt, colours forceText
		// differently and hides the arrows, and handleInput ignores moves.
		hasOptions = (SlotTable.flags[1][0] != SlotTable.OPEN);
		// The first reveal uses GROWANIMATION, which lasts SCROLL_DUR rather than the GROW_DUR of
		// later changes.
		setState(GROWANIMATION);
		pendingMove = 0;
		GameScreen.leftArrowPressed.setModelIndex(3);
		GameScreen.rightArrowPressed.setModelIndex(4);
	}

	private static final short CATEGORYBLINK = 1;
	private static final short ZEROANIMATION = 0; // there is no animation going on
	private static final short GROWANIMATION = 3;
	private static final short DECAYANIMATION = 2;
	
	static void advance(short dt) {
		GameScreen.updateArrows(dt);

		switch (stateKind) {
			case CATEGORYBLINK:
				if (animTime < FADE_DUR) {
					animTime = (short) Math.min(FADE_DUR, animTime + dt);
					// shrink the detail rows before the selection changes
					barHalf = (short) (barFull * (FADE_DUR - animTime) / FADE_DUR);
					// Offsets grow as heights shrink, so each clip keeps its bottom edge and
					// collapses downward: at animTime 60 with barFull 16, barHalf is 8 and
					// barOffset 8.
					barOffset = (short) (barFull - barHalf);
					barCur = (short) (barMax * (FADE_DUR - animTime) / FADE_DUR);
					barOffsetB = (short) (barMax - barCur);
				}
				else {
					// Once fully shrunk, the pending move is applied while hidden; setState has
					// zeroed both offsets, so the rows then regrow from their tops.
					setState(DECAYANIMATION);
					// changes between two options
					switch (pendingMove) {
						case 1:
							++selectedIndex;
							updateLabels();
							break;
						case 2:
							--selectedIndex;
							updateLabels();
							break;
						default:
							break;
					}
					pendingMove = 0;
				}
				return;
			case DECAYANIMATION:
			case GROWANIMATION:
				// Growth maps animTime linearly onto 0 to barFull and 0 to barMax; with duration
				// 240 and animTime 120, a barMax of 20 gives a 10-pixel window.
				final short duration = (short) (stateKind == GROWANIMATION ? SCROLL_DUR : GROW_DUR);
				if (animTime < duration) {
					animTime = (short) Math.min(duration, animTime + dt);
					// new category item grows in
					barHalf = (short) (barFull * animTime / duration);
					barCur = (short) (barMax * animTime / duration);
				}
				else {
					setState(ZEROANIMATION);
				}
				return;
			case ZEROANIMATION: // no animation
				break;
		}
	}

	/**
	 * Needs forceFormat and a valid selectedIndex, which is why prepare loads the format before
	 * its first call; the number shown is Player's current category plus one.
	 */
	private static void updateLabels() {
		StringBuffer msg = new StringBuffer(forceFormat);
		WrappedText.replaceAll(msg, "{FORCE_TYPE}", GameScreen.instance.readString(LevelData.forceNames[optionOrder[selectedIndex]]));
		WrappedText.replaceAll(msg, "{CATEGORY}", String.valueOf(GameScore.categoryLevels[Player.category] + 1));
		descText = msg.toString();
		labelText = GameScreen.instance.readString(219);
		descA = GameScreen.instance.readString(optionIds[optionOrder[selectedIndex]][2]);
		labelTextB = GameScreen.instance.readString(220);
		descB = GameScreen.instance.readString(optionIds[optionOrder[selectedIndex]][0]);
		labelTextC = GameScreen.instance.readString(221);
		descC = GameScreen.instance.readString(optionIds[optionOrder[selectedIndex]][1]);
	}

	static void render(Graphics g) {
		GameScreen.clearBackground(g);
		GameScreen.instance.useFont(GameScreen.normalizeIndex((byte) 1));
		g.setColor(GameScreen.fontColor((byte) 1));
		// Anchor 17 is top plus horizontal centre; 20, used for the columns, is top plus left.
		GameScreen.instance.drawString(g, titleText, GameScreen.centerX, HudRenderer.titleY,
				17);

		GameScreen.instance.useFont(GameScreen.normalizeIndex((byte) 0));
		g.setColor(GameScreen.fontColor((byte) 0));
		GameScreen.instance.drawString(g, percentTextA, colLeft, rowY, 20);
		GameScreen.instance.drawString(g, percentTextB, colMid, rowY, 20);
		GameScreen.instance.drawString(g, percentTextC, colRight, rowY, 20);
		sprites[11].paint(g, colLeft - 5, iconY, 0);
		sprites[12].paint(g, colMid - 5, iconY, 0);
		sprites[13].paint(g, colRight - 5, iconY, 0);
		// force text
		byte colorId = (byte) ((hasOptions) ? 1 : 2);
		GameScreen.instance.useFont(GameScreen.normalizeIndex(colorId));
		g.setColor(GameScreen.fontColor(colorId));
		GameScreen.instance.drawString(g, forceText, GameScreen.centerX, forceY, 17);
		// options menu
		fontHolder.paint(g, 0, fontY, 0);

		for (int i = 0; i < optionOrder.length; ++i) {
			// The local array shadows the static field of the same name, hence the Scene-qualified
			// reads.
			short[] lightIds = (hasOptions || i == selectedIndex) ? Scene.lightIds : Scene.lightIdsAlt;
			sprites[lightIds[optionOrder[i]]].paint(g, rowXs[i], fontY, 0);
		}

		// sprites[10] marks the selected slot on top of its light.
		sprites[10].paint(g, rowXs[selectedIndex], fontY, 0);

		// An arrow shows only when a move that way is possible.
		if (hasOptions) {
			if (selectedIndex > 0)
				GameScreen.paintLeftArrow(g, barWidthA, fontY);

			if (selectedIndex < optionOrder.length - 1)
				GameScreen.paintRightArrow(g, barWidthB, fontY);
		}
		// text to be scrolled text
		GameMenu.savedClip[0] = g.getClipX();
		// The caller's clip is saved and restored at the end because each text block below narrows
		// it to its animated window.
		GameMenu.savedClip[1] = g.getClipY();
		GameMenu.savedClip[2] = g.getClipWidth();
		GameMenu.savedClip[3] = g.getClipHeight();
		GameScreen.instance.useFont(GameScreen.normalizeIndex((byte) 1));
		g.setColor(GameScreen.fontColor((byte) 1));
		g.setClip(0, descY + barOffsetB, GameScreen.screenWidth, barCur);
		textWidth = GameScreen.instance.stringWidth(descText);

		// Wide text moves left one pixel per render call and, after travelling textWidth pixels,
		// restarts screenWidth pixels right of centre.
		if (textWidth > GameScreen.screenWidth - 20) {
			if (scrollOffset <= -textWidth) {
				scrollOffset = GameScreen.screenWidth;
			}
			else {
				--scrollOffset;
			}
			GameScreen.instance.drawString(g, descText, GameScreen.centerX + scrollOffset, descY,
					17);
		}
		else {
			GameScreen.instance.drawString(g, descText, GameScreen.centerX, descY, 17);
		}
		// textA
		GameScreen.instance.useFont(GameScreen.normalizeIndex((byte) 0));
		g.setColor(GameScreen.fontColor((byte) 0));
		// Each detail row is clipped to the same animated band, offset by barOffset from its own
		// top.
		g.setClip(0, rowA + barOffset, GameScreen.screenWidth, barHalf);
		sprites[11].paint(g, barX, valueXA, 0);
		GameScreen.instance.drawString(g, labelText, labelX, rowA, 20);
		GameScreen.instance.drawString(g, descA, valueX, rowA, 20);
		// textB
		g.setClip(0, rowB + barOffset, GameScreen.screenWidth, barHalf);
		sprites[12].paint(g, barX, valueXB, 0);
		GameScreen.instance.drawString(g, labelTextB, labelX, rowB, 20);
		GameScreen.instance.drawString(g, descB, valueX, rowB, 20);
		// textC
		g.setClip(0, rowC + barOffset, GameScreen.screenWidth, barHalf);
		sprites[13].paint(g, barX, valueXC, 0);
		GameScreen.instance.drawString(g, labelTextC, labelX, rowC, 20);
		GameScreen.instance.drawString(g, descC, valueX, rowC, 20);
		// reset screen
		g.setClip(GameMenu.savedClip[0], GameMenu.savedClip[1], GameMenu.savedClip[2], GameMenu.savedClip[3]);
	}

	static void handleInput() {
		// Confirming stores the force of the selected slot, not the slot index, in
		// Player.forcePending before switching screens.
		if (GameScreen.instance.wasPressed((byte) 27) || GameScreen.instance.anyPressed(GameScreen.fireKeys)) {
			Player.forcePending = optionOrder[selectedIndex];
			GameScreen.instance.showScreen((short) 139);
		}
		if (GameScreen.instance.wasPressed((byte) 29) || GameScreen.instance.wasPressed((byte) 15)
				|| GameScreen.instance.wasPressed((byte) 4)) {
			GameScreen.instance.showScreen((short) 144);
		}

		if (hasOptions) {
			// A second valid move during a blink applies the first pending move at once;
			// DECAYANIMATION then zeroes the offsets, so the CATEGORYBLINK set below restarts its
			// shrink from full height.
			if (stateKind == 1
					&& ((GameScreen.instance.anyPressed(GameScreen.upKeys) && selectedIndex > 0) || (GameScreen.instance.anyPressed(GameScreen.downKeys) && selectedIndex < optionOrder.length - 1))) {
				switch (stateKind) {
					case FULL:
						switch (pendingMove) {
							case 1:
								++selectedIndex;
								updateLabels();
								break;
							case 2:
								--selectedIndex;
								updateLabels();
								break;
							default:
								break;
						}
						pendingMove = 0;
						break;
					default:
						break;
				}

				setState(DECAYANIMATION);
			}

			// Up moves one slot left and down one slot right; the move waits in pendingMove until
			// advance finishes the shrink, and when both are pressed down wins because it is
			// handled last.
			if (GameScreen.instance.anyPressed(GameScreen.upKeys) && selectedIndex > 0) {
				GameScreen.leftArrowPressed.setModelIndex(0);
				pendingMove = 2;
				setState(CATEGORYBLINK);
				scrollOffset = 0;
			}

			if (GameScreen.instance.anyPressed(GameScreen.downKeys) && selectedIndex < optionOrder.length - 1) {
				GameScreen.rightArrowPressed.setModelIndex(1);
				pendingMove = 1;
				setState(CATEGORYBLINK);
				scrollOffset = 0;
			}
		}
	}

	private static void setState(short newState) {
		// CATEGORYBLINK resets only when no shrink is under way, so repeating it mid-shrink keeps
		// the current progress; DECAYANIMATION and GROWANIMATION start from empty windows.
		switch (newState) {
			case ZEROANIMATION:
				barOffsetB = barOffset = 0;
				barCur = barMax;
				barHalf = barFull;
				break;
			case CATEGORYBLINK:
				if (barOffsetB == 0 && barOffset == 0) {
					barCur = barMax;
					barHalf = barFull;
					animTime = barOffsetB = barOffset = 0;
				}
				break;
			case DECAYANIMATION:
			case GROWANIMATION:
				barOffsetB = barOffset = barCur = barHalf = animTime = 0;
				break;
		}

		stateKind = newState;
	}
}
