import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

import static org.junit.Assert.fail;

/**
 * Runs the MIDlet Mid in MicroEmulator inside the test JVM, as the README starts it, and works it
 * as a user would: key and pointer events go through the host's event queue, which also calls
 * paint, and what the program drew is read back from the device display.
 */
final class Phone {
	// MicroEmulator's key codes, which the keys resource maps.
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	static void start(String... extra) {
		String[] args = new String[5 + extra.length];
		System.arraycopy(new String[] {"--rms", "memory", "--appclassloader", "system", "Mid"}, 0, args, 0, 5);
		System.arraycopy(extra, 0, args, 5, extra.length);
		Headless.main(args);
		waitFor("the MIDlet", () -> Clock.instance != null);
	}

	/** Starts the MIDlet and answers the first questions, leaving it on the main menu. */
	static void startToMenu() {
		start();
		waitFor("the language screen", () -> Clock.screenId == 10);
		press(FIRE);
		press(SOFT_RIGHT);
		waitFor("the menu", () -> Clock.screenId == 0);
	}

	interface Condition { boolean holds(); }

	static void waitFor(String what, Condition c) {
		long end = System.currentTimeMillis() + 8000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			sleep(5);
		}
	}

	static void sleep(long ms) {
		try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(Mid.ins).getDisplayAccess();
	}

	/** Presses a key until a paint has taken it (the screens poll keys in paint), then lets go. */
	static void press(int code) {
		display().keyPressed(code);
		onUi(() -> { });
		waitFor("key " + code + " to be taken", () -> !anyKeyHeld());
		display().keyReleased(code);
		onUi(() -> { });
	}

	/** Presses a key that ends the MIDlet, and waits for the host to show its launcher. */
	static void pressToEnd(int code) {
		display().keyPressed(code);
		waitFor("the host's launcher", () -> MIDletBridge.getCurrentMIDlet() != Mid.ins);
	}

	/** A short press that the program handles in keyPressed itself. */
	static void tap(int code) {
		display().keyPressed(code);
		display().keyReleased(code);
		onUi(() -> { });
	}

	static void hold(int code, long ms) {
		display().keyPressed(code);
		sleep(ms);
		display().keyReleased(code);
		onUi(() -> { });
	}

	static void touch(int x, int y) {
		display().pointerPressed(x, y);
		onUi(() -> { });
	}

	static boolean anyKeyHeld() {
		for (int i = 0; i < Clock.keyStates.length; i++) if (Clock.keyStates[i]) return true;
		return false;
	}

	/** Runs r on the host's event thread, between two paints, and waits for it. */
	static void onUi(Runnable r) {
		CountDownLatch done = new CountDownLatch(1);
		Throwable[] thrown = new Throwable[1];
		Mid.dis.callSerially(() -> {
			try { r.run(); } catch (Throwable t) { thrown[0] = t; } finally { done.countDown(); }
		});
		try {
			if (!done.await(5, TimeUnit.SECONDS)) fail("the event thread did not run");
		} catch (InterruptedException e) { throw new RuntimeException(e); }
		if (thrown[0] instanceof Error) throw (Error) thrown[0];
		if (thrown[0] != null) throw new RuntimeException(thrown[0]);
	}

	/** Waits for a few paints. */
	static void paints() {
		sleep(120);
		onUi(() -> { });
	}

	/** The colours of what the program last drew, row by row, read between two paints. */
	static int[] screen() {
		Image img = (Image) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		int[] px = new int[img.getWidth() * img.getHeight()];
		onUi(() -> img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight()));
		for (int i = 0; i < px.length; i++) px[i] &= 0xFFFFFF;
		return px;
	}

	/** Record 1 of a record store, where the program keeps its data. */
	static byte[] record(String name) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(name, false);
		try { return rs.getRecord(1); } finally { rs.closeRecordStore(); }
	}

	static void writeRecord(String name, byte[] data) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(name, true);
		rs.addRecord(data, 0, data.length);
		rs.closeRecordStore();
	}

	static int count(int[] px, int color) {
		int n = 0;
		for (int p : px) if (p == color) n++;
		return n;
	}

	static void newGame(int level, int speed) {
		onUi(() -> { Clock.selectedOption = level; Clock.selectedValue = speed; Clock.setScreen(8); });
		paints();
	}

	/** Puts a piece of the given type (1 I, 2 L, 4 O, ...) in play, its first cell above its pivot. */
	static void piece(int type) {
		onUi(() -> {
			do SpriteManager.spawn();
			while (SpriteManager.pieceType != type || SpriteManager.spawnTemplate[0].spawnX != 0);
			SpriteManager.spawn();
		});
	}

	static int column() { return SpriteManager.activeBlocks[1].column; }

	static void board(int... columnRow) {
		GameBoard.fallingBlocks.count = -1;
		for (int i = 0; i < columnRow.length; i += 2) {
			Block b = new Block();
			b.column = columnRow[i]; b.row = columnRow[i + 1]; b.colors = new int[] {0xFF0000};
			int size = GameBoard.cellPx + 1;
			b.setBounds((short) (b.column * size + GameBoard.offsetX), (short) (b.row * size + GameBoard.offsetY), (short) size, (short) size);
			GameBoard.fallingBlocks.add(b);
		}
	}

	/** Holds down until the piece in play has landed and the next one is in play. */
	static void drop() {
		int count = GameBoard.fallingBlocks.count, score = GameBoard.score;
		display().keyPressed(DOWN);
		waitFor("the piece to land", () -> GameBoard.fallingBlocks.count != count || GameBoard.score != score);
		display().keyReleased(DOWN);
		onUi(() -> { });
	}

	/** Lets a clear animation run out: its effect sprites outlive it. */
	static void settle() {
		waitFor("the effect sprites to end", () -> SpriteSheet.sprites.length == 0);
		onUi(() -> { });
	}
}
