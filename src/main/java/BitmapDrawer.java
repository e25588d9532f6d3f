/*
 * Draws packed bit-plane bitmaps as filled rectangles sized by a screen-derived unit. computeScale
 * must run first to set that unit. drawBitmap then paints each plane in its own color from colors.
 */
import javax.microedition.lcdui.Graphics;

public final class BitmapDrawer {
	
	public static int pixelWidth;
	public static int pixelHeight;
	
	
	/**
	 * Both units end as 1% of the smaller screen side; e.g. 240x320 gives 2 and 3, then 2 for
	 * both.
	 */
	public static void computeScale() {
		pixelWidth = KeyState.screenWidth / 100;		
		pixelHeight = KeyState.screenHeight / 100;
		
		pixelWidth = Math.min(pixelHeight, pixelWidth);
		pixelHeight = Math.min(pixelHeight, pixelWidth);			
	}
	

	public static void drawBitmap(Graphics g, byte[] bmp, int offX, int offY, int x, int y, int width, int height, int[] colors, int scale) {
		
		// Width and height are unsigned header bytes; after them come the planes, row-major, most
		// significant bit first.
		int bmpW = bmp[0];
		int bmpH = bmp[1];
		int layer = 0;

		if (bmpW<0) {
			bmpW+=0x100;
			
		}
		
		if (bmpH<0) {
			bmpH+=0x100;
		}
		
		if (x<0) {
			x+=0x100;
		}
		
		if (y<0) {
			y+=0x100;
		}

		int colorMult = (bmp.length-2)*8;		
		int numLayers = (colorMult/(bmpW*bmpH));
		
		g.setColor(colors[layer]);

		for (int i=x; i<x+width;) {

			for (int j=y; j<y+height;) {
				
				// For pixel (3,1) of an 8x8 bitmap on layer 1, the bit index is 8+3+64=75: byte
				// 75/8+2=11, shifted right by 7-3=4.
				int byPos = (((j*bmpW)+i)+(layer*(bmpW*bmpH)))/8;
				byPos+=2;
				int bit = (((j*bmpW)+i)+(layer*(bmpW*bmpH)))%8;
				bit = -(bit-7);
				byte bitmapByte = bmp[byPos];
				int bitDraw = (bitmapByte>>bit)&1;
				
				
				if (bitDraw!=0) {
					g.fillRect(offX+((i-x)*pixelWidth*scale), offY+((j-y)*pixelHeight*scale), pixelWidth*scale, pixelHeight*scale);
				}				

				j++;
				
				if (j==y+height) {					
					j=y;
					i++;					
					if (i==x+width) {						
						i=x;
						layer++;						
						if (layer==numLayers) {
							return;
						}
						g.setColor(colors[layer]);
					}
					
					
				}
			}
		}
	}
}
