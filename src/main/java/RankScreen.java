/*
 * Draws a five-row ranking table under a title and a menu, and sets up that table's layout.
 * initLayout must run before paint, because it fixes the row geometry, the highlighted row and
 * which table the highlight belongs to, and it ends by calling setMode(3). paint reads SlotTable
 * row 2 or row 3, depending on whether the current menu key is CONFIRM_TRUE. Each row is drawn
 * through a clip whose offset and height setMode sets, so with the zero clip height of mode 3 the
 * rows show nothing.
 */
import javax.microedition.lcdui.Graphics;

public final class RankScreen {
	private static short rowHeight;

	private static short startY;

	private static short rowY;

	private static short highlightHeight;

	private static short selectedRow;

	private static boolean flipped;

	static short mode;

	static short cursor;

	static short defaultHeight;

	static short clipHeight;

	static short clipOffset;

	static short savedState;

	/**
	 * rank is the row index, 0 to 4, that gets the highlight band; altMode says whether that band
	 * belongs to the CONFIRM_TRUE table or to the other one.
	 */
	static void initLayout(boolean altMode, short rank) {
		selectedRow = rank;
		flipped = altMode;
		GameMenu.showConfirm(altMode);
		// The band is one and a half font heights tall, e.g. 18 pixels for a 12-pixel font.
		highlightHeight = (short) (3 * (GameScreen.fontHeight >> 1));
		rowY = (short) ((startY = (short) (HudRenderer.titleY + (13 * GameMenu.itemHeight >> 3)))
				+ (3 * GameMenu.itemHeight >> 1));

		// The row pitch is the height from half an item below startY down to the cursor area,
		// split into sixths.
		rowHeight = (short) ((GameScreen.screenHeight - GameScreen.cursorHeight - (startY + (GameMenu.itemHeight >> 1))) / 6);
		defaultHeight = GameScreen.fontHeight;
		setMode((short) 3);
		savedState = GameMenu.currentMenu.currentKey();
	}

	static void paint(Graphics graphics) {
		GameScreen.clearBackground(graphics);
		GameScreen.instance.useFont(GameScreen.normalizeIndex((byte) 1));
		GameScreen.instance.drawString(graphics, GameScreen.instance.readString(29), GameScreen.centerX,
				HudRenderer.titleY, 17);
		// The clip is saved so each row's narrow clip below can be undone after that row is drawn.
		GameMenu.paintMenu(graphics, startY);
		GameMenu.savedClip[0] = graphics.getClipX();
		GameMenu.savedClip[1] = graphics.getClipY();
		GameMenu.savedClip[2] = graphics.getClipWidth();
		GameMenu.savedClip[3] = graphics.getClipHeight();
		short rowYLocal = rowY;
		GameScreen.instance.useFont(GameScreen.normalizeIndex((byte) 0));
		short textW = 0;
		for (int i = 0; i < 5; i++) {
			// The band shows only when the shown table matches the flag: the CONFIRM_TRUE table
			// with flipped set, or the other table with flipped clear.
			if (((GameMenu.currentMenu.currentKey() == GameMenu.CONFIRM_TRUE) && (flipped)) || ((GameMenu.currentMenu.currentKey() != GameMenu.CONFIRM_TRUE) && (!flipped))) {
				if (i == selectedRow) {
					// The band starts a quarter font height above the text top, with a line at
					// each edge and a fill inset 2 pixels below the top line and 1 pixel above the
					// bottom line.
					short topY = (short) (rowYLocal - (GameScreen.fontHeight >> 2));
					graphics.setColor(4346200);
					graphics.drawLine(0, topY, GameScreen.screenWidth, topY);
					graphics.setColor(6253682);
					graphics.drawLine(0, topY + highlightHeight, GameScreen.screenWidth, topY + highlightHeight);
					graphics.setColor(2965062);
					graphics.fillRect(0, topY + 2, GameScreen.screenWidth, highlightHeight - 3);
				}
			}
			String numLabel = String.valueOf(i + 1) + ".  ";
			String valueText;
			String stateText;

			// The CONFIRM_TRUE table shows a count with a state label, and the other table a plain
			// count; an empty or non-positive count shows string 33 instead.
			if (GameMenu.currentMenu.currentKey() == GameMenu.CONFIRM_TRUE) {
				int count = SlotTable.values[2][i];
				short state = (short) SlotTable.flags[2][i];

				stateText = "";

				if (state == SlotTable.OPEN)
					stateText = GameScreen.instance.readString(26);
				else if (state == SlotTable.LOCKED)
					stateText = GameScreen.instance.readString(27);
				else if (state == SlotTable.SOLVED)
					stateText = GameScreen.instance.readString(28);

				if ((count == SlotTable.EMPTY) || (count <= 0))
					valueText = GameScreen.instance.readString(33);
				else {
					valueText = String.valueOf(count) + " - " + stateText;
				}
			} else {
				int count;
				if (((count = SlotTable.values[3][i]) == SlotTable.EMPTY) || (count <= 0))
					valueText = GameScreen.instance.readString(33);
				else {
					valueText = String.valueOf(count);
				}
			}

			// The first row alone sets the shift, and every row shares it so all rows line up on
			// one column; e.g. for the value "120 - X" the shift is half the width of "0 - X". A
			// value of two characters or fewer leaves it 0.
			if ((i == 0) && (valueText.length() > 2)) {
				textW = (short) (GameScreen.instance.stringWidth(valueText.substring(2)) >> 1);
			}

			// Each row draws only inside its own strip, clipOffset below the row and clipHeight
			// tall.
			graphics.setClip(0, rowYLocal + clipOffset, GameScreen.screenWidth, clipHeight);
			// Anchor 24 right-aligns the number against the column, and anchor 20 then left-aligns
			// the value from the same point; both are top-aligned.
			GameScreen.instance.drawString(graphics, numLabel, GameScreen.centerX - textW, rowYLocal, 24);
			GameScreen.instance.drawString(graphics, valueText, GameScreen.centerX - textW, rowYLocal, 20);
			rowYLocal = (short) (rowYLocal + rowHeight);
			graphics.setClip(GameMenu.savedClip[0], GameMenu.savedClip[1], GameMenu.savedClip[2], GameMenu.savedClip[3]);
		}
	}

	/**
	 * Modes 0 and 1 open the clip to one font height, modes 2 and 3 collapse it to zero, and modes
	 * 1 to 3 reset cursor; any other value only stores the mode.
	 */
	static void setMode(short newMode) {
		switch (newMode) {
		case 0:
			clipOffset = 0;
			clipHeight = defaultHeight;
			break;
		case 1:
			clipHeight = defaultHeight;
			cursor = 0;
			clipOffset = 0;
			break;
		case 2:
		case 3:
			clipHeight = 0;
			cursor = 0;
			clipOffset = 0;
		}

		mode = newMode;
	}
}
