/*
 * Runs the playing field of a falling-block game drawn on a MIDP Graphics canvas, keeping all of
 * its state in static fields shared with PieceSet, Settings and Clock. computeLayout must run
 * before startLevel, because startLevel positions the prefilled blocks using cellScale and the
 * offsets. tickDrop moves the active piece down on a timer and for held keys, and tryLand adds a
 * landed piece to fallenBlocks. clearFullRows then removes full rows, scores them and may call
 * advanceSpeed, which either restarts the level at a higher speed or raises the level. drawFrame
 * paints the grid, borders, info panel, next piece, active piece and pile in that order.
 */
import javax.microedition.lcdui.Graphics;

final public class PlayField {

    /**
     * Backdrop colours; startLevel picks one at random into pieceColor, and only for a new game.
     */
    private static int[] colorPalette = new int[]{ 0x990404, 0xBF1E00, 0x040404, 0x1C1E51, 0x181C58, 0x8A084E, 0x011E0E, 0x004500, 0x094040, 0x200036};

    public static short level = 0;
    public static short speed = 0;
    /**
     * Milliseconds taken off the 1000 ms fall interval, set by computeDropDelay from speed.
     */
    private static int dropDelay = 0;
    public static int pieceColor = 0;
    private static long lastTickTime;
    public static BlockList fallenBlocks = new BlockList( 200 );
    /**
     * startLevel replaces every slot with a new Effect each time it runs.
     */
    private static Effect[] effects = new Effect[ 40 ];
    /**
     * Holds up to four distinct full row indices, with -1 marking an empty slot.
     */
    private static byte[] clearedRows;
    private static boolean rowsClearing = false;
    public static boolean flashing = false;
    public static boolean levelUpPending = false;
    public static long flashUntil = 0;
    /**
     * Rises by one for each landing that clears at least one row and falls back to 1 on a landing
     * that clears none.
     */
    private static int comboMultiplier = 1;
    public static byte wellWidth, wellHeight;
    private static short gameAreaWidth, gameAreaHeight;
    private static short screenWidth;
    public static byte cellScale;
    public static short offsetX, offsetY;
    private static int offsetPercent = 20;
    public static int score;
    /**
     * Receives the same points as score and is reset only by startLevel; once it passes 70,
     * advanceSpeed runs.
     */
    private static short linesSinceLevel;

    /**
     * Resets the pile and per-level flags, then fills the bottom startLevel rows at random. For
     * example, startLevel 3 touches rows 19, 18 and 17, and level 0 leaves the field empty.
     */
    public static void startLevel( int startLevel, boolean newGame ) {
        level = (short)(startLevel);
        flashing = false;
        levelUpPending = false;
        linesSinceLevel = 0;
        flashUntil = 0;
        // Setting lastIndex to -1 empties the pile without touching the array, since every loop
        // here stops at lastIndex.
        fallenBlocks.lastIndex = -1;

        // Generate pre-filled blocks based on starting level
        int blockCol;
        for ( int i = 0; i < startLevel; i++ ) {
            for ( int j = 0; j < 10; j++ ) {
                // A cell is filled only when GameUtil.random(2) returns 1, so prefilled rows are
                // usually left with gaps.
                blockCol = GameUtil.random( 2 );
                if ( blockCol == 1 ) {
                    Block block = new Block() ;
                    block.column = (short)(j);
                    block.row = (short)(19 - i);
                    block.colors = new int[ 1 ];
                    block.colors[0] = PieceSet.colors[GameUtil.random( PieceSet.colors.length )];
                    fallenBlocks.add( block );
                }
            }
        }
        // Needs cellScale and the offsets from computeLayout, otherwise the blocks get pixel
        // positions for a zero-sized grid.
        layoutBlocks();

        // A restart from advanceSpeed passes false, which keeps speed and the backdrop colour.
        if ( newGame ) {
            speed = 0;
            blockCol = GameUtil.random( colorPalette.length );
            pieceColor = colorPalette[ blockCol ];
        }
        for ( int i = 0; i < effects.length; i++ ) {
            effects[i] = new Effect();
        }
        // Restarting the tick clock here stops the first tickDrop from dropping the piece right
        // away.
        lastTickTime = System.currentTimeMillis();
        computeDropDelay();
    }

    /**
     * Picks cellScale so that the 10 by 20 well fits the area left after a 23% side panel and
     * margins. For a 240 by 320 screen the area is 174 by 299, 174/10 = 17 > 299/20 = 14, so
     * cellScale = 14, offsetY = (299 - 280) / 2 = 9, and because 154 >= 120 the offset is offsetX
     * = 12.
     */
    public static void computeLayout( int width, int height ) {
        screenWidth = (short)(width);
        wellWidth = 10;
        wellHeight = 20;
        int height2 = height;
        gameAreaWidth = (short)((width - (width * 23 / 100)) - 11);
        gameAreaHeight = (short)(height2 - 21);
        if ( ( gameAreaWidth / wellWidth ) > ( gameAreaHeight / wellHeight ) ) {
            cellScale = (byte)(gameAreaHeight / wellHeight);
            offsetY = (short)((gameAreaHeight - ( cellScale * wellHeight )) / 2);
            if ( ( ( cellScale * wellWidth ) + 14 ) >= (short)( width * 50 / 100 ) ) {
                offsetX = (short)( width * 5 / 100 );
            } else {
                offsetX = (short)( width * offsetPercent / 100 );
            }
        } else {
            // The width limits the size here, so two pixels are taken off each cell to leave room
            // for the one-pixel grid gap per column.
            cellScale = (byte)( ( gameAreaWidth / wellWidth ) - 2 );
            offsetY = (short)((gameAreaHeight - ( cellScale * wellHeight )) / 2);
            offsetX = (short)( width * 5 / 100 );
        }
    }

    /**
     * Returns early while rows are being cleared so that no piece moves during the clear.
     */
    public static void tickDrop( Graphics graph ) {
        if ( rowsClearing ) {
            return;
        }
        // The piece falls once 1000 - dropDelay ms have passed. tryLand runs first, so a piece
        // resting on something is landed and not pushed through it, and during a flash nothing
        // moves.
        if ( lastTickTime + 1000 - dropDelay < System.currentTimeMillis() ) {
            if ( ( !flashing ) && ( !tryLand() ) ) {
                PieceSet.move( 3 );
            }
            lastTickTime = System.currentTimeMillis();
        }
        // A held down key adds one extra step on every call, on top of the timed fall.
        if ( Settings.keyHeld[Settings.downKey] ) {
            if ( ( !flashing ) && ( !tryLand() ) ) {
                PieceSet.move( 3 );
            }
        }
        // Left and right repeat only after 400 ms without new input, which keeps a single press
        // from moving the piece twice.
        if ( Clock.lastInputTime + 400 < System.currentTimeMillis() ) {
            // Check for left/right holding
            if ( !flashing ) {
                if ( Settings.keyHeld[Settings.leftKey] ) {
                    PieceSet.move( 1 );
                }
                if ( Settings.keyHeld[Settings.rightKey] ) {
                    PieceSet.move( 2 );
                }
            }
        }
    }

    /**
     * Adds 200, 175, 150 and so on for each speed step. Speed 3 gives 525, a 475 ms interval, and
     * speed 9 gives 900, a 100 ms interval.
     */
    public static void computeDropDelay() {
        dropDelay = 0;
        int speedBonus = 200;
        for ( int i = 0; i < speed; i++ ) {
            dropDelay += speedBonus;
            speedBonus -= 25;
        }
    }
    
    /**
     * Each cell gets a pitch of cellScale + 1 pixels, one of them for the grid line, which matches
     * the spacing that drawFrame uses for the lines.
     */
    private static void layoutBlocks() {
        for ( int i = 0; i < fallenBlocks.lastIndex + 1; i++ ) {
            fallenBlocks.blocks[i].place( (short)(fallenBlocks.blocks[i].column * (cellScale + 1) + offsetX),
                                        (short)(fallenBlocks.blocks[i].row * (cellScale + 1) + offsetY),
                                      (short)(cellScale + 1), (short)(cellScale + 1) );
        }
    }

    public static void drawFrame( Graphics graph ) {
        int offsetX2, offsetY2;
        int nodeElement = 0;
        graph.setColor( GameUtil.color( 0, 60, 0x585858 ) );
        
        // Draw grid lines.
        for ( int i = 0; i < 21; i++ ) {
            // i * cellScale + i is the same as i * (cellScale + 1), so every line falls on a cell
            // boundary. Of the 21 passes, all draw horizontal lines and only the first 11 draw
            // vertical ones.
            offsetX2 = (i * cellScale) + offsetX + i;
            offsetY2 = offsetY;
            nodeElement = (20 * cellScale) + offsetY + 20;
            if ( i < 11 ) {
                graph.drawLine( offsetX2, offsetY2, offsetX2, nodeElement );
            }  
            offsetX2 = offsetX;
            offsetY2 = (i * cellScale) + offsetY + i;
            nodeElement = (10 * cellScale) + offsetX + 10;
            graph.drawLine( offsetX2, offsetY2, nodeElement, offsetY2 );
        }

        // Right edge of the field, three pixels thick.
        for ( int i = 0; i < 3; i++ ) {
            graph.setColor( GameUtil.color( 0, -1 ) );
            offsetX2 = (10 * cellScale) + offsetX + 10 + i;
            offsetY2 = offsetY;
            // The middle line starts one pixel higher, and its lower part is then drawn over in
            // black from two pixels below that start.
            if ( i == 1 ) {
                offsetY2--;
            }
            graph.drawLine( offsetX2, offsetY2, offsetX2, (20 * cellScale) + offsetY + 20 + 1+1 );
            if ( i == 1 ) {
                graph.setColor( GameUtil.color( 0, 0x0 ) );
                graph.drawLine( offsetX2, offsetY2 + 2, offsetX2, (20 * cellScale) + offsetY + 20 + 1 );
            }
        }
        // Bottom edge of the field, three pixels thick.
        for ( int i = 0; i < 3; i++ ) {
            graph.setColor( GameUtil.color( 0, 0xFFFFFF) );
            offsetX2 = offsetX;
            offsetY2 = (20 * cellScale) + offsetY + 20 + i;
            nodeElement = (10 * cellScale) + offsetX + 10;
            if ( i == 1 ) {
                offsetX2--;
            }
            graph.drawLine( offsetX2, offsetY2, nodeElement, offsetY2 );
            if ( i == 1 ) {
                graph.setColor( GameUtil.color( 0, 0x0 ) );
                graph.drawLine( offsetX2 + 2, offsetY2, nodeElement + 1, offsetY2 );
            }
        }
        
        // The field is 10 * (cellScale + 1) pixels wide, so the panel starts 10 pixels to the
        // right of it.
        int infoX = (10 * cellScale) + offsetX + 20;
        int infoY = offsetY;
        int infoWidth = screenWidth - (infoX - 10);
        int centerPos;
        int textLength;
        // Draw score information
        TextPainter.drawText( graph, TextPainter.localize( "Score:" ), infoX, infoY, 0, 1, false );
        infoY += TextPainter.fontHeight( false ) + 1;
        String scoreString = String.valueOf( score );
        textLength = scoreString.length();
        // Pads the score to five digits, so 42 is shown as 00042, while longer scores are shown
        // unpadded.
        for ( int i = 0; i < 5 - textLength; i++ ) {
            scoreString = new StringBuffer().append( "0" ).append( scoreString ).toString();
        }
        textLength = 1;
        centerPos = infoX + (infoWidth / 2);
        TextPainter.drawText( graph, TextPainter.localize( scoreString ), centerPos, infoY, textLength, 1, false );
        infoY += TextPainter.fontHeight( false ) + 2;

        // Draw level text.
        TextPainter.drawText( graph, TextPainter.localize( "Level:" ), infoX, infoY, 0, 1, false );
        infoY += TextPainter.fontHeight( false ) + 1;
        centerPos = infoX + (infoWidth / 2);
        TextPainter.drawText( graph, TextPainter.localize( String.valueOf( level ) ), centerPos, infoY, 2, 1, false );
        infoY += TextPainter.fontHeight( false ) + 2;

        // Draw speed text.
        TextPainter.drawText( graph, TextPainter.localize( "Speed:" ), infoX, infoY, 0, 1, false );
        infoY += TextPainter.fontHeight( false ) + 1;
        centerPos = infoX + (infoWidth / 2);
        TextPainter.drawText( graph, TextPainter.localize( String.valueOf( speed ) ), centerPos, infoY, 2, 1, false );
        infoY += TextPainter.fontHeight( false ) + (cellScale << 2);

        // The preview is placed below the speed value, four cells further down. The pile is drawn
        // last, so it covers anything that overlaps it.
        drawNext( graph, centerPos + cellScale, infoY );
        drawActive( graph );
        drawBlocks( graph );
    }

    /**
     * Cells with a negative row lie above the top of the well and are skipped.
     */
    private static void drawActive( Graphics graph ) {
        for ( int i = 0; i < PieceSet.current.length; i++ ) {
            if ( PieceSet.current[i].row >= 0 ) {
                graph.setColor( PieceSet.current[i].colors[0] );
                graph.fillRect( PieceSet.current[i].pixelX, PieceSet.current[i].pixelY, cellScale + 1, cellScale + 1 );
            }
        }
    }
    
    /**
     * Moves the next piece 6 columns to the left so that it lines up with the panel position it is
     * given. Shape 1 is shifted 2 more pixels to the right.
     */
    private static void drawNext( Graphics graph, int nodeElement, int nextNode ) {

        if ( PieceSet.nextShape == 1 ) {
            nodeElement += 2;
        }
        for ( int i = 0; i < PieceSet.next.length; i++ ) {
            graph.setColor( PieceSet.next[i].colors[0] );
            graph.fillRect( ((PieceSet.next[i].column - 6) * (cellScale + 1)) + nodeElement - 1, (PieceSet.next[i].row * (cellScale + 1)) + nextNode - 1, cellScale + 1, cellScale + 1 );
        }
    }

    private static void drawBlocks( Graphics graph ) {
        for ( int i = 0; i < fallenBlocks.lastIndex + 1; i++ ) {
            graph.setColor( fallenBlocks.blocks[i].colors[0] );
            if ( fallenBlocks.blocks[i].row >= 0 ) {
                graph.fillRect( fallenBlocks.blocks[i].pixelX, fallenBlocks.blocks[i].pixelY, cellScale + 1, cellScale + 1 );
            }
        }
    }

    /**
     * Returns true once the current piece has been added to the pile. That happens when any of its
     * cells is on row 19 or sits right above a fallen block in the same column.
     */
    private static boolean tryLand() {
        for ( int i = 0; i < PieceSet.current.length; i++ ) {
            // First, check if we're at the bottom of the field
            if ( PieceSet.current[i].row == 19 ) {
                // Add all of the current blocks to the fallen pile
                for ( int j = 0; j < PieceSet.current.length; j++ ) {
                    fallenBlocks.add( PieceSet.current[j] );
                }
                PieceSet.spawn();

                // Clear any full rows of blocks
                clearFullRows();
                return true;
            } else {
                // Then, check to see if we're hitting something below
                for ( int j = 0; j < fallenBlocks.lastIndex + 1; j++ ) {
                    // Compares against every fallen block, so the cost grows with the size of the
                    // pile.
                    if ( ( PieceSet.current[i].row + 1 == fallenBlocks.blocks[j].row ) && ( PieceSet.current[i].column == fallenBlocks.blocks[j].column ) ) {
                        for ( int k = 0; k < PieceSet.current.length; k++ ) {
                            fallenBlocks.add( PieceSet.current[k] );
                            // A landed cell on row 0 in column 4 or 5 starts a 2 s flash and
                            // returns at once, with no spawn and no row clear. Cells after it are
                            // not added to the pile.
                            if ( ( PieceSet.current[k].row == 0 ) && ( ( PieceSet.current[k].column == 4 ) || ( PieceSet.current[k].column == 5 ) ) ) {
                                // Stack too high! You lose!
                                flashUntil = System.currentTimeMillis() + 2000;
                                flashing = true;
                                levelUpPending = false;
                                return true;
                            }
                        }
                        // Spawn a new cursor
                        PieceSet.spawn();

                        // Clear any full rows of blocks
                        clearFullRows();
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Checks only the rows of the last four entries in the pile, which are the cells just added. A
     * row that holds 10 blocks counts as full.
     */
    private static void clearFullRows() {
        clearedRows = new byte[]{ -1, -1, -1, -1 };
        rowsClearing = false;
        int rollingScore = 0;
        for ( int i = 0; i < clearedRows.length; i++ ) {
            int checkRow, countTest = 0;
            for ( int j = 0; j < fallenBlocks.lastIndex + 1; j++ ) {
                checkRow = fallenBlocks.blocks[j].row;
                if ( checkRow == fallenBlocks.blocks[fallenBlocks.lastIndex - i].row ) {
                    countTest++;
                }
            }
            if ( countTest > 9 ) {
                clearedRows[i] = (byte)(fallenBlocks.blocks[fallenBlocks.lastIndex - i].row);
            }
        }
        byte cached;
        // Repeated rows are set to -1 so that each row is counted once, and comboMultiplier goes
        // up at most once per call.
        for ( int i = 0; i < clearedRows.length; i++ ) {
            for ( int j = i + 1; j < clearedRows.length; j++ ) {
                if ( clearedRows[i] == clearedRows[j] ) {
                    clearedRows[j] = -1;
                }
            }
            if ( clearedRows[i] != -1 ) {
                if ( !rowsClearing ) {
                    rowsClearing = true;
                    comboMultiplier++;
                }
                rollingScore++;
            }
        }
        // The selection sort puts the rows in ascending order with the -1 slots first, so rows are
        // handled from the top down. Going from the top keeps the later, lower row indices valid
        // while blocks above each row shift down.
        for ( int i = 0; i < clearedRows.length; i++ ) {
            int rowGuess = i;
            for ( int j = i; j < clearedRows.length; j++ ) {
                if ( clearedRows[rowGuess] > clearedRows[j] ) {
                    rowGuess = j;
                }
            }
            cached = clearedRows[i];
            clearedRows[i] = clearedRows[rowGuess];
            clearedRows[rowGuess] = cached;
            
        }
        if ( rowsClearing ) {
            // The landing earns (3n - 1) * (comboMultiplier - 1) points for n rows. A first clear
            // has a factor of 1, so 1 row gives 2 and 4 rows give 11, and a clear straight after
            // another one gives double.
            score += ( ( rollingScore * 2 ) + rollingScore - 1 ) * ( comboMultiplier - 1 );
            linesSinceLevel += ( ( rollingScore * 2 ) + rollingScore - 1 ) * ( comboMultiplier - 1 );
            for ( int i = 0; i < clearedRows.length; i++ ) {
                if ( clearedRows[i] >= 0 ) {
                    for ( int j = 0; j < fallenBlocks.lastIndex + 1; j++ ) {
                        if ( fallenBlocks.blocks[j].row == clearedRows[i] ) {
                            // remove shifts the list, so j steps back to check the entry that
                            // moved into slot j.
                            fallenBlocks.remove( (short)j );
                            j--;
                        }
                    }
                }
            }
            // For each cleared row, every block above it moves down one. A block above two cleared
            // rows therefore moves down twice.
            for ( int i = 0; i < clearedRows.length; i++ ) {
                if ( clearedRows[i] >= 0 ) {
                    for ( int j = 0; j < fallenBlocks.lastIndex + 1; j++ ) {
                        if ( fallenBlocks.blocks[j].row < clearedRows[i] ) {
                            fallenBlocks.blocks[j].row++;
                        }
                    }
                }
            }
            layoutBlocks();
            rowsClearing = false;

            Timing.pause( 500 );
            
            // The check uses more than 70, so exactly 70 does not trigger a speed change.
            if ( linesSinceLevel > 70 ) {
                advanceSpeed();
            }
            
        } else {
            // A landing with no clear ends the combo.
            comboMultiplier = 1;
        }
    }

    /**
     * Past speed 9, speed wraps to 0 and the level rises, with a 1 s flash and levelUpPending set.
     * This path does not call startLevel.
     */
    public static void advanceSpeed() {
        if ( ++speed > 9 ) {
            GameUtil.showMessage( "Level UP" );
            speed = 0;
            level++;
            flashing = true;
            levelUpPending = true;
            flashUntil = System.currentTimeMillis() + 1000;
        } else {
            GameUtil.showMessage( "Speed UP" );
            // Rebuilds the pile from scratch with prefilled rows and recomputes dropDelay for the
            // new speed.
            startLevel( level, false );
        }
    }
}
