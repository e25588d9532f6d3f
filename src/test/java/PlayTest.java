/*
 * Plays whole games through keys, taps and Phone's helpers, which set the fallen blocks, pick the
 * piece in play and drop it. The tests cover the new-game screen, falling and turning, row clears
 * with their combo score, message and effect sprites, the speed and level steps to the result
 * screen, game over, pause and continue, key cheats and touch zones. All share one MIDlet; each
 * starts its own game through Phone.newGame or the new-game screen, and Phone.settle waits out
 * effect sprites before the next clear so their counts start from zero.
 */
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 5 to 10, 16 and 17: a game in play, driven through keys and taps. */
public class PlayTest {

	/**
	 * Only reaches the menu; each test starts the game it needs.
	 */
	@BeforeClass
	public static void startGame() {
		Phone.startToMenu();
	}

	/** Fills the bottom rows but for column 0, and drops a standing I into the gap. */
	static void clear(int rows) {
		Phone.onUi(() -> {
			// Two ints per cell, nine cells per row: for rows 2, i from 0 to 16 fills columns 1 to
			// 9 of row 19 and i from 18 to 34 the same columns of row 18, leaving column 0 open.
			int[] cells = new int[rows * 18];
			for (int i = 0; i < cells.length; i += 2) { cells[i] = 1 + i / 2 % 9; cells[i + 1] = 19 - i / 18; }
			Phone.board(cells);
		});
		Phone.piece(1);
		Phone.onUi(() -> { while (Phone.column() > 0) SpriteManager.move(1); });
		Phone.drop();
	}

	/** Waits for the fade and for the result lines, the last of which comes 1.5 s after it. */
	static void resultScreen() {
		// Phase 14 or above is where the test counts the fade as done; 1700 ms covers the 1.5 s of
		// result lines.
		Phone.waitFor("the result screen", () -> KeyState.phase >= 14);
		Phone.sleep(1700);
	}

	/**
	 * Counts white pixels in image rows top to bottom minus one, 176 pixels a row.
	 */
	static int whiteIn(int top, int bottom) {
		int[] px = Phone.screen();
		int n = 0;
		for (int i = top * 176; i < bottom * 176; i++) if (px[i] == 0xFFFFFF) n++;
		return n;
	}

	@Test
	public void newGameScreenPicksLevelAndSpeed() {
		// Level 0 and speed 9 sit at the two edges so both wraps can be reached.
		Phone.onUi(() -> { Clock.selectedOption = 0; Clock.selectedValue = 9; Clock.setScreen(11); });
		Phone.press(Phone.LEFT);
		assertEquals("level wraps below 0", 12, Clock.selectedOption);
		// RIGHT takes 12 back to 0 and FIRE steps on to 1.
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertEquals(1, Clock.selectedOption);
		Phone.press(Phone.DOWN);
		// On the speed row RIGHT wraps 9 to 0; two more make 2 before SOFT_LEFT starts the game.
		Phone.press(Phone.RIGHT);
		assertEquals("speed wraps above 9", 0, Clock.selectedValue);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(8, Clock.screenId);
		assertEquals(1, GameBoard.level);
		assertEquals(2, GameBoard.speed);
		assertEquals(0, GameBoard.score);
		Phone.onUi(() -> Clock.setScreen(11));
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals("right soft returns to the menu", 0, Clock.screenId);
	}

	@Test
	public void pieceFallsMovesAndTurns() {
		Phone.newGame(0, 5);
		Phone.piece(2);
		Phone.waitFor("the piece to fall into view", () -> SpriteManager.activeBlocks[1].row > 1);
		Phone.onUi(() -> {
			BoardCell b = SpriteManager.activeBlocks[1];
			// Index into GameUtil.cells from the pivot's pixel position: column xPos / cellW plus
			// row yPos / cellH times gridCols.
			int under = b.xPos / GameUtil.cellW + b.yPos / GameUtil.cellH * GameUtil.gridCols;
			assertNotEquals("the background glows under the piece", GameUtil.rowColor(b.yPos / GameUtil.cellH), GameUtil.cells[under]);
		});
		int col = Phone.column();
		Phone.tap(Phone.LEFT);
		assertEquals(col - 1, Phone.column());
		Phone.tap(Phone.RIGHT);
		Phone.tap(Phone.RIGHT);
		assertEquals(col + 1, Phone.column());
		// 700 ms held must move the piece more than the one column a tap gives.
		Phone.hold(Phone.LEFT, 700);
		assertTrue("a held key repeats", Phone.column() < col);
		int x0 = SpriteManager.activeBlocks[0].spawnX, y0 = SpriteManager.activeBlocks[0].spawnY;
		// With a cell offset of (0, -1), FIRE gives (1, 0) and UP restores (0, -1).
		Phone.tap(Phone.FIRE);
		assertEquals("fire turns (x,y) to (-y,x)", -y0, SpriteManager.activeBlocks[0].spawnX);
		assertEquals(x0, SpriteManager.activeBlocks[0].spawnY);
		Phone.tap(Phone.UP);
		assertEquals("up turns back", x0, SpriteManager.activeBlocks[0].spawnX);
		assertEquals(y0, SpriteManager.activeBlocks[0].spawnY);
		int[] px = Phone.screen();
		// Scans the strip right of the board, x 112 to 175: white above y 100 counts as the score
		// text and the colour of the current piece type below it as the preview.
		int next = SpriteManager.pieceColors[SpriteManager.pieceType - 1], preview = 0, hud = 0;
		for (int y = 0; y < 210; y++) {
			for (int x = 112; x < 176; x++) {
				if (y < 100 && px[y * 176 + x] == 0xFFFFFF) hud++;
				if (y >= 100 && px[y * 176 + x] == next) preview++;
			}
		}
		assertTrue("score, level and speed drawn beside the board", hud > 100);
		assertTrue("the next piece previewed", preview > 150);
	}

	@Test
	public void fullRowsClearWithComboScoreMessageAndEffects() {
		Phone.newGame(0, 0);
		Phone.onUi(() -> Phone.board());
		Phone.piece(4);
		Phone.drop();
		// The O lands without a clear so the next clear starts its combo from there.
		assertEquals("a landing that clears nothing scores nothing", 0, GameBoard.score);
		Phone.settle();
		clear(2);
		// With n rows and combo c the score grows by (3n - 1)(c - 1): 5 for two rows at combo 2.
		assertEquals("(3n-1)(combo-1) with n 2, combo 2", 5, GameBoard.score);
		assertEquals(-10, GameUtil.messageState);
		assertArrayEquals(SpriteFont.encodeText("X 2"), GameUtil.message);
		assertTrue("the ring grows", GameUtil.sweep >= 0);
		assertEquals("two effect sprites a row", 4 * 6, SpriteSheet.sprites.length);
		Phone.settle();
		assertEquals("rows above dropped by two", 1, GameBoard.fallingBlocks.count);
		for (int i = 0; i <= 1; i++) {
			assertEquals(0, GameBoard.fallingBlocks.cells[i].column);
			assertTrue(GameBoard.fallingBlocks.cells[i].row >= 18);
		}
		clear(3);
		// Three rows at combo 3 add 8 × 2 = 16; four rows at combo 4 add 11 × 3 = 33.
		assertEquals("n 3, combo 3", 5 + 16, GameBoard.score);
		assertEquals(9 * 6, SpriteSheet.sprites.length);
		Phone.settle();
		clear(4);
		assertEquals("n 4, combo 4", 5 + 16 + 33, GameBoard.score);
		assertEquals(6 * 6, SpriteSheet.sprites.length);
		Phone.settle();
		Phone.onUi(() -> Phone.board());
		Phone.piece(4);
		Phone.drop();
		Phone.settle();
		clear(2);
		assertEquals("the combo starts again after a landing without a clear", 5 + 16 + 33 + 5, GameBoard.score);
		assertEquals("the second effect's frames start after the first's 18", 18, SpriteSheet.frameStart(1));
		Phone.onUi(() -> {
			// A 96 × 65 screen and 100 ticks check that the ring ends on a small screen; the
			// normal size is restored in the same call.
			GameUtil.setScreenSize((short) 96, (short) 65);
			GameUtil.startMessage("X 2");
			for (int i = 0; i < 100; i++) GameUtil.tick();
			assertEquals("the ring ends on a screen under 100 px too", -1, GameUtil.sweep);
			GameUtil.setScreenSize((short) 176, (short) 220);
		});
	}

	@Test
	public void over70PointsSpeedsUpThenLevelsUpToTheResultScreen() {
		Phone.newGame(1, 3);
		Phone.onUi(() -> Phone.board());
		Phone.piece(4);
		Phone.drop();
		Phone.settle();
		// Four-row clears at combos 2, 3 and 4 score 11, 22 and 33, 66 in all; the fourth clear
		// passes 70.
		for (int i = 0; i < 3; i++) { clear(4); Phone.settle(); }
		assertEquals("66 points keep the speed", 3, GameBoard.speed);
		clear(4);
		Phone.settle();
		assertEquals("past 70 points", 4, GameBoard.speed);
		assertArrayEquals(SpriteFont.encodeText("Speed UP"), GameUtil.message);
		for (int i = 0; i <= GameBoard.fallingBlocks.count; i++) assertEquals("a fresh board", 19, GameBoard.fallingBlocks.cells[i].row);
		// With speed at 9 the next step raises the level and sets speed to 0, as the checks below
		// expect.
		Phone.onUi(() -> GameBoard.speed = 9);
		clear(4);
		Phone.settle();
		clear(4);
		Phone.settle();
		assertArrayEquals(SpriteFont.encodeText("Level UP"), GameUtil.message);
		assertEquals(2, GameBoard.level);
		assertEquals(0, GameBoard.speed);
		assertTrue(GameBoard.pausing && GameBoard.showingLevel);
		resultScreen();
		assertTrue("level complete and score drawn", whiteIn(60, 130) > 100);
		// SOFT_LEFT on the result screen ends the phase and resumes at the level reached.
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(-1, KeyState.phase);
		assertFalse(GameBoard.pausing);
		assertEquals("the next level", 2, GameBoard.level);
		assertTrue("with its bottom rows", GameBoard.fallingBlocks.count >= 0);
	}

	@Test
	public void completingLevel12ShowsTheFinalLineAndDeletesTheSave() throws Exception {
		// A 12-byte save is planted so its deletion can be seen.
		Phone.writeRecord("bobr.save", new byte[12]);
		Phone.newGame(12, 9);
		// At most five clears, stopping once the level ends and play pauses.
		for (int i = 0; i < 5 && !GameBoard.pausing; i++) { clear(4); Phone.settle(); }
		assertEquals(13, GameBoard.level);
		resultScreen();
		// White pixels in rows 123 to 132 show the extra line under the score.
		assertTrue("the final line drawn under the score", whiteIn(123, 133) > 20);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(0, Clock.screenId);
		assertFalse("the save is deleted", Arrays.asList(RecordStore.listRecordStores()).contains("bobr.save"));
		// UP from the first item wraps to the last, Exit, once no Continue is listed.
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertEquals("no Continue: the last item is Exit", 7, Clock.screenId);
	}

	@Test
	public void aPieceLandingInTheMiddleOfRowZeroEndsTheGame() {
		Phone.newGame(0, 0);
		Phone.onUi(() -> {
			int[] cells = new int[19 * 4];
			// Columns 4 and 5 are filled from row 1 to row 19, so the O is expected to land on
			// them at row 0.
			for (int i = 0; i < cells.length; i += 4) { cells[i] = 4; cells[i + 1] = 1 + i / 4; cells[i + 2] = 5; cells[i + 3] = 1 + i / 4; }
			Phone.board(cells);
			GameBoard.score = 12;
		});
		Phone.piece(4);
		Phone.waitFor("the landing", () -> GameBoard.pausing);
		assertTrue("the first landing ends it", GameBoard.fallingBlocks.count < 38 + 4);
		assertFalse(GameBoard.showingLevel);
		// The result waits more than 1.5 s after the landing.
		assertTrue(GameBoard.pauseUntil > System.currentTimeMillis() + 1500);
		resultScreen();
		assertTrue("game over and score drawn", whiteIn(60, 130) > 100);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals("left soft opens the new-game screen", 11, Clock.screenId);
		assertEquals(0, GameBoard.score);
	}

	@Test
	public void pauseMenuAndContinueKeepTheSameGame() {
		Phone.newGame(2, 9);
		Phone.press(Phone.SOFT_LEFT);
		assertTrue(Clock.paused);
		int row = SpriteManager.activeBlocks[1].row, count = GameBoard.fallingBlocks.count;
		// At speed 9, 300 ms would drop the piece if play ran.
		Phone.sleep(300);
		assertEquals("nothing falls while paused", row, SpriteManager.activeBlocks[1].row);
		assertTrue("PAUSE drawn", whiteIn(100, 120) > 20);
		Phone.press(Phone.SOFT_LEFT);
		assertFalse(Clock.paused);
		// SOFT_RIGHT leaves for the menu with the game still paused, so the menu's first item is
		// Continue.
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, Clock.screenId);
		assertTrue(Clock.paused);
		Phone.press(Phone.FIRE);
		assertEquals("Continue is the first item", 9, Clock.screenId);
		assertEquals(count, GameBoard.fallingBlocks.count);
		assertEquals(2, GameBoard.level);
		Phone.press(Phone.SOFT_LEFT);
		assertFalse(Clock.paused);
		// pauseApp pauses play and startApp then brings up the menu rather than the board.
		Phone.onUi(() -> MIDletBridge.getMIDletAccess(Mid.ins).pauseApp());
		assertTrue("leaving the app pauses", Clock.paused);
		Phone.onUi(() -> { try { MIDletBridge.getMIDletAccess(Mid.ins).startApp(); } catch (Exception e) { throw new RuntimeException(e); } });
		assertEquals("coming back during play shows the menu", 0, Clock.screenId);
	}

	@Test
	public void cheatCodesOnRawKeys() {
		Phone.onUi(() -> Clock.setScreen(1));
		int level = GameBoard.level;
		// Raw character codes are tapped, since keyPressed handles them at once without a paint.
		for (int k : new int[] {'1', '2', '5', '6'}) Phone.tap(k);
		assertEquals("1256: next level", level + 1, GameBoard.level);
		Phone.onUi(() -> GameBoard.speed = 4);
		for (int k : new int[] {'3', '3', '8', '9'}) Phone.tap(k);
		assertEquals("3389: next speed", 5, GameBoard.speed);
		Phone.paints();
		// Counts black pixels before 3388 so the drawn key code shows as a rise.
		int before = Phone.count(Phone.screen(), 0);
		for (int k : new int[] {'3', '3', '8', '8'}) Phone.tap(k);
		Phone.paints();
		assertTrue("3388: the key code is drawn", Phone.count(Phone.screen(), 0) > before);
	}

	@Test
	public void touchZonesInPlayAndMenus() {
		Phone.newGame(0, 0);
		Phone.piece(2);
		// Eight rows down leave room on the board above and below the piece for taps.
		Phone.onUi(() -> { for (int i = 0; i < 8; i++) SpriteManager.move(3); });
		BoardCell pivot = SpriteManager.activeBlocks[1];
		// The tap point is 4 px inside the pivot cell; left becomes the leftmost x of the piece's
		// cells.
		int x = pivot.xPos + 4, y = pivot.yPos + 4, col = Phone.column(), x0 = SpriteManager.activeBlocks[0].spawnX, left = x;
		for (BoardCell b : SpriteManager.activeBlocks) left = Math.min(left, b.xPos);
		Phone.touch(x, y);
		assertNotEquals("a tap on the piece turns it", x0, SpriteManager.activeBlocks[0].spawnX);
		// Phone.touch only presses, so each held tap is released on the event thread.
		Phone.onUi(() -> Clock.instance.pointerReleased(x, y));
		Phone.touch(GameBoard.offsetX + 2, 150);
		assertEquals("left of it moves left", col - 1, Phone.column());
		Phone.touch(GameBoard.offsetX + 98, 150);
		assertEquals("right of it moves right", col, Phone.column());
		// 3 px right of the piece's left edge near the board top: above it, so no move.
		Phone.touch(left + 3, GameBoard.offsetY + 2);
		assertEquals("above it moves nothing", col, Phone.column());
		Phone.touch(x, 170);
		assertTrue("below it drops", Clock.keyStates[Clock.keyDown]);
		Phone.onUi(() -> Clock.instance.pointerReleased(x, 170));
		Phone.touch(10, 218);
		Phone.paints();
		assertTrue("the bottom left corner is the left soft key", Clock.paused);
		Phone.touch(170, 218);
		Phone.paints();
		assertEquals("the bottom right corner is the right soft key", 0, Clock.screenId);
		// The paused game's menu starts with Continue, so the second row at y 80 is New game.
		Phone.touch(88, 80);
		Phone.paints();
		assertEquals("a tap on the second row opens New game", 11, Clock.screenId);
		Phone.touch(150, 212);
		Phone.paints();
		assertEquals("the bottom bar's right half is the right soft key", 0, Clock.screenId);
	}
}
