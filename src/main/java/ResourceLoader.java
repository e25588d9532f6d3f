/*
 * Reads the image resource img_f in the layout BitmapDrawer draws. It holds a count, then for each
 * image a color count, an unsigned width and height, and ceil(w*h*colors/8) bytes of bit planes.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ResourceLoader {

	private static int headerSize = 2;
	private static byte[][] images = new byte[0][0];
	


	public static byte[][] loadImages(short w) {
		images = new byte[0][0];
		try {
			DataInputStream is=openResource("img_f");
			images = new byte[is.readInt()][0];
			for (int i=0; i<images.length; i++) {
				images[i] = readImage(is);
			}						
			is.close();
		}
		catch (Exception e) { e.printStackTrace(); }		
		return images;
	}

	private static byte[] readImage(DataInputStream is) {
		byte[] ret = new byte[0];
		try {
			int colors = is.readByte();
			int w = is.readByte();
			if (w<0) {
				w+=0x100;
			}
			int h = is.readByte();
			if (h<0) {
				h+=0x100;
			}
			int numBits = w*h*colors;
			int len = numBits / 8;
			if (numBits % 8 > 0) {
				len++;
			}
			
			// Width and height become the two header bytes, so BitmapDrawer can recover the plane
			// count; e.g. 10x10 with 2 colors reads 25 bytes, and 200/100 gives 2.
			ret = new byte[len + headerSize];
			ret[0] = (byte) w;
			ret[1] = (byte) h;
			is.readFully(ret, headerSize, len);
		}
		catch (Exception e) { e.printStackTrace(); }
		return ret;
	}

	public static final DataInputStream openResource(String name) {
		return new DataInputStream(Mid.ins.getClass().getResourceAsStream("/" + name));
	}

	public static final byte[] readBytes(DataInputStream is, int num) throws IOException {
		byte[] b = new byte[num];
		is.readFully(b);
		return b;
	}	

	public static final short[] readShorts(DataInputStream is, int num) throws IOException {
		short[] s = new short[num];
		for (int i=0; i<num; i++) {
			s[i] = is.readShort();
		}
		return s;
	}		
	
}
