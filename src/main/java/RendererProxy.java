/*
 * Forwards each paint call to one shared Painter, creating a RectFiller on first use and reusing
 * it after that.
 */
import javax.microedition.lcdui.Graphics;

public final class RendererProxy implements Painter {

    private static Painter renderer;

    public final void paint(Graphics graphics, int x, int y, int width, int height, int alpha) {
        if (renderer == null) {
            renderer = new RectFiller();
        }
        renderer.paint(graphics, x, y, width, height, alpha);
    }
}
