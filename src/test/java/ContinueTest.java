import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 11 and 12 at the next start: saved options and a saved game are read back. */
public class ContinueTest {

	@Test
	public void theNextStartReadsOptionsAndContinuesTheSavedGame() throws Exception {
		Phone.start();
		// What the last run wrote, before this one has loaded.
		Phone.writeRecord("bobr.save.opt", new byte[] {1, 1, 1});
		ByteArrayOutputStream game = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(game);
		out.writeInt(4); out.writeInt(7); out.writeInt(123);
		Phone.writeRecord("bobr.save", game.toByteArray());
		Phone.waitFor("the sound question", () -> Clock.screenId == 3);
		assertEquals("the saved language", 1, SpriteFont.language);
		assertTrue(Options.soundEnabled);
		Phone.press(Phone.FIRE);
		assertEquals(0, Clock.screenId);
		Phone.press(Phone.FIRE);
		assertEquals("Continue is the first item", 9, Clock.screenId);
		assertEquals(4, GameBoard.level);
		assertEquals(7, GameBoard.speed);
		assertEquals(123, GameBoard.score);
		for (int i = 0; i <= GameBoard.fallingBlocks.count; i++) assertTrue("level 4's bottom rows", GameBoard.fallingBlocks.cells[i].row >= 16);
	}
}
