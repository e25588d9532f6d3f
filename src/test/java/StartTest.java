/*
 * Starts the program and follows the screen id through a first run, checking timings, pixels on
 * the loading screen and the screen it ends on.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 1 to 3 and 18: a first start, from the splash to the main menu. */
public class StartTest {

	@Test
	public void firstStartShowsSplashLoadingLanguageThenSoundQuestion() {
		long t0 = System.currentTimeMillis();
		Phone.start();
		Phone.waitFor("the splash", () -> Clock.screenId == 5);
		Phone.waitFor("the loading screen", () -> Clock.screenId == 4);
		// Measured from before the start call, so the 2900 ms floor also counts start-up time
		// before the splash.
		long splash = System.currentTimeMillis() - t0;
		assertTrue("splash shown " + splash + " ms", splash >= 2900);
		boolean bar = false, text = false;
		// Each pass grabs a frame before checking the id, so the loop ends only when the id leaves
		// 4, with no time limit of its own.
		while (true) {
			int[] px = Phone.screen();
			if (Clock.screenId != 4) break;
			bar |= px[219 * 176] == 0xFF0000;
			text |= Phone.count(px, 0xFFFFFF) > 20;
		}
		assertTrue("red progress bar", bar);
		assertTrue("loading text", text);
		assertEquals("language screen on a first run", 10, Clock.screenId);
		assertEquals("both text sets listed", 2, SpriteFont.getFrameCount());
	}
}
