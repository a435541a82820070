import javax.microedition.lcdui.Graphics;

public abstract class Widget {
    public abstract int measure(int index);

    public abstract int stride(int index);

    public abstract int offsetX(int index);

    public abstract int offsetY(int index);

    public abstract void paint(Graphics g, int index, int x, int y);
}
