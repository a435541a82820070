import javax.microedition.lcdui.Graphics;

/**
 * A pool of 50 effects, each tied to a battlefield index and a spawn rule number. spawn overwrites
 * slots in ring order.
 */
public final class ProjectileSet {

    // scratch buffer for the sprite bounds
    private static int[] scratch = new int[4];

    private int[] xs; // x of each effect
    private int[] ys; // y of each effect
    private int[] ids; // which battlefield index this effect is "stuck to"
    private int[] tags;
    private int[] states; // 0 - active, 1 - dying, 2 - inactive
    private int nextSlot = 0; // next spawnable item
    /**
     * Starts 39 ahead of nextSlot, so each spawn retires the active effect spawned 11 calls
     * earlier: slot 5 from call 5 starts dying on call 16. At most 11 spawned effects stay active.
     */
    private int activateSlot = 39; // slot marked as dying on each spawn
    private int clipHeight;
    private int clipWidth;
    private AnimatedSprite[] sprites;

    public ProjectileSet(SpriteSheet animSet, int frame, int w, int clipWidth, int clipHeight) {
        this.clipWidth = clipWidth;
        this.clipHeight = clipHeight;

        int limit = 50;
        this.xs = new int[limit];
        this.ys = new int[limit];
        this.ids = new int[limit];
        this.tags = new int[limit];

        this.sprites = new AnimatedSprite[limit];
        this.states = new int[limit];

        for (int i = 0; i < this.sprites.length; ++i) {
            this.sprites[i] = new AnimatedSprite(animSet);
            this.states[i] = 2; // inactive
        }
    }

    public final void paint(Graphics graphics) {
        for (int i = 0; i < this.sprites.length; ++i) {
            if (this.states[i] != 2) { // if not inactive
                int viewportX = Battlefield.toScreenX(this.xs[i]);
                int viewportY = Battlefield.toScreenY(this.ys[i]);

                // check the visibility
                this.sprites[i].fillPosition(scratch);
                if (MapRenderer.rectOverlaps( scratch, viewportX, viewportY, this.clipWidth, this.clipHeight)) {
                    this.sprites[i].paint(graphics, Battlefield.toScreenX(this.xs[i]), Battlefield.toScreenY(this.ys[i]), 0);
                }
            }
        }
    }

    public final void update(int logicTickDelta) {
        // update each active sprite in the list
        for (int i = 0; i < this.sprites.length; ++i) {
            // A finished animation restarts while active and is retired once dying. A running one
            // advances only while on screen. An active or dying one off screen becomes inactive at
            // once, so isActive reports false and the rule can spawn it again.
            if (this.sprites[i].getLoopsLeft() == 0) {
                if (this.states[i] == 0) {
                    GameScreen.restartAnimation(this.sprites[i]);
                    continue;
                } else if (this.states[i] != 1)
                    continue;
            } else if (this.states[i] == 2) {
                continue; // skip inactive sprites
            } else {
                int viewportX = Battlefield.toScreenX(this.xs[i]);
                int viewportY = Battlefield.toScreenY(this.ys[i]);

                // check the visibility
                this.sprites[i].fillPosition(scratch);
                if (MapRenderer.rectOverlaps( scratch, viewportX, viewportY, this.clipWidth, this.clipHeight)) {
                    this.sprites[i].advance(logicTickDelta);
                    continue;
                }
            }

            // a sprite that reaches here is dying or no longer visible, and no longer needs updates
            this.states[i] = 2; // inactive
        }
    }

    public final void spawn(int model, int cellCol, int cellRow, int linkedIndex, int threshold) {
        // The sprite stays at the origin; its world position lives in xs and ys and is turned into
        // screen coordinates when painting.
        this.sprites[this.nextSlot].setX(0);
        this.sprites[this.nextSlot].setY(0);
        this.sprites[this.nextSlot].setModelIndex(model);

        this.xs[this.nextSlot] = cellCol;
        this.ys[this.nextSlot] = cellRow;
        this.ids[this.nextSlot] = linkedIndex;
        this.tags[this.nextSlot] = threshold;
        this.states[this.nextSlot] = 0;

        this.nextSlot++;
        if (this.nextSlot >= this.sprites.length)
            this.nextSlot = 0;

        // an active effect in the activate slot starts dying
        if(this.states[this.activateSlot] == 0)
            this.states[this.activateSlot] = 1;

        this.activateSlot++;
        if (this.activateSlot >= this.sprites.length)
            this.activateSlot = 0;
    }

    // set all effects linked to this index to disappear next update

    public final void markDone(int linkedIndex) {
        // Only active effects change state; dying ones keep playing until their loops run out.
        for (int i = 0; i < this.ids.length; ++i)
            if ((this.ids[i] == linkedIndex) && (this.states[i] == 0))
                this.states[i] = 1;
    }

    // returns true if an active effect is linked to this index and threshold

    public final boolean isActive(int linkedIndex, int threshold) {
        boolean result = false;
        for (int i = 0; (i < this.ids.length) && !result; ++i)
            if ((this.ids[i] == linkedIndex) && (this.tags[i] == threshold) && (this.states[i] == 0))
                result = true;

        return result;
    }
};
