import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 11, its first half: the exit question writes the game and ends the MIDlet. */
public class ExitTest {

	@Test
	public void exitWritesLevelSpeedAndScoreThenEnds() throws Exception {
		Phone.startToMenu();
		Phone.newGame(3, 2);
		Phone.onUi(() -> GameBoard.score = 42);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(7, Clock.screenId);
		Phone.pressToEnd(Phone.FIRE);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Phone.record("bobr.save")));
		assertEquals(3, in.readInt());
		assertEquals(2, in.readInt());
		assertEquals(42, in.readInt());
	}
}
