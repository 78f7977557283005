import javax.microedition.lcdui.Graphics;

/**
 * A bitmap font of 256 glyphs in Latin-1 order. Bytes from a file go through the code page
 * table (TCPMan.tables[codePage-1]) when codePage>0; strings already hold glyph chars.
 */
public abstract class TMyFont {

	public int height;
	public byte codePage;
	public byte encoding; //decode mode of the text that this font shows
	public int background; //page colour
	public int backgroundMode; //0: the page may take the stripes

	//what the font was made from, as TMenu.prepareFont compares it
	public int fontId;
	public byte fontSize;
	public byte fontStyle;
	public boolean reverseColors;
	public boolean smoothFont;
	public int loadState; //0: takes the colour settings
	public int textColor; //RGB

	//advance of a glyph
	protected abstract int glyphWidth(int glyph);

	protected abstract void drawGlyph(Graphics g,int x,int y,int glyph);

	//the glyph of a file byte
	private int glyphOf(byte b) {
		int glyph=b&255;
		if ((glyph>=128)&&(codePage>0)) glyph=TCPMan.tables[codePage-1][glyph-128]&255;
		return glyph;
	}

	public int charWidth(byte b) {
		return glyphWidth(glyphOf(b));
	}

	public int bytesWidth(byte[] data,int length) {
		int width=0;
		for (int i=0;i<length;i++) {
			width+=charWidth(data[i]);
		}
		return width;
	}

	public int stringWidth(String text) {
		int width=0;
		for (int i=0;i<text.length();i++) {
			width+=glyphWidth(text.charAt(i)&255);
		}
		return width;
	}

	public void drawText(Graphics g,int x,int y,String text) {
		for (int i=0;i<text.length();i++) {
			int glyph=text.charAt(i)&255;
			drawGlyph(g,x,y,glyph);
			x+=glyphWidth(glyph);
		}
	}

	/**
	 * Reversed bytes are stored last first, as the backward render leaves them. With rightToLeft
	 * the caller has already right-aligned x, so the glyphs keep their order.
	 */
	public void drawBytes(Graphics g,int x,int y,byte[] data,int offset,int length,boolean reversed,boolean rightToLeft) {
		for (int i=0;i<length;i++) {
			int glyph=glyphOf(data[reversed?offset+length-1-i:offset+i]);
			drawGlyph(g,x,y,glyph);
			x+=glyphWidth(glyph);
		}
	}

}
