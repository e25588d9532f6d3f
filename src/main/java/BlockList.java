/**
 * Holds copies of Block values in slots that are created when first needed. count is the index of
 * the last used slot (-1 when empty). add copies a block into the next slot, and removeAt fills
 * the gap with the last entry, so order is not kept.
 */
public class BlockList
{
  public Block[] cells;

  public short count;

  /**
   * Highest index that has a Block object; slots above it are null.
   */
  private short allocated;

  public BlockList()
  {
  }

  /**
   * Joins two arrays, for example [1,2] and [3] into [1,2,3].
   */
  public static int[] concat(int[] a1, int[] a2)
  {
    int[] c = new int[a1.length + a2.length];
    System.arraycopy(a1, 0, c, 0, a1.length);
    System.arraycopy(a2, 0, c, a1.length, a2.length);
    return c;
  }

  /**
   * Starts empty, with 200 slots.
   */
  public BlockList(int capacity)
  {
    count = -1;
    allocated = -1;
    cells = new Block[200];
  }

  public boolean add(Block block)
  {
    if (count == cells.length - 1)
    {
      return false;
    }

    // A Block is created only the first time a slot is reached; after that the slot is reused
    // through copyFrom.
    if (count == allocated)
    {
      cells[++allocated] = new Block();
    }

    cells[++count].copyFrom(block);
    return true;
  }

  public boolean removeAt(short index)
  {
    if (index > count)
    {
      return false;
    }

    // The last entry fills the gap: removing index 0 from [A,B,C] leaves [C,B].
    if (index < count)
    {
      cells[index].copyFrom(cells[count]);
    }
    count--;

    return true;
  }

  public void draw()
  {
    for (int i = 0; i <= count; i++)
    {
      // Rows below 0 are skipped.
      if (cells[i].row >= 0)
      {
        GameUtil.addLight(cells[i]);
      }
    }
  }
}
