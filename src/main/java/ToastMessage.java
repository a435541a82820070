public final class ToastMessage {
	/**
	 * the message to show
	 */
	static String text;

	/**
	 * horizontal position of the message, in 6-bit fixed point
	 */
	static int x;

	static int textY;

	static int bandHeight;

	/**
	 * position at which the message has scrolled out of view
	 */
	private static int textOffset;

	static boolean active;

	/**
	 * show a message that scrolls in from the right
	 */
	public static void show(String text) {
		active = true;
		ToastMessage.text = text;
		// select the text font
		GameScreen.instance.useFont(GameScreen.normalizeIndex((byte) 0));

		// initialize animation x offsets (fixed-point)
		textOffset = -(GameScreen.instance.stringWidth(text) << 6);
		// Starts at the right edge of the view and ends once x reaches minus the text width.
		x = GameController.viewWidth << 6;
	}

	/**
	 * move the message left and hide it once it has scrolled out
	 */
	public static void tick(int delta) {
		// Moves 35 pixels per 1000 units of delta. Delta 40 gives 89/64, about 1.4 pixels.
		if (active && ((x -= (delta * 35 << 6) / 1000) <= textOffset))
			active = false;
	}
}
