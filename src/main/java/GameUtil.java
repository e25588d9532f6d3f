/*
 * Keeps a 14x14 grid of background colors and the color math used to paint it. updateCells
 * rebuilds a vertical gradient from bgColor to tintColor, or restores the last snapshot within 150
 * ms. addLight, addAllLights and applyWave then blend lights and an expanding ring into the cells,
 * and drawCells paints them. setScreenSize must run first to size the cells and the unit.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameUtil {

	private static int bgColor = 0x000000;
	private static int tintColor = 0x000000;

	private static long lastCopy;

	public static byte unitX;
	public static byte unitY;

	public static short screenWidth = 100;
	public static short screenHeight = 100;

	public static byte gridCols = 14;
	public static byte gridRows = 14;

	public static byte[] message;

	public static int[] cells = new int[gridCols * gridRows];

	private static int[] previousCells = new int[gridCols * gridRows];

	private static int accentColor;

	public static int cellW;
	public static int cellH;
	public static int messageState = -1;

	private static long messageStart = 0;

	public static long sweep = -1;
	

	private static Random random = new Random(System.currentTimeMillis());

	private static boolean cellMode = true;

	public static void setColors(int c1, int c2) {
		bgColor = c1;
		tintColor = c2;
	}

	public static void setScreenSize(short w, short h) {

		screenWidth = w;
		screenHeight = h;
		
		// Cells are sized to overshoot the screen; e.g. width 240 gives 240/14+1=18, and 18*14=252
		// is not 240, so 19.
		cellW = (screenWidth / gridCols) + 1;
		cellH = (screenHeight / gridRows) + 1;

		if (cellW * gridCols != screenWidth) {
			cellW++;
		}
		if (cellH * gridRows != screenHeight) {
			cellH++;
		}
		
		// Uses the same 1%-of-smaller-side unit as BitmapDrawer, but at least 1 pixel, so the ring
		// still grows on screens under 100 pixels.
		unitX = (byte) Math.max(1, w / 100);
		unitY = (byte) Math.max(1, h / 100);
		
		unitX = (byte) Math.min(unitY, unitX);
		unitY = (byte) Math.min(unitY, unitX);
		
		

	}

	public static int nextRandom(int max) {
		return Math.abs(random.nextInt()) % max;
	}

	public static int mixColors(int c1, int c2) {
		// Averages the two colors channel by channel; e.g. 0xff0000 with white gives 0xff7f7f.
		return ((((((c1 >> 16) & 0xff) + (((c2 >> 16) & 0xff))) >> 1) << 16))
				+ ((((((c1 >> 8) & 0xff) + (((c2 >> 8) & 0xff))) >> 1) << 8))
				+ (((((c1) & 0xff) + ((((c2) & 0xff)))) >> 1));

	}

	public static int fadeColor(int desColor, int progress, int srcColor) {
		// Progress 0 returns desColor, and 100 or more returns srcColor; progress 25 lands 75% of
		// the way from srcColor to desColor.
		int st = 100 - progress;
		if (st < 0) {
			st = 0;
		} else if (st > 100) {
			st = 100;
		}
		int rA = ((srcColor >> 16) & 0xff);
		int rB = ((desColor >> 16) & 0xff);
		int gA = ((srcColor >> 8) & 0xff);
		int gB = ((desColor >> 8) & 0xff);
		int bA = ((srcColor) & 0xff);
		int bB = ((desColor) & 0xff);

		return ((rA - ((rA - rB) * st / 100)) << 16)
				+ ((gA - ((gA - gB) * st / 100)) << 8)
				+ ((bA - ((bA - bB) * st / 100)));
	}

	public static int rowColor(int row) {
		// Row 0 is pure bgColor; row 13 maps to progress 92, so it is 92% tintColor.
		return fadeColor(bgColor, ((row * 100) / gridRows), tintColor);
	}

	public static void drawCells(Graphics g) {
		if (cellMode) {
			for (int i = 0; i < gridCols; i++) {
				for (int j = 0; j < gridRows; j++) {
					// Black cells count as empty and stay unpainted; each rectangle overlaps its
					// neighbor by one pixel.
					if (cells[i + j * gridCols] != 0x000000) {
						g.setColor(cells[i + j * gridCols]);
						g.fillRect(i * cellW, j * cellH, cellW + 1, cellH + 1);
					}
				}
			}
		} else {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(bgColor);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
	}

	private static void spreadLight(int startX, int startY, int endX, int endY,
			int px, int py, int w, int h, int color, int fade) {

		int pos = px / cellW + (py / cellH) * gridCols;
		if (pos >= cells.length) {
			pos = cells.length - 1;
		}

		// Jitters the light color with a progress of -10 to 9, which clamps so that at most 9% of
		// the cell under the light center shows through.
		color = fadeColor(color, nextRandom(20) - 10, cells[pos]);

		int cx, cy, dist, i, j;
		for (i = startX; i < endX; i++) {
			for (j = startY; j < endY; j++) {
				cx = (i * cellW) + (cellW >> 1);
				cy = (j * cellH) + (cellH >> 1);

				dist = ((cx - px) * (cx - px)) + ((cy - py) * (cy - py));

				if (dist < ((w * w) + (h * h)) / 4) {

					// The shift applies after the division, so frac is four times the distance
					// percentage and stays below 100 inside the radius; e.g. w=h=20 gives a limit
					// of 200, and dist 100 gives 12<<2=48.
					int frac = (dist * 100) / ((w * w) + (h * h)) << 2;
					frac = fadeColor(color, frac, cells[i + j * gridCols]);
					cells[i + j * gridCols] = mixColors(cells[i + j * gridCols],
							frac);

				}
			}
		}

	}

	public static void addLight(Block b) {
		// Scans the block's cell range widened by one cell on each side and clamped to the grid,
		// using a light 1.5 times the block size.
		int startX = Math.max(0, (b.xPos / cellW) - 1);
		int startY = Math.max(0, (b.yPos / cellH) - 1);
		int endX = Math.min(gridCols, ((b.xPos + b.width) / cellW) + 1);
		int endY = Math.min(gridRows, ((b.yPos + b.height) / cellH) + 1);

		int srcColor = mixColors(b.colors[0], 0xffffff);

		spreadLight(startX, startY, endX, endY, b.xPos + (b.width / 2), b.yPos
				+ (b.height / 2), (b.width * 15) / 10, (b.height * 15) / 10,
				srcColor, 0);

	}

	public static void addAllLights() {
		int px, py, w, h;

		for (int n = 0; n < SpriteSheet.sprites.length / 6; n++) {

			// Each sprite takes six ints: frame id at 0, position at 2 and 3, the value at 4 that
			// is passed with the frame start to size the glyph, and the light color at 5.
			px = SpriteSheet.sprites[n * 6 + 2];
			py = SpriteSheet.sprites[n * 6 + 3];

			w = SpriteSheet.glyphWidth(
					SpriteSheet.frameStart(SpriteSheet.sprites[n * 6]),
					SpriteSheet.sprites[n * 6 + 4]);

			h = SpriteSheet.glyphHeight(
					SpriteSheet.frameStart(SpriteSheet.sprites[n * 6]),
					SpriteSheet.sprites[n * 6 + 4]);

			int startX = Math.max(0, (px / cellW) - 1);
			int startY = Math.max(0, (py / cellH) - 1);
			int endX = Math.min(gridCols, ((px + w) / cellW) + 1);
			int endY = Math.min(gridRows, ((py + h) / cellH) + 1);

			spreadLight(startX, startY, endX, endY, px + (w / 2), py + (h / 2), w, h,
					SpriteSheet.sprites[n * 6 + 5], 0);

		}
	}

	public static void applyWave() {
		if (sweep == -1) {
			return;
		}

		int cx, cy, r, n, m;

		for (m = 0; m < gridRows; m++) {
			for (n = 0; n < gridCols; n++) {
				cx = n * cellW;
				cy = m * cellH;

				r = (cx - (screenWidth / 2)) * (cx - (screenWidth / 2))
						+ (cy - (screenHeight / 2)) * (cy - (screenHeight / 2));

				// integer square root of r (Newton iteration)
				int x = 1;
				do {
					int tmp = (x + (r / x)) / 2;
					// Stops once two estimates differ by less than 2; e.g. r=8 goes 1, 4, then 3.
					if (Math.abs(tmp - x) < 2) {
						x = tmp;
						break;
					}
					x = tmp;
				} while (x > 0);
				r = x;

				// Only cells within about 33 pixels of the ring radius are tinted: diff 0 gives
				// pure accentColor, and diff 100 or more leaves the cell unchanged.
				int diff = 3 * Math.abs(r - (int) sweep);

				cells[m * gridCols + n] = fadeColor(accentColor, diff,
						cells[m * gridCols + n]);
			}
		}

	}

	public static void updateCells() {
		// Within 150 ms of the last rebuild the cells are reset from the snapshot, which discards
		// any lights and ring tint added since.
		if (lastCopy + 150 > System.currentTimeMillis()) {
			System.arraycopy(previousCells, 0, cells, 0, cells.length);
			return;
		}

		lastCopy = System.currentTimeMillis();

		if (cellMode) {
			for (int i = 0; i < gridRows; i++) {
				for (int j = 0; j < gridCols; j++) {
					cells[i * gridCols + j] = rowColor(i);
				}
			}
		} else {
			int target;
			for (int i = 0; i < gridRows; i++) {
				for (int j = 0; j < gridCols; j++) {
					if (j > 0) {
						target = i * gridCols + j - 1;
					} else {
						target = i * gridCols + gridCols - 1;
					}
					cells[i * gridCols + j] = rowColor(target);
				}
			}
		}
		System.arraycopy(cells, 0, previousCells, 0, cells.length);
	}

	public static void clearHistory() {
		// After this zeroing, an updateCells call inside the 150 ms window copies the zeros back,
		// leaving every cell black and unpainted.
		for (int i = 0; i < previousCells.length; i++) {
			previousCells[i] = 0;
		}
	}

	public static void startMessage(String text) {

		message = SpriteFont.encodeText(text);
		messageState = -10;
		messageStart = System.currentTimeMillis();

		sweep = 0;
		accentColor = GameUtil.nextRandom(0xffffff);
	}

	public static void tick() {
		if (messageState != -1
				&& messageStart + 2000 < System.currentTimeMillis()) {
			messageState = -1;
		}

		if (sweep != -1) {
			// The ring grows by 3 units per tick and stops once it passes both half-sides; e.g.
			// 240x320 with unit 2 grows 6 per tick and ends past 160 after 27 ticks.
			sweep = sweep + (3 * (unitY));
			if (sweep > screenWidth / 2 && sweep > screenHeight / 2) {
				sweep = -1;
			}
		}
	}

}
