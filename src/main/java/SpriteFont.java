/*
 * Renders text in a bitmap font whose glyph metrics, character map and sheet image come from load,
 * and whose localized strings are glyph-code byte arrays loaded per language set by loadFrames.
 * frameData cuts a string ("frame") out of a set, sometimes appending a runtime value encoded with
 * encodeText. drawGlyphs measures the bytes, applies the anchor and draws each glyph either by
 * clipping the sheet image or through BitmapDrawer. wrapLines splits a frame into line start
 * indexes, which drawWrappedLines draws as a scrollable block. All state is static, so load and
 * loadFrames must run before any encoding, measuring or drawing.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFont {
	
	/**
	 * Per-glyph x and y of the glyph's cell in the sheet image or in bitmapData, indexed by glyph
	 * code.
	 */
	private static byte[] xOffsets;
	private static byte[] yOffsets;
	/**
	 * Per-glyph advance in pixels; codes at or past its length use fallbackWidth instead.
	 */
	private static byte[] advanceWidths;
	private static byte lineHeight;
	/**
	 * Width for codes outside advanceWidths; the space code -1, read as 255, always lands here
	 * because the glyph count is an unsigned byte of at most 255.
	 */
	private static byte fallbackWidth;
	/**
	 * Gap between glyphs, added only by measureBytes.
	 */
	private static byte letterSpacing;
	private static String charMap;
	/**
	 * frameBytes[set] holds every frame of one set back to back as glyph codes;
	 * frameOffsets[set][n] is where frame n starts, and frame n ends where frame n+1 starts.
	 */
	private static byte[][] frameBytes;
	private static short[][] frameOffsets;
	/**
	 * Indexed by a 2-bit anchor value: a shift of 31 gives 0 for any non-negative size, 1 gives
	 * half the size (centering) and 0 gives the whole size (right or bottom alignment).
	 */
	private static int[] shiftTable = new int[]{31, 1, 0};
	/**
	 * Selects the frame set used by drawFrame, wrapLines and drawWrappedLines.
	 */
	public static int language = 0;
	private static byte[] bitmapData;
	private static Image sheetImage;
	
	/**
	 * Reads the .def metrics in order: a glyph count, then that many x offsets, y offsets and
	 * widths, then line height, fallback width and spacing. Any exception is printed, and the
	 * fields not yet reached keep their old values.
	 */
	public static final void load(String name)
	{
		try
		{
			DataInputStream in = ResourceLoader.openResource(name + ".def");
			int count = in.readUnsignedByte();
			xOffsets = ResourceLoader.readBytes(in, count);
			yOffsets = ResourceLoader.readBytes(in, count);
			advanceWidths = ResourceLoader.readBytes(in, count);
			lineHeight = in.readByte();
			fallbackWidth = in.readByte();
			letterSpacing = in.readByte();
			// Forces the spacing to 1, whatever value the file holds.
			letterSpacing = 1;
			in.close();
			loadMap(name + ".map");
			sheetImage = Image.createImage("/" + name + ".png");
			bitmapData = ResourceLoader.loadImages((short)3)[0];
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private static final void loadMap(String path)
	{
		DataInputStream in = ResourceLoader.openResource(path);
		charMap = "";
		try {
			// Skips the first two bytes before the character data.
			in.skip(2L); int currentNewlineCount = 0;
			// Characters are stored as little-endian 16-bit values; reading stops after 119 lines
			for (; currentNewlineCount < 119; ) {
				int lowByte = in.read();
				char ch = (char)((in.read() & 0xFF) << 8 | lowByte & 0xFF);
				if (ch == '\n') currentNewlineCount++; 
				charMap += ch;
			} 
			try {
				in.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			} 
		} catch (Exception ex) {
			ex.printStackTrace();
		} 
	}
	
	/**
	 * The set count comes from how many resources /t0, /t1, … exist, whatever the prefix. Each
	 * prefix+index file then supplies an offset count with its offsets and a byte count with its
	 * bytes; a set whose read fails stays null.
	 */
	public static final void loadFrames(String prefix)
	{
		int frameCount;
		for (frameCount = 0; Clock.resourceExists("/t" + frameCount); frameCount++);
		frameOffsets = new short[frameCount][];
		frameBytes = new byte[frameCount][];
		for (int index = 0; index < frameCount; index++)
		{
			try
			{
				DataInputStream in = ResourceLoader.openResource(prefix + index);
				frameOffsets[index] = ResourceLoader.readShorts(in, in.readUnsignedShort());
				frameBytes[index] = ResourceLoader.readBytes(in, in.readUnsignedShort());
				in.close();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Draws from the current language set at scale 1 through the sheet image, because the scale
	 * and bitmap arguments are not passed on. Frame -1 draws nothing.
	 */
	public static final void drawFrame(Graphics g, int frame, int x, int y, int anchor, int scale, boolean bitmap)
	{
		if (frame != -1) SpriteFont.drawBytes(g, frameData(frame, SpriteFont.language), x, y, anchor, 1, false);
	}
	
	public static final void drawBytes(Graphics g, byte[] bytes, int x, int y, int anchor, int scale, boolean bitmap)
	{
		SpriteFont.drawBytes(g, bytes, 0, bytes.length, x, y, anchor, scale, bitmap);
	}
	
	public static final void drawGlyphs(Graphics g, byte[] bytes, int start, int end, int x, int y, int anchor, int scale, int[] palette, boolean bitmap)
	{
		try
		{
			// Bits 0-1 of the anchor shift x by the measured width: for 17 pixels, value 1 moves x
			// left by 8 and value 2 by 17.
			if ((anchor & 0x3) != 0) x += SpriteFont.shiftOffset(anchor & 0x3, SpriteFont.measureBytes(bytes, start, end, scale, bitmap)); 
			// Bits 2 and up choose the vertical shift by line height in the same way.
			if (anchor >>> 2 != 0) y += SpriteFont.shiftOffset(anchor >>> 2, SpriteFont.getSpacing(scale, bitmap)); 
			for (int index = start; index < end; index++) {
				// Masking makes the space and newline codes -1 and -2 read as 255 and 254, so they
				// are never drawn but still advance x.
				int glyph = bytes[index] & 0xFF;
				int currentWidth = SpriteFont.getCharWidth(glyph, scale, bitmap);
				// glyph values of 119 and above are control codes and are not drawn
				if (glyph < 119) {
					int currentSpacing = SpriteFont.getSpacing(scale, bitmap);
					// shiftOffset with index 0 is 0 for non-negative sizes, so each glyph starts
					// at the pen position.
					int drawX = x + SpriteFont.shiftOffset(0, currentWidth);
					int drawY = y + SpriteFont.shiftOffset(0, currentSpacing);
					if (glyph >= 0 && glyph < xOffsets.length) {
						if (!bitmap) {
							// Clipping to the glyph cell and drawing the whole sheet shifted by
							// the glyph's offsets shows only that glyph.
							g.setClip(drawX, drawY, currentWidth, currentSpacing);
							g.drawImage(sheetImage, drawX - (xOffsets[glyph] & 0xFF), drawY - (yOffsets[glyph] & 0xFF), Graphics.TOP | Graphics.LEFT);
						} else {
							BitmapDrawer.drawBitmap(g, bitmapData, drawX, drawY, xOffsets[glyph], yOffsets[glyph], advanceWidths[glyph], lineHeight, palette, scale);
						}
					} else {
						// Codes below 119 with no metrics entry draw nothing and advance by
						// fallbackWidth plus 6.
						currentWidth += 6;
					}
				}
				x += currentWidth;
			} 
		} catch (Exception ex) {
			ex.printStackTrace();
		} 
		// The clip is reset to the full screen even after a caught exception.
		g.setClip(0, 0, Clock.screenWidth, Clock.screenHeight);
	}
	
	private static void drawBytes(Graphics g, byte[] bytes, int start, int end, int x, int y, int anchor, int scale, boolean bitmap)
	{
		// The default two-entry palette is 0x000000 and 0xFFFFFF, black and white.
		SpriteFont.drawGlyphs(g, bytes, start, end, x, y, anchor, scale, new int[]{0, 16777215}, bitmap);
	}
	
	private static int getCharWidth(int index, int scale, boolean bitmap)
	{
		index &= 0xFF;
		if (index < 0 || index >= advanceWidths. length )
			return fallbackWidth;
		return (!bitmap) ? (advanceWidths[index]) : (advanceWidths[index] * BitmapDrawer.pixelWidth * scale);
	}
	
	/**
	 * Adds letterSpacing between glyphs but not after the last one: widths 5, 4 and 6 with spacing
	 * 1 give 17, and an empty range gives 0.
	 */
	private static int measureBytes(byte[] text, int start, int end, int scale, boolean bitmap)
	{
		int offset = 0;
		if (start < end)
		{
			for (int index = start; index < end; index++) offset += SpriteFont.getCharWidth(text[index], scale, bitmap) + letterSpacing; 
			offset -= letterSpacing;
		}
		return offset;
	}
	
	public static final int getSpacing(boolean bitmap)
	{
		return (!bitmap) ? (lineHeight) : (lineHeight * BitmapDrawer.pixelHeight);
	}
	
	public static final int getSpacing(int scale, boolean bitmap)
	{
		return (!bitmap) ? (lineHeight) : (lineHeight * BitmapDrawer.pixelHeight * scale);
	}
	
	/**
	 * Returns the negative shift for an anchor value: for size 17, index 1 gives -8, index 2 gives
	 * -17 and index 0 gives 0.
	 */
	private static int shiftOffset(int index, int value)
	{
		return -(value >>> shiftTable[index]);
	}
	
	// Negative frames and frames 13/14 are composed from a label frame and a dynamic value
	public static final byte[] frameData(int frame, int frameSet)
	{
		byte[] result;
		// A frame of 0 or more becomes a copy of its byte range, so callers may change the result;
		// any other negative frame starts as a lone space code.
		if (frame >= 0) result = copyRange(frameBytes[frameSet], getFrameOffset(frame, frameSet), getFrameLength(frame, frameSet));
		else result = new byte[]{-1};
		switch (frame)
		{
			case -2: result = concat(copyRange(frameBytes[frameSet], getFrameOffset(11, frameSet), getFrameLength(11, frameSet)), SpriteFont.frameData(Options.soundEnabled ? 16 : 17, frameSet), (byte)-1);
				break;
			case -3: result = concat(copyRange(frameBytes[frameSet], getFrameOffset(12, frameSet), getFrameLength(12, frameSet)), SpriteFont.frameData(Options.musicEnabled ? 16 : 17, frameSet), (byte)-1);
				break;
			case 13: result = concat(copyRange(frameBytes[frameSet], getFrameOffset(13, frameSet), getFrameLength(13, frameSet)), encodeText(String.valueOf(Clock.selectedValue)), (byte)-1);
				break;
			case 14: result = concat(copyRange(frameBytes[frameSet], getFrameOffset(14, frameSet), getFrameLength(14, frameSet)), encodeText(String.valueOf(Clock.selectedOption)), (byte)-1);
				break;
			default:
				if (frame <= -10)
				{
					frame = -frame - 10;
					// Frame -10 - n selects frame 0 of set n and ignores frameSet; for example,
					// -12 gives frame 0 of set 2.
					result = copyRange(frameBytes[frame], getFrameOffset(0, frame), getFrameLength(0, frame));
				}
		}
		return result;
	}
	
	private static int getFrameOffset(int frame, int frameSet)
	{
		// Masking reads the stored offsets as unsigned values from 0 to 65535.
		return frameOffsets[frameSet][frame] & 0xFFFF;
	}
	
	private static int getFrameLength(int frame, int frameSet)
	{
		// The length is the gap to the next offset, so a set's offset table holds one more entry
		// than it has frames.
		return getFrameOffset(frame + 1, frameSet) - getFrameOffset(frame, frameSet);
	}
	
	private static byte[] copyRange(byte[] source, int start, int length)
	{
		byte[] result = new byte[length];
		System.arraycopy(source, start, result, 0, result.length);
		return result;
	}
	
	private static byte[] concat(byte[] a, byte[] b, byte separator)
	{
		// The result is a, then one separator byte, then b, for a length of a.length + b.length +
		// 1.
		byte[] result = new byte[a.length + b.length + 1]; 
		System.arraycopy(a, 0, result, 0, a.length); 
		result[a.length] = separator; 
		System.arraycopy(b, 0, result, a.length + 1, b.length);
		return result;
	}
	
	/**
	 * Returns the start index of each line within the frame's bytes, followed by the frame's end,
	 * so line i spans result[i] to result[i+1]. Widths are measured at scale 1 with the sheet
	 * metrics, whatever bitmap is.
	 */
	public static short[] wrapLines(int frame, int maxWidth, int frameSet, boolean bitmap)
	{
		// Bounds come from language, not frameSet. Frame n spans frameOffsets[n] to
		// frameOffsets[n+1], so frame + 1 must also exist.
		byte[] frameData = SpriteFont.frameBytes[language]; short leftBound = SpriteFont.frameOffsets[language][frame]; short rightBound = SpriteFont.frameOffsets[language][frame + 1];
		if (frameData == null || maxWidth == 0) return null;
		int[] indexes = new int[100];
		int usableIndex = leftBound;
		int lastSpace = leftBound;
		int currentChar = leftBound;
		int currentNumChars = 0;
		// usableIndex is the start of the open line and lastSpace its last break point; a start
		// index is recorded only when its line is closed.
		for (; currentChar < rightBound; currentChar++) {
			if (frameData[currentChar] == -2) {
				// At a newline, a line that has reached maxWidth is split at its last space into
				// two starts; the next line then begins after the newline.
				if (SpriteFont.measureBytes(frameData, usableIndex, currentChar, 1, false) >= maxWidth) {
					indexes[currentNumChars++] = usableIndex;
					indexes[currentNumChars++] = lastSpace + 1;
				} else {
					indexes[currentNumChars++] = usableIndex;
				}
				usableIndex = currentChar + 1; lastSpace = currentChar + 1; continue;
			}  if (frameData[currentChar] == -1) {
				// At a space, if the text since the line start has reached maxWidth, the line is
				// closed before the word just passed, and the next line begins after the previous
				// space.
				if (SpriteFont.measureBytes(frameData, usableIndex, currentChar, 1, false) >= maxWidth) {
					indexes[currentNumChars++] = usableIndex;
					usableIndex = lastSpace + 1;
				} 
				lastSpace = currentChar; continue;
			} 
		} 
		// The last line is closed by the same rule used at a newline.
		if (SpriteFont.measureBytes(frameData, usableIndex, currentChar, 1, false) >= maxWidth) {
			indexes[currentNumChars++] = usableIndex;
			indexes[currentNumChars++] = lastSpace + 1;
		} else {
			indexes[currentNumChars++] = usableIndex;
		} 
		short[] result = new short[currentNumChars + 1];
		for (byte byteIndex = 0; byteIndex < currentNumChars; byteIndex++) result[byteIndex] = (short)indexes[byteIndex]; 
		result[currentNumChars] = (short)rightBound;
		return result;
	}
	
	/**
	 * Reads bounds as left, top, right, bottom. The up and down keys scroll by one line, and the
	 * return value is the new scroll index, which the caller passes back on the next call.
	 */
	public static int drawWrappedLines(Graphics g, short[] lines, int scrollIndex, int[] bounds, int mode, int scrollMode, boolean bitmap)
	{
		byte[] frameData = SpriteFont.frameBytes[language];
		int anchor = 5;
		if (lines == null || frameData == null) return scrollIndex; 
		int currentLine = scrollIndex;
		int totalLines = (bounds[3] - bounds[1]) / SpriteFont.getSpacing(false);
		// Centers the used rows vertically: height 100 with line height 12 gives 8 rows, and 5
		// lines (lines.length 6) give a margin of (100 - 60) / 2 = 20.
		int topMargin = (bounds[3] - bounds[1] - Math.min(totalLines, lines.length - 1) * SpriteFont.getSpacing(false)) / 2;
		if (Clock.keyStates[Clock.keyUp]) {
			if (currentLine > 0) currentLine--; 
			if (currentLine < 0) currentLine = 0; 
		} else if (Clock.keyStates[Clock.keyDown] && lines.length > totalLines) {
				// Scrolling down stops once the last line reaches the bottom row.
				if (currentLine < lines.length - 1 - totalLines) currentLine++; 
				if (totalLines > lines.length) {
					currentLine = 0;
					totalLines = lines.length - 1 - totalLines;
				} 
			} 
		if (currentLine < 0) currentLine = 0; 
		for (int line = currentLine; line < currentLine + totalLines; line++) {
			// Rows past the last line are skipped, because line + 1 must index a line end.
			if (line + 1 < lines.length) {
				int anchorX = (bounds[2] + bounds[0]) / 2, anchorY = topMargin + bounds[1] + SpriteFont.getSpacing(false) * (line - currentLine);
				if (anchor == 0) {
					anchorX = bounds[0] + 2;
					anchorY = bounds[1] + SpriteFont.getSpacing(false) * (line - currentLine);
				} else if (anchor == 2) {
						anchorX = bounds[2] - 3;
						anchorY = bounds[1] + SpriteFont.getSpacing(false) * (line - currentLine);
					} else
						anchor = 1;
				// Each row is drawn with anchor 1, centered horizontally on the midpoint of the
				// bounds with its top at anchorY.
				SpriteFont.drawBytes(g, frameData, lines[line], lines[line + 1], anchorX, anchorY, anchor, 1, false);
			} 
		} 
		return currentLine;
	}
	
	// A character's glyph index is the number of line breaks before it in the character map
	public static final byte[] encodeText(String text)
	{
		byte[] arrGlyph = new byte[text.length()];
		try {
			for (int textIndex = 0; textIndex < text.length(); textIndex++) {
				byte newLineCount = 0;
				// Spaces and carriage returns become -1 and newlines become -2, the codes that
				// wrapLines breaks on.
				if (text.charAt(textIndex) == ' ') {
					arrGlyph[textIndex] = -1; continue;
				} 
				if (text.charAt(textIndex) == '\n') {
					arrGlyph[textIndex] = -2; continue;
				} 
				if (text.charAt(textIndex) == '\r') {
					arrGlyph[textIndex] = -1; continue;
				} 
				for (int charIndex = 0; charIndex < charMap.length(); charIndex++) {
					if (charMap.charAt(charIndex) == '\n') newLineCount++; 
					// The count is taken before the comparison, so in a map beginning "A\nB\n",
					// 'A' gets 0 and 'B' gets 1.
					if (charMap.charAt(charIndex) == text.charAt(textIndex)) {
						arrGlyph[textIndex] = newLineCount;
						break;
					} 
					// A character missing from the map ends as -1 and is drawn like a space.
					arrGlyph[textIndex] = -1;
				} 
			} 
		} catch (Exception ex) {
			ex.printStackTrace();
		} 
		return arrGlyph;
	}
	
	/**
	 * Returns the number of frame sets loaded, not the number of frames in a set.
	 */
	public static int getFrameCount()
	{
		return frameOffsets.length;
	}
}
