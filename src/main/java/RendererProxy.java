import javax.microedition.lcdui.Graphics;

public final class RendererProxy implements Painter {

    private static Painter renderer;

    public final void paint(Graphics graphics, int x, int y, int flags, int unused2, int unused3) {
        if (renderer == null) {
            renderer = new RectFiller();
        }
        renderer.paint(graphics, x, y, flags, unused2, unused3);
    }
}
