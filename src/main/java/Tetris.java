/**
 * Keeps one falling tetromino as four cells in pieces, plus a four-cell template in spawnPieces
 * for the piece that comes next, and turns their board rows and columns into screen rectangles for
 * drawing. Each cell stores its offset from cell 1 in count (columns) and frame (rows), and every
 * rotation turns those offsets around cell 1. init must run first, and nextPiece then moves the
 * template into play and builds a new random one. Rotation happens in two phases: tryRotate and
 * tryRotateAlt build a turned copy in savedPieces or altSavedPieces and record in canMove or
 * canMoveAlt whether it fits, and tick or fall copies that prepared copy into pieces before
 * preparing the next one. move shifts the cells sideways or down, and draw renders the cells
 * already on the board.
 */
public final class Tetris {
   
    /**
     * Fill color per piece type: spawnPieces reads entry pieceType - 1, so type 1 takes the first
     * entry and type 7 the last.
     */
    public static final int[] colors = { 0xA1C00A, 0x5BFFA4, 0xDBBDFD, 0xFFFFFF, 0xC7F401, 0x91E9FF, 0xFDF354 };
    
    /**
     * The four cells of the piece in play; move, tick and fall change them, and only these are
     * drawn.
     */
    public static Spark[] pieces = new Spark[4];
    /**
     * Candidate built by tryRotate from pieces and turned so that a cell one row above cell 1 ends
     * up one column right of it; tick copies it into pieces when canMove is set.
     */
    private static Spark[] savedPieces = new Spark[4];
    /**
     * Candidate turned the opposite way by tryRotateAlt; fall copies it into pieces when
     * canMoveAlt is set. Neither spare array is allocated in init.
     */
    private static Spark[] altSavedPieces = new Spark[4];
    /**
     * Template for the next piece, placed above the middle of the board by spawnPieces; nextPiece
     * copies it into pieces.
     */
    public static Spark[] spawnPieces = new Spark[4];
    
    /**
     * Type 1 to 7 of the template in spawnPieces, following the case labels there; it is 0 only
     * until the first nextPiece call.
     */
    private static int pieceType;
    /**
     * Random quarter-turn count, 0 to 3, applied to the template.
     */
    private static int rotation;
    /**
     * Type of the piece in pieces, copied from pieceType when that piece entered play; tryRotate
     * uses it to reject O pieces and to choose the step count.
     */
    private static int prevPieceType;
    /**
     * Orientation parity, 0 or 1, of the piece in play; tick and fall flip it after each applied
     * turn so that I, Z and S pieces swing between two positions.
     */
    private static int prevRotation;
    
    /**
     * Whether savedPieces (canMove) or altSavedPieces (canMoveAlt) holds a turn that fits;
     * tryRotate and tryRotateAlt set them, and spawnPieces resets both to true.
     */
    private static boolean canMove, canMoveAlt;
    
    /**
     * Sets up the display cells, then builds the pieces. spawnPieces runs while pieceType is still
     * 0, so no case matches and nothing is placed or colored. nextPiece then copies those freshly
     * built cells into play, records type 0 as the current piece and builds the first real
     * template. The spare arrays are created last because only the rotation methods use them.
     */
    public static void init() {
        for (int i = 0; i < pieces.length; i++) {
            pieces[i] = new Spark((short)0, (short)10, (short)0, (short)20);
            pieces[i].active = true;
            pieces[i].lifetime = 50;
            pieces[i].cellSizeX = (short)GameState.cellSize;
            pieces[i].cellSizeY = (short)GameState.cellSize;
            pieces[i].allocate();
            spawnPieces[i] = new Spark((short)0, (short)10, (short)0, (short)20);
            spawnPieces[i].active = true;
            spawnPieces[i].lifetime = 50;
            spawnPieces[i].cellSizeX = (short)GameState.cellSize;
            spawnPieces[i].cellSizeY = (short)GameState.cellSize;
            spawnPieces[i].allocate();
        }
        spawnPieces();
        nextPiece();
        
        for (int i = 0; i < 4; i++) {
            altSavedPieces[i] = new Spark((short)0, (short)10, (short)0, (short)20);
            savedPieces[i] = new Spark((short)0, (short)10, (short)0, (short)20);
        }
    }
    
    /**
     * Places the four template cells around the board's middle column. Cell 1 is the pivot at
     * offset (0, 0), and every other cell stores its offset from it: the J piece, for example,
     * puts cell 3 at count -1 and frame 1, one column left of the pivot and one row below it. Rows
     * go no lower than 0, so a new piece starts mostly above the visible board.
     */
    private static void spawnPieces() {
        switch (pieceType) {
                case 1: //'I' piece
                    // This local is in scope for the whole switch block, so the later cases assign
                    // this same local rather than the field.
                    int rotation = Tetris.rotation;
                    spawnPieces[0].row = -3;
                    spawnPieces[0].column = (short) (GameState.boardWidth / 2 - 1);
                    spawnPieces[0].count = 0;
                    spawnPieces[0].frame = -1;
                    spawnPieces[1].row = -2;
                    spawnPieces[1].column = (short) (GameState.boardWidth / 2 - 1);
                    spawnPieces[1].count = 0;
                    spawnPieces[1].frame = 0;
                    spawnPieces[2].row = -1;
                    spawnPieces[2].column = (short) (GameState.boardWidth / 2 - 1);
                    spawnPieces[2].count = 0;
                    spawnPieces[2].frame = 1;
                    spawnPieces[3].row = 0;
                    spawnPieces[3].column = (short) (GameState.boardWidth / 2 - 1);
                    spawnPieces[3].count = 0;
                    spawnPieces[3].frame = 2;
                    canMove = true;
                    canMoveAlt = true;
                    // I, Z and S have only two distinct orientations, so an odd rotation turns the
                    // template once and an even one leaves it as is.
                    if (rotation == 1 || rotation == 3) {
                        rotateSpawn();
                    }
                    break;
                case 2: //'J' piece
                    rotation = Tetris.rotation;
                    spawnPieces[0].row = -2;
                    spawnPieces[0].column = (short) (GameState.boardWidth / 2 - 1);
                    spawnPieces[0].count = 0;
                    spawnPieces[0].frame = -1;
                    spawnPieces[1].row = -1;
                    spawnPieces[1].column = (short) (GameState.boardWidth / 2 - 1);
                    spawnPieces[1].count = 0;
                    spawnPieces[1].frame = 0;
                    spawnPieces[2].row = 0;
                    spawnPieces[2].column = (short) (GameState.boardWidth / 2 - 1);
                    spawnPieces[2].count = 0;
                    spawnPieces[2].frame = 1;
                    spawnPieces[3].row = 0;
                    spawnPieces[3].column = (short) (GameState.boardWidth / 2 - 2);
                    spawnPieces[3].count = -1;
                    spawnPieces[3].frame = 1;
                    canMove = true;
                    canMoveAlt = true;
                    
                    // J, L and T turn once per quarter, so rotation 3 makes three calls.
                    for (int i = 0; i < rotation; i++)
                        rotateSpawn();
                    break;
                case 3: //'L' piece
                    rotation = Tetris.rotation;
                    spawnPieces[0].row = -2;
                    spawnPieces[0].column = (short) (GameState.boardWidth / 2 - 1);
                    spawnPieces[0].count = 0;
                    spawnPieces[0].frame = -1;
                    spawnPieces[1].row = -1;
                    spawnPieces[1].column = (short) (GameState.boardWidth / 2 - 1);
                    spawnPieces[1].count = 0;
                    spawnPieces[1].frame = 0;
                    spawnPieces[2].row = 0;
                    spawnPieces[2].column = (short) (GameState.boardWidth / 2 - 1);
                    spawnPieces[2].count = 0;
                    spawnPieces[2].frame = 1;
                    spawnPieces[3].row = 0;
                    spawnPieces[3].column = (short) (GameState.boardWidth / 2);
                    spawnPieces[3].count = 1;
                    spawnPieces[3].frame = 1;
                    canMove = true;
                    canMoveAlt = true;
                    
                    for (int i = 0; i < rotation; i++)
                        rotateSpawn();
                    break;
                // O is never turned: its offsets stay at zero and rotation is ignored.
                case 4: //'O' piece
                    spawnPieces[0].row = -1;
                    spawnPieces[0].column = (short)(GameState.boardWidth / 2 - 1);
                    spawnPieces[0].count = 0;
                    spawnPieces[0].frame = 0;
                    spawnPieces[1].row = -1;
                    spawnPieces[1].column = (short)(GameState.boardWidth / 2);
                    spawnPieces[1].count = 0;
                    spawnPieces[1].frame = 0;
                    spawnPieces[2].row = 0;
                    spawnPieces[2].column = (short)(GameState.boardWidth / 2 - 1);
                    spawnPieces[2].count = 0;
                    spawnPieces[2].frame = 0;
                    spawnPieces[3].row = 0;
                    spawnPieces[3].column = (short)(GameState.boardWidth / 2);
                    spawnPieces[3].count = 0;
                    spawnPieces[3].frame = 0;
                    canMove = true;
                    canMoveAlt = true;
                    break;
                case 5: //'Z' piece
                    rotation = Tetris.rotation;
                    spawnPieces[0].row = -2;
                    spawnPieces[0].column = (short) (GameState.boardWidth / 2);
                    spawnPieces[0].count = 1;
                    spawnPieces[0].frame = -1;
                    spawnPieces[1].row = -1;
                    spawnPieces[1].column = (short) (GameState.boardWidth / 2 - 1);
                    spawnPieces[1].count = 0;
                    spawnPieces[1].frame = 0;
                    spawnPieces[2].row = -1;
                    spawnPieces[2].column = (short) (GameState.boardWidth / 2);
                    spawnPieces[2].count = 1;
                    spawnPieces[2].frame = 0;
                    spawnPieces[3].row = 0;
                    spawnPieces[3].column = (short) (GameState.boardWidth / 2 - 1);
                    spawnPieces[3].count = 0;
                    spawnPieces[3].frame = 1;
                    canMove = true;
                    canMoveAlt = true;
                    if (rotation == 1 || rotation == 3) {
                        rotateSpawn();
                    }
                    break;
                case 6: //'T' piece
                    rotation = Tetris.rotation;
                    spawnPieces[0].row = -2;
                    spawnPieces[0].column = (short) (GameState.boardWidth / 2 - 1);
                    spawnPieces[0].count = 0;
                    spawnPieces[0].frame = -1;
                    spawnPieces[1].row = -1;
                    spawnPieces[1].column = (short) (GameState.boardWidth / 2 - 1);
                    spawnPieces[1].count = 0;
                    spawnPieces[1].frame = 0;
                    spawnPieces[2].row = -1;
                    spawnPieces[2].column = (short) (GameState.boardWidth / 2 - 2);
                    spawnPieces[2].count = -1;
                    spawnPieces[2].frame = 0;
                    spawnPieces[3].row = 0;
                    spawnPieces[3].column = (short) (GameState.boardWidth / 2 - 1);
                    spawnPieces[3].count = 0;
                    spawnPieces[3].frame = 1;
                    canMove = true;
                    canMoveAlt = true;
                    
                    for (int i = 0; i < rotation; i++)
                        rotateSpawn();
                    break;
                case 7: //'S' piece
                    rotation = Tetris.rotation;
                    spawnPieces[0].row = -2;
                    spawnPieces[0].column = (short) (GameState.boardWidth / 2 - 1);
                    spawnPieces[0].count = 0;
                    spawnPieces[0].frame = -1;
                    spawnPieces[1].row = -1;
                    spawnPieces[1].column = (short) (GameState.boardWidth / 2 - 1);
                    spawnPieces[1].count = 0;
                    spawnPieces[1].frame = 0;
                    spawnPieces[2].row = -1;
                    spawnPieces[2].column = (short) (GameState.boardWidth / 2);
                    spawnPieces[2].count = 1;
                    spawnPieces[2].frame = 0;
                    spawnPieces[3].row = 0;
                    spawnPieces[3].column = (short) (GameState.boardWidth / 2);
                    spawnPieces[3].count = 1;
                    spawnPieces[3].frame = 1;
                    canMove = true;
                    canMoveAlt = true;
                    if (rotation == 1 || rotation == 3) {
                        rotateSpawn();
                    }
                    break;
        }
        // Type 0 has no color entry, because pieceType - 1 would be -1, so coloring is skipped.
        if (pieceType != 0) {
            for (int i = 0; i < spawnPieces.length; i++) {
                spawnPieces[i].setColors(new int[] { colors[pieceType - 1] });
            }
        }
    }

    /**
     * Shifts the piece one cell: 1 moves left, 2 right and 3 down; any other value moves nothing
     * but still refreshes the rectangles. A sideways move happens only if no cell sits on the edge
     * column and no board cell lies beside any piece cell in the same row.
     */
    public static void move(int dir) {
        int ok = 1;
        switch (dir) {
            case 1: // left
                for (int j = 0; j < pieces.length && ok != 0; j++) {
                    if (Tetris.pieces[j].column == 0) {
                        ok = 0;
                    }
                    // Scans board.cells up to and including index cellCount, and stops as soon as
                    // ok drops to 0.
                    for (int k = 0; k < GameState.board.cellCount + 1 && ok != 0; k++) {
                        if (Tetris.pieces[j].column - 1 == GameState.board.cells[k].column && Tetris.pieces[j].row == GameState.board.cells[k].row) {
                            ok = 0;
                        }
                    }
                }
                if (ok != 0) {
                    for (int j = 0; j < pieces.length; j++) {
                        Tetris.pieces[j].column = (short) (Tetris.pieces[j].column - 1);
                        Tetris.pieces[j].velocityX = 1.0;
                        Tetris.pieces[j].velocityY = 1.0;
                    }
                }
                break;
            case 2: // right
                for (int j = 0; j < pieces.length && ok != 0; j++) {
                    // The right edge is boardWidth - 1, so on a board 10 wide a cell in column 9
                    // blocks the move.
                    if (Tetris.pieces[j].column == GameState.boardWidth - 1) {
                        ok = 0;
                    }
                    for (int k = 0; k < GameState.board.cellCount + 1 && ok != 0; k++) {
                        if (Tetris.pieces[j].column + 1 == GameState.board.cells[k].column && Tetris.pieces[j].row == GameState.board.cells[k].row) {
                            ok = 0;
                        }
                    }
                }

                if (ok != 0) {
                    for (int j = 0; j < pieces.length; j++) {
                        Tetris.pieces[j].column = (short) (Tetris.pieces[j].column + 1);
                        Tetris.pieces[j].velocityX = 1.0;
                        Tetris.pieces[j].velocityY = 1.0;
                    }
                }
                break;
            case 3: // down
                // Down has no collision test. Each row grows by one but is held at boardHeight -
                // 1, so on a board 20 high a cell on row 19 stays there while the other cells
                // still drop.
                for (int j = 0; j < pieces.length; j++) {
                    if (Tetris.pieces[j].row < GameState.boardHeight - 1) {
                        Tetris.pieces[j].row = (short) (Tetris.pieces[j].row + 1);
                    } else {
                        Tetris.pieces[j].row = (short) (GameState.boardHeight - 1);
                    }
                    Tetris.pieces[j].velocityX = 1.0;
                    Tetris.pieces[j].velocityY = 1.0;
                }
                break;
        }
        // Rectangles are recomputed even when the move was refused.
        updatePieces();
    }

    /**
     * Order matters here: the prev fields are read before new values are drawn, because the
     * template being copied was built from the old pieceType and rotation. After the copy,
     * spawnPieces rebuilds the template for the new draw.
     */
    public static void nextPiece() {
        prevPieceType = pieceType;
        prevRotation = rotation % 2;
        // The +1 keeps 0 free, and spawnPieces treats 0 as no piece.
        pieceType = Renderer.randomInt(7) + 1;
        rotation = Renderer.randomInt(4);
        for (int i = 0; i < pieces.length; i++) {
            pieces[i].copyFrom(spawnPieces[i]);
        }
        updatePieces();
        spawnPieces();
    }
    
    /**
     * Applies the turn that tryRotate last prepared, then prepares the next one. The candidate
     * reflects pieces as they stood when tryRotate last ran, and it is copied as is without
     * checking the board again.
     */
    public static void tick() {
        if (canMove) {
            for (int i = 0; i < savedPieces.length; i++) {
                pieces[i].copyFrom(savedPieces[i]);
            }
            // Flipping the parity after each applied turn makes I, Z and S alternate between one
            // step and three steps.
            prevRotation++;
            if (prevRotation > 1) {
                prevRotation = 0;
            }
            updatePieces();
        }
        // Runs even when nothing was applied, so a blocked turn is tried again against the current
        // cells.
        tryRotate();
    }
    
    /**
     * Rotates the opposite way. I, Z and S only toggle between two shapes, so direction does not
     * matter for them and they go through tryRotate and tick: a fresh check runs first, and tick
     * is called only when that check passed. Other types apply the candidate that altSavedPieces
     * received from the last tryRotateAlt, then prepare the next one, in the same way as tick.
     */
    public static void fall() {
        if (prevPieceType == 1 || prevPieceType == 5 || prevPieceType == 7) {
            if ( tryRotate() ) tick();
            return;
        }
        if (canMoveAlt) {
            for (int i = 0; i < altSavedPieces.length; i++) {
                pieces[i].copyFrom(altSavedPieces[i]);
            }
            prevRotation++;
            if (prevRotation > 1) {
                prevRotation = 0;
            }
            updatePieces();
        }
        tryRotateAlt();
    }
    
    /**
     * Builds the turned candidate in savedPieces without touching pieces, and both returns and
     * stores in canMove whether it fits. Each step maps the offsets (count, frame) to (-frame,
     * count) around cell 1: a cell one row above the pivot, at (0, -1), becomes (1, 0), one column
     * to its right.
     */
    public static boolean tryRotate() {
        int steps = 1;
        // An O piece looks the same after any turn, so it is rejected at once.
        if (prevPieceType == 4) {
            canMove = false;
            return false;
        }
        // Three steps equal one turn the other way, which returns a two-orientation piece to its
        // previous position.
        if ((prevPieceType == 1 || prevPieceType == 5 || prevPieceType == 7) && prevRotation == 1) {
            steps = 3;
        }
        for (int i = 0; i < savedPieces.length; i++) {
            savedPieces[i].copyFrom(pieces[i]);
        }
        int wrap = 0;
        canMove = true;
        for (int j = 0; j < steps; j++) {
            for (int k = 0; k < savedPieces.length; k++) {
                // Both branches give the same result, (count, frame) becoming (-frame, count);
                // when count is 0 the new frame is simply 0.
                if (savedPieces[k].count == 0) {
                    savedPieces[k].count = -savedPieces[k].frame;
                    savedPieces[k].frame = 0;
                } else {
                    int oldC = savedPieces[k].count;
                    savedPieces[k].count = -savedPieces[k].frame;
                    savedPieces[k].frame = oldC;
                }
            }
        }
        // Cell 1 keeps offset (0, 0) under every turn, so it stays where it is, and the loop can
        // read its position while the other cells are still being placed.
        for (int j = 0; j < savedPieces.length; j++) {
            savedPieces[j].column = (short) (savedPieces[1].column + savedPieces[j].count);
            savedPieces[j].row = (short) (savedPieces[1].row + savedPieces[j].frame);
            // The column range 0 to 9 is fixed here and does not come from boardWidth.
            if (savedPieces[j].column < 0 || savedPieces[j].column > 9) {
                wrap = 1;
            }
        }
        // Each cell found outside the range during this scan shifts the whole candidate one column
        // back toward the board; with one cell at column -1, every column grows by one. Each cell
        // is checked after any earlier shifts, so a cell already brought back into range by an
        // earlier shift triggers nothing.
        if (wrap != 0) {
            for (int j = 0; j < savedPieces.length; j++) {
                if (savedPieces[j].column < 0) {
                    for (int k = 0; k < savedPieces.length; k++) {
                        savedPieces[k].column = (short) (savedPieces[k].column + 1);
                    }
                }
                if (savedPieces[j].column > 9) {
                    for (int k = 0; k < savedPieces.length; k++) {
                        savedPieces[k].column = (short) (savedPieces[k].column - 1);
                    }
                }
            }
        }
        for (int j = 0; j < savedPieces.length; j++) {
            // Rows past 19 reject the rotation, even on an empty board, but negative rows above
            // the board do not.
            if (savedPieces[j].row > 19) {
                canMove = false;
                return false;
            }
            // Any overlap with a board cell rejects the turn; the candidate is not nudged up or
            // sideways to find a free spot.
            for (int k = 0; k < GameState.board.cellCount + 1; k++) {
                if (savedPieces[j].column == GameState.board.cells[k].column && savedPieces[j].row == GameState.board.cells[k].row) {
                    canMove = false;
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Works like tryRotate with the turn reversed: the offsets (count, frame) become (frame,
     * -count), so a cell above the pivot at (0, -1) moves to (-1, 0), one column left. Results go
     * to altSavedPieces and canMoveAlt, leaving savedPieces and canMove unchanged.
     */
    public static boolean tryRotateAlt() {
        int steps = 1;
        if (prevPieceType == 4) {
            canMoveAlt = false;
            return false;
        }
        if ((prevPieceType == 1 || prevPieceType == 5 || prevPieceType == 7) && prevRotation == 1) {
            steps = 3;
        }
        for (int i = 0; i < altSavedPieces.length; i++) {
            altSavedPieces[i].copyFrom(pieces[i]);
        }
        int wrap = 0;
        canMoveAlt = true;
        for (int j = 0; j < steps; j++) {
            for (int k = 0; k < altSavedPieces.length; k++) {
                if (altSavedPieces[k].count == 0) {
                    altSavedPieces[k].count = altSavedPieces[k].frame;
                    altSavedPieces[k].frame = 0;
                } else {
                    int temp = -altSavedPieces[k].count;
                    altSavedPieces[k].count = altSavedPieces[k].frame;
                    altSavedPieces[k].frame = temp;
                }
            }
        }
        
        for (int j = 0; j < altSavedPieces.length; j++) {
            altSavedPieces[j].column = (short) (altSavedPieces[1].column + altSavedPieces[j].count);
            altSavedPieces[j].row = (short) (altSavedPieces[1].row + altSavedPieces[j].frame);
            if (altSavedPieces[j].column < 0 || altSavedPieces[j].column > 9) {
                wrap = 1;
            }
        }
        if (wrap != 0) {
            for (int j = 0; j < altSavedPieces.length; j++) {
                if (altSavedPieces[j].column < 0) {
                    for (int k = 0; k < altSavedPieces.length; k++) {
                        altSavedPieces[k].column = (short) (altSavedPieces[k].column + 1);
                    }
                }
                if (altSavedPieces[j].column > 9) {
                    for (int k = 0; k < altSavedPieces.length; k++) {
                        altSavedPieces[k].column = (short) (altSavedPieces[k].column - 1);
                    }
                }
            }
        }
        for (int j = 0; j < altSavedPieces.length; j++) {
            if (altSavedPieces[j].row > 19) {
                canMoveAlt = false;
                return false;
            }
            for (int k = 0; k < GameState.board.cellCount + 1; k++) {
                if (altSavedPieces[j].column == GameState.board.cells[k].column && altSavedPieces[j].row == GameState.board.cells[k].row) {
                    canMoveAlt = false;
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Turns the template one quarter in the same direction as tryRotate and places it around cell
     * 1, with no column, row or board checks.
     */
    private static void rotateSpawn() {
        for (int i = 0; i < spawnPieces.length; i++) {
            if (spawnPieces[i].count == 0) {
                spawnPieces[i].count = -spawnPieces[i].frame;
                spawnPieces[i].frame = 0;
            } else {
                int oldC = spawnPieces[i].count;
                spawnPieces[i].count = -spawnPieces[i].frame;
                spawnPieces[i].frame = oldC;
            }
        }
        for (int i = 0; i < spawnPieces.length; i++) {
            spawnPieces[i].column = (short) (spawnPieces[1].column + spawnPieces[i].count);
            spawnPieces[i].row = (short) (spawnPieces[1].row + spawnPieces[i].frame);
        }
    }

    /**
     * Refreshes each cell's colors and screen rectangle from its row and column. Each cell spans
     * cellSize + 1 units, the same as the step between cells, so neighbouring cells meet. With
     * cellSize 20 and offsetX 10, column 3 starts at x = 3 * 21 + 10 = 73.
     */
    private static void updatePieces() {
        for (int i = 0; i < pieces.length; i++) {
            pieces[i].colors[0] = pieces[i].shadeA;
            pieces[i].colors[1] = pieces[i].shadeB;
            pieces[i].setRect((short) (pieces[i].column * (GameState.cellSize + 1) + GameState.offsetX), (short) (pieces[i].row * (GameState.cellSize + 1) + GameState.offsetY),
                    (short) (GameState.cellSize + 1), (short) (GameState.cellSize + 1));
            // Cells with no alpha buffer are allocated here; the spare arrays that tick and fall
            // copy from were built in init without allocate.
            if (pieces[i].alpha == null) {
                pieces[i].allocate();
            }
        }
    }

    /**
     * Cells on negative rows are still above the board and are skipped, so a newly spawned piece
     * shows up row by row as it drops.
     */
    public static void draw() {
        for (int i = 0; i < pieces.length; i++) {
            if (pieces[i].row >= 0) {
                Renderer.drawSprite(pieces[i]);
            }
        }
    }
}
