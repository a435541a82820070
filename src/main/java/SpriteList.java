/*
 * Keeps a fixed number of animated sprites at world positions. add writes slots round-robin, tick
 * advances the sprites and frees the finished ones, and draw paints them layer by layer. Each slot
 * holds a three-int key, and -2 in its first entry marks the slot as free.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteList {

    /**
     * Slot that add writes next, wrapping to 0 at capacity whether or not that slot is free.
     */
    private int                nextSlot;
    private int                layerCount = 3;
    private AnimatedSprite[]   particles;
    private int[]              xs;
    private int[]              ys;
    private int[]              layers;
    /**
     * Number of live slots; tick stops scanning once it has seen this many.
     */
    private int                count;
    private int                offsetX;
    private int                offsetY;
    private int[]              keys;
    /**
     * Bounds buffer shared by every instance.
     */
    private static int[]       scratch = new int[4];

    public SpriteList(int capacity, int unused, int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.count = 0;
        this.nextSlot = 0;
        this.xs = new int[capacity];
        this.ys = new int[capacity];
        this.layers = new int[capacity];
        this.particles = new AnimatedSprite[capacity];
        // Each slot stores a three-int key; -2 in its first entry marks
        // the slot as empty.
        this.keys = new int[capacity * 3];
        for (int i = 0; i < this.keys.length; i += 3) {
            this.keys[i] = -2;
        }
        for (int i = 0; i < this.particles.length; i++) {
            this.particles[i] = new AnimatedSprite();
        }
    }

    public final void draw(Graphics graphics) {
        // Layers are drawn 0 to 2 in turn, so a higher layer paints over a lower one. Sprites
        // whose bounds miss the view are skipped.
        for (int layer = 0; layer < layerCount; layer++) {
            for (int i = 0; i < particles.length; i++) {
                if (keys[i * 3] == -2 || layers[i] != layer) {
                    continue;
                }
                particles[i].fillPosition(scratch);
                int x = Battlefield.toScreenX(xs[i]);
                int y = Battlefield.toScreenY(ys[i]);
                if (MapRenderer.rectOverlaps(scratch, x, y, offsetX, offsetY)) {
                    particles[i].paint(graphics, x, y, particles[i].getFlags());
                }
            }
        }
    }

    public final void tick(int delta) {
        int visible = 0;
        for (int i = 0; i < particles.length && visible < count; i++) {
            int idx = i * 3;
            if (keys[idx] == -2) {
                continue;
            }
            // A sprite with no loops left frees its slot instead of advancing.
            if (particles[i].getLoopsLeft() == 0) {
                // Animation finished — recycle the slot.
                keys[idx] = -2;
                count--;
            } else {
                particles[i].advance(delta);
                visible++;
            }
        }
    }

    public final void add(SpriteSheet sheet, int modelIndex, int unused, int x, int y, int layer, int[] key) {
        boolean fresh = true;
        int idx = nextSlot * 3;
        // If an equal key is already stored, the whole call does nothing. A null key skips this
        // check and marks the slot as used with 0.
        if (key != null) {
            for (int i = 0; i < keys.length && fresh; i += 3) {
                if (keys[i] == key[0] && keys[i + 1] == key[1] && keys[i + 2] == key[2]) {
                    fresh = false;
                }
            }
            if (fresh) {
                keys[idx] = key[0];
                keys[idx + 1] = key[1];
                keys[idx + 2] = key[2];
            }
        } else {
            keys[idx] = 0;
        }
        if (fresh) {
            particles[nextSlot].setModel(sheet);
            particles[nextSlot].setX(0);
            particles[nextSlot].setY(0);
            particles[nextSlot].setModelIndex(modelIndex);
            particles[nextSlot].setFlags(0);
            xs[nextSlot] = x;
            ys[nextSlot] = y;
            layers[nextSlot] = layer;
            count++;
            nextSlot++;
            if (nextSlot >= particles.length) {
                nextSlot = 0;
            }
        }
    }
}
