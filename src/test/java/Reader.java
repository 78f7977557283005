import java.io.File;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.microemu.app.Headless;

/**
 * Starts the reader in headless MicroEmulator as the README's start does, with user.home in a
 * temporary folder, and drives it with the keys of the default phone.
 */
public class Reader {

	public static final int UP=-1,DOWN=-2,CANCEL=-3,SELECT=-5;

	public static File home;

	public static void start() throws Exception {
		File folder=File.createTempFile("reader",".home");
		folder.delete();
		start(folder);
	}

	public static void start(File folder) throws Exception {
		home=folder;
		home.mkdirs();
		System.setProperty("user.home",home.getPath());
		Headless.main(new String[]{"--rms","memory","--appclassloader","system","--impl",
				"org.microemu.cldc.file.FileSystem","MIDlet1","--propertiesjad",System.getProperty("reader.jad")});
		waitReading();
	}

	//waits until a page is shown and the loader is idle
	public static void waitReading() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Displayable1.state==0&&Displayable1.pageLoader!=null&&Displayable1.pageLoader.isIdle();
			}
		});
	}

	public static void waitMenu(final int stage) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Displayable1.state==3&&Displayable1.stage==stage;
			}
		});
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end=System.currentTimeMillis()+20000;
		while (!condition.call()) {
			if (System.currentTimeMillis()>end) throw new AssertionError("timed out in state "+Displayable1.state+"/"+Displayable1.stage);
			Thread.sleep(20);
		}
		Thread.sleep(150);
	}

	//keys as the phone sends them; the canvas drops keys closer than 50 ms
	public static void press(int... keyCodes) throws Exception {
		for (int i=0;i<keyCodes.length;i++) {
			Thread.sleep(100);
			MIDlet1.canvas.keyPressed(keyCodes[i]);
			Thread.sleep(150);
		}
	}

	//one page with a key, after the 500 ms in which a second key would scroll faster
	public static void turnPage(int keyCode) throws Exception {
		Thread.sleep(550);
		press(keyCode);
		waitReading();
	}

	//the settings menu's first item
	public static void openBundledBook() throws Exception {
		press(SELECT);
		waitMenu(0);
		press(SELECT);
		waitReading();
	}

	//the GOTO key and a page number
	public static void goToPage(int page) throws Exception {
		press(49);
		answer(String.valueOf(page),true);
		waitReading();
	}

	//settings menu > display settings > the item at row, then the menu of that item's stage
	public static void displayMenu(int row,int stage) throws Exception {
		press(SELECT);
		waitMenu(0);
		press(DOWN,SELECT);
		waitMenu(2);
		for (int i=0;i<row;i++) press(DOWN);
		press(SELECT);
		waitMenu(stage);
	}

	//back from the display menu to the page
	public static void leaveDisplayMenu() throws Exception {
		press(CANCEL);
		waitMenu(0);
		press(CANCEL);
		waitReading();
	}

	//types into the input form and ends it with OK or BACK, as its commands do
	public static void answer(String text,boolean ok) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MIDlet1.device.getCurrent() instanceof TextBox;
			}
		});
		TextBox box=(TextBox)MIDlet1.device.getCurrent();
		box.setString(text);
		MIDlet1.canvas.commandAction(new Command("",ok?Command.OK:Command.BACK,1),box);
	}

	//count of pixels of the image that are not the given colour
	public static int ink(Image image,int background) {
		int[] pixels=new int[image.getWidth()*image.getHeight()];
		image.getRGB(pixels,0,image.getWidth(),0,0,image.getWidth(),image.getHeight());
		int count=0;
		for (int i=0;i<pixels.length;i++) {
			if ((pixels[i]&0xFFFFFF)!=(background&0xFFFFFF)) count++;
		}
		return count;
	}

}
