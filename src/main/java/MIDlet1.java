import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: loads the texts, sets the start values of the settings and creates the canvas,
 * which shows itself. A paused MIDlet holds the page loader's worker in checkPaused.
 */
public class MIDlet1 extends MIDlet {

	public static MIDlet1 instance;
	public static Displayable1 canvas;
	public static TCPMan codePageManager;
	public static Display device; //what TLightController.forDevice takes

	private boolean paused;

	protected void startApp() {

		//later calls resume a paused loader
		if (instance!=null) {
			synchronized(this) {
				paused=false;
				notifyAll();
			}
			return;
		}

		instance=this;
		device=Display.getDisplay(this);
		Common.strings=readStrings();
		Common.extendedMenus=device.isColor();

		//start values: the code divides by the delays and indexes hxshared.colors with the colours
		Displayable1.slideshowDelays[0]=200;
		Displayable1.slideshowDelays[1]=500;
		Displayable1.slideshowDelays[2]=1000;
		Displayable1.textColorIndex=0; //black text
		Displayable1.backgroundColorIndex=1; //on white
		Displayable1.stripeColorIndex=1; //no stripes
		Displayable1.borderColorIndex=5; //red slideshow line
		Displayable1.fontId=TFontManager.fontIds[0];

		canvas=new Displayable1();
		canvas.addCommand(new Command("Exit",Command.EXIT,1));
		canvas.setCommandListener(canvas);
	}

	protected void pauseApp() {
		paused=true;
	}

	protected void destroyApp(boolean unconditional) {
		canvas.releaseResources();
	}

	//blocks the calling thread while the MIDlet is paused
	public synchronized void checkPaused() {
		while (paused) {
			try {
				wait();
			} catch (InterruptedException e) {}
		}
	}

	//release everything and leave; on a thread of its own, since the render thread that the
	//menu calls this from is joined by releaseResources
	public static void quit() {
		new Thread() {
			public void run() {
				canvas.releaseResources();
				instance.notifyDestroyed();
			}
		}.start();
	}

	//res/strings, one line per index, one char per byte; null when it cannot be read
	private String[] readStrings() {
		try {
			return TMyResourceFile.readLines("resource:res/strings");
		} catch (Exception e) {
			return null;
		}
	}

}
