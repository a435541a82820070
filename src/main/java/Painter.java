import javax.microedition.lcdui.Graphics;

public interface Painter {
	/**
	 * Paints onto the given graphics resource.
	 */
	public void paint(Graphics graphics, int clipX, int clipY, int clipWidth, int clipHeight, int mapTime);
}
