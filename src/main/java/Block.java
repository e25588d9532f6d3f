/**
 * Holds one board cell: its pixel bounds, its grid column and row, and its colors, with kind,
 * value, active, level and state as private data that only copyFrom reads. setColors and copyFrom
 * give the block its own colors array, so a copy never shares the source's array.
 */
public class Block {
	
	public short xPos;                                        /* Start X Pos  */
	public short yPos;                                        /* Start Y Pos  */
	public int column;
	public int row;
	public short width;                                       /* Block width (x direction) */
	public short height;                                      /* Block height (y direction) */
	private int kind;
	public int value;
	private boolean active;
	private short level;
	/**
	 * Holds one entry by default; GameBoard reads only colors[0] when filling a cell.
	 */
	public int[] colors = new int[1];
	private byte state;
	public boolean visible = false;                           /* Is the block visible?     */
	
	public final void setBounds( short xPos, short yPos, short width, short height ) {
		this.xPos = xPos;
		this.yPos = yPos;
		this.width = width;
		this.height = height;
	}
	
	public final void setColors( int[] colors ) {
		this.colors = new int[colors.length];
		for ( int i = 0; i < colors.length; i++ ) this.colors[i] = colors[i];
	}
	
	public final void copyFrom( Block source ) {
		xPos = source.xPos;
		yPos = source.yPos;
		width = source.width;
		height = source.height;
		kind = source.kind;
		value = source.value;
		active = source.active;
		level = source.level;
		visible = source.visible;
		state = source.state;
		setColors( source.colors );
		column = source.column;
		row = source.row;
	}
}
