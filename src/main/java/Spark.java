/*
 * Particle trail sprite: a ring buffer of particles with alpha values and positions, drawn as
 * small blocks that fade into the Renderer background cell under each one. allocate must run
 * before emit and paint take effect, since both do nothing while alpha is null. emit ages the
 * particles and pushes new ones at the front, and paint draws them. copyFrom makes a copy whose
 * arrays are not shared with the source.
 */
import javax.microedition.lcdui.Graphics;

public final class Spark extends Sprite {

    public double velocityX;
    public double velocityY;
    private double scale = 1;
    private short startX;
    private short startY;
    private short timer = 0;
    private short[] angles = new short[0x2];
    private short index = -1;
    public int count;
    public int frame;
    private short[][] history = new short[1][0x2];
    private boolean active = false;
    short[] alpha;
    private short[] xs;
    private short[] ys;
    public short[] colors = new short[0x2];

    public Spark(short x, short y, short scale, short palette) {
    }

    /**
     * angles and history are copied element-wise into this object's fixed arrays, while colors,
     * alpha, xs and ys are reallocated. The source's alpha, xs and ys must not be null.
     */
    public final void copyFrom(Spark src) {
        super.copyFrom(src);
        velocityX = src.velocityX;
        startX = src.startX;
        velocityY = src.velocityY;
        startY = src.startY;
        scale = src.scale;
        timer = src.timer;
        index = src.index;
        active = src.active;
        count = src.count;
        frame = src.frame;

        int i, j;
        for (i = 0; i < src.angles.length; i++) {
            angles[i] = src.angles[i];
        }
        for (i = 0; i < src.history.length; i++) {
            for (j = 0; j < src.history[i].length; j++) {
                history[i][j] = src.history[i][j];
            }
        }
        colors = new short[src.colors.length];
        System.arraycopy(src.colors, 0, colors, 0, src.colors.length);

        alpha = new short[src.alpha.length];
        xs = new short[src.xs.length];
        ys = new short[src.ys.length];
        System.arraycopy(src.alpha, 0, alpha, 0, src.alpha.length);
        System.arraycopy(src.xs, 0, xs, 0, src.xs.length);
        System.arraycopy(src.ys, 0, ys, 0, src.ys.length);
    }

    public final void allocate() {
        // Capacity is ten emits' worth of particles. Each emit subtracts 10 from alpha, so a
        // particle born at 100 fades out just as it is pushed out. Width 30 gives 10 per emit and
        // 100 slots.
        alpha = new short[width / 3 * 10];
        xs = new short[width / 3 * 10];
        ys = new short[width / 3 * 10];
    }

    public final void emit() {
        if (alpha != null) {
            for (int i = alpha.length - 1; i > 0; i--) {
                alpha[i] = (short) (alpha[i] - 10);
            }
            // Each scanned offset has a 1-in-20 chance of spawning, and the do-while rescans until
            // all width / 3 particles are placed.
            int particles = width / 3;
            do {
                for (int xh = 0; xh < width / 2 + 4; xh += 2) {
                    for (int yh = 0; yh < height / 2 + 4; yh += 2) {
                        if (Renderer.randomInt(20) == 1 && particles > 0) {
                            // Shifts every slot one place toward the end, dropping the oldest
                            // particle, and frees slot 0 for the new one.
                            for (int i = alpha.length - 1; i > 0; i--) {
                                alpha[i] = alpha[i - 1];
                                xs[i] = xs[i - 1];
                                ys[i] = ys[i - 1];
                            }
                            alpha[0] = 100;
                            if (Renderer.randomInt(2) == 1) xh = -xh;
                            if (Renderer.randomInt(2) == 1) yh = -yh;
                            // Placed at the centre minus velocity times the random offset, so the
                            // trail lies opposite the motion. The -2 centres the block.
                            xs[0] = (short) (x + width / 2 - velocityX * xh - 2);
                            ys[0] = (short) (y + height / 2 - velocityY * yh - 2);
                            particles--;
                        }
                    }
                }
            } while (particles > 0);
        }
    }

    public final void paint(Graphics g) {
        if (alpha != null && g != null) {
            for (int i = 0; i < alpha.length; i++) {
                // Skips faded particles and any at a zero or negative coordinate, which includes
                // slots never filled.
                if (alpha[i] > 0 && xs[i] > 0 && ys[i] > 0) {
                    int px = xs[i];
                    int py = ys[i];
                    // Only the upper bound is clamped, so the cell lookup stays within the grid
                    // for positions past the bottom-right.
                    int idx = Math.min(px / Renderer.cellW + py / Renderer.cellH * Renderer.gridCols, Renderer.pixels.length - 1);
                    int bgPixel = Renderer.pixels[idx];
                    // alpha 100 gives the sprite colour halfway to white, and lower alpha pulls it
                    // toward the cell's background colour.
                    int faded = Renderer.fadeColor(Renderer.blendColors(palette[0], 0xffffff), 100 - alpha[i], bgPixel);
                    g.setColor(faded);
                    g.fillRect(px, py, Renderer.blockW, Renderer.blockH);
                }
            }
        }
    }
}
