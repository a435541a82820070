/*
 * Shows short text labels that move, blink and expire, kept in a pool of slots reused in a ring.
 * showText wraps a string into the next slot and starts its timers. update, called with elapsed
 * time, ages each live slot, moves it and drives its blink cycle. paint draws only slots that are
 * live and in a visible phase. Positions carry six fractional bits, and a slot stays live until
 * update takes its lifetime below zero.
 */
import javax.microedition.lcdui.Graphics;

public final class FloatingTextPool {
    private byte kind;
    private int[] lifetimes;
    private int[] delays;
    private int[] fadeSteps;
    private byte[] alignments;
    private int[][] positions;
    private int[][] velocities;
    private int[] layerIds;
    private WrappedText[] labels;
    private int active = 1;
    /**
     * Slot the next showText writes; it wraps to 0 after the last slot, so a new label replaces
     * the oldest one.
     */
    private int nextSlot;
    private int spawnY, maxDelay, spawnX;

    public FloatingTextPool(byte kind, int extraA, int extraB, int spawnY, int extraC, int spawnX) {
        this.spawnY = spawnY;
        this.maxDelay = 30;
        this.spawnX = spawnX;
        this.nextSlot = 0;
        this.kind = 3;
        int count = 1;
        this.lifetimes = new int[count];
        this.delays = new int[count];
        this.fadeSteps = new int[count];
        this.alignments = new byte[count];
        this.positions = new int[count][2];
        this.velocities = new int[count][2];
        this.layerIds = new int[count];
        this.labels = new WrappedText[count];
        for (int slot = 0; slot < count; slot++) {
            lifetimes[0] = -1;
            labels[0] = new WrappedText();
        }
    }

    public final void paint(Graphics graphics) {
        for (int layer = 0; layer < active; layer++) {
            for (int slot = 0; slot < delays.length; slot++) {
                // Skips free slots, slots in a hidden blink phase (positive delay) and slots whose
                // layer is not the one being drawn.
                if (lifetimes[slot] < 0 || delays[slot] > 0 || layerIds[slot] != layer)
                    continue;
                GameScreen.instance.useFont(GameScreen.normalizeIndex(kind));
                graphics.setColor(GameScreen.fontColor(kind));
                int x = 0, y = 0;
                // Alignment 0 converts map coordinates to screen coordinates, and alignment 1 uses
                // the stored values as screen coordinates directly; any other value draws at 0,0.
                if (alignments[slot] == 0) {
                    x = Battlefield.toScreenX(positions[slot][0] >> 6) - GameScreen.centerX;
                    y = Battlefield.toScreenY(positions[slot][1] >> 6);
                } else if (alignments[slot] == 1) {
                    x = positions[slot][0] >> 6;
                    y = positions[slot][1] >> 6;
                }
                labels[slot].paint(graphics, x, y, 17);
            }
        }
    }

    public final void update(int delta) {
        for (int slot = 0; slot < lifetimes.length; slot++) {
            if (lifetimes[slot] < 0)
                continue;
            lifetimes[slot] -= delta;
            // Multiplies before shifting, so a velocity of 512 over a delta of 4 adds 2048 >> 10 =
            // 2, which is 2/64 of a pixel.
            positions[slot][0] += velocities[slot][0] * delta >> 10;
            positions[slot][1] += velocities[slot][1] * delta >> 10;
            // A delay counts up from a negative value while visible and down from a positive value
            // while hidden, and each switch to hidden shrinks the step to three quarters, never
            // below maxDelay. With a step of 200 the label hides for 200, shows for 150, hides for
            // 150, shows for 111, and so on toward 30. A zero step leaves the delay untouched.
            if (fadeSteps[slot] > 0) {
                if (delays[slot] > 0) {
                    delays[slot] -= delta;
                    if (delays[slot] <= 0)
                        delays[slot] = -fadeSteps[slot];
                } else if (delays[slot] <= 0) {
                    delays[slot] += delta;
                    if (delays[slot] > 0) {
                        delays[slot] = fadeSteps[slot];
                        fadeSteps[slot] = Math.max(maxDelay, 3 * (fadeSteps[slot] >> 2));
                    }
                }
            }
        }
    }

    public final void showText(String text, int x, int y, int extraA, int extraB, byte alignment, int extraC, int extraD, boolean flag) {
        GameScreen.instance.useFont(GameScreen.normalizeIndex(kind));
        labels[nextSlot].wrap(text, GameScreen.screenWidth, GameScreen.normalizeIndex(kind));
        alignments[nextSlot] = 1;
        // Shift binds looser than minus, so this stores (x - centerX) << 6, and paint with
        // alignment 1 draws at x - centerX.
        positions[nextSlot][0] = x - GameScreen.centerX << 6;
        positions[nextSlot][1] = y << 6;
        velocities[nextSlot][0] = 0;
        velocities[nextSlot][1] = 0;
        lifetimes[nextSlot] = 1800;
        layerIds[nextSlot] = 0;
        // The label starts visible for 1800 - spawnX time units; with spawnX 800 that is 1000,
        // leaving 800 of the lifetime for blinking.
        delays[nextSlot] = -(1800 - spawnX);
        fadeSteps[nextSlot] = spawnY;
        nextSlot++;
        if (nextSlot >= labels.length)
            nextSlot = 0;
    }
}
