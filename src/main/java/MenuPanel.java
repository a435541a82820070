/*
 * Shows one static text panel: setup lays out a title line and a wrapped, clipped body from the
 * sizes init derives from the screen, paint draws them with a scrollbar, and handleInput and
 * updateScroll move the body and switch screens by command. showLeft sets mode 0 and showCentered
 * mode 2, which also centres short text; both scroll by key within clamped bounds. showRight sets
 * mode 1, which starts a quarter down, scrolls by itself and, when it has a command, opens that
 * screen once all text has passed. init must run first, since setup uses textLayout and its sizes.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuPanel {

	private static short mode;
	private static int anchor;
	private static short left;
	private static short top;
	private static short width;
	private static short scrollBase;
	private static short innerWidth;
	private static short innerHeight;
	private static int[] savedClip = new int[4];
	private static short textTop;
	private static short margin;
	private static short rowHeight;
	private static short halfRow;
	private static short gap;
	private static WrappedText textLayout;
	private static String text;
	private static short barHeight;
	private static short textShift;
	private static short viewHeight;
	private static short contentHeight;
	private static short totalHeight;
	private static short scrollY;
	private static short iconSize;
	private static short iconHalf;
	private static short leftCommand;
	private static short rightCommand;
	private static int textWidth;
	private static int scrollOffset;
	private static int wheelAccum;
	private static int accum;
	private static byte bodyFont;
	private static byte titleFont;
	private static short iconPad;

	public static void init() {
		// Example for 240 by 320: margin 20, rowHeight 32, halfRow 16, gap 10, iconSize 6,
		// iconHalf 3.
		margin = (short)(GameScreen.screenWidth / 12);
		halfRow = (short)((rowHeight = (short)(GameScreen.screenHeight / 10)) >> 1);
		gap = (short)(rowHeight / 3);
		iconHalf = (short)((iconSize = (short)(margin / 3)) >> 1);
		textLayout = new WrappedText();
	}

	public static void showLeft(String title, byte titleFont, String body, byte bodyFont, short leftCommand, short rightCommand) {
		// Anchor 20 is Graphics.TOP | Graphics.LEFT for the body lines.
		setup((short)0, title, (byte)1, body, (byte)0, 20, leftCommand, rightCommand, (short)0, (short)0, GameScreen.screenWidth, (short)(GameScreen.screenHeight - GameScreen.cursorHeight));
	}

	public static void showRight(String title, byte titleFont, String body, byte bodyFont, short leftCommand, short rightCommand) {
		setup((short)1, title, (byte)1, body, (byte)0, 20, leftCommand, rightCommand, (short)0, (short)0, GameScreen.screenWidth, (short)(GameScreen.screenHeight - GameScreen.cursorHeight));
	}

	public static void showCentered(String title, byte titleFont, String body, byte bodyFont, short leftCommand, short rightCommand) {
		// The body starts three sixteenths down, anchors at TOP | HCENTER (17) and leaves two
		// cursor heights free at the bottom.
		short top = (short)(GameScreen.screenHeight * 3 >> 4);
		setup((short)2, title, titleFont, body, (byte)0, 17, leftCommand, rightCommand, (short)0, top, GameScreen.screenWidth, (short)(GameScreen.screenHeight - top - (GameScreen.cursorHeight << 1)));
	}

	private static void setup(short mode, String title, byte titleFont, String body, byte bodyFont, int anchor, short leftCommand, short rightCommand, short left, short top, short width, short height) {
		MenuPanel.mode = mode;
		text = title;
		MenuPanel.titleFont = titleFont;
		MenuPanel.bodyFont = bodyFont;
		MenuPanel.anchor = anchor;
		// The leftCommand argument is stored in rightCommand and rightCommand in leftCommand;
		// handleInput acts on the fields.
		MenuPanel.rightCommand = leftCommand;
		MenuPanel.leftCommand = rightCommand;
		textShift = 0;
		MenuPanel.top = top;
		MenuPanel.width = width;
		scrollBase = 0;
		wheelAccum = 0;
		accum = 0;
		// The body starts margin in and headerGap below top, plus the title font height when a
		// title font is set; innerHeight loses headerGap, gap and that height.
		left += margin;
		MenuPanel.left = left;
		short headerGap = mode == 2 ? halfRow : rowHeight;
		textTop = top;
		textTop += headerGap;
		innerWidth = width;
		innerWidth -= margin << 1;
		short bodyHeight = height;
		bodyHeight -= headerGap;
		bodyHeight -= gap;
		innerHeight = bodyHeight;
		if (MenuPanel.titleFont != -1) {
			GameScreen.instance.useFont(GameScreen.normalizeIndex(MenuPanel.titleFont));
			iconPad = (short)GameScreen.instance.getFontHeight();
			textTop += iconPad;
			innerHeight -= iconPad;
		}
		viewHeight = innerHeight;
		GameScreen.instance.useFont(GameScreen.normalizeIndex(MenuPanel.bodyFont));
		GameScreen.instance.getFontHeight();
		contentHeight = innerHeight;
		textLayout.wrap(body, innerWidth, GameScreen.normalizeIndex(MenuPanel.bodyFont));
		textLayout.setPadding(2);
		scrollY = 0;
		totalHeight = (short)(textLayout.getLineCount() * textLayout.getLineHeight());
		// contentHeight and viewHeight both equal innerHeight, so the thumb shows the visible
		// share: view 200, text 400 gives 100.
		barHeight = (short)(contentHeight * viewHeight / totalHeight);
		if (mode == 1) {
			scrollY += innerHeight >> 2;
		}
		if (mode == 2 && totalHeight < contentHeight) {
			// Centres short text: view 200 and text 120 give scrollBase 40.
			scrollBase += contentHeight - totalHeight >> 1;
		}
	}

	public static void paint(Graphics g) {
		if (text != null && titleFont != -1) {
			GameScreen.instance.useFont(GameScreen.normalizeIndex(titleFont));
			g.setColor(GameScreen.fontColor(titleFont));
			GameScreen.instance.drawString(g, text, textShift + (width >> 1) + scrollOffset, top + (iconPad >> 2) + scrollBase, 17);
		}
		// The caller's clip is saved and restored so the body's clip to the text area does not
		// affect later drawing.
		savedClip[0] = g.getClipX();
		savedClip[1] = g.getClipY();
		savedClip[2] = g.getClipWidth();
		savedClip[3] = g.getClipHeight();
		g.setClip(left, textTop, innerWidth, innerHeight);
		textLayout.paint(g, left, textTop + scrollY + scrollBase, anchor);
		g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
		int scrollTrackX;
		if (mode != 1 && totalHeight > contentHeight) {
			g.setColor(6320505);
			scrollTrackX = textShift + width;
			scrollTrackX -= margin >> 1;
			g.drawLine(scrollTrackX, textTop, scrollTrackX, textTop + innerHeight - 2);
			g.setColor(6320505);
			scrollTrackX = textShift + width;
			scrollTrackX -= margin >> 1;
			scrollTrackX -= iconHalf;
			// Thumb top follows the scroll share: scrollY -100, view 200, text 400 puts it 50
			// below textTop.
			g.fillRect((short)scrollTrackX, (short)(textTop + -scrollY * viewHeight / totalHeight), (iconHalf << 1) + 1, barHeight);
		}
	}

	public static void handleInput(short frameMs) {
		// A held scroll key returns early, so commands wait for a frame without one; right keys
		// move the text up.
		if (GameScreen.instance.anyHeld(GameScreen.rightKeys) && mode != 1) {
			moveBy(-accumulate(frameMs, (short)45));
			return;
		}
		if (GameScreen.instance.anyHeld(GameScreen.leftKeys) && mode != 1) {
			moveBy(accumulate(frameMs, (short)45));
			return;
		}
		if (leftCommand != -1 && (GameScreen.instance.wasPressed((byte)15) || GameScreen.instance.wasPressed((byte)4) || GameScreen.instance.wasPressed((byte)29))) {
			// scrollOffset is zeroed on each screen change so the next title marquee starts
			// centred.
			GameScreen.instance.showScreen(leftCommand);
			scrollOffset = 0;
			return;
		}
		if (rightCommand != -1 && (GameScreen.instance.anyPressed(GameScreen.fireKeys) || GameScreen.instance.wasPressed((byte)27))) {
			GameScreen.instance.showScreen(rightCommand);
			scrollOffset = 0;
			return;
		}
		if (leftCommand == -1 && GameScreen.rightSoftKey == 3 && GameScreen.instance.wasPressed((byte)4)) {
			GameScreen.instance.showScreen((short)144);
			scrollOffset = 0;
			return;
		}
		if (leftCommand == -1 && rightCommand != -1 && GameScreen.instance.wasPressed((byte)4)) {
			GameScreen.instance.showScreen(rightCommand);
			scrollOffset = 0;
		}
	}

	public static void updateScroll(short frameMs) {
		if (mode == 1) {
			// Mode 1 moves the text up by itself at speed 11, against 45 for a held key.
			if ((wheelAccum += frameMs) >= 0) {
				moveBy(-accumulate(frameMs, (short)11));
			}
		}
		if (text != null) {
			textWidth = GameScreen.instance.stringWidth(text);
		}
		// A title wider than the screen less 20 moves left one pixel per call and restarts from
		// the right once fully off.
		if (textWidth > GameScreen.screenWidth - 20) {
			if (scrollOffset <= -textWidth) {
				scrollOffset = GameScreen.screenWidth - textShift + (width >> 1);
			} else {
				--scrollOffset;
			}
		}
	}

	// fixed-point accumulator that carries the fraction over to the next call
	private static short accumulate(short frameMs, short speed) {
		short step;
		// Example: frameMs 50 and speed 45 add 140 to accum, return 2 and keep 12, so speed is
		// pixels per 1024 ms.
		accum += frameMs * speed << 6 >> 10;
		step = (short)(accum >> 6);
		accum -= step << 6;
		return step;
	}

	private static void moveBy(int delta) {
		scrollY += delta;
		// Mode 1 with a command is not clamped; once the text has scrolled past its full height
		// the command screen opens.
		if (mode == 1 && rightCommand != -1) {
			if (scrollY < -totalHeight) {
				GameScreen.instance.showScreen(rightCommand);
			}
		} else {
			// Otherwise scrollY stays between contentHeight - totalHeight and 0; text shorter than
			// the view ends at 0 because the second check wins.
			if (scrollY < -totalHeight + contentHeight) {
				scrollY = (short)(-totalHeight + contentHeight);
			}
			if (scrollY > 0) {
				scrollY = 0;
			}
		}
	}
}
