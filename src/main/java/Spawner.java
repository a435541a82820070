/*
 * Keeps a fixed ring of animated particles. Each is spawned at a jittered world position on a
 * cooldown, advanced until its loops run out, and painted through Battlefield's world-to-screen
 * conversion. update both ages the live particles and decides whether to spawn a new one; paint
 * draws only active slots. reset clears every slot and reassigns each particle's model from the
 * frame list.
 */
import javax.microedition.lcdui.Graphics;

public final class Spawner {
    private AnimatedSprite[] particles;
    private int[] offsetX;
    private int[] offsetY;
    private boolean[] active;
    /**
     * Model indices handed out by nextFrame, held in a copy of the constructor's array.
     */
    private int[] frames;
    private int cooldown;
    private int interval;
    private int spread;
    /**
     * Ring position of the next spawn. Once every slot has been used, new spawns take over slots
     * from the start even if those are still active.
     */
    private int nextSlot;
    private int frameIndex;
    private boolean randomFrames;
    
    public Spawner(final SpriteSheet sprite, final int[] frames, final int count, final int interval, final int spread, final boolean randomFrames) {
        this.interval = interval;
        this.spread = spread;
        this.frameIndex = 0;
        this.randomFrames = randomFrames;
        this.particles = new AnimatedSprite[count];
        this.offsetX = new int[count];
        this.offsetY = new int[count];
        this.active = new boolean[count];
        this.frames = new int[frames.length];
        for (int i = 0; i < frames.length; ++i) {
            this.frames[i] = frames[i];
        }
        for (int j = 0; j < count; ++j) {
            this.particles[j] = new AnimatedSprite(sprite);
            this.particles[j].setModelIndex(this.nextFrame());
        }
    }
    
    public final void reset() {
        this.cooldown = 0;
        this.nextSlot = 0;
        // frameIndex is zeroed first, so a sequential frame list is handed out in the same order
        // as at construction.
        this.frameIndex = 0;
        for (int i = 0; i < this.particles.length; ++i) {
            this.particles[i].setModelIndex(this.nextFrame());
            this.active[i] = false;
        }
    }
    
    public final void paint(final Graphics g) {
        for (int i = 0; i < this.particles.length; ++i) {
            if (this.active[i]) {
                this.particles[i].paint(g, Battlefield.toScreenX(this.offsetX[i]), Battlefield.toScreenY(this.offsetY[i]), 0);
            }
        }
    }
    
    // Advances live particles and, when enabled and the cooldown has run out, spawns one near (x, y).
    public final void update(final int delta, final int x, final int y, final boolean spawn) {
        for (int i = 0; i < this.particles.length; ++i) {
            if (this.active[i]) {
                // A particle with no loops left is retired before it would advance, so paint stops
                // drawing it.
                if (this.particles[i].getLoopsLeft() == 0) {
                    this.active[i] = false;
                }
                else {
                    this.particles[i].advance(delta);
                }
            }
        }
        // With interval 100 and deltas of 40, the cooldown goes 100, 60, 20, -20, so the next
        // spawn comes on the third update after the last one. While spawning is off the cooldown
        // stays at or below zero, and the next enabled update spawns at once.
        if (this.cooldown > 0) {
            this.cooldown -= delta;
        }
        if (spawn && this.cooldown <= 0) {
            this.cooldown = this.interval;
            int dx = 0;
            int dy = 0;
            // With spread 5, the random draw covers a range of 10 and is subtracted from 5,
            // centring the jitter on (x, y). A zero spread places the particle exactly at (x, y).
            if (this.spread > 0) {
                final int range = this.spread << 1;
                dx = this.spread - RandomUtil.randomInt(range);
                dy = this.spread - RandomUtil.randomInt(range);
            }
            this.active[this.nextSlot] = true;
            this.offsetX[this.nextSlot] = dx + x;
            this.offsetY[this.nextSlot] = dy + y;
            GameScreen.restartAnimation(this.particles[this.nextSlot]);
            ++this.nextSlot;
            if (this.nextSlot >= this.particles.length) {
                this.nextSlot = 0;
            }
        }
    }
    
    private int nextFrame() {
        int frame;
        // Picks at random or round-robin over the list; a single-entry list always yields that
        // entry.
        if (this.frames.length > 1) {
            if (this.randomFrames) {
                frame = this.frames[RandomUtil.randomInt(this.frames.length)];
            }
            else {
                frame = this.frames[this.frameIndex];
                ++this.frameIndex;
                if (this.frameIndex >= this.frames.length) {
                    this.frameIndex = 0;
                }
            }
        }
        else {
            frame = this.frames[0];
        }
        return frame;
    }
}
