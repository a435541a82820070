import javax.microedition.lcdui.Graphics;

/**
 * Implementations receive the target rectangle and an alpha along with the graphics.
 */
public interface Painter {
	/**
	 * Paints onto the given graphics resource.
	 */
	public void paint(Graphics graphics, int x, int y, int width, int height, int alpha);
}
