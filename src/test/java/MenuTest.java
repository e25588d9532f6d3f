/*
 * Drives the screens around the game through Phone: each test puts Clock on a screen id from the
 * event thread, sends keys or taps, then checks Clock.screenId, Options.soundEnabled,
 * SpriteFont.language, the options record or pixel counts read from the display. Every test shares
 * the one MIDlet started in startToMenu, so screen, language, sound and screen height left by one
 * test carry into the next; tests that change the height or language put them back before they
 * end.
 */
import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 2 to 4, 12, 13, 15 and 18: the screens around the game. */
public class MenuTest {

	/**
	 * The MIDlet starts once for the class, so each test begins by setting the screen it needs
	 * rather than relying on where another test stopped.
	 */
	@BeforeClass
	public static void startToMenu() {
		Phone.startToMenu();
	}

	/** Index of the highlighted row among the menu rows drawn. */
	static int selectedRow() {
		// Waits for paints first so the read image shows the highlight after the last key, not a
		// frame drawn before it.
		Phone.paints();
		int[] px = Phone.screen();
		int row = -1;
		// Walks down pixel column 20 of the 176-px-wide image; each change into one of the two row
		// colours marks the top of a drawn row, so with the highlight on the third drawn row the
		// count reaches 2 there and returns 2.
		for (int y = 17; y < 200; y++) {
			// Comparing with the pixel above makes a row many pixels tall count once.
			int c = px[y * 176 + 20], above = px[(y - 1) * 176 + 20];
			if ((c == 0x4A85 || c == 0xFF991E) && c != above) {
				row++;
				if (c == 0xFF991E) return row;
			}
		}
		// No highlighted row between y 17 and 199.
		return -1;
	}

	@Test
	public void languageScreenPicksTheSetForEveryText() {
		// Screen 10 is set directly; DOWN then FIRE picks the second language, index 1.
		Phone.onUi(() -> Clock.setScreen(10));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(1, SpriteFont.language);
		assertEquals("the options record exists, so the menu follows", 0, Clock.screenId);
		Phone.paints();
		int[] german = Phone.screen();
		Phone.onUi(() -> Clock.setScreen(10));
		Phone.press(Phone.FIRE);
		assertEquals(0, SpriteFont.language);
		Phone.paints();
		// Only white pixel counts are compared, so this holds while the two languages draw
		// different amounts of white.
		assertNotEquals("the menu is drawn in the other language", Phone.count(german, 0xFFFFFF), Phone.count(Phone.screen(), 0xFFFFFF));
	}

	@Test
	public void soundQuestionAnswersWithFireOrSoftKeys() {
		Phone.onUi(() -> Clock.setScreen(3));
		// SOFT_RIGHT answers no and FIRE answers yes; both lead on to the menu.
		Phone.press(Phone.SOFT_RIGHT);
		assertFalse(Options.soundEnabled);
		assertEquals(0, Clock.screenId);
		Phone.onUi(() -> Clock.setScreen(3));
		Phone.press(Phone.FIRE);
		assertTrue(Options.soundEnabled);
		assertEquals(0, Clock.screenId);
	}

	@Test
	public void keysResourceMapsTheDeviceKeys() {
		// Parallel arrays: the i-th key code must set the i-th slot of Clock.keyStates.
		int[] codes = {Phone.SOFT_LEFT, Phone.SOFT_RIGHT, Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT, Phone.FIRE};
		int[] states = {Clock.keySoftLeft, Clock.keySoftRight, Clock.keyUp, Clock.keyDown, Clock.keyLeft, Clock.keyRight, Clock.keyFire};
		// keyPressed is called directly on the event thread, so no paint can take the key before
		// the check; each key is released before the next so one slot is set at a time.
		Phone.onUi(() -> {
			for (int i = 0; i < codes.length; i++) {
				Clock.instance.keyPressed(codes[i]);
				assertTrue("key code " + codes[i], Clock.keyStates[states[i]]);
				Clock.instance.keyReleased(codes[i]);
			}
		});
	}

	@Test
	public void mainMenuWrapsAroundAndOpensItems() {
		Phone.onUi(() -> Clock.setScreen(0));
		assertEquals(0, selectedRow());
		Phone.touch(88, 158);
		assertEquals("a tap just below the five rows (63 to 157) picks none", 0, selectedRow());
		Phone.press(Phone.UP);
		assertEquals("up from the first row wraps to the last", 4, selectedRow());
		Phone.press(Phone.DOWN);
		assertEquals("down from the last row wraps to the first", 0, selectedRow());
		// Two DOWNs from the first row reach the third, Help.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals("the third item is Help", 2, Clock.screenId);
		// Back from Help, one DOWN lands on the second item, so the menu must come back with its
		// first row highlighted.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals("left soft opens the second item, Options", 6, Clock.screenId);
		Phone.onUi(() -> Clock.setScreen(0));
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals("right soft asks about exit", 7, Clock.screenId);
	}

	@Test
	public void menuScrollsWhenItsRowsDoNotFit() {
		try {
			// A height of 100 lets only three rows fit; the finally block restores 220 even when
			// an assertion fails, since later tests share the MIDlet.
			Phone.onUi(() -> { Clock.screenHeight = 100; Clock.setScreen(0); });
			Phone.press(Phone.DOWN);
			Phone.press(Phone.DOWN);
			Phone.press(Phone.DOWN);
			// Three DOWNs put the highlight on the fourth item, drawn in the last visible row,
			// index 2, after one row of scrolling.
			assertEquals("three rows fit; the fourth item scrolls into the last", 2, selectedRow());
			Phone.press(Phone.FIRE);
			assertEquals("the fourth item is About", 1, Clock.screenId);
			Phone.onUi(() -> Clock.setScreen(0));
			Phone.press(Phone.UP);
			assertEquals("the last page shows", 2, selectedRow());
			Phone.press(Phone.DOWN);
			Phone.press(Phone.FIRE);
			assertEquals("down from the last item wraps to New game", 11, Clock.screenId);
			Phone.onUi(() -> Clock.setScreen(0));
			// After three DOWNs the list has scrolled one row, so the row at y 30 holds the second
			// item.
			for (int i = 0; i < 3; i++) Phone.press(Phone.DOWN);
			Phone.touch(88, 30);
			Phone.paints();
			assertEquals("a tap on the first row shown opens the second item, Options", 6, Clock.screenId);
		} finally {
			Phone.onUi(() -> { Clock.screenHeight = 220; Clock.setScreen(0); });
		}
	}

	@Test
	public void optionsToggleSoundOpenLanguageAndAreWritten() throws Exception {
		Phone.onUi(() -> Clock.setScreen(6));
		// The start value depends on earlier tests, so each check below is relative to it: FIRE,
		// then LEFT, then RIGHT each flip it.
		boolean sound = Options.soundEnabled;
		Phone.paints();
		int[] before = Phone.screen();
		Phone.press(Phone.FIRE);
		assertEquals(!sound, Options.soundEnabled);
		Phone.paints();
		assertNotEquals("the sound row shows the other value", Phone.count(before, 0xFFFFFF), Phone.count(Phone.screen(), 0xFFFFFF));
		Phone.press(Phone.LEFT);
		assertEquals(sound, Options.soundEnabled);
		Phone.press(Phone.RIGHT);
		assertEquals(!sound, Options.soundEnabled);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals("the language row", 10, Clock.screenId);
		// Byte 0 is 1 for sound off and 0 for on, and byte 2 the language; with sound starting on,
		// one net flip gives {1, 1, 0}.
		assertArrayEquals("written on leaving the options", new byte[] {(byte) (sound ? 0 : 1), 1, 0}, Phone.record("bobr.save.opt"));
		// DOWN then FIRE on the language screen picks index 1, so byte 2 becomes 1.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertArrayEquals("written on leaving the language screen", new byte[] {(byte) (sound ? 0 : 1), 1, 1}, Phone.record("bobr.save.opt"));
		// Passes through screen 10 before the menu and resets language to 0 so later tests draw in
		// the first language.
		Phone.onUi(() -> { Clock.setScreen(10); Clock.setScreen(0); SpriteFont.language = 0; });
	}

	@Test
	public void helpScrollsAboutFitsAndBothReturnToTheMenu() {
		Phone.onUi(() -> Clock.setScreen(2));
		Phone.paints();
		int[] top = Phone.screen();
		// 100 ms of DOWN scrolls the help; 1000 ms of UP is long enough to return all the way to
		// the exact first image.
		Phone.hold(Phone.DOWN, 100);
		Phone.paints();
		assertFalse("down scrolls the help", java.util.Arrays.equals(top, Phone.screen()));
		Phone.hold(Phone.UP, 1000);
		Phone.paints();
		assertArrayEquals("up scrolls back to the top", top, Phone.screen());
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, Clock.screenId);
		Phone.onUi(() -> Clock.setScreen(1));
		Phone.paints();
		top = Phone.screen();
		Phone.hold(Phone.DOWN, 100);
		Phone.paints();
		// The About text fits, so holding DOWN must leave every pixel as it was.
		assertArrayEquals("the about text fits, so it stays", top, Phone.screen());
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, Clock.screenId);
	}

	@Test
	public void wrappedLinesBreakAtSpacesWithinTheWidth() {
		SpriteFont.language = 0;
		// wrapLines returns absolute start offsets of each line with the end offset last, while
		// frameData gives the bytes from 0, so every offset is shifted by lines[0].
		short[] lines = SpriteFont.wrapLines(25, 100, 0, false);
		byte[] text = SpriteFont.frameData(25, 0);
		int start = lines[0];
		assertEquals(start + text.length, lines[lines.length - 1]);
		for (int i = 0; i + 1 < lines.length; i++) {
			int end = lines[i + 1] - start;
			// A trailing negative byte ends the line and is left out of its width.
			if (text[end - 1] < 0) end--;
			// 7 px a character less one trailing gap: 10 characters measure 69 px.
			int width = (end - (lines[i] - start)) * 7 - 1;
			assertTrue("line " + i + " is " + width + " px", width < 100);
			if (i > 0) assertTrue("a line starts after a space or a break", text[lines[i] - start - 1] < 0);
			// A -2 byte must never sit inside a line's printed characters.
			for (int k = lines[i] - start; k < end; k++) assertNotEquals("a break ends its line", -2, text[k]);
		}
		assertTrue("the help needs many lines", lines.length > 20);
	}

	@Test
	public void musicLoopsWhileSoundIsOn() throws Exception {
		// The private static players array is read by reflection; player 0 is the track checked
		// here.
		Field f = MusicPlayer.class.getDeclaredField("players");
		f.setAccessible(true);
		Player player = ((Player[]) f.get(null))[0];
		Phone.onUi(() -> Clock.setScreen(3));
		Phone.press(Phone.FIRE);
		assertEquals(Player.STARTED, player.getState());
		// 2.5 s outlasts the two-second track, so STARTED here means it went round again.
		Phone.sleep(2500);
		assertEquals("the two-second track loops", Player.STARTED, player.getState());
		Phone.onUi(() -> Clock.setScreen(6));
		Phone.press(Phone.FIRE);
		assertNotEquals("sound off stops it", Player.STARTED, player.getState());
		Phone.press(Phone.FIRE);
		assertEquals("sound on starts it again", Player.STARTED, player.getState());
		// Calls pauseApp through MIDletBridge, the way the host does when the app is left.
		Phone.onUi(() -> MIDletBridge.getMIDletAccess(Mid.ins).pauseApp());
		assertNotEquals("leaving the app stops it", Player.STARTED, player.getState());
	}
}
