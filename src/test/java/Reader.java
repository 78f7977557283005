import java.io.File;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the reader in headless MicroEmulator as the README's start does, with user.home in a
 * new temporary folder, and drives it with keys.
 */
public class Reader {

	public static File home;

	public static void start() throws Exception {
		home=File.createTempFile("reader",".home");
		home.delete();
		home.mkdirs();
		System.setProperty("user.home",home.getPath());
		Headless.main(new String[]{"--rms","memory","--appclassloader","system","--impl",
				"org.microemu.cldc.file.FileSystem","MIDlet1","--propertiesjad",System.getProperty("reader.jad")});
		waitReading();
	}

	//waits until the reader shows a page and its loader is idle
	public static void waitReading() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Displayable1.state==0&&Displayable1.pageLoader!=null&&Displayable1.pageLoader.isIdle();
			}
		});
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end=System.currentTimeMillis()+20000;
		while (!condition.call()) {
			if (System.currentTimeMillis()>end) throw new AssertionError("timed out, state "+Displayable1.state+"/"+Displayable1.stage);
			Thread.sleep(20);
		}
		Thread.sleep(100);
	}

	//a key as the phone sends it; keys closer than 50 ms are dropped by the canvas
	public static void press(int keyCode) throws Exception {
		Thread.sleep(120);
		MIDlet1.canvas.keyPressed(keyCode);
		Thread.sleep(120);
	}

	//count of pixels of the image that are not the given colour
	public static int ink(Image image,int background) {
		int[] pixels=new int[image.getWidth()*image.getHeight()];
		image.getRGB(pixels,0,image.getWidth(),0,0,image.getWidth(),image.getHeight());
		int count=0;
		for (int i=0;i<pixels.length;i++) {
			if ((pixels[i]&0xFFFFFF)!=background) count++;
		}
		return count;
	}

}
