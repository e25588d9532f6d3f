/*
 * Drives a full-screen MIDP canvas: a background thread repaints about every 20 ms, and each paint
 * advances the screen type that screenTable gives for screenId (an image slideshow, a stepwise
 * loader, scrolling menus, wrapped text, or screens handed to paintIntro). Key presses and pointer
 * taps only set flags in keyStates, which paint and handleKeys consume before calling setScreen.
 * setScreen runs enterScreen to reset the per-screen state from the table row. Options and the
 * game's level, speed and score persist in record stores through openRecord and saveRecord.
 * Startup runs screen 5, then loader screen 4, then screen 3 or screen 10 depending on whether
 * options were saved.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class Clock extends Canvas implements Runnable {
	/**
	 * Set by keyPressed or pointer taps and reset by the code that acts on them. keyReleased,
	 * pointerReleased and setScreen wipe them all, so each press is acted on once.
	 */
	public static boolean[] keyStates = new boolean[7];
	public static int keyUp=0,keyDown=1,keyLeft=2,keyRight=3,keyFire=4,keySoftLeft=5,keySoftRight=6;
	public static boolean paused = false;
	protected static boolean hasSave = false;
	private static long lastActiveTime;
	/**
	 * Each row is a key sequence, with its progress kept in cheatProgress at the same index.
	 * Completing row 0 loads the next level, row 1 calls GameBoard.advanceLevel, and row 2 toggles
	 * the key-code overlay.
	 */
	private static int[][] cheatCodes = {{49,50,53,54},{51,51,56,57},{51,51,56,56}};
	private static int[] cheatProgress = {0,0,0};
	/**
	 * Changed only on screen 11: selectedOption wraps through 0..12 and selectedValue through
	 * 0..9.
	 */
	public static int selectedOption = 0, selectedValue = 0;
	public void onLoadStep(int idx) {}
	public void enterIntro() {}
	public void onSaveFound() {hasSave = true;}

	public Clock() {
		Clock.instance = this; setFullScreenMode(true);
		MusicPlayer.loadMusic();
		new Thread(this).start();
	}

	private static int lastKeyCode = 0;
	public static int screenWidth, screenHeight, screenId = 0;
	private static Image currentImage;
	/**
	 * One row per screen id. Column 0 is the type: -3 handed to paintIntro, -2 slideshow, -1
	 * loader, 0 menu, 2 wrapped text. Columns 1 to 3 are frames for the top bar and the
	 * bottom-left and bottom-right corners, with -1 for none. Column 5 is the soft-right target, 6
	 * the fire target on non-menu screens, 7 the text id for type 2, and 8 the menuLayouts index,
	 * or -1 for a generated list. Only rows with nine entries can be menus.
	 */
	public static final short[][] screenTable = {
		{0,9,22,7,-1,7,-1,-1,0},
		{2,4,-1,9,-1,0,-1,24},
		{2,5,-1,9,-1,0,-1,25},
		{2,11,20,21,0,0,-1,29},
		{-1,-1,-1,-1,-1,-1,-1,-1},
		{-2,-1,-1,-1,-1,-1,-1,-1},
		{0,3,22,10,-1,0,-1,-1,2},
		{2,7,20,21,-1,0,-1,7},
		{-3,-1,-1,-1,-1,-1,-1},
		{-3,-1,-1,-1,-1,-1,-1},
		{0,15,22,-1,-1,-1,-1,-1,-1},
		{0,18,8,9,-1,0,8,-1,3}
	};
	/**
	 * Flat pairs of label frame and target screen: entry 2k is row k's label and 2k+1 is where
	 * fire leads. A target of -1 leaves the screen unchanged. run() replaces this array at
	 * startup.
	 */
	private static int[][] menuLayouts = {
		{2,11,3,6,5,2,4,1,6,12,7,7},
		{8,9,2,11,3,6,5,2,4,1,6,12,7,7},
		{-2,-1,15,-1},
		{14,-1,13,-1}
	};

	/**
	 * cursor is the selected menu item, but the loader and slideshow reuse it as a step and image
	 * counter. scrollOffset is the first item shown.
	 */
	private static int visibleRows = 0, itemCount = 0, cursor = 0, scrollOffset = 0;
	private static int[] menuItems;
	private static int menuTop = 0, topIcon = 0, bottomLeftIcon = 0, bottomRightIcon = 0;
	private static short[] textData;
	/**
	 * Bars, menu rows and tap zones are all sized from barHeight, which the loader resets from the
	 * font spacing.
	 */
	private static int textScroll, barHeight = 20;
	private static long lastImageLoadTime;
	private static int pageLimit = 0;
	private static int[] keyCodes = new int[7];

//--- Paint ---
	private static long imageReloadInterval = 3000L;
	protected void paint(Graphics g) {
		if (!initialized) return;
		if (screenTable[screenId][0] == -3) {
			this.paintIntro(g);
		}
		else {
			// The loader does one step per paint, so the work spreads over frames and the progress
			// bar redraws between steps.
			if (screenTable[screenId][0] == -1) {
				switch (cursor) {
				case 0:
					SpriteFont.load("f");
					BitmapDrawer.computeScale();
					// Example: spacing 12 gives a bar of 12*3/2 = 18.
					barHeight = SpriteFont.getSpacing(false) * 3 / 2;
					cursor++;
					break;
				case 1:
					SpriteFont.loadFrames("t");
					cursor++;
					break;
				default:
					// Steps 0 and 1 load the font data, and cursor values 2..pageLimit+1 call
					// onLoadStep with 0..pageLimit-1. On the next frame, saved options are
					// restored and screen 3 follows; with no saved options, screen 10 follows.
					if (cursor <= pageLimit + 1) {
						Clock.instance.onLoadStep(cursor - 2);
						cursor++;
					}
					else if (recordExists("bobr.save.opt")) {
						loadOptions(); setScreen(3);
					}
					else setScreen(10);
					break;
				}
			}
			else if (screenTable[screenId][0] == -2) {
				// Shows /l0.png, /l1.png and so on in turn. The first image that fails to load
				// throws, which moves to screen 4.
				try {
					screenWidth = Clock.instance.getWidth();
					screenHeight = Clock.instance.getHeight();
					long currentTime = System.currentTimeMillis();
					if (currentTime - lastImageLoadTime > imageReloadInterval) {
						currentImage = null;
						// The previous image is dropped and collection requested before the next
						// decode, so two images are not held together.
						System.gc();
						currentImage = Image.createImage("/l" + cursor + ".png");
						cursor++;
						lastImageLoadTime = currentTime;
					}
				}
				catch (Exception e) {setScreen(4); handleKeys();}
			}
			else {
				if (screenTable[screenId][0] == 0) {
					// Menus never show the splash image, so it is released here.
					if (currentImage != null) {currentImage = null; System.gc();}
					if (keyStates[keyUp]) {
						keyStates[keyUp] = false;
						// Example: with 7 items and 5 rows, cursor 0 at offset 0 wraps to cursor 6
						// with offset 2. Cursor 3 at offset 3 scrolls to offset 2 and cursor 2.
						if (cursor <= scrollOffset) {
							if (scrollOffset > 0) {--scrollOffset; --cursor;}
							else {cursor = itemCount - 1; scrollOffset = Math.max(itemCount - visibleRows, 0);}
						}
						else --cursor;
					}
					else if (keyStates[keyDown]) {
						keyStates[keyDown] = false;
						// Down moves within the visible rows, scrolls when on the last visible row
						// with items below, and wraps to item 0 after the last.
						if (cursor < scrollOffset + visibleRows - 1) {
							if (cursor < itemCount - 1) {++cursor;}
							else cursor = 0;
						}
						else if (scrollOffset < itemCount - visibleRows) {++scrollOffset; ++cursor;}
						else {cursor = 0; scrollOffset = 0;}
					}
					else if (keyStates[keyLeft]) {
						keyStates[keyLeft] = false;
						// On screen 11, left steps the value under the cursor down, wrapping 0 to
						// 12 for rows 0 and 0 to 9 for row 1.
						if (screenId == 11) {
							if (cursor == 0) {if (--selectedOption < 0) selectedOption = 12;}
							else if (cursor == 1) {if (--selectedValue < 0) selectedValue = 9;}
						}
						// On screen 6, left and right both flip sound on row 0 and restart track 0
						// so the change is heard.
						if (screenId == 6 && cursor == 0) {Options.soundEnabled = !Options.soundEnabled; MusicPlayer.playTrack(0);}
					}
					else if (keyStates[keyRight]) {
						keyStates[keyRight] = false;
						if (screenId == 11) {
							if (cursor == 0) {if (++selectedOption > 12) selectedOption = 0;}
							else if (cursor == 1) {if (++selectedValue > 9) selectedValue = 0;}
						}
						if (screenId == 6 && cursor == 0) {Options.soundEnabled = !Options.soundEnabled; MusicPlayer.playTrack(0);}
					}
				}
				// Soft keys and fire are handled here for menus and text screens alike; only the
				// arrows are menu-specific.
				handleKeys();
			}
			g.setClip(0,0,screenWidth,screenHeight);
			g.setColor(0x222222);
			g.fillRect(0,0,screenWidth,screenHeight);
			drawScreen(g);
		}
		if (showKeyCode) g.drawString("Key " + lastKeyCode,10,10,0);
		// After hideNotify clears MusicPlayer.enabled, music resumes on the first paint more than
		// a second after showNotify.
		if (!MusicPlayer.enabled && lastActiveTime + 1000L < System.currentTimeMillis()) {MusicPlayer.playTrack(0); MusicPlayer.enabled = true;}
	}

//--- Thread Run ---
	private boolean initialized;
	/**
	 * The "keys" resource holds seven ints in the order soft-left, soft-right, up, down, left,
	 * right, fire, matching the indexes keyPressed checks. Codes not read stay 0.
	 */
	public void run() {
		try {
			DataInputStream dis = ResourceLoader.openResource("keys"); 
			for (int i = 0; i < keyCodes.length; ++i) keyCodes[i] = dis.readInt(); 
			dis.close();
		}
		catch (Exception e) {}
		// When MoreGamesOn is "true", layouts 0 and 1 keep an extra pair {6,12} whose target,
		// screen 12, hands the site to the platform.
		if ("true".equals(Mid.ins.getAppProperty("MoreGamesOn"))) menuLayouts = new int[][]{{2,11,3,6,5,2,4,1,6,12,7,7},{8,9,2,11,3,6,5,2,4,1,6,12,7,7},{-2,-1,15,-1},{14,-1,13,-1}};
		else menuLayouts = new int[][]{{2,11,3,6,5,2,4,1,7,7},{8,9,2,11,3,6,5,2,4,1,7,7},{-2,-1,15,-1},{14,-1,13,-1}};
		try {Thread.sleep(100L);}
		catch (Exception e) {}
		// initialized is set only after setScreen(5), so paint does nothing until the first
		// screen's state exists.
		setScreen(5); this.initialized = true;
		screenWidth = getWidth(); screenHeight = getHeight();
		// The endless loop drives all animation and input handling through repaint.
		for (;;) {
			repaint();
			try {Thread.sleep(20L);}
			catch (Exception e) {}
		}
	}

//--- Input Handling ---
	private static void clearKeys() {
		for (int i = 0; i < keyStates.length; ++i) keyStates[i] = false;
	}

	public static Graphics activeGraphics;
	public static Clock instance;
	public static long lastKeyTime;
	private boolean showKeyCode = false;
	/**
	 * Branches are tested in order, so a code that matches two of them takes the first.
	 */
	protected void keyPressed(int keyCode) {
		lastKeyCode = keyCode;
		// A sequence advances when the key equals its next expected code and otherwise restarts at
		// 0. Once complete, its action runs and its progress resets.
		for (int i = 0; i < cheatCodes.length; ++i) {
			if (cheatCodes[i][cheatProgress[i]] == keyCode) ++cheatProgress[i];
			else cheatProgress[i] = 0;
			if (cheatProgress[i] == cheatCodes[i].length) {
				switch (i) {
				case 0: SpriteSheet.loadLevel(GameBoard.level + 1); break;
				case 1: GameBoard.advanceLevel(); break;
				case 2: showKeyCode = !showKeyCode; break;
				}
				cheatProgress[i] = 0;
			}
		}
		lastKeyTime = System.currentTimeMillis();
		// Digits 6, 4, 2, 8 and 5 act as right, left, up, down and fire alongside the device
		// codes. '#' and '*' reach onKeyAction as character values.
		if (keyCode == '6' || keyCode == keyCodes[5]) {keyStates[keyRight] = true; onKeyAction(keyRight); return;}
		else if (keyCode == '4' || keyCode == keyCodes[4]) {keyStates[keyLeft] = true; onKeyAction(keyLeft); return;}
		else if (keyCode == '2' || keyCode == keyCodes[2]) {keyStates[keyUp] = true; onKeyAction(keyUp); return;}
		else if (keyCode == '8' || keyCode == keyCodes[3]) {keyStates[keyDown] = true; onKeyAction(keyDown); return;}
		else if (keyCode == '5' || keyCode == keyCodes[6]) {keyStates[keyFire] = true; onKeyAction(keyFire); return;}
		else if (keyCode == keyCodes[0]) {keyStates[keySoftLeft] = true; onKeyAction(keySoftLeft); return;}
		else if (keyCode == keyCodes[1]) {keyStates[keySoftRight] = true; onKeyAction(keySoftRight); return;}
		else if (keyCode == '9' || keyCode == '3' || keyCode == '1' || keyCode == '0') return;
		else if (keyCode == '#') {onKeyAction('#'); return;}
		else if (keyCode == '*') {onKeyAction('*'); return;}
	}

	public void onKeyAction(int keyCode) {}
	public static void setScreen(int screenId) {
		// Screen 12 opens SiteURL in the platform browser and exits the app; if the request fails,
		// the current screen stays.
		if (screenId == 12) {
			try {
				String siteUrl = Mid.ins.getAppProperty("SiteURL");
				if (siteUrl == null) siteUrl = "http://wap.mobilegames.example";
				Mid.ins.platformRequest(siteUrl);
				Mid.ins.destroyApp(true);
				return;
			} catch (Exception ex) {return;}
		}
		clearKeys();
		// Any call made while on screen 6 or 10 persists options, even one with a -1 target.
		if (Clock.screenId == 6 || Clock.screenId == 10) saveOptions();
		if (screenId == -1) return;
		// Screen 9 is replaced by screen 11 whenever KeyState.phase is not -1.
		if (screenId == 9 && KeyState.phase != -1) {Clock.enterScreen(11); Clock.screenId = 11; return;}
		Clock.enterScreen(screenId); Clock.screenId = screenId;
	}

	/**
	 * Copies the row's icon columns and resets only the state that the row's screen type uses.
	 */
	private static void enterScreen(int screenId) {
		short screenType = screenTable[screenId][0];
		topIcon = screenTable[screenId][1];
		bottomLeftIcon = screenTable[screenId][2];
		bottomRightIcon = screenTable[screenId][3];
		currentImage = null;
		switch (screenType) {
		case -3:
			// Screen 8 goes to enterIntro. Other type -3 screens resume: onSaveFound is called
			// when a game is already in memory, and otherwise the game is read from "bobr.save".
			if (screenId == 8) {Clock.instance.enterIntro(); return;}
			if (Clock.hasSave) {Clock.instance.onSaveFound(); return;}
			DataInputStream dis = Clock.openRecord("bobr.save"); 
			try {
				// Field order must match the writer in handleKeys: level, speed, score, each as an
				// int.
				int level = dis.readInt(); SpriteSheet.loadLevel(level);
				GameBoard.speed = (short)dis.readInt(); GameBoard.score = dis.readInt();
				dis.close();
			}
			catch (Exception e) {e.printStackTrace();}
			// recalcDelay follows the loaded speed. Setting hasSave makes the next entry take the
			// onSaveFound branch.
			GameBoard.recalcDelay(); Clock.hasSave = true;
			break;
		case -2:
			cursor = 0; lastImageLoadTime = 0L;
			return;
		case -1:
			cursor = 0;
			return;
		case 0:
			menuTop = barHeight;
			if (currentImage != null) menuTop += currentImage.getHeight();
			cursor = 0; scrollOffset = 0;
			if (screenTable[screenId][8] == -1) {
				// With layout -1, row k gets -10-k as both label and target. Example: a count of
				// three gives {-10,-10,-11,-11,-12,-12}. Screen 10 uses the cursor itself rather
				// than the target.
				menuItems = new int[SpriteFont.getFrameCount() << 1];
				for (int j = 0; j < menuItems.length; ++j) menuItems[j] = -10 - j / 2;
			}
			else {
				menuItems = menuLayouts[screenTable[screenId][8]];
				// On screen 0, a save on record or in memory switches to the next layout, which
				// adds a leading pair targeting screen 9.
				if ((Clock.recordExists("bobr.save") || Clock.hasSave) && screenId == 0) menuItems = menuLayouts[screenTable[screenId][8] + 1];
			}
			// Rows shown are capped by what fits. Example: height 320 and bar 18 give (320-36)/21
			// = 13 rows. The next line then centres them: 160 - 13*21/2 = 24.
			visibleRows = Math.min(itemCount = menuItems.length / 2, (screenHeight - barHeight - menuTop) / (barHeight + 3));
			menuTop = screenHeight / 2 - visibleRows * (barHeight + 3) / 2;
			return;
		case 2:
			textScroll = 0;
			// Text wraps to 90% of the width: 240 wide gives 216.
			textData = SpriteFont.wrapLines(screenTable[screenId][7],screenWidth - screenWidth / 10,1,false);
			return;
		default: return;
		}
	}

//--- Draw Screen ---
	private static void drawScreen(Graphics g) {
		// Fills black, draws the top bar only when topIcon is set, always draws the bottom bar,
		// and then draws the type-specific body.
		g.setClip(0,0,screenWidth,screenHeight);
		g.setColor(0);
		g.fillRect(0,0,screenWidth,screenHeight);
		if (topIcon != -1) {
			g.setClip(0,0,screenWidth,barHeight);
			g.setColor(0x4A85);
			g.fillRect(0,0,screenWidth,barHeight);
			g.setColor(0xC5B7);
			g.drawRect(0,0,screenWidth - 1,barHeight - 1);
			SpriteFont.drawFrame(g,topIcon,screenWidth / 2,barHeight / 2,5,1,false);
		}
		g.setClip(0,screenHeight - barHeight,screenWidth,barHeight);
		g.setColor(0x414141);
		g.fillRect(0,screenHeight - barHeight,screenWidth,barHeight);
		g.setColor(0x414141);
		g.drawRect(0,screenHeight - barHeight,screenWidth - 1,barHeight - 1);
		if (bottomLeftIcon != -1) {
			SpriteFont.drawFrame(g,bottomLeftIcon,0,screenHeight - barHeight / 2,4,1,false);
		}
		if (bottomRightIcon != -1) {
			SpriteFont.drawFrame(g,bottomRightIcon,screenWidth,screenHeight - barHeight / 2,6,1,false);
		}
		if (currentImage != null && screenTable[screenId][0] >= 0) {
			g.setClip(0,0,screenWidth,screenHeight);
			g.drawImage(currentImage,screenWidth / 2,barHeight + 2,Graphics.HCENTER | Graphics.TOP);
		}
		switch (screenTable[screenId][0]) {
		case -2:
			g.setClip(0,0,screenWidth,screenHeight);
			g.setColor(0xFFFFFF);
			g.fillRect(0,0,screenWidth,screenHeight);
			g.drawImage(currentImage,screenWidth / 2,screenHeight / 2,Graphics.HCENTER | Graphics.VCENTER);
			return;
			case -1: {
			Clock.activeGraphics = g;
			g.setColor(0); g.setClip(0,0,screenWidth,screenHeight);
			g.fillRect(0,0,screenWidth,screenHeight);
			g.setColor(0xFF0000);
			// Progress bar: with pageLimit 16 and width 240, cursor 9 fills 240*9/18 = 120 pixels.
			g.fillRect(0,screenHeight - barHeight,screenWidth * cursor / (pageLimit + 2),barHeight);
			try {
				byte[] frameData = SpriteFont.frameData(19,1);
				// The first colour is random on each paint, so the text changes colour every
				// frame.
				SpriteFont.drawGlyphs(g,frameData,0,frameData.length,screenWidth / 2,screenHeight / 2,5,2,new int[]{GameUtil.nextRandom(0xFFFFFF),0xFFFFFF},false);
			} catch (Exception e) {}
			return;
			}
		case 0:
			// Each row is a box 90% of the width at x = width/20, with rows barHeight+3 apart.
			// (i+scrollOffset)<<1 picks the label of the item shown at row i.
			for (int i = 0; i < visibleRows; ++i) {
				int boxX = screenWidth / 20;
				int boxY = menuTop + i * (barHeight + 3);
				boolean isSelected = i + scrollOffset == cursor;
				int boxWidth = screenWidth * 9 / 10;
				int iconId = menuItems[(i + scrollOffset) << 1];
				g.setClip(boxX,boxY,boxWidth,barHeight);
				g.setColor(isSelected ? 0xFF991E : 0x4A85);
				g.fillRect(boxX,boxY,boxWidth,barHeight);
				g.setColor(isSelected ? 0xFFB758 : 0x2C46);
				g.drawRect(boxX,boxY,boxWidth - 1,barHeight - 1);
				SpriteFont.drawFrame(g,iconId,boxX + boxWidth / 2,boxY + barHeight / 2,5,1,false);
			}
			return;
		case 2:
			int areaX = 0;
			int areaY = barHeight;
			int areaW = screenWidth;
			int areaH = screenHeight - (barHeight << 1);
			g.setClip(areaX,areaY,areaW,areaH);
			g.setColor(0x28241D);
			g.fillRect(areaX,areaY,areaW,areaH);
			g.setColor(0);
			g.drawRect(areaX,areaY,areaW,areaH);
			// drawWrappedLines returns the new scroll position, which is kept for the next paint.
			textScroll = SpriteFont.drawWrappedLines(g,textData,textScroll,new int[]{areaX,barHeight,screenWidth,screenHeight - barHeight},5,1,false);
			return;
		}
		return;
	}

	private static void handleKeys() {
		if (keyStates[keySoftRight]) {
			keyStates[keySoftRight] = false;
			// On screen 3, soft-right turns sound off and soft-left or fire turns it on. Both then
			// go to screen 0.
			if (screenId == 3) {Options.soundEnabled = false; MusicPlayer.playTrack(0);}
			else if (screenId == 11) {setScreen(0); return;}
			setScreen(screenTable[screenId][5]);
		}
		else if (keyStates[keySoftLeft] || keyStates[keyFire]) {
			boolean leftPressed = keyStates[keySoftLeft];
			keyStates[keyFire] = false; keyStates[keySoftLeft] = false;
			if (screenId == 3) {Options.soundEnabled = true; MusicPlayer.playTrack(0); setScreen(0);}
			else if (screenId == 10) {
				// The chosen row becomes the language. First-time users then reach screen 3; users
				// with saved options reach screen 0.
				SpriteFont.language = cursor;
				if (recordExists("bobr.save.opt")) {setScreen(0); return;}
				setScreen(3);
			}
			else if (screenId == 6) {
				if (cursor == 0) {Options.soundEnabled = !Options.soundEnabled; MusicPlayer.playTrack(0);}
				else setScreen(10);
				// Options are saved at once so the toggle survives an exit.
				saveOptions();
			}
			else if (screenId == 7) {
				// Screen 7 exits the application. A game in memory is first written as level,
				// speed and score, the order enterScreen reads.
				try {
					if (hasSave) {
						ByteArrayOutputStream bos = new ByteArrayOutputStream(); DataOutputStream dos = new DataOutputStream(bos);
						try {
							dos.writeInt(GameBoard.level); dos.writeInt(GameBoard.speed);
							dos.writeInt(GameBoard.score);
							saveRecord(bos,"bobr.save");
							dos.close(); bos.close();
						}
						catch (Exception e) {e.printStackTrace();}
					}
					Mid.ins.destroyApp(true);
				}
				catch (Exception e) {e.printStackTrace();}
			}
			else if (screenId == 11) {
				// On screen 11, soft-left goes to screen 8, while fire steps the value under the
				// cursor up, as right does.
				if (leftPressed) setScreen(8);
				else if (cursor == 0) {if (++selectedOption > 12) selectedOption = 0;}
				else {if (++selectedValue > 9) selectedValue = 0;}
			}
			else {
				int nextScreen = screenTable[screenId][6];
				// On menus, the selected item's target replaces column 6: cursor 2 reads
				// menuItems[5].
				if (screenTable[screenId][0] == 0) nextScreen = menuItems[(cursor << 1) + 1];
				setScreen(nextScreen);
			}
		}
	}

	public void paintIntro(Graphics g) {}

	public static void setPageLimit(int limit) {
		pageLimit = 10 + 6;
	}

	private static void loadOptions() {
		// Fields are read in saveOptions' order. A missing or short record prints the error and
		// leaves the unread values as they were.
		DataInputStream dis = openRecord("bobr.save.opt"); try {
			Options.soundEnabled = dis.readBoolean(); Options.musicEnabled = dis.readBoolean();
			SpriteFont.language = dis.readByte();
			dis.close();
		} catch (Exception e) {e.printStackTrace();}
	}

	private static void saveOptions() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			dos.writeBoolean(Options.soundEnabled);
			dos.writeBoolean(Options.musicEnabled);
			// Only the low 8 bits of language are kept, and loadOptions reads them back as a
			// signed byte.
			dos.writeByte(SpriteFont.language);
			saveRecord(bos, "bobr.save.opt");
			dos.close();
			bos.close();
		}
		catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * Returns a stream over record 1 of the named store, or null when it cannot be read. A
	 * caller's read from null lands in that caller's catch.
	 */
	private final static DataInputStream openRecord(String recordId) {
		DataInputStream dis = null;
		try {
			RecordStore rs = RecordStore.openRecordStore(recordId,false);
			byte[] data = rs.getRecord(1);
			rs.closeRecordStore();
			dis = new DataInputStream(new ByteArrayInputStream(data));
		} catch (Exception e) {e.printStackTrace();}
		return dis;
	}

	public final static void deleteRecord(String recordId) {
		try {
			RecordStore.deleteRecordStore(recordId);
		} catch (Exception e) {e.printStackTrace();}
	}

	private static boolean recordExists(String recordId) {
		boolean exists = false;
		try {
			// Opening without create means only an existing store counts.
			RecordStore rs = RecordStore.openRecordStore(recordId,false);
			rs.closeRecordStore();
			exists = true;
		} catch (Exception e) {}
		return exists;
	}

	/**
	 * Overwrites record 1. In a new store setRecord fails, so addRecord creates it instead.
	 * Returns true once the store was opened and closed.
	 */
	private static boolean saveRecord(ByteArrayOutputStream bos, String recordId) {
		boolean success = false;
		try {
			RecordStore rs = RecordStore.openRecordStore(recordId,true);
			try {
				rs.setRecord(1,bos.toByteArray(),0,bos.size());
			}
			catch (Exception e) {
				rs.addRecord(bos.toByteArray(),0,bos.size());
				e.printStackTrace();
			}
			rs.closeRecordStore();
			success = true;
		}
		catch (Exception e) {e.printStackTrace();}
		return success;
	}

	public static boolean resourceExists(String resourceName) {
		boolean exists = false;
		try {
			// Looks the name up through Mid.ins's class, and the probe stream is closed at once.
			InputStream stream = Mid.ins.getClass().getResourceAsStream(resourceName);
			if (stream != null) {
				exists = true; stream.close();
			}
		} catch (Exception e) {}
		return exists;
	}

	/**
	 * Pauses and silences music; paint restarts it a second after the canvas is shown again.
	 */
	protected void hideNotify() { paused = true; MusicPlayer.enabled = false; MusicPlayer.stopMusic(); }
	/**
	 * Coming back from the background to a type -3 screen lands on screen 0.
	 */
	protected void showNotify() { if (screenTable[screenId][0] == -3) setScreen(0); lastActiveTime = System.currentTimeMillis(); }

	protected void keyReleased(int keyCode) {
		// Any release clears every key, not only the one released.
		for (int i = 0; i < keyStates.length; ++i) keyStates[i] = false;
	}

	private int minX, maxX, minY, maxY;
	/**
	 * Taps are turned into the key codes keyPressed handles, so touch and keys share one path.
	 */
	public void pointerPressed(int x, int y) {
		switch (screenTable[screenId][0]) {
		case -3:
			if (KeyState.phase == -1) {
				// Builds the bounding box of SpriteManager.activeBlocks. The board spans cellPx*10
				// wide and cellPx*20 tall from offsetX, offsetY.
				minX = 1000; maxX = -10; minY = 1000; maxY = -10;
				for (int i = 0; i < SpriteManager.activeBlocks.length; ++i) {
					if (minX > SpriteManager.activeBlocks[i].xPos) minX = SpriteManager.activeBlocks[i].xPos;
					if (maxX < SpriteManager.activeBlocks[i].xPos) maxX = SpriteManager.activeBlocks[i].xPos + GameBoard.cellPx;
					if (minY > SpriteManager.activeBlocks[i].yPos) minY = SpriteManager.activeBlocks[i].yPos;
					if (maxY < SpriteManager.activeBlocks[i].yPos) maxY = SpriteManager.activeBlocks[i].yPos + GameBoard.cellPx;
				}
				// The first hit wins: the box itself means fire, the column below it down, the
				// board left of it left, and right of it right. Strips a third of the width at the
				// bottom give the soft keys.
				if (isInside(x,y,minX,minY,maxX - minX,maxY - minY)) {this.keyPressed(keyCodes[6]); break;}
				if (isInside(x,y,minX,maxY,maxX - minX,GameBoard.offsetY + GameBoard.cellPx * 20 - maxY)) {this.keyPressed(keyCodes[3]); break;}
				if (isInside(x,y,GameBoard.offsetX,GameBoard.offsetY,minX - GameBoard.offsetX,GameBoard.cellPx * 20)) {this.keyPressed(keyCodes[4]); break;}
				if (isInside(x,y,maxX,GameBoard.offsetY,GameBoard.offsetX + 10 + GameBoard.cellPx * 10 - maxX,GameBoard.cellPx * 20)) {this.keyPressed(keyCodes[5]); break;}
				if (isInside(x,y,2,screenHeight - SpriteFont.getSpacing(true) / 2,screenWidth / 3,SpriteFont.getSpacing(true) / 2)) {this.keyPressed(keyCodes[0]); break;}
				if (isInside(x,y,screenWidth - screenWidth / 3,screenHeight - SpriteFont.getSpacing(true) / 2,screenWidth / 3,SpriteFont.getSpacing(true) / 2)) {this.keyPressed(keyCodes[1]); break;}
			}
			else {handleBottomTap(x,y); break;}
			break;
		case 0:
			handleBottomTap(x,y);
			if (x > screenWidth / 20 && x < screenWidth - screenWidth / 20 && y > menuTop && y < menuTop + visibleRows * (barHeight + 3)) {
				// Rows are barHeight+3 apart. With menuTop 24 and bar 18, y = 70 gives row 46/21 =
				// 2, counted from the first row shown.
				int rowY = y - menuTop; cursor = scrollOffset + rowY / (barHeight + 3);
				// Simulated fire makes the next paint follow the tapped row's target.
				this.keyPressed(keyCodes[6]); break;
			}
			break;
		default: handleBottomTap(x,y);
		}
	}

	public void pointerReleased(int x, int y) {
		clearKeys();
	}

	private void handleBottomTap(int x, int y) {
		// A tap on the bottom bar is a soft key: the left half gives soft-left and the right half
		// soft-right.
		if (y >= screenHeight - barHeight) {
			if (x < screenWidth / 2) this.keyPressed(keyCodes[0]);
			else this.keyPressed(keyCodes[1]);
		}
	}

	/**
	 * Bounds are strict, so edges miss: rx 10 with w 20 matches only x 11 to 29.
	 */
	private static boolean isInside(int x, int y, int rx, int ry, int w, int h) {
		return x > rx && x < rx + w && y > ry && y < ry + h;
	}
}
