/*
 * Fills a rectangle with the current colour at a given alpha. It clips the rectangle to the
 * graphics clip, fills one row of ARGB pixels and draws that row over the whole height through
 * GameEngine.drawRgbBlock.
 */
import javax.microedition.lcdui.Graphics;

public final class RectFiller
implements Painter {
    private static int[] rowBuffer;

    public final void paint(Graphics g, int x, int y, int width, int height, int alpha) {
        int orgx = g.getTranslateX();
        int orgy = g.getTranslateY();
        // Translation is undone so x, y and the clip share absolute coordinates; it is restored at
        // the end.
        if (orgx != 0 || orgy != 0) {
            g.translate(-orgx, -orgy);
            x += orgx;
            y += orgy;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = cx + g.getClipWidth();
        int ch = cy + g.getClipHeight();
        if (x < cx) {
            width -= cx - x;
            x = cx;
        }
        if (x + width > cw) {
            width = cw - x;
        }
        if (width > 0) {
            if (y < cy) {
                height -= cy - y;
                y = cy;
            }
            if (y + height > ch) {
                height = ch - y;
            }
            if (height > 0) {
                // Alpha goes in the top byte, e.g. 128 with red 0xFF0000 gives 0x80FF0000.
                int argb = alpha << 24 | g.getColor() & 0xFFFFFF;
                // The buffer is at least 320 wide and only grows, so narrower fills reuse it.
                int needed = Math.max(width, 320);
                if (rowBuffer == null || rowBuffer.length < needed) {
                    RectFiller.rowBuffer = new int[needed];
                }
                for (int i = 0; i < width; ++i) {
                    RectFiller.rowBuffer[i] = argb;
                }
                // scan length 0 repeats the single row for every line
                GameEngine.drawRgbBlock(g, rowBuffer, 0, 0, x, y, width, height, true);
            }
        }
        if (orgx != 0 || orgy != 0) {
            g.translate(orgx, orgy);
        }
    }
}
