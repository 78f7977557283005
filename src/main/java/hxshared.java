import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared helpers: properties, images, the colour palette, byte and text conversion and the key
 * map. Each action's keys are a comma separated list of key codes in the JAD property of that
 * name.
 */
public class hxshared {

	/**
	 * The 16 colours that the text, background, stripe and slideshow line settings index.
	 */
	public static final int[] colors={
		0x000000,0xFFFFFF,0x808080,0xC0C0C0,
		0x800000,0xFF0000,0x008000,0x00C000,
		0x000080,0x0000FF,0x808000,0xFFFF80,
		0x008080,0xC0FFFF,0x800080,0xFFF0D0
	};

	public static void collectGarbage() {
		System.gc();
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {}
	}

	//the JAD or manifest property, null when absent
	public static String getProperty(String key) {
		return MIDlet1.instance.getAppProperty(key);
	}

	//"resource:res/x" is the jar resource /res/x
	public static Image loadImage(String path) throws Exception {
		return Image.createImage("/"+path.substring(path.indexOf(':')+1));
	}

	//fill the whole image with one colour
	public static void fillBackground(Image image,Graphics g,int color) {
		g.setClip(0,0,image.getWidth(),image.getHeight());
		g.setColor(color);
		g.fillRect(0,0,image.getWidth(),image.getHeight());
	}

	//invert the colours of a region of image, drawing through g
	public static void invertArea(int x,int y,int w,int h,Image image,Graphics g) {
		int[] pixels=new int[w*h];
		image.getRGB(pixels,0,w,x,y,w,h);
		for (int i=0;i<pixels.length;i++) {
			pixels[i]^=0xFFFFFF;
		}
		g.setClip(x,y,w,h);
		g.drawRGB(pixels,0,w,x,y,w,h,false);
		g.setClip(0,0,image.getWidth(),image.getHeight());
	}

	//one char per byte, 0..255
	public static String toText(byte[] data,int offset,int length) {
		char[] chars=new char[length];
		for (int i=0;i<length;i++) {
			chars[i]=(char)(data[offset+i]&255);
		}
		return new String(chars);
	}

	//inverse of toText
	public static byte[] toBytes(String text) {
		byte[] data=new byte[text.length()];
		for (int i=0;i<data.length;i++) {
			data[i]=(byte)text.charAt(i);
		}
		return data;
	}

	//width of the page images
	public static int bufferWidth(int width) {
		return width;
	}

	/**
	 * True if the key belongs to action. The up, down and fire game actions are always UP, DOWN
	 * and SELECT; in edition mode (inMenu) the keypad's 2, 8 and 5 are too.
	 */
	public static boolean isKey(String action,int keyCode,int gameAction,boolean inMenu) {
		if (action.equals("UP")&&(gameAction==Canvas.UP||(inMenu&&keyCode==Canvas.KEY_NUM2))) return true;
		if (action.equals("DOWN")&&(gameAction==Canvas.DOWN||(inMenu&&keyCode==Canvas.KEY_NUM8))) return true;
		if (action.equals("SELECT")&&(gameAction==Canvas.FIRE||(inMenu&&keyCode==Canvas.KEY_NUM5))) return true;
		String keys=getProperty(action);
		if (keys==null) return false;
		int start=0;
		while (start<=keys.length()) {
			int end=keys.indexOf(',',start);
			if (end<0) end=keys.length();
			try {
				if (Integer.parseInt(keys.substring(start,end).trim())==keyCode) return true;
			} catch (NumberFormatException e) {}
			start=end+1;
		}
		return false;
	}

}
