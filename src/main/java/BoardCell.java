/*
 * Keeps a trail of fading particles around a block and draws them over the background grid.
 * allocate must run before update or draw, and both do nothing until it has. update ages the old
 * particles and spawns new ones near the block center. draw blends each particle toward the grid
 * cell beneath it by its remaining alpha.
 */
import javax.microedition.lcdui.Graphics;

public final class BoardCell extends Block {

	public int speedX;
	public int speedY;

	private int spread = 1;
	private short offsetX;
	private short offsetY;
	private short cursor = 0;
	private short[] buffer = new short[2];
	private short lastIndex = -1;
	public int spawnX;
	public int spawnY;
	private boolean active2 = false;
	byte[] alphas;
	private short[] xs;
	private short[] ys;
	public short[] sizes = new short[2];

	/**
	 * Deep-copies the particle arrays, so the source must have been allocated; buffer is copied
	 * into this cell's existing two-element array.
	 */
	public final void copyFrom(BoardCell cell) {
		super.copyFrom(cell);
		this.speedX = cell.speedX;
		this.offsetX = cell.offsetX;
		this.speedY = cell.speedY;
		this.offsetY = cell.offsetY;
		this.spread = cell.spread;
		this.cursor = cell.cursor;
		this.lastIndex = cell.lastIndex;
		this.active2 = cell.active2;
		this.spawnX = cell.spawnX;
		this.spawnY = cell.spawnY;
		for (int i = 0; i < cell.buffer.length; i++) {
			this.buffer[i] = cell.buffer[i];
		}
		this.sizes = new short[cell.sizes.length];
		System.arraycopy(cell.sizes, 0, this.sizes, 0, cell.sizes.length);
		this.alphas = new byte[cell.alphas.length];
		this.xs = new short[cell.xs.length];
		this.ys = new short[cell.ys.length];
		System.arraycopy(cell.alphas, 0, this.alphas, 0, cell.alphas.length);
		System.arraycopy(cell.xs, 0, this.xs, 0, cell.xs.length);
		System.arraycopy(cell.ys, 0, this.ys, 0, cell.ys.length);

	}

	public final void allocate() {
		// Each update adds width/3 particles and takes 10 alpha from the others, so ten updates'
		// worth fills the arrays; e.g. width 30 keeps 100 entries.
		this.alphas = new byte[(this.width / 3) * 10];
		this.xs = new short[(this.width / 3) * 10];
		this.ys = new short[(this.width / 3) * 10];

		
	}

	public final void update() {
		if (this.alphas != null) {
			// Index 0 is skipped because each spawn below overwrites it whenever width/3 is
			// positive.
			for (int z = alphas.length - 1; z > 0; z--) {
				alphas[z] -= 10;
			}
			int room = this.width / 3;
			do {
				for (int i = 0; i < (this.width / 2) + 4; i += 2) {
					for (int j = 0; j < (this.height / 2) + 4; j += 2) {
						if (GameUtil.nextRandom(20) == 1&&room > 0) {
							// Shifting every entry down one slot drops the oldest particle and
							// frees slot 0 for the new one.
							for (int qq = alphas.length - 1; qq > 0; qq--) {
								alphas[qq] = alphas[qq - 1];
								xs[qq] = xs[qq - 1];
								ys[qq] = ys[qq - 1];
							}
							alphas[0] = 100;
							if (GameUtil.nextRandom(2) == 1) {
								i = -i;
							}
							if (GameUtil.nextRandom(2) == 1) {
								j = -j;
							}
							xs[0] = (short) (xPos + (this.width / 2) - (i * this.speedX) - 2);
							ys[0] = (short) (yPos + (this.height / 2) - (j * this.speedY) - 2);

							room--;
						}
					}
				}
			} while (room > 0);
		}
	}

	public final void draw(Graphics g) {
		if (this.alphas == null || g == null) {
			return;
		}
		short sy;
		short sx;
		for (int i = 0; i < this.alphas.length; i++) {

			if (this.alphas[i] <= 0 || this.xs[i] <= 0 || this.ys[i] <= 0) {
				continue;
			}
			sx = this.xs[i];
			sy = this.ys[i];
			int tc = Math.min((sx / GameUtil.cellW) + ((sy / GameUtil.cellH) * GameUtil.gridCols),
					GameUtil.cells.length - 1);

			tc = GameUtil.cells[tc];

			// Progress 100-alpha makes fadeColor return alpha percent of the whitened block color
			// over the cell color; e.g. alpha 40 gives 40% block and 60% background.
			g.setColor(GameUtil.fadeColor(GameUtil.mixColors(this.colors[0], 0xffffff), 100 - this.alphas[i], tc));

			g.fillRect(sx, sy,
					GameUtil.unitX,
					GameUtil.unitY);

		}
	}

}
