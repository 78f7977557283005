import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The status bar in the message font, hidden, at the top or at the bottom of the page
 * (Displayable1.statusBarPosition 0..2): page number, percent read, busy mark and time.
 */
public class TStatusBar {

	public static int height;
	private static String shown=""; //content last drawn

	//status menu item: off, top or bottom
	public static String label() {
		return Common.strings[45]+Common.strings[(Displayable1.statusBarPosition==0)?89:89+Displayable1.statusBarPosition];
	}

	private static String content() {
		int percent=100;
		if (Displayable1.bookFile.length>0) percent=Displayable1.pageTarget*100/Displayable1.bookFile.length;
		return (Displayable1.pagePosition/128+1)+"  "+percent+"%"+(Common.busy?"  *":"");
	}

	//draws the bar into g, with the line that parts it from the page
	private static void draw(Graphics g,String text) {
		TMyFont font=TFontManager.messageFont;
		int top=0;
		int line=height;
		if (Displayable1.statusBarPosition==2) {
			top=Displayable1.screenHeight-height;
			line=top-1;
		}
		g.setClip(0,0,Displayable1.screenWidth,Displayable1.screenHeight);
		g.setGrayScale(255);
		g.fillRect(0,top,Displayable1.screenWidth,height);
		g.setGrayScale(0);
		g.drawLine(0,line,Displayable1.screenWidth,line);
		font.drawText(g,2,top+1,text);
		font.drawText(g,Displayable1.screenWidth-font.stringWidth(Common.clock)-2,top+1,Common.clock);
	}

	//the page image just loaded: the bar is drawn into it before it is posted
	public static void setBuffer(Graphics g,Image image) {
		if (Displayable1.statusBarPosition==0) return;
		String text=content();
		shown=text+Common.clock;
		draw(g,text);
	}

	//redraws the bar on the screen when its content changed
	public static void update() {
		if (Displayable1.statusBarPosition==0) return;
		String text=content();
		if (shown.equals(text+Common.clock)) return;
		shown=text+Common.clock;
		synchronized(Common.paintLock) {
			draw(Displayable1.backGraphics,text);
		}
		Common.flushScreen();
	}

}
