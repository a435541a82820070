/*
 * Abstract drawable: each subclass reports width, height and offsets and paints itself for a given
 * transform value.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Widget {
    public abstract int getOffsetX(int transform);

    public abstract int getHeight(int transform);

    public abstract int getOffsetY(int transform);

    public abstract int getWidth(int transform);

    public abstract void paint(Graphics g, int x, int y, int transform);
}
