/*
 * Loads effect animations from the resources ef0 to ef8 as 1-bit bitmaps and plays them as sprites
 * kept in one flat int array, six ints each: container, frame, x, y, scale, color. Per frame
 * updateSprites refreshes GameUtil state, advances every sprite, drops finished ones and then runs
 * GameBoard.renderFrame; renderSprites paints the board cells, the HUD and each sprite's current
 * bitmap. Setup helpers pass screen size and level starts on to GameUtil, GameBoard and
 * SpriteManager.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteSheet {

	/**
	 * Each entry is width, height, a byte set to 1, then bitmap bytes.
	 */
	private static byte[][] glyphs = new byte[0][0];
	private static int[] frameIds = new int[0];
	/**
	 * Two ints per loaded container, in loadFrames call order: first and last frame id. Containers
	 * must be loaded in index order for addSprite's container number to match its ef file.
	 */
	private static int[] frameStarts = new int[0];
	
	public static int[] sprites = new int[0];
	
	private static int nextFrameId = 0;
	
	
	// one more than the frame count of each effect container, ef0 to ef8
	private static int[] frameCounts = { 19, 21, 21, 26, 21, 21, 31, 31, 31 };
	private static int spriteIndex = 0;
	private static int bitX = 0;
	
	
	public static void layoutScreen( int w, int h ) {
		GameUtil.setScreenSize( (short)w, (short)h );
		GameBoard.layoutBoard( w, h );
	}
    
    public static void initPieces() {
    	SpriteManager.init();
    }
    
    public static void loadLevel( int level ) {
		try {
			GameBoard.startLevel( level, true );
			GameUtil.setColors( GameBoard.pieceColor, GameBoard.nextColor );
			SpriteManager.spawn();
			SpriteManager.spawn();
	    } catch ( Exception e ) {
	    	byte[] errStr = SpriteFont.encodeText( e.toString() );
	    	SpriteFont.drawBytes( Clock.activeGraphics, errStr, 20, 20, 0, 1, false );
	    }
    }
    
    
    public static void updateSprites( Graphics g ) {
    	GameUtil.updateCells();
    	GameUtil.applyWave();
    	GameUtil.addAllLights();
    	
    	for ( int i = 0; i < sprites.length/6; sprites[i*6+1]++, i++ ); // advance animation frames
    	for ( spriteIndex = 0; spriteIndex < sprites.length; ) {
    		int fi = sprites[spriteIndex+1];
    		int container = sprites[spriteIndex];
			// A sprite ends when its frame index reaches its container's last id minus first id;
			// its six entries are cut out and spriteIndex stays put to read the next sprite.
			if ( fi == (frameStarts[(container<<1) + 1]-frameStarts[container<<1]) ) {
				// animation finished: drop the sprite's 6 entries
				int[] trimmed = sprites;
				if ( spriteIndex >= 0 && spriteIndex <= sprites.length - 1 ) {
					trimmed = new int[sprites.length - 6];
					System.arraycopy( sprites, 0, trimmed, 0, spriteIndex );
					System.arraycopy( sprites, spriteIndex + 6, trimmed, spriteIndex, sprites.length - spriteIndex - 6 );
				}
				sprites = trimmed;
			} else {
        		spriteIndex += 6;
        	}
    	}
    	GameBoard.renderFrame( g );
    }
    
    
    
    
    public static void renderSprites( Graphics g ) {
    	// Draws only while pauseUntil is 0 or still in the future.
    	if ( ( GameBoard.pauseUntil > System.currentTimeMillis() ) || GameBoard.pauseUntil == 0 ) { 
    		GameUtil.drawCells( g );
    		GameBoard.drawHud( g );
    		for ( int i = 0, container, glyphId, x, y, scale, color; i < sprites.length/6; i++ ) {
    			container = sprites[i*6 + 0]; // sprite's container #
    			glyphId = frameStarts[(container<<1)] + sprites[i*6 + 1]; // container start + frame index
    			x = sprites[i*6 + 2];
    			y = sprites[i*6 + 3];
    			scale = sprites[i*6 + 4];
    			color = sprites[i*6 + 5];
    			if ( glyphId != -1 ) {
	    			int w = glyphs[glyphId][0];
	    			int h = glyphs[glyphId][1];
	    			spriteIndex = 0;
	    			bitX = 0;
	    			g.setColor( color );
	    			// Bits are read low bit first, row by row, w bits per row; each set bit fills
	    			// a unitX*scale by unitY*scale rectangle. spriteIndex is reused as the row
	    			// counter, and drawing stops at the end of the row whose index equals h.
	    			for ( int n = 3; n < glyphs[glyphId].length; n++ ) /* bytes  */
					{
						int eightHp = glyphs[glyphId][n]; // 8 pixels
						for ( int z = 0, p = 0; z < 8; p = ++z )
						{
							if ( ( ( eightHp >> p ) & 0x01 ) != 0 ) /* if bit on draw */
							{
								g.fillRect( x + bitX * GameUtil.unitX * scale, y + spriteIndex * GameUtil.unitY * scale, GameUtil.unitX * scale, GameUtil.unitY * scale );
							}
							bitX++;
							if ( bitX == w )
							{
								if ( spriteIndex == h )
								{
									n = glyphs[glyphId].length + 1;
									z = 9;
								} else {
									bitX = 0;
									spriteIndex++;
								}
							}
						}
					}
				}
    		}
    	}
    }
    
    
    
	
	private static void loadGlyph( DataInputStream in ) /* loads frames */
	{
		int[] ids = new int[frameIds.length + 1];
		System.arraycopy( frameIds, 0, ids, 0, frameIds.length );
		ids[ids.length-1] = nextFrameId++;
		frameIds = ids;
		byte[][] gl = new byte[glyphs.length + 1][];
		for ( int i = 0; i < glyphs.length; gl[i] = new byte[glyphs[i].length], System.arraycopy( glyphs[i], 0, gl[i], 0, glyphs[i].length ), i++ );
		gl[gl.length-1] = readGlyph( in );
		glyphs = gl;
	}
	
	public static void loadFrames( int idx ) {
		int nf = frameCounts[idx];
		DataInputStream din = ResourceLoader.openResource( "ef" + idx );
		// nf-1 frames are read, so the last id is nextFrameId+nf-2; with nf 19, a container
		// starting at 0 covers ids 0 to 17.
		frameStarts = BlockList.concat( frameStarts, new int[]{ nextFrameId, nextFrameId+nf - 2 } );
		for ( int n = 0; n < nf - 1; n++ ) { loadGlyph( din ); }
		try {
			din.close();
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	private static byte[] readGlyph( DataInputStream in )
	{
		byte[] data = new byte[0];
		try
		{
			// Record layout: an unsigned short length, a width byte, a height byte, then length-2
			// bitmap bytes. On a read error the array built so far is returned.
			int len = in.readUnsignedShort();
			byte w = in.readByte();
			byte h = in.readByte();
			data = new byte[len-2+3];
			data[0] = w;
			data[1] = h;
			data[2] = 1; // scale
			in.readFully( data, 3, len-2 );
		}
		catch ( Exception e )
		{ e.printStackTrace(); }
		return data;
	}
	
	
	public static int glyphWidth( int i, int scale )
	{
		// Pixel width: glyph units times unitX times scale.
		return glyphs[i][0] * GameUtil.unitX * scale;
	}
	
	public static int glyphHeight( int i, int scale )
	{
		return glyphs[i][1] * GameUtil.unitY * scale;
	}
	
	public static void addSprite( int i, int x, int y, int scale, int color )
	{
		// Position is shifted by half the size of container i's first glyph so x and y mark the
		// center.
		sprites = BlockList.concat( sprites, new int[]{ i, 0, x - glyphs[frameStart( i )][0] / 2 * scale, y - glyphs[frameStart( i )][1] / 2 * scale, scale, color } );
	}
	
	public static int frameStart( int containerIndex )
	{
		return frameStarts[containerIndex<<1];
	}

}
