/*
 * Draws the animated background on a coarse grid of gridCols by gridRows cells. Each cell holds
 * one RGB colour in pixels, in row-major order. animate fills the grid with a rotating gradient
 * band between bgColor and fgColor at most every 150 ms. drawSprite and drawSprites blend soft
 * spots around objects, tint adds an expanding ring started by showText, and render paints the
 * cells. pixels is also read by Spark to fade particles into the cell beneath them.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Renderer {

    private static int bgColor = 0;
    private static int fgColor = 0;
    private static long lastUpdate;
    public static int blockW;
    public static int blockH;
    public static short screenWidth = 100;
    public static short screenHeight = 100;
    public static short gridCols = 14;
    public static short gridRows = 14;
    public static byte[] text;
    /**
     * Index x + y * gridCols. In tile mode a value of 0 means the cell is not painted at all.
     */
    public static int[] pixels = new int[gridCols * gridRows];
    /**
     * Copy of the last gradient frame, restored between 150 ms updates.
     */
    private static int[] lastPixels = new int[gridCols * gridRows];
    private static int textColor;
    public static int cellW;
    public static int cellH;
    /**
     * -10 while showText's message is active, -1 otherwise.
     */
    public static int textState = -1;
    private static long textStart = 0;
    /**
     * Ring radius in pixels from the screen centre, or -1 when no sweep is running.
     */
    public static long sweepPos = -1;
    private static Random random = new Random(System.currentTimeMillis());
    private static boolean useTiles = true;
    /**
     * Swings from -π/2 to π/2 in steps of 0.1, setting the tilt of the gradient bands.
     */
    private static double angle = -Math.PI / 2;
    private static int flip = 0;

    public static void setColors(int bg, int fg) {
        bgColor = bg;
        fgColor = fg;
    }

    /**
     * Cell size is rounded up so the grid covers the whole screen. For example, with width 100,
     * 100/14 = 7 and 7 * 14 = 98, so cellW becomes 8. blockW and blockH are 1% of the screen, and
     * both end up as the smaller of the two: 240×320 gives 2 and 3, so both become 2.
     */
    public static void setScreenSize(short width, short height) {
        screenWidth = width;
        screenHeight = height;
        cellW = screenWidth / gridCols;
        cellH = screenHeight / gridRows;
        if (cellW * gridCols != screenWidth) cellW++;
        if (cellH * gridRows != screenHeight) cellH++;
        blockW = screenWidth / 100;
        blockH = screenHeight / 100;
        blockW = Math.min(blockH, blockW);
        blockH = Math.min(blockH, blockW);
    }

    public static int randomInt(int max) {
        // max must be positive, since 0 would make the modulo throw ArithmeticException.
        return Math.abs(random.nextInt()) % max;
    }

    public static int blendColors(int c1, int c2) {
        // Averages each 8-bit channel and drops any alpha bits. For example, 0xff0000 and 0x0000ff
        // give 0x7f007f.
        return ((((c1 >> 16 & 0xff) + (c2 >> 16 & 0xff)) >> 1) << 16) | ((((c1 >> 8 & 0xff) + (c2 >> 8 & 0xff)) >> 1) << 8) | (((c1 & 0xff) + (c2 & 0xff)) >> 1);
    }

    /**
     * alpha is clamped to 0..100: 0 returns color and 100 returns bgColor. With bg 0, color 200
     * and alpha 25, a is 75 and the channel is 0 - (0 - 200) * 75 / 100 = 150.
     */
    public static int fadeColor(int color, int alpha, int bgColor) {
        int a = 100 - alpha;
        if (a < 0) a = 0;
        else if (a > 100) a = 100;
        int r = (bgColor >> 16 & 0xff) - ((bgColor >> 16 & 0xff) - (color >> 16 & 0xff)) * a / 100;
        int g = (bgColor >> 8 & 0xff) - ((bgColor >> 8 & 0xff) - (color >> 8 & 0xff)) * a / 100;
        int b = (bgColor & 0xff) - ((bgColor & 0xff) - (color & 0xff)) * a / 100;
        return (r << 16) | (g << 8) | b;
    }

    public static int getFadeColor(int y) {
        // The arguments are swapped on purpose, so y 0 gives bgColor and y equal to gridRows gives
        // fgColor. Values outside that range are clamped by fadeColor.
        return fadeColor(bgColor, y * 100 / gridRows, fgColor);
    }

    public static void render(Graphics g) {
        // Each cell is filled one pixel wider and taller than its size, so it overlaps its
        // neighbours. Non-tile mode clears the whole screen to bgColor.
        if (useTiles) {
            for (int x = 0; x < gridCols; x++) {
                for (int y = 0; y < gridRows; y++) {
                    if (pixels[x + y * gridCols] != 0) {
                        g.setColor(pixels[x + y * gridCols]);
                        g.fillRect(x * cellW, y * cellH, cellW + 1, cellH + 1);
                    }
                }
            }
        } else {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(bgColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Cells whose centre lies within half the combined radius are pulled toward targetColor, then
     * averaged with their old value. The jitter randomInt(20) - 10 ranges from -10 to 9, and any
     * negative value clamps to the exact colour. alpha ranges over 0..24 and <<2 scales it to
     * 0..99, so the centre takes almost the full colour and the rim almost none.
     */
    private static void drawRipple(int x1, int y1, int x2, int y2, int cx, int cy, int rx, int ry, int color, int depth) {
        // Clamped at both ends, so a centre above or left of the screen reads the first cell.
        int idx = cx / cellW + cy / cellH * gridCols;
        if (idx >= pixels.length) idx = pixels.length - 1;
        if (idx < 0) idx = 0;
        int targetColor = fadeColor(color, 0 + randomInt(20) - 10, pixels[idx]);
        for (int x = x1; x < x2; x++) {
            for (int y = y1; y < y2; y++) {
                int px = x * cellW + (cellW >> 1);
                int py = y * cellH + (cellH >> 1);
                int distSq = (px - cx) * (px - cx) + (py - cy) * (py - cy);
                if (distSq < (rx * rx + ry * ry) / 4) {
                    int alpha = distSq * 100 / (rx * rx + ry * ry);
                    int c = fadeColor(targetColor, alpha << 2, pixels[x + y * gridCols]);
                    pixels[x + y * gridCols] = blendColors(pixels[x + y * gridCols], c);
                }
            }
        }
    }

    public static void drawSprite(Sprite sprite) {
        // The box is widened by one cell on every side and clamped to the grid. The radii are 1.5
        // times the sprite size, and the colour is halfway to white.
        int left = sprite.x / cellW - 1;
        int top = sprite.y / cellH - 1;
        int right = (sprite.x + sprite.width) / cellW + 1;
        int bottom = (sprite.y + sprite.height) / cellH + 1;
        int x1 = Math.max(0, left);
        int y1 = Math.max(0, top);
        int x2 = Math.min(gridCols, right);
        int y2 = Math.min(gridRows, bottom);
        int c = blendColors(sprite.palette[0], 0xffffff);
        drawRipple(x1, y1, x2, y2, sprite.x + sprite.width / 2, sprite.y + sprite.height / 2, sprite.width * 15 / 10, sprite.height * 15 / 10, c, 0);
    }

    public static void drawSprites() {
        // Each object takes six ints: [0] feeds spriteType, [2] and [3] give x and y, [4] is the
        // size parameter, and [5] is the colour. The radii equal the object's size.
        for (int i = 0; i < LevelObjects.data.length / 0x6; i++) {
            int x = LevelObjects.data[i * 0x6 + 2];
            int y = LevelObjects.data[i * 0x6 + 3];
            int width = LevelObjects.spriteWidth(LevelObjects.spriteType(LevelObjects.data[i * 0x6]), LevelObjects.data[i * 0x6 + 4]);
            int height = LevelObjects.spriteHeight(LevelObjects.spriteType(LevelObjects.data[i * 0x6]), LevelObjects.data[i * 0x6 + 4]);
            int left = x / cellW - 1;
            int top = y / cellH - 1;
            int right = (x + width) / cellW + 1;
            int bottom = (y + height) / cellH + 1;
            int x1 = Math.max(0, left);
            int y1 = Math.max(0, top);
            int x2 = Math.min(gridCols, right);
            int y2 = Math.min(gridRows, bottom);
            drawRipple(x1, y1, x2, y2, x + width / 2, y + height / 2, width, height, LevelObjects.data[i * 0x6 + 5], 0);
        }
    }

    /**
     * Zeroes only the cached frame, so the next restore within 150 ms yields an all-zero grid that
     * render skips.
     */
    public static void clearBuffer() {
        for (int i = 0; i < lastPixels.length; i++) {
            lastPixels[i] = 0;
        }
    }

    public static void tint() {
        // Recolours every cell by its distance from the ring. For example, a cell 40 px from the
        // centre with sweepPos 30 gets alpha 30, which is 70% textColor. Cells about 34 px or more
        // from the ring are left unchanged.
        if (sweepPos == -1) return;
        for (int y = 0; y < gridRows; y++) {
            for (int x = 0; x < gridCols; x++) {
                int px = x * cellW;
                int py = y * cellH;
                int distSq = (screenWidth / 2 - px) * (screenWidth / 2 - px) + (screenHeight / 2 - py) * (screenHeight / 2 - py);
                // integer square root by Newton's iteration
                int s = 1;
                while (s > 0) {
                    int tmp = (s + distSq / s) / 2;
                    int diff = Math.abs(tmp - s);
                    s = tmp;
                    if (diff < 2) break;
                }
                int dist = (int) Math.abs(s - sweepPos) * 3;
                pixels[y * gridCols + x] = fadeColor(textColor, dist, pixels[y * gridCols + x]);
            }
        }
    }

    public static void animate() {
        // Restoring the cached frame on every call wipes ripples and tint drawn since the last
        // copy, so overlays are redrawn onto a clean gradient each frame.
        if (lastUpdate + 150 > System.currentTimeMillis()) {
            System.arraycopy(lastPixels, 0, pixels, 0, pixels.length);
            return;
        }
        lastUpdate = System.currentTimeMillis();
        angle += 0.1;
        // A full swing takes about 31 updates, after which flip toggles and reverses the band
        // order.
        if (angle > Math.PI / 2) {
            angle = -Math.PI / 2;
            flip = ++flip % 2;
        }
        if (useTiles) {
            for (int y = 0; y < gridRows; y++) {
                for (int x = 0; x < gridCols; x++) {
                    int px = x * cellW;
                    int py = y * cellH;
                    px = px - screenWidth / 2;
                    py = py - screenHeight / 2;
                    // Signed perpendicular distance from the cell to the line through the screen
                    // centre with slope tan(angle), converted to a band index around gridRows / 2.
                    int dist = (int) ((-Math.tan(angle) * px + py) / Math.sqrt(1 + Math.tan(angle) * Math.tan(angle)));
                    int idx = dist / cellH + gridRows / 2;
                    if (flip == 1) idx = gridRows - idx;
                    pixels[y * gridCols + x] = getFadeColor(idx);
                }
            }
        } else {
            for (int y = 0; y < gridRows; y++) {
                for (int x = 0; x < gridCols; x++) {
                    // The linear cell index, shifted by one, is used as the gradient position, so
                    // every index from gridRows upward clamps to fgColor.
                    int idx = x > 0 ? y * gridCols + x - 1 : y * gridCols + gridCols - 1;
                    pixels[y * gridCols + x] = getFadeColor(idx);
                }
            }
        }
        System.arraycopy(pixels, 0, lastPixels, 0, pixels.length);
    }

    public static void showText(String s) {
        text = TextDraw.toBytes(s);
        textState = -10;
        textStart = System.currentTimeMillis();
        sweepPos = 0;
        textColor = randomInt(0xffffff);
    }

    public static void updateTimers() {
        // The message expires 2000 ms after showText.
        if (textState != -1 && textStart + 2000 < System.currentTimeMillis()) textState = -1;
        if (sweepPos != -1) {
            // The ring grows 3 * blockH per call and stops once it passes half of both screen
            // sides. With 240×320 the step is 6 px, so it ends after 27 calls.
            sweepPos += blockH * 3;
            if (sweepPos > screenWidth / 2 && sweepPos > screenHeight / 2) sweepPos = -1;
        }
    }
}
