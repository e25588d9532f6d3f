/**
 * Controls the four-cell falling piece. spawn copies the piece already laid out in spawnTemplate
 * into activeBlocks, then lays out the next random piece in the template. move shifts the piece
 * and checks the board edges and the cells in GameBoard.fallingBlocks. Rotation works in two
 * phases: tryRotate and tryRotateAlternate build a turned candidate in savedBlocks or trialBlocks
 * and record in rotationFits or alternateFits whether it fits; rotate or rotateAlternate copies
 * a fitting candidate into activeBlocks. updateBlocks turns grid positions into pixel bounds for
 * draw, and init must run first because it creates every cell.
 */
public final class SpriteManager
{
  /**
   * One color per piece type; placeStartPiece reads entry pieceType - 1, so the seven entries
   * match types 1 to 7.
   */
  public static final int[] pieceColors =
  { 10600458, 6029220, 14401021, 16777215, 13104129, 9562623, 16642900 };

  /**
   * Cells of the piece in play, placed by row and column; cell 1 is the pivot, and its offset is
   * (0,0) in every template.
   */
  public static BoardCell[] activeBlocks = new BoardCell[4];

  /**
   * Candidate cells from tryRotate's turn; rotate copies them into activeBlocks only when
   * rotationFits is true.
   */
  private static BoardCell[] savedBlocks = new BoardCell[4];

  /**
   * Candidate cells from tryRotateAlternate's opposite turn, applied by rotateAlternate when
   * alternateFits is true.
   */
  private static BoardCell[] trialBlocks = new BoardCell[4];

  /**
   * Layout of the next piece; spawn copies it into activeBlocks and then overwrites it with a new
   * piece.
   */
  public static BoardCell[] spawnTemplate = new BoardCell[4];

  /**
   * Type of the piece in spawnTemplate, from 1 to 7; it is 0 until the first spawn, and then
   * placeStartPiece lays out nothing.
   */
  public static int pieceType;

  /**
   * Quarter turns given to the template when placeStartPiece lays it out.
   */
  private static int rotation;

  /**
   * Type of the piece now in activeBlocks; the rotation methods check this value and ignore
   * pieceType.
   */
  private static int prevPieceType;

  /**
   * For types 1, 5 and 7, a value of 1 makes the trial turn three quarter turns instead of one;
   * rotate keeps the value at 0 or 1.
   */
  private static int prevRotation;

  /**
   * Set by tryRotate: true when savedBlocks holds a candidate that fits.
   */
  private static boolean rotationFits;

  /**
   * Set by tryRotateAlternate: true when trialBlocks holds a candidate that fits.
   */
  private static boolean alternateFits;

  public static void init()
  {
    // Cells are sized and allocated before any layout, because placeStartPiece and spawn write
    // into them.
    for (int i = 0; i < activeBlocks.length; i++)
    {
      activeBlocks[i] = new BoardCell();
      activeBlocks[i].visible = true;
      activeBlocks[i].value = 50;
      activeBlocks[i].width = (short) GameBoard.cellPx;
      activeBlocks[i].height = (short) GameBoard.cellPx;
      activeBlocks[i].allocate();

      spawnTemplate[i] = new BoardCell();
      spawnTemplate[i].visible = true;
      spawnTemplate[i].value = 50;
      spawnTemplate[i].width = (short) GameBoard.cellPx;
      spawnTemplate[i].height = (short) GameBoard.cellPx;
      spawnTemplate[i].allocate();
    }
    // pieceType is still 0 here, so this call lays out nothing. spawn then copies that unplaced
    // template into activeBlocks and lays out the first real piece as the next piece.
    placeStartPiece();
    spawn();

    // These are created after spawn, which never touches them; any rotate call needs them, so init
    // must finish first.
    for (int i = 0; i < 4; i++)
    {
      trialBlocks[i] = new BoardCell();
      savedBlocks[i] = new BoardCell();
    }
  }

  private static void placeStartPiece()
  {
    // Each case sets rows ending at 0 and columns near boardCols / 2 - 1, so most of the piece
    // starts above the drawn area; spawnX and spawnY are offsets from cell 1. For example, case 1
    // uses offsets (0,-1), (0,0), (0,1), (0,2): a vertical line on rows -3 to 0.
    switch (pieceType)
    {
      case 1:
      {
        final int rot = rotation;
        spawnTemplate[0].row = -3;
        spawnTemplate[0].column = (short) (GameBoard.boardCols / 2 - 1);
        spawnTemplate[0].spawnX = 0;
        spawnTemplate[0].spawnY = -1;
        spawnTemplate[1].row = -2;
        spawnTemplate[1].column = (short) (GameBoard.boardCols / 2 - 1);
        spawnTemplate[1].spawnX = 0;
        spawnTemplate[1].spawnY = 0;
        spawnTemplate[2].row = -1;
        spawnTemplate[2].column = (short) (GameBoard.boardCols / 2 - 1);
        spawnTemplate[2].spawnX = 0;
        spawnTemplate[2].spawnY = 1;
        spawnTemplate[3].row = 0;
        spawnTemplate[3].column = (short) (GameBoard.boardCols / 2 - 1);
        spawnTemplate[3].spawnX = 0;
        spawnTemplate[3].spawnY = 2;
        rotationFits = true;
        alternateFits = true;
        // Types 1, 5 and 7 get one turn when rot is odd and none when it is even; the other types
        // get rot turns.
        if (rot == 1 || rot == 3)
        {
          rotateTemplate();
        }
        break;
      }
      case 2:
      {
        final int rot = rotation;
        spawnTemplate[0].row = -2;
        spawnTemplate[0].column = (short) (GameBoard.boardCols / 2 - 1);
        spawnTemplate[0].spawnX = 0;
        spawnTemplate[0].spawnY = -1;
        spawnTemplate[1].row = -1;
        spawnTemplate[1].column = (short) (GameBoard.boardCols / 2 - 1);
        spawnTemplate[1].spawnX = 0;
        spawnTemplate[1].spawnY = 0;
        spawnTemplate[2].row = 0;
        spawnTemplate[2].column = (short) (GameBoard.boardCols / 2 - 1);
        spawnTemplate[2].spawnX = 0;
        spawnTemplate[2].spawnY = 1;
        spawnTemplate[3].row = 0;
        spawnTemplate[3].column = (short) (GameBoard.boardCols / 2 - 2);
        spawnTemplate[3].spawnX = -1;
        spawnTemplate[3].spawnY = 1;
        rotationFits = true;
        alternateFits = true;
        for (int i = 0; i < rot; i++)
        {
          rotateTemplate();
        }
        break;
      }
      case 3:
      {
        final int rot = rotation;
        spawnTemplate[0].row = -2;
        spawnTemplate[0].column = (short) (GameBoard.boardCols / 2 - 1);
        spawnTemplate[0].spawnX = 0;
        spawnTemplate[0].spawnY = -1;
        spawnTemplate[1].row = -1;
        spawnTemplate[1].column = (short) (GameBoard.boardCols / 2 - 1);
        spawnTemplate[1].spawnX = 0;
        spawnTemplate[1].spawnY = 0;
        spawnTemplate[2].row = 0;
        spawnTemplate[2].column = (short) (GameBoard.boardCols / 2 - 1);
        spawnTemplate[2].spawnX = 0;
        spawnTemplate[2].spawnY = 1;
        spawnTemplate[3].row = 0;
        spawnTemplate[3].column = (short) (GameBoard.boardCols / 2);
        spawnTemplate[3].spawnX = 1;
        spawnTemplate[3].spawnY = 1;
        rotationFits = true;
        alternateFits = true;
        for (int i = 0; i < rot; i++)
        {
          rotateTemplate();
        }
        break;
      }
      case 4:
      {
        // Every offset is 0 here, so turning would change nothing; this case never calls
        // rotateTemplate, and tryRotate refuses type 4.
        spawnTemplate[0].row = -1;
        spawnTemplate[0].column = (short) (GameBoard.boardCols / 2 - 1);
        spawnTemplate[0].spawnX = 0;
        spawnTemplate[0].spawnY = 0;
        spawnTemplate[1].row = -1;
        spawnTemplate[1].column = (short) (GameBoard.boardCols / 2);
        spawnTemplate[1].spawnX = 0;
        spawnTemplate[1].spawnY = 0;
        spawnTemplate[2].row = 0;
        spawnTemplate[2].column = (short) (GameBoard.boardCols / 2 - 1);
        spawnTemplate[2].spawnX = 0;
        spawnTemplate[2].spawnY = 0;
        spawnTemplate[3].row = 0;
        spawnTemplate[3].column = (short) (GameBoard.boardCols / 2);
        spawnTemplate[3].spawnX = 0;
        spawnTemplate[3].spawnY = 0;
        rotationFits = true;
        alternateFits = true;
        break;
      }
      case 5:
      {
        final int rot = rotation;
        spawnTemplate[0].row = -2;
        spawnTemplate[0].column = (short) (GameBoard.boardCols / 2);
        spawnTemplate[0].spawnX = 1;
        spawnTemplate[0].spawnY = -1;
        spawnTemplate[1].row = -1;
        spawnTemplate[1].column = (short) (GameBoard.boardCols / 2 - 1);
        spawnTemplate[1].spawnX = 0;
        spawnTemplate[1].spawnY = 0;
        spawnTemplate[2].row = -1;
        spawnTemplate[2].column = (short) (GameBoard.boardCols / 2);
        spawnTemplate[2].spawnX = 1;
        spawnTemplate[2].spawnY = 0;
        spawnTemplate[3].row = 0;
        spawnTemplate[3].column = (short) (GameBoard.boardCols / 2 - 1);
        spawnTemplate[3].spawnX = 0;
        spawnTemplate[3].spawnY = 1;
        rotationFits = true;
        alternateFits = true;
        if (rot == 1 || rot == 3)
        {
          rotateTemplate();
        }
        break;
      }
      case 6:
      {
        final int rot = rotation;
        spawnTemplate[0].row = -2;
        spawnTemplate[0].column = (short) (GameBoard.boardCols / 2 - 1);
        spawnTemplate[0].spawnX = 0;
        spawnTemplate[0].spawnY = -1;
        spawnTemplate[1].row = -1;
        spawnTemplate[1].column = (short) (GameBoard.boardCols / 2 - 1);
        spawnTemplate[1].spawnX = 0;
        spawnTemplate[1].spawnY = 0;
        spawnTemplate[2].row = -1;
        spawnTemplate[2].column = (short) (GameBoard.boardCols / 2 - 2);
        spawnTemplate[2].spawnX = -1;
        spawnTemplate[2].spawnY = 0;
        spawnTemplate[3].row = 0;
        spawnTemplate[3].column = (short) (GameBoard.boardCols / 2 - 1);
        spawnTemplate[3].spawnX = 0;
        spawnTemplate[3].spawnY = 1;
        rotationFits = true;
        alternateFits = true;
        for (int i = 0; i < rot; i++)
        {
          rotateTemplate();
        }
        break;
      }
      case 7:
      {
        final int rot = rotation;
        spawnTemplate[0].row = -2;
        spawnTemplate[0].column = (short) (GameBoard.boardCols / 2 - 1);
        spawnTemplate[0].spawnX = 0;
        spawnTemplate[0].spawnY = -1;
        spawnTemplate[1].row = -1;
        spawnTemplate[1].column = (short) (GameBoard.boardCols / 2 - 1);
        spawnTemplate[1].spawnX = 0;
        spawnTemplate[1].spawnY = 0;
        spawnTemplate[2].row = -1;
        spawnTemplate[2].column = (short) (GameBoard.boardCols / 2);
        spawnTemplate[2].spawnX = 1;
        spawnTemplate[2].spawnY = 0;
        spawnTemplate[3].row = 0;
        spawnTemplate[3].column = (short) (GameBoard.boardCols / 2);
        spawnTemplate[3].spawnX = 1;
        spawnTemplate[3].spawnY = 1;
        rotationFits = true;
        alternateFits = true;
        if (rot == 1 || rot == 3)
        {
          rotateTemplate();
        }
        break;
      }
    }

    // Type 0 is skipped because pieceColors[pieceType - 1] would throw for it.
    if (pieceType != 0)
    {
      for (int i = 0; i < spawnTemplate.length; i++)
      {
        spawnTemplate[i].setColors(new int[] { pieceColors[pieceType - 1] });
      }
    }
  }

  /**
   * direction 1 lowers the column, 2 raises it and 3 raises the row; any other value moves nothing
   * but still refreshes the bounds.
   */
  public static void move(int direction)
  {
    boolean ok = true;
    switch (direction)
    {
      case 1:
        // The piece moves as a whole or not at all; the check stops at the first blocked cell. A
        // cell is blocked at column 0 or by a fallen cell in its row one column left. The inner
        // loop runs j up to count inclusive, so count is read as the last used index, with -1
        // meaning no fallen cells.
        for (int i = 0; i < activeBlocks.length && ok; i++)
        {
          if (activeBlocks[i].column == 0)
          {
            ok = false;
          }
          for (int j = 0; j < GameBoard.fallingBlocks.count + 1 && ok; j++)
          {
            if (activeBlocks[i].column - 1 == GameBoard.fallingBlocks.cells[j].column
                && activeBlocks[i].row == GameBoard.fallingBlocks.cells[j].row)
            {
              ok = false;
            }
          }
        }
        if (ok)
        {
          for (int i = 0; i < activeBlocks.length; i++)
          {
            activeBlocks[i].column--;
            activeBlocks[i].speedX = 1;
            activeBlocks[i].speedY = 1;
          }
        }
        break;
      case 2:
        // Mirror of the left check: the edge is boardCols - 1, and a fallen cell one column right
        // blocks the move.
        for (int i = 0; i < activeBlocks.length && ok; i++)
        {
          if (activeBlocks[i].column == GameBoard.boardCols - 1)
          {
            ok = false;
          }
          for (int j = 0; j < GameBoard.fallingBlocks.count + 1 && ok; j++)
          {
            if (activeBlocks[i].column + 1 == GameBoard.fallingBlocks.cells[j].column
                && activeBlocks[i].row == GameBoard.fallingBlocks.cells[j].row)
            {
              ok = false;
            }
          }
        }
        if (ok)
        {
          for (int i = 0; i < activeBlocks.length; i++)
          {
            activeBlocks[i].column++;
            activeBlocks[i].speedX = 1;
            activeBlocks[i].speedY = 1;
          }
        }
        break;
      case 3:
        // Moving down checks no fallen cells. Each cell stops at boardRows - 1 on its own: with 20
        // rows, a cell on row 19 stays there while a cell on row 18 moves to 19.
        for (int i = 0; i < activeBlocks.length; i++)
        {
          if (activeBlocks[i].row < GameBoard.boardRows - 1)
          {
            activeBlocks[i].row++;
          }
          else
          {
            activeBlocks[i].row = (short) (GameBoard.boardRows - 1);
          }
          activeBlocks[i].speedX = 1;
          activeBlocks[i].speedY = 1;
        }
        break;
    }
    updateBlocks();
  }

  public static void spawn()
  {
    // The type and rotation are passed on before new random ones are drawn, so the rotation
    // methods describe the piece that is moving into activeBlocks. Types 1, 5 and 7 were laid out
    // with one turn for an odd rotation and none for an even one, so only its parity is kept.
    prevPieceType = pieceType;
    prevRotation = rotation % 2;
    pieceType = GameUtil.nextRandom(7) + 1;
    rotation = GameUtil.nextRandom(4);

    for (int i = 0; i < activeBlocks.length; i++)
    {
      // The copy must come before placeStartPiece, which overwrites the template with the new
      // piece.
      activeBlocks[i].copyFrom(spawnTemplate[i]);
    }
    updateBlocks();
    placeStartPiece();
  }

  /**
   * Applies the candidate that the last tryRotate left in savedBlocks, which matches activeBlocks
   * as they were at that call. It then calls tryRotate from the new position, so the next
   * candidate is ready.
   */
  public static void rotate()
  {
    if (rotationFits)
    {
      for (int i = 0; i < savedBlocks.length; i++)
      {
        activeBlocks[i].copyFrom(savedBlocks[i]);
      }
      // Goes 0 to 1, and 1 to 2, which wraps to 0, so the value alternates.
      prevRotation++;
      if (prevRotation > 1)
      {
        prevRotation = 0;
      }
      updateBlocks();
    }
    tryRotate();
  }

  public static void rotateAlternate()
  {
    // Pieces of types 1, 5 and 7 ignore the opposite turn: they run a fresh tryRotate, and if it
    // fits, rotate applies it and prepares the next candidate.
    if (prevPieceType == 1 || prevPieceType == 5 || prevPieceType == 7)
    {
      if (tryRotate())
      {
        rotate();
      }
      return;
    }
    if (alternateFits)
    {
      for (int i = 0; i < trialBlocks.length; i++)
      {
        activeBlocks[i].copyFrom(trialBlocks[i]);
      }
      prevRotation++;
      if (prevRotation > 1)
      {
        prevRotation = 0;
      }
      updateBlocks();
    }
    tryRotateAlternate();
  }

  /**
   * Builds the turned copy in savedBlocks from activeBlocks, sets rotationFits, returns whether
   * it fits; type 4 always returns false.
   */
  public static boolean tryRotate()
  {
    int steps = 1;
    if (prevPieceType == 4)
    {
      rotationFits = false;
      return false;
    }
    if (prevPieceType == 1 || prevPieceType == 5 || prevPieceType == 7)
    {
      // Three quarter turns equal one turn back, so a piece with prevRotation 1 returns to its
      // first orientation and only ever has two.
      if (prevRotation == 1)
        steps = 3;
    }
    for (int i = 0; i < savedBlocks.length; i++)
    {
      savedBlocks[i].copyFrom(activeBlocks[i]);
    }
    boolean wall = false;
    rotationFits = true;
    for (int s = 0; s < steps; s++)
    {
      for (int k = 0; k < savedBlocks.length; k++)
      {
        // Both branches give (x,y) to (-y,x). For example, (0,-1) becomes (1,0) and (-1,1) becomes
        // (-1,-1); the pivot's (0,0) stays put.
        if (savedBlocks[k].spawnX == 0)
        {
          savedBlocks[k].spawnX = -savedBlocks[k].spawnY;
          savedBlocks[k].spawnY = 0;
        }
        else
        {
          int temp = savedBlocks[k].spawnX;
          savedBlocks[k].spawnX = -savedBlocks[k].spawnY;
          savedBlocks[k].spawnY = temp;
        }
      }
    }
    for (int s = 0; s < savedBlocks.length; s++)
    {
      // Positions are rebuilt from cell 1, whose offset is (0,0), so its own position does not
      // change during the loop. Any column outside 0 to 9 marks a wall hit.
      savedBlocks[s].column = (short) (savedBlocks[1].column + savedBlocks[s].spawnX);
      savedBlocks[s].row = (short) (savedBlocks[1].row + savedBlocks[s].spawnY);
      if (savedBlocks[s].column < 0 || savedBlocks[s].column > 9)
      {
        wall = true;
      }
    }
    if (wall)
    {
      // Each cell found outside when the loop reaches it moves the whole piece one column inward.
      // For example, columns -1, 0, 1, 2 become 0, 1, 2, 3.
      for (int s = 0; s < savedBlocks.length; s++)
      {
        if (savedBlocks[s].column < 0)
        {
          for (int k = 0; k < savedBlocks.length; k++)
          {
            savedBlocks[k].column++;
          }
        }
        if (savedBlocks[s].column > 9)
        {
          for (int k = 0; k < savedBlocks.length; k++)
          {
            savedBlocks[k].column--;
          }
        }
      }
    }
    for (int s = 0; s < savedBlocks.length; s++)
    {
      // A row past 19, or any overlap with a fallen cell, rejects the candidate and clears
      // rotationFits; the row is checked even when no cells have fallen.
      if (savedBlocks[s].row > 19)
      {
        rotationFits = false;
        return false;
      }
      for (int k = 0; k < GameBoard.fallingBlocks.count + 1; k++)
      {
        if (savedBlocks[s].column == GameBoard.fallingBlocks.cells[k].column && savedBlocks[s].row == GameBoard.fallingBlocks.cells[k].row)
        {
          rotationFits = false;
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Same steps as tryRotate, but it turns the other way and writes trialBlocks and alternateFits.
   */
  public static boolean tryRotateAlternate()
  {
    int steps = 1;
    if (prevPieceType == 4)
    {
      alternateFits = false;
      return false;
    }
    if (prevPieceType == 1 || prevPieceType == 5 || prevPieceType == 7)
    {
      if (prevRotation == 1)
        steps = 3;
    }
    for (int i = 0; i < trialBlocks.length; i++)
    {
      trialBlocks[i].copyFrom(activeBlocks[i]);
    }
    boolean wall = false;
    alternateFits = true;
    for (int s = 0; s < steps; s++)
    {
      for (int k = 0; k < trialBlocks.length; k++)
      {
        // Both branches give (x,y) to (y,-x), the reverse of tryRotate. For example, (0,-1)
        // becomes (-1,0) and (-1,1) becomes (1,1).
        if (trialBlocks[k].spawnX == 0)
        {
          trialBlocks[k].spawnX = trialBlocks[k].spawnY;
          trialBlocks[k].spawnY = 0;
        }
        else
        {
          int temp = -trialBlocks[k].spawnX;
          trialBlocks[k].spawnX = trialBlocks[k].spawnY;
          trialBlocks[k].spawnY = temp;
        }
      }
    }
    for (int s = 0; s < trialBlocks.length; s++)
    {
      trialBlocks[s].column = (short) (trialBlocks[1].column + trialBlocks[s].spawnX);
      trialBlocks[s].row = (short) (trialBlocks[1].row + trialBlocks[s].spawnY);
      if (trialBlocks[s].column < 0 || trialBlocks[s].column > 9)
      {
        wall = true;
      }
    }
    if (wall)
    {
      for (int s = 0; s < trialBlocks.length; s++)
      {
        if (trialBlocks[s].column < 0)
        {
          for (int k = 0; k < trialBlocks.length; k++)
          {
            trialBlocks[k].column++;
          }
        }
        if (trialBlocks[s].column > 9)
        {
          for (int k = 0; k < trialBlocks.length; k++)
          {
            trialBlocks[k].column--;
          }
        }
      }
    }
    for (int s = 0; s < trialBlocks.length; s++)
    {
      if (trialBlocks[s].row > 19)
      {
        alternateFits = false;
        return false;
      }
      for (int k = 0; k < GameBoard.fallingBlocks.count + 1; k++)
      {
        if (trialBlocks[s].column == GameBoard.fallingBlocks.cells[k].column && trialBlocks[s].row == GameBoard.fallingBlocks.cells[k].row)
        {
          alternateFits = false;
          return false;
        }
      }
    }
    return true;
  }

  // Turns the template's offsets a quarter turn around block 1.
  private static void rotateTemplate()
  {
    // Same mapping as tryRotate: (x,y) becomes (-y,x).
    for (int i = 0; i < spawnTemplate.length; i++)
    {
      if (spawnTemplate[i].spawnX == 0)
      {
        spawnTemplate[i].spawnX = -spawnTemplate[i].spawnY;
        spawnTemplate[i].spawnY = 0;
      }
      else
      {
        int temp = spawnTemplate[i].spawnX;
        spawnTemplate[i].spawnX = -spawnTemplate[i].spawnY;
        spawnTemplate[i].spawnY = temp;
      }
    }
    for (int i = 0; i < spawnTemplate.length; i++)
    {
      // Cell 1's offset stays (0,0), so it keeps its place while the other cells are placed around
      // it.
      spawnTemplate[i].column = (short) (spawnTemplate[1].column + spawnTemplate[i].spawnX);
      spawnTemplate[i].row = (short) (spawnTemplate[1].row + spawnTemplate[i].spawnY);
    }
  }

  /**
   * Gives each cell a square of cellPx + 1 pixels, so neighbouring cells touch. For example, with
   * cellPx 10 and offsetX 5, column 3 starts at 3 * 11 + 5 = 38.
   */
  private static void updateBlocks()
  {
    for (int i = 0; i < activeBlocks.length; i++)
    {
      // The current x and y are stored in sizes before setBounds gets the new rectangle.
      activeBlocks[i].sizes[0] = activeBlocks[i].xPos;
      activeBlocks[i].sizes[1] = activeBlocks[i].yPos;
      activeBlocks[i].setBounds((short) (activeBlocks[i].column * (GameBoard.cellPx + 1) + GameBoard.offsetX),
          (short) (activeBlocks[i].row * (GameBoard.cellPx + 1) + GameBoard.offsetY), (short) (GameBoard.cellPx + 1), (short) (GameBoard.cellPx + 1));
      // Allocates only when alphas is null, so repeated updates do not allocate again.
      if (activeBlocks[i].alphas == null)
      {
        activeBlocks[i].allocate();
      }
    }
  }

  public static void draw()
  {
    for (int i = 0; i < activeBlocks.length; i++)
    {
      // Rows below 0 are spawn rows above the board, so those cells are not drawn.
      if (activeBlocks[i].row >= 0)
      {
        GameUtil.addLight(activeBlocks[i]);
      }
    }
  }
}
