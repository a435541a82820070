/*
 * A fixed rectangle tied to one frame id of a sprite sheet, usable as a Widget; its offsets mirror
 * when transform bits are set, and painting and primitive queries go to the sheet with that id.
 */
import javax.microedition.lcdui.Graphics;

public final class FrameItem extends Widget {
    // vars
    private final SpriteSheet sheet;
    private final short id;
    private final short x, y;
    private final short w, h;

    FrameItem(SpriteSheet sheet, int id, int[] values) {
        this.sheet = sheet;
        this.id = (short) id;
        this.x = (short) values[0];
        this.y = (short) values[1];
        this.w = (short) values[2];
        this.h = (short) values[3];
    }

    // Widget interface
    public final int getOffsetX(int transform) {
        // Bit 2 reflects the box about the anchor, so x=3, w=10 gives -13.
        if ((transform & 2) != 0)
            return -(this.x + this.w);
        return this.x;
    }

    public final int getOffsetY(int transform) {
        // Bit 1 mirrors vertically in the same way.
        if ((transform & 1) != 0)
            return -(this.y + this.h);
        return this.y;
    }

    public final int getWidth(int transform) {
        return this.w;
    }

    public final int getHeight(int transform) {
        return this.h;
    }

    public final void paint(Graphics g, int x, int y, int trans) {
        this.sheet.paint(g, this.id, x, y, trans);
    }

    public final int fillAllPrimitives(int flags, int[] out) {
        // The caller's flags are not passed on; the sheet always gets 0.
        return this.sheet.fillAllPrimitives(this.id, 0, out);
    }

    public final int fillPrimitives(int flags, int[] out, int type) {
        return this.sheet.fillPrimitives(this.id, 0, out, type);
    }
}
