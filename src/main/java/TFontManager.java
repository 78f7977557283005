/**
 * The font list (res/fonts: one font a line, "id,reverse allowed (0/1),name") and the making of
 * fonts. The file of a font at size 0..3 is res/ + the name's part after the last '\' and before
 * the first '.' + the size + .fnt.
 */
public class TFontManager {

	public static int fontCount;
	public static String[] fontNames;
	public static int[] fontIds;
	public static boolean[] reverseAllowed; //reverse colours allowed
	public static boolean fontChanged; //a requested font could not be loaded and another was used
	public static TMyFont messageFont; //the font of the tips

	static {
		try {
			String[] lines=TMyResourceFile.readLines("resource:res/fonts");
			fontCount=lines.length;
			fontNames=new String[fontCount];
			fontIds=new int[fontCount];
			reverseAllowed=new boolean[fontCount];
			for (int i=0;i<fontCount;i++) {
				String line=lines[i].trim();
				int comma1=line.indexOf(',');
				int comma2=line.indexOf(',',comma1+1);
				fontIds[i]=Integer.parseInt(line.substring(0,comma1));
				reverseAllowed[i]=line.charAt(comma1+1)=='1';
				fontNames[i]=line.substring(comma2+1);
			}
		} catch (Exception e) {
			fontCount=0;
		}
	}

	//list index of a font id; an unknown id gives 0
	public static int findIndex(int id) {
		for (int i=0;i<fontCount;i++) {
			if (fontIds[i]==id) return i;
		}
		return 0;
	}

	public static String getFontName(int id) {
		return fontNames[findIndex(id)];
	}

	public static TMyFont getFont(String name,byte style,byte size) {
		int index=0;
		for (int i=0;i<fontCount;i++) {
			if (fontNames[i].equals(name)) {
				index=i;
				break;
			}
		}
		return createFont(index,style,size);
	}

	/**
	 * Makes the font of the list at index in the current colour settings. One that cannot be
	 * loaded is replaced by the first font of the list at size 0, and fontChanged is set; null if
	 * that fails too.
	 */
	public static TMyFont createFont(int index,byte style,byte size) {
		TMyFont font=null;
		try {
			font=loadFont(index,style,size);
		} catch (Throwable e) {
			fontChanged=true;
			index=0;
			try {
				font=loadFont(index,style,(byte)0);
			} catch (Throwable f) {
				return null;
			}
		}
		font.fontId=fontIds[index];
		return font;
	}

	private static TMyFont loadFont(int index,byte style,byte size) throws Exception {
		String name=fontNames[index];
		int end=name.indexOf('.');
		if (end<0) end=name.length();
		String resource="resource:res/"+name.substring(name.lastIndexOf('\\')+1,end)+size+".fnt";
		hxshared.collectGarbage();
		return new TMyPngFont(resource,style,Displayable1.reverseColors,size,Displayable1.smoothFont);
	}

	public static void setMessageFont(TMyFont font) {
		messageFont=font;
		Common.updateLayout();
	}

}
