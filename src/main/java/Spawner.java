import javax.microedition.lcdui.Graphics;

public final class Spawner {
    private AnimatedSprite[] particles;
    private int[] offsetX;
    private int[] offsetY;
    private boolean[] active;
    private int[] frames;
    private int cooldown;
    private int interval;
    private int spread;
    private int nextSlot;
    private int frameIndex;
    private boolean randomFrames;
    
    public Spawner(final SpriteSheet sprite, final int[] frames, final int n, final int interval, final int spread, final boolean randomFrames) {
        this.interval = interval;
        this.spread = spread;
        this.frameIndex = 0;
        this.randomFrames = randomFrames;
        this.particles = new AnimatedSprite[n];
        this.offsetX = new int[n];
        this.offsetY = new int[n];
        this.active = new boolean[n];
        this.frames = new int[frames.length];
        for (int i = 0; i < frames.length; ++i) {
            this.frames[i] = frames[i];
        }
        for (int j = 0; j < n; ++j) {
            this.particles[j] = new AnimatedSprite(sprite);
            this.particles[j].setModelIndex(this.nextFrame());
        }
    }
    
    public final void reset() {
        this.cooldown = 0;
        this.nextSlot = 0;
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
    
    // Advances live particles and, when enabled and the cooldown has run out, spawns one near (n, n2).
    public final void update(final int amount, final int n, final int n2, final boolean b) {
        for (int i = 0; i < this.particles.length; ++i) {
            if (this.active[i]) {
                if (this.particles[i].getLoopsLeft() == 0) {
                    this.active[i] = false;
                }
                else {
                    this.particles[i].advance(amount);
                }
            }
        }
        if (this.cooldown > 0) {
            this.cooldown -= amount;
        }
        if (b && this.cooldown <= 0) {
            this.cooldown = this.interval;
            int n3 = 0;
            int n4 = 0;
            if (this.spread > 0) {
                final int n5 = this.spread << 1;
                n3 = this.spread - RandomUtil.randomInt(n5);
                n4 = this.spread - RandomUtil.randomInt(n5);
            }
            this.active[this.nextSlot] = true;
            this.offsetX[this.nextSlot] = n3 + n;
            this.offsetY[this.nextSlot] = n4 + n2;
            GameScreen.restartAnimation(this.particles[this.nextSlot]);
            ++this.nextSlot;
            if (this.nextSlot >= this.particles.length) {
                this.nextSlot = 0;
            }
        }
    }
    
    private int nextFrame() {
        int frame;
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
