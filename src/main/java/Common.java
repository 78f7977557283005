import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Shared state and screen work of the canvas, the render loop and the menus: the texts, drawing
 * to the screen, tips, menu labels, the about and secret screens, the clock and its timers and
 * the light.
 */
public class Common {

	public static String[] strings; //res/strings, one per line
	public static int phase; //reported in the fatal error message
	public static String statistics=""; //line of the about box
	public static Object paintLock=new Object(); //held while the back buffer is drawn or replaced
	public static Object drawLock=new Object(); //held while a menu is drawn
	public static boolean extendedMenus; //colour items in the status menu
	public static boolean busy; //busy mark of the status bar
	public static String clock=""; //the time, HH:MM

	private static boolean lightReleased; //the light-off timer let the light go

	//rotation of the screen image for orientations 0..3
	private static final int[] transforms={Sprite.TRANS_NONE,Sprite.TRANS_ROT270,Sprite.TRANS_ROT180,Sprite.TRANS_ROT90};

	//draw an image into the back buffer and show it
	public static void postImage(int x,int y,Image image) {
		synchronized(paintLock) {
			Displayable1.backGraphics.setClip(0,0,Displayable1.screenWidth,Displayable1.screenHeight);
			Displayable1.backGraphics.drawImage(image,x,y,Graphics.TOP|Graphics.LEFT);
		}
		flushScreen();
	}

	public static void flushScreen() {
		MIDlet1.canvas.repaint();
		MIDlet1.canvas.serviceRepaints();
	}

	//repaint a region of the back buffer, all the screen when it is turned
	public static void repaintArea(int x,int y,int w,int h) {
		if (Displayable1.orientation==0) {
			MIDlet1.canvas.repaint(x,y,w,h);
		} else {
			MIDlet1.canvas.repaint();
		}
		MIDlet1.canvas.serviceRepaints();
	}

	//the back buffer for orientation 0, else a copy turned by 90, 180 or 270 degrees
	public static Image getScreenImage(int orientation,Image backBuffer,Graphics backGraphics) {
		if (orientation==0) return backBuffer;
		return Image.createImage(backBuffer,0,0,backBuffer.getWidth(),backBuffer.getHeight(),transforms[orientation]);
	}

	//after a size change or a new message font
	public static void updateLayout() {
		if (TFontManager.messageFont!=null) TStatusBar.height=TFontManager.messageFont.height+1;
		TMenu.screenWidth=Displayable1.screenWidth;
	}

	//a framed one-line box in the message font over the screen
	public static void showTip(String text) {
		drawBox(new String[]{text});
	}

	//before each menu: no pending tip refresh, loader idle
	public static void prepareMenu() {
		Displayable1.pendingTransitionTime=0;
		Displayable1.pageLoader.waitIdle();
	}

	public static String toggleLabel(String label,boolean on) {
		return label+(on?strings[9]:strings[10]);
	}

	//label of the slideshow animation: none, pixel scrolling or line by line
	public static String animationLabel() {
		return strings[30]+strings[31+Displayable1.slideshowAnimation];
	}

	//end of a menu key
	public static void endInput() {
		flushScreen();
	}

	public static void setBusy(boolean on) {
		busy=on;
	}

	//the input form, if shown, goes and the canvas comes back
	public static void hidePopup() {
		if (!MIDlet1.canvas.isShown()) MIDlet1.device.setCurrent(MIDlet1.canvas);
	}

	//draws lines of text in a framed box over the screen and shows it; none before the message font is loaded
	private static void drawBox(String[] lines) {
		TMyFont font=TFontManager.messageFont;
		if (font==null) return;
		int w=Displayable1.screenWidth-8;
		int h=lines.length*(font.height+2)+8;
		int y=(Displayable1.screenHeight-h)/2;
		synchronized(paintLock) {
			Graphics g=Displayable1.backGraphics;
			g.setClip(0,0,Displayable1.screenWidth,Displayable1.screenHeight);
			g.setGrayScale(255);
			g.fillRect(4,y,w,h);
			g.setGrayScale(0);
			g.drawRect(4,y,w-1,h-1);
			g.drawRect(5,y+1,w-3,h-3);
			for (int i=0;i<lines.length;i++) {
				font.drawText(g,(Displayable1.screenWidth-font.stringWidth(lines[i]))/2,y+5+i*(font.height+2),lines[i]);
			}
		}
		flushScreen();
	}

	//name and version from the JAD, the statistics line and the time
	public static void drawAboutBox() {
		drawBox(new String[]{hxshared.getProperty("MIDlet-Name"),strings[65]+hxshared.getProperty("MIDlet-Version"),
				statistics,clock});
	}

	//memory, screen size and platform
	public static void drawSecretScreen() {
		Runtime runtime=Runtime.getRuntime();
		drawBox(new String[]{strings[66]+runtime.freeMemory()/1024+"/"+runtime.totalMemory()/1024+" KB",
				strings[67]+Displayable1.screenWidth+"x"+Displayable1.screenHeight,
				strings[68]+System.getProperty("microedition.platform"),clock});
	}

	/**
	 * The time for the status bar and the about box, and two timers: with alarmMinutes>0 a reading
	 * alarm tip every alarmMinutes from startTime, with lightOffMinutes>0 the light is let go after
	 * lightOffMinutes without input since lastActivityTime.
	 */
	public static void updateClock() {
		Calendar now=Calendar.getInstance();
		int minute=now.get(Calendar.MINUTE);
		clock=now.get(Calendar.HOUR_OF_DAY)+(minute<10?":0":":")+minute;
		long time=System.currentTimeMillis();
		if ((Displayable1.alarmMinutes>0)&&(Displayable1.state==0)&&(time-Displayable1.startTime>=Displayable1.alarmMinutes*60000L)) {
			Displayable1.startTime=time;
			showTip(strings[61]+Displayable1.alarmMinutes+strings[69]);
			Displayable1.pendingTransitionTime=time+3000;
		}
		if ((Displayable1.lightOffMinutes>0)&&(time-Displayable1.lastActivityTime>=Displayable1.lightOffMinutes*60000L)) {
			if (!lightReleased) TLightController.forDevice(MIDlet1.device).setLevel(0);
			lightReleased=true;
		}
	}

	//applies the light level, on each key and when the menu changes it
	public static void resetAutoHide(int level) {
		lightReleased=false;
		TLightController.forDevice(MIDlet1.device).setLevel(level);
	}

	//grey levels of the side bar's mark and of its edges
	public static int scrollMarkGray() {
		return 0x40;
	}

	public static int scrollEdgeGray() {
		return 0xFF;
	}

}
