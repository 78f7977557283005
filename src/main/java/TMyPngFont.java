import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A font from a .fnt resource: byte 0 the code page, byte 1 the encoding, byte 2 the load state
 * (0: drawn in the colour settings, else black on white), then a PNG of 16x16 cells, the glyph
 * of byte v in column v%16 and row v/16. A cell holds the glyph in black on white, grey at the
 * smoothed edges; its last row is red as far as the glyph's advance.
 */
public class TMyPngFont extends TMyFont {

	private Image glyphs; //the glyphs in the text colour on a transparent ground
	private int cellWidth;
	private int[] widths=new int[256];
	private int bold; //1 when bold: drawn twice, one pixel apart

	public TMyPngFont(String resource,byte style,boolean reverse,byte size,boolean smooth) throws Exception {

		//read the file
		TMyFile file=TMyFile.open(resource);
		byte[] data=new byte[file.length];
		file.read(data,0,data.length);
		file.close();
		codePage=data[0];
		encoding=data[1];
		loadState=data[2];
		backgroundMode=loadState;
		Image grid=Image.createImage(data,3,data.length-3);
		int width=grid.getWidth();
		int gridHeight=grid.getHeight();
		cellWidth=width/16;
		height=gridHeight/16-1;

		//colours
		int textColor=0x000000;
		background=0xFFFFFF;
		if (loadState==0) {
			textColor=hxshared.colors[Displayable1.textColorIndex];
			background=hxshared.colors[Displayable1.backgroundColorIndex];
		}
		if (reverse) {
			int swap=textColor;
			textColor=background;
			background=swap;
		}

		//widths from the red rows, ink from the grey levels
		int[] pixels=new int[width*gridHeight];
		grid.getRGB(pixels,0,width,0,0,width,gridHeight);
		grid=null;
		for (int y=0;y<gridHeight;y++) {
			boolean widthRow=(y%(height+1))==height;
			for (int x=0;x<width;x++) {
				int pixel=pixels[y*width+x];
				if (widthRow) {
					if ((((pixel>>16)&255)>128)&&((pixel&255)<128)) widths[(y/(height+1))*16+x/cellWidth]++;
					pixels[y*width+x]=0;
				} else {
					int ink=255-((pixel>>8)&255);
					if (!smooth) ink=(ink>=128)?255:0;
					pixels[y*width+x]=(ink<<24)|textColor;
				}
			}
		}
		glyphs=Image.createRGBImage(pixels,width,gridHeight,true);

		if (style==1) bold=1;
		fontStyle=style;
		fontSize=size;
		reverseColors=reverse;
		smoothFont=smooth;
		this.textColor=textColor;

	}

	protected int glyphWidth(int glyph) {
		if (widths[glyph]==0) return 0;
		return widths[glyph]+bold;
	}

	protected void drawGlyph(Graphics g,int x,int y,int glyph) {
		if (widths[glyph]==0) return;
		int cellX=(glyph%16)*cellWidth;
		int cellY=(glyph/16)*(height+1);
		g.drawRegion(glyphs,cellX,cellY,cellWidth,height,Sprite.TRANS_NONE,x,y,Graphics.TOP|Graphics.LEFT);
		if (bold!=0) g.drawRegion(glyphs,cellX,cellY,cellWidth,height,Sprite.TRANS_NONE,x+1,y,Graphics.TOP|Graphics.LEFT);
	}

}
