/*
 * Runs the board of a falling-block puzzle as static state: landed blocks in fallingBlocks, the
 * moving piece in SpriteManager.activeBlocks, and score, level and speed. layoutBoard must run
 * before startLevel, whose pixel bounds use the cellPx and offsets it sets. Each frame renderFrame
 * drops the piece on a timer and applies held keys. landIfTouching turns a blocked piece into
 * landed blocks, spawns the next one and calls clearRows, which scores full rows, moves them into
 * the cells animation and shifts the rows above down.
 */
import javax.microedition.lcdui.Graphics;

public final class GameBoard {
	
	private static int[] palette = {
		0x990404,
		0xBF1E00,
		0x040404,
		0x1C1E51,
		0x181C58,
		0x8A084E,
		0x011E0E,
		0x004500,
		0x094040,
		0x200036
	};
	
	/**
	 * nextColor is picked from here on a hard reset and tints the grid lines and edges drawn by
	 * drawHud.
	 */
	private static int[] altPalette = {
		0xF40000,
		0xFF6F00,
		0x5C5C5C,
		0x42478C,
		0x232FDB,
		0xD00372,
		0x027D32,
		0x207091,
		0x6F037D
		
	};
	
	public static short level;
	public static short speed;
	private static int delayMs = 0;
	
	public static int pieceColor;
	public static int nextColor;
	private static long lastTick;
	/**
	 * Blocks that have already landed. count holds the index of the last used slot, so -1 means
	 * empty and loops run to count+1.
	 */
	public static BlockList fallingBlocks = new BlockList( 200 );
	/**
	 * Animated copies of blocks in cleared rows; only the first cellCount are live, and 40 covers
	 * four full rows of ten.
	 */
	private static BoardCell[] cells = new BoardCell[40];
	private static int cellCount = 0;
	
	/**
	 * Frames of the clear animation still to run; clearRows sets it to 9 and renderFrame counts it
	 * down.
	 */
	private static byte flashTimer;
	private static byte[] clearedRows;
	private static boolean clearing = false;
	public static boolean pausing = false;
	public static boolean showingLevel = false;
	public static long pauseUntil = 0;
	/**
	 * Rises by one on each landing that clears rows and drops back to 1 on a landing that clears
	 * none; points are scaled by combo-1.
	 */
	private static int combo = 1;
	
	public static byte boardCols;
	public static byte boardRows;
	private static short boardWidth;
	private static short boardHeight;
	private static short screenWidth;
	public static byte cellPx;
	public static short offsetX;
	public static short offsetY;
	private static int offsetPct = 20; // horizontal offset in percent of the screen width
	public static int score;
	/**
	 * Collects the same points as score but restarts at 0 in startLevel; above 70 it triggers
	 * advanceLevel.
	 */
	private static short totalCleared;
	private static long lastRender = 0;
	
	/* Starts a level: the bottom rows are filled with random blocks.
	 * A hard reset also resets the speed and picks new colors.
	 */
	public static void startLevel( int newLevel, boolean hardReset ) {
		level = (short)newLevel;
		pausing = false;
		showingLevel = false;
		totalCleared = 0;
		pauseUntil = 0;
		fallingBlocks.count = -1;
		// Fills the bottom newLevel rows, from row 19 upward, adding a randomly colored block in
		// each column where nextRandom(2) yields 1; the 10 columns and 20 rows match layoutBoard.
		for ( int y = 0; y < newLevel; y++ ) {
			for ( int x = 0; x < 10; x++ ) {
				if ( GameUtil.nextRandom( 2 ) == 1 ) {
					Block b = new Block();
					b.column = x;
					b.row = 19-y;
					b.colors = new int[]{ SpriteManager.pieceColors[GameUtil.nextRandom(SpriteManager.pieceColors.length)] };
					fallingBlocks.add( b );
				}
			}
		}
		// Needs cellPx and the offsets from layoutBoard to turn grid positions into pixel bounds.
		updatePieceCells();
		if ( hardReset ) { speed = 0; pieceColor = palette[GameUtil.nextRandom(palette.length)]; nextColor = altPalette[GameUtil.nextRandom(altPalette.length)]; }
		
		for ( int i = 0; i < cells.length; i++ ) { cells[i] = new BoardCell(); }
		lastTick = System.currentTimeMillis();
		recalcDelay();
	}
	
	/* Adjust screen size of board to device.
	 * Set standard block size, board size in px.
	 */
	public static void layoutBoard( int w, int h ) { // layout board to device
		screenWidth = (short)w;
		boardCols = 10;
		boardRows = 20;
		// Reserves 23% of the width plus 11 px for the HUD, and 21 px of height. Example: 240x320
		// gives 174x299; 17 px per column beats 14 per row, so cellPx is 14, offsetY is
		// (299-280)/2 = 9, and since 154 is not under 120, offsetX is 12.
		boardWidth = (short)(w - w * 23 / 100 - 11);
		boardHeight = (short)(h - 21);
		if ( boardWidth/boardCols > boardHeight /boardRows ) {
			cellPx = (byte)(boardHeight / boardRows);
			offsetY = (short)((boardHeight - cellPx*boardRows)/2);
			if ( cellPx*boardCols + 14 < (short)(w * 50 / 100) ) {
				offsetX = (short)(w * ( offsetPct ) / 100);
			}
			else {
				offsetX = (short)(w * 5 / 100);
			}
		}
		else {
			// Width-limited case: two pixels under the column share, leaving room for the 1 px
			// lines, since cells sit at a stride of cellPx+1.
			cellPx = (byte)(boardWidth / boardCols - 2);
			offsetY = (short)((boardHeight - cellPx*boardRows)/2);
			offsetX = (short)(w * 5 / 100 );
		}
    }
    
    /* Show the game (MAIN RENDER LOOP)
    */
    public static void renderFrame( Graphics g ) {
    	if ( !clearing ) { // check for piece fall and drop if touching another block or bottom
			// Drops one row every 1000-delayMs ms; at speed 2, delayMs is 375, so the piece falls
			// every 625 ms. lastTick is reset even while pausing.
			if ( lastTick + 1000 - delayMs < System.currentTimeMillis() ) {
				if( !pausing ) { if ( !landIfTouching() ) { SpriteManager.move(3); }	}
				lastTick = System.currentTimeMillis();
			}
			
			if ( KeyState.keyStates[KeyState.keyDown] && !pausing ) {
				if ( !landIfTouching() ) { SpriteManager.move(3); if ( !pausing ) { for ( int i = 0; i < SpriteManager.activeBlocks.length; i++ ) { if ( SpriteManager.activeBlocks[i].row >= 0 ) { SpriteManager.activeBlocks[i].update(); } } } }
			}
			
			if ( Clock.lastKeyTime + 400 < System.currentTimeMillis() && !pausing ) {
				if ( KeyState.keyStates[KeyState.keyLeft] ) { SpriteManager.move(1); for ( int i = 0; i < SpriteManager.activeBlocks.length; i++ ) { if ( SpriteManager.activeBlocks[i].row >= 0 ) { SpriteManager.activeBlocks[i].update(); } } }
				if ( KeyState.keyStates[KeyState.keyRight] ) { SpriteManager.move(2); for ( int i = 0; i < SpriteManager.activeBlocks.length; i++ ) { if ( SpriteManager.activeBlocks[i].row >= 0 ) { SpriteManager.activeBlocks[i].update(); } } }
			}
			
		} else { /* render clear animation */
			// Slides the cleared cells two columns left per frame; cells past column 0 are skipped
			// by drawClearingCells.
			for ( int i = 0; i < cellCount; i++ ) {
				cells[i].column -= 2;
				if ( cells[i].alphas != null ) { cells[i].update(); }
			}
			for( int i = 0; i < cellCount; i++ ) {
				cells[i].setBounds( (short)(cells[i].column*(cellPx+1)+offsetX), (short)(cells[i].row*(cellPx+1)+offsetY), (short)(cellPx+1), (short)(cellPx+1) );
			}
			// Set to 9, the timer goes negative on the tenth frame; landed blocks then get new
			// pixel bounds for their shifted rows, and play resumes.
			if ( --flashTimer < 0 ) {
				updatePieceCells();
				clearing = false;
				if ( totalCleared > 70 ) { advanceLevel(); }
			}
			lastTick = System.currentTimeMillis();
		}
		
		// Active blocks are updated and drawn at a slower rate: (1000-delayMs)/25*10 ms, which is
		// 400 ms at speed 0.
		if ( lastRender + (1000 - delayMs)/25*10 < System.currentTimeMillis() ) {
			if( !pausing ) { for ( int i = 0; i < SpriteManager.activeBlocks.length; i++ ) { if ( SpriteManager.activeBlocks[i].row >= 0 ) { SpriteManager.activeBlocks[i].update(); SpriteManager.activeBlocks[i].draw(g); } } }
			lastRender = System.currentTimeMillis();
		}
		
		
		SpriteManager.draw();
		
		fallingBlocks.draw();
    }
    
    public static void recalcDelay() {
    	delayMs = 0;
    	// Sums 200, 175, 150 and so on for speed terms: speed 3 gives 525 and speed 9 gives 900, a
    	// 100 ms interval.
    	for ( int i = 0, s = 200; i < speed; delayMs += s, i++, s -= 25 ); // delay is arithmetic
    }
    
    private static void updatePieceCells() {
    	// Pixel position is grid position times cellPx+1 plus the board offset, the extra pixel
    	// being the grid line.
    	for ( int i = 0; i < fallingBlocks.count+1; i++ ) { fallingBlocks.cells[i].setBounds( (short)(fallingBlocks.cells[i].column*(cellPx+1)+offsetX), (short)(fallingBlocks.cells[i].row*(cellPx+1)+offsetY), (short)(cellPx+1), (short)(cellPx+1) ); }
    }
    
    public static void drawHud( Graphics g ) {
    	g.setColor( GameUtil.fadeColor( nextColor, 60, 0x585858 ) );
		// Draws boardRows+1 horizontal lines; only the first boardCols+1 passes also draw a
		// vertical one, each shifted i pixels past the earlier lines.
		for ( int i = 0; i < boardRows+1; i++ ) {
			if ( i < boardCols+1 ) { g.drawLine( i*cellPx+offsetX+i, offsetY, i*cellPx+offsetX+i, cellPx*boardRows+offsetY+boardRows ); }
			g.drawLine( offsetX, i*cellPx+offsetY+i, cellPx*boardCols+offsetX+boardCols, i*cellPx+offsetY+i );
		}
		for ( int i = 0; i < 3; i++ ) { // the shadow is here
			g.setColor( GameUtil.mixColors( nextColor, 0xFFFFFFFF ) );
			g.drawLine(cellPx*boardCols+offsetX+boardCols+i, offsetY-((i==1) ? 1:0), cellPx*boardCols+offsetX+boardCols+i, cellPx*boardRows+offsetY+boardRows+1+1);
			if ( i == 1 ) { g.setColor( GameUtil.mixColors( nextColor, 0x000000 ) ); g.drawLine(cellPx*boardCols+offsetX+boardCols+i, offsetY+1, cellPx*boardCols+offsetX+boardCols+i, cellPx*boardRows+offsetY+boardRows+1); }
		}
		for ( int i = 0; i < 3; i++ ) { // the shadow is here
			g.setColor( GameUtil.mixColors( nextColor, 0xFFFFFF ) );
			g.drawLine(offsetX-((i==1) ? 1:0), cellPx*boardRows+offsetY+boardRows+i, cellPx*boardCols+offsetX+boardCols, cellPx*boardRows+offsetY+boardRows+i);
			if ( i == 1 ) { g.setColor( GameUtil.mixColors( nextColor, 0x000000 ) ); g.drawLine(offsetX+1, cellPx*boardRows+offsetY+boardRows+i, cellPx*boardCols+offsetX+boardCols+1, cellPx*boardRows+offsetY+boardRows+i); }
		}
		
		int i = cellPx*boardCols+offsetX+30;
		int j = offsetY+20;
		SpriteFont.drawBytes( g,SpriteFont.encodeText("Score:"), i, j, 0, 1, false );
		j += SpriteFont.getSpacing(false)+1;
		int wr = screenWidth - (cellPx*boardCols+offsetX+boardCols);
		String s = String.valueOf(score);
		int lz = s.length();
		// Zero-pads the score to five digits, so 42 shows as 00042; longer scores are left as they
		// are.
		for ( int zi = 0; zi < 5-lz; zi++ ) { s = "0" + s; }
		SpriteFont.drawBytes( g, SpriteFont.encodeText(s),  i + ( wr ) / 2, j, 1, 1, false );
		j += SpriteFont.getSpacing(false)+2;
		
		SpriteFont.drawBytes( g,SpriteFont.encodeText("Level:"), i + ( wr ) / 2 - wr / 2, j, 0, 1, false );
		j += SpriteFont.getSpacing(false)+1;
		SpriteFont.drawBytes( g, SpriteFont.encodeText(String.valueOf(level)),  i + ( wr ) / 2, j, 2, 1, false );
		j += SpriteFont.getSpacing(false)+2;
		
		SpriteFont.drawBytes( g, SpriteFont.encodeText("Speed:"), i + ( wr ) / 2 - wr / 2, j, 0, 1, false );
		j += SpriteFont.getSpacing(false)+1;
		SpriteFont.drawBytes( g, SpriteFont.encodeText(String.valueOf(speed)),  i + ( wr ) / 2, j, 2, 1, false );
		j += SpriteFont.getSpacing(false)+(cellPx<<2);
		drawNext( g, i + ( wr ) / 2 + cellPx, j );
		
		/* Render blocks */
    	drawPieces(g);
    	drawFallingBlocks( g );
    	if ( clearing ) { drawClearingCells( g ); }
    }
    
    private static void drawPieces( Graphics g ) {
    	for ( int i = 0; i < SpriteManager.activeBlocks.length; SpriteManager.activeBlocks[i].draw(g), i++ );
		for ( int i = 0; i < SpriteManager.activeBlocks.length; i++ ) { if ( SpriteManager.activeBlocks[i].row >= 0 ) { g.setColor( SpriteManager.activeBlocks[i].colors[0] );g.fillRect( SpriteManager.activeBlocks[i].xPos, SpriteManager.activeBlocks[i].yPos, cellPx+1, cellPx+1 ); } }
    }
    
    private static void drawNext( Graphics g, int x, int y ) {
    	// Small nudge right when the next piece is type 1 (the I), keeping the preview aligned.
    	if ( SpriteManager.pieceType == 1 ) { x += 2; }
		// Template columns are shifted by 6 before scaling, so the preview's place follows x, not
		// the template's board column.
		for ( int i = 0; i < SpriteManager.spawnTemplate.length; i++ ) { g.setColor( SpriteManager.spawnTemplate[i].colors[0] );g.fillRect( (SpriteManager.spawnTemplate[i].column-6)*(cellPx+1)+x-1, SpriteManager.spawnTemplate[i].row*(cellPx+1)+y-1, cellPx+1, cellPx+1 ); }
    }
    
    private static void drawFallingBlocks( Graphics g ) {
    	for ( int i = 0; i < fallingBlocks.count + 1; i++ ) {
    		g.setColor( fallingBlocks.cells[i].colors[0] );if ( fallingBlocks.cells[i].row >= 0 ) { g.fillRect( fallingBlocks.cells[i].xPos, fallingBlocks.cells[i].yPos, cellPx+1, cellPx+1 ); }
    	}
    }
    
    private static void drawClearingCells( Graphics g ) {
		for ( int i = 0; i < cellCount; i++ ) { if ( cells[i].row >= 0 && cells[i].column >= 0 ) { cells[i].draw(g); } }
    	for ( int i = 0; i < cellCount; i++ ) { if ( cells[i].row >= 0 && cells[i].column >= 0 ) { g.setColor( cells[i].colors[0] ); g.fillRect( cells[i].xPos, cells[i].yPos, cellPx+1, cellPx+1 ); } }
    }
    
    private static boolean landIfTouching() { // checks for obstacles to the bottom or for game over
    	// The whole piece lands as soon as one block is on the bottom row or directly above a
    	// landed block in its column.
    	for ( int s = 0; s < SpriteManager.activeBlocks.length; s++ ) {
			if ( SpriteManager.activeBlocks[s].row == boardRows-1 ) {
				for ( int b = 0; b < SpriteManager.activeBlocks.length; b++ ) {
					fallingBlocks.add( SpriteManager.activeBlocks[b] );
				}
				// The next piece is spawned before clearRows, which reads the just-added blocks
				// from the end of fallingBlocks.
				SpriteManager.spawn();
				clearRows();
				return true;
			} else {
				for ( int p = 0; p < fallingBlocks.count+1; p++ ) {
					if ( SpriteManager.activeBlocks[s].row+1 == fallingBlocks.cells[p].row && SpriteManager.activeBlocks[s].column == fallingBlocks.cells[p].column ) {
						for ( int b = 0; b < SpriteManager.activeBlocks.length; b++ ) {
							fallingBlocks.add( SpriteManager.activeBlocks[b] );
							// A landed block in row 0 at column 4 or 5 stops play: a 2 s pause
							// starts, and neither spawn nor clearRows runs.
							if ( SpriteManager.activeBlocks[b].row == 0 && ( SpriteManager.activeBlocks[b].column == 4 || SpriteManager.activeBlocks[b].column == 5) ) {
								pauseUntil = System.currentTimeMillis() + 2000;
								pausing = true;
								showingLevel = false;
								return true;
							}
						}
						SpriteManager.spawn();
						clearRows();
						return true;
					}
				}
			}
		}
		return false;
    }
    
    private static void clearRows() {
    	// Tests the rows of the last four landed blocks, the piece just added; ten or more blocks
    	// in one row makes it full.
    	clearedRows = new byte[]{-1, -1,-1,-1};
		/* Clear any full lines */
		clearing = false;
		int fullRows = 0;
		for ( int y = 0; y < clearedRows.length; y++ ) {
			int cols = 0;
			for ( int b = 0; b < fallingBlocks.count+1; b++ ) {
				if ( fallingBlocks.cells[b].row == fallingBlocks.cells[fallingBlocks.count-y].row ) { cols++; }
			}
			if ( cols > 9 ) { clearedRows[y] = (byte)fallingBlocks.cells[fallingBlocks.count-y].row; }
		}
		// Several blocks can share a full row, so repeats become -1 and each row is counted once.
		for ( int i = 0; i < clearedRows.length; i++ ) {
			for ( int j = i+1; j < clearedRows.length; j++ ) {
				if ( clearedRows[i] == clearedRows[j] ) { clearedRows[j] = -1; }
			}
			if ( clearedRows[i] != -1 ) {
				if ( !clearing ) { clearing = true; combo++; }
				fullRows++;
			}
		}
		// Sorts ascending, so {5,-1,7,-1} becomes {-1,-1,5,7}; shifting from the top row first
		// lets blocks moved by an upper clear move again for a lower one.
		for ( int i = 0; i < clearedRows.length; i++ ) {
			int min = i;
			for ( int k = i; k < clearedRows.length; k++ ) {
				if ( clearedRows[min] > clearedRows[k] ) { min = k; }
			}
			byte s = clearedRows[i];
			clearedRows[i] = clearedRows[min];
			clearedRows[min] = s;
		}
		if ( clearing ) {
			// Points are (3*fullRows-1)*(combo-1): two rows on the first clearing landing, combo
			// 2, give 5; three rows at combo 3 give 16.
			score += ( fullRows*2+fullRows-1 ) * (combo-1);
			totalCleared += ( fullRows*2+fullRows-1 ) * (combo-1);
			cellCount = 0;
			int rowsRemoved = 0;
			for ( int i = 0; i < clearedRows.length; i++ ) {
				if ( clearedRows[i] >= 0 ) {
					for ( int b = 0; b < fallingBlocks.count+1; b++ ) {
						if ( fallingBlocks.cells[b].row == clearedRows[i] ) {
							cells[cellCount].copyFrom( fallingBlocks.cells[b] );
							cells[cellCount].speedX = 1;
							cells[cellCount].speedY = 1;
							if ( cells[cellCount].column == 9 ) { cells[cellCount].allocate(); }
							cellCount++;
							fallingBlocks.removeAt( (short)b );
							b--;
						}
					}
					rowsRemoved++;
				}
			}
			// Two or three rows add that many sprites of one random effect per cleared row; four
			// rows add six scale-2 sprites of random effect and color; one row adds none.
			switch ( rowsRemoved ) { 
			case 2:  int r = GameUtil.nextRandom(9); for ( int i = 0; i < clearedRows.length; i++ ) { if ( clearedRows[i] >= 0 ) { for ( int s = 0; s < 2; s++ ) { SpriteSheet.addSprite(r, GameUtil.nextRandom(10)*cellPx+offsetX, clearedRows[i]*cellPx+offsetY, 1, cells[i].colors[0] ); } } } break;
			case 3:  r = GameUtil.nextRandom(9); for ( int i = 0; i < clearedRows.length; i++ ) { if ( clearedRows[i] >= 0 ) { for ( int s = 0; s < 3; s++ ) { SpriteSheet.addSprite(r, GameUtil.nextRandom(10)*cellPx+offsetX, clearedRows[i]*cellPx+offsetY, 1, cells[i].colors[0] ); } } } break;
			case 4:  for ( int i = 0; i <  6; i++ ) { SpriteSheet.addSprite(GameUtil.nextRandom(9), GameUtil.nextRandom(GameUtil.screenWidth), GameUtil.nextRandom(GameUtil.screenHeight/4)+GameUtil.screenHeight/4, 2, GameUtil.nextRandom(0xFFFFFF)); } break;
			}
			GameUtil.startMessage("X "+rowsRemoved);
			for ( int i = 0; i < clearedRows.length; i++ ) {
				if ( clearedRows[i] >= 0 ) { for ( int b = 0; b < fallingBlocks.count + 1; b++ ) { if ( fallingBlocks.cells[b].row < clearedRows[i] ) { fallingBlocks.cells[b].row++; } } }
			}
			flashTimer = 9;
		}
		else {
			combo = 1;
		}
    }
    
    public static void advanceLevel() {
    	// Speed runs 0 to 9; passing 9 resets it, raises the level and starts a 1 s pause with
    	// showingLevel set. Otherwise the level restarts without a hard reset.
    	if ( ++speed > 9 ) {
    		GameUtil.startMessage("Level UP");
    		speed = 0;
    		level++;
    		pausing = true;
    		showingLevel = true;
    		pauseUntil = System.currentTimeMillis() + 1000;
    	} else {
    		GameUtil.startMessage("Speed UP");
    		startLevel( level, false );
    	}
    }

}
