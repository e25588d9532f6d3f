/*
 * Tests the piece rules by calling SpriteManager on the event thread, where no paint runs between
 * calls, and reading the four active cells as column and row pairs. Phone.board sets or empties
 * the fallen blocks and Phone.piece puts a chosen piece type in play; one game at level 0, speed 0
 * serves the whole class.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules of the piece in play: moves, turns and landings. */
public class PieceTest {

	@BeforeClass
	public static void startGame() {
		Phone.startToMenu();
		Phone.newGame(0, 0);
	}

	/**
	 * Cell i's column goes to index 2i and its row to 2i + 1.
	 */
	static int[] cells() {
		int[] c = new int[8];
		for (int i = 0; i < 4; i++) { c[2 * i] = SpriteManager.activeBlocks[i].column; c[2 * i + 1] = SpriteManager.activeBlocks[i].row; }
		return c;
	}

	static void down(int rows) {
		// move(3) steps one row down, as move(1) and move(2) step left and right in the tests
		// below.
		for (int i = 0; i < rows; i++) SpriteManager.move(3);
	}

	@Test
	public void movesStopAtTheWallsAndAtFallenBlocks() {
		Phone.onUi(() -> Phone.board());
		Phone.piece(1);
		Phone.onUi(() -> {
			// Twelve steps are more than the board is wide, so the piece must end pinned at column
			// 0, then at column 9.
			for (int i = 0; i < 12; i++) SpriteManager.move(1);
			assertEquals(0, Phone.column());
			for (int i = 0; i < 12; i++) SpriteManager.move(2);
			assertEquals(9, Phone.column());
			SpriteManager.move(1);
			down(5);
			// From column 8 five rows down, blocks in columns 7 and 9 sit beside the piece, so
			// both side moves are refused.
			Phone.board(7, 4, 9, 2);
			SpriteManager.move(1);
			assertEquals("a block on the left", 8, Phone.column());
			SpriteManager.move(2);
			assertEquals("a block on the right", 8, Phone.column());
		});
	}

	@Test
	public void turnsArePushedOffTheWallAndRefusedByABlock() {
		Phone.onUi(() -> Phone.board());
		Phone.piece(1);
		Phone.onUi(() -> {
			for (int i = 0; i < 12; i++) SpriteManager.move(1);
			down(5);
			assertTrue(SpriteManager.tryRotate());
			SpriteManager.rotate();
			int[] c = cells();
			assertArrayEquals("lying from column 0 to 3", new int[] {3, 3, 2, 3, 1, 3, 0, 3}, c);
		});
		Phone.piece(1);
		Phone.onUi(() -> {
			down(5);
			// A block at column 2, row 3 lies in the turn's path, so it is refused and rotate
			// leaves every cell unchanged.
			Phone.board(2, 3);
			int[] before = cells();
			assertFalse(SpriteManager.tryRotate());
			SpriteManager.rotate();
			assertArrayEquals(before, cells());
		});
		Phone.piece(1);
		Phone.onUi(() -> {
			Phone.board();
			SpriteManager.tryRotate();
			SpriteManager.rotate();
			down(25);
			assertFalse("standing up on the floor of an empty board reaches past row 19", SpriteManager.tryRotate());
			assertFalse(SpriteManager.tryRotateAlternate());
		});
	}

	@Test
	public void oNeverTurnsAndITogglesBetweenTwoStates() {
		Phone.onUi(() -> Phone.board());
		Phone.piece(4);
		int[] o = cells();
		// Neither FIRE nor UP may change the O's cells.
		Phone.tap(Phone.FIRE);
		Phone.tap(Phone.UP);
		assertEquals(o[0], SpriteManager.activeBlocks[0].column);
		assertEquals(o[6], SpriteManager.activeBlocks[3].column);
		// A standing I spawns with rotation 0 or 2; ten of them make both all but sure.
		for (int n = 0; n < 10; n++) {
			Phone.piece(1);
			Phone.onUi(() -> {
				down(5);
				int[] standing = cells();
				SpriteManager.tryRotate();
				SpriteManager.rotate();
				int[] lying = cells();
				// Lying means the first and last cells share a row.
				assertEquals("lying", lying[1], lying[7]);
				SpriteManager.rotate();
				assertArrayEquals("the second turn is the start again", standing, cells());
				SpriteManager.rotate();
				assertArrayEquals("the third turn is the first again", lying, cells());
			});
		}
	}

	@Test
	public void piecesLandOnTheFloorAndOnFallenBlocks() {
		Phone.onUi(() -> Phone.board());
		Phone.piece(1);
		Phone.drop();
		assertEquals(3, GameBoard.fallingBlocks.count);
		for (int i = 0; i < 4; i++) assertEquals(16 + i, GameBoard.fallingBlocks.cells[i].row);
		Phone.onUi(() -> Phone.board(4, 19));
		Phone.piece(1);
		Phone.drop();
		assertEquals(4, GameBoard.fallingBlocks.count);
		for (int i = 1; i < 5; i++) assertEquals("on the block", 14 + i, GameBoard.fallingBlocks.cells[i].row);
	}
}
