import javax.microedition.lcdui.Display;

/**
 * The backlight. On MIDP 2.0 it is Display.flashBacklight: held on for a level above 0, let go
 * for 0; levels are not available there.
 */
public class TLightController {

	private static TLightController controller;
	private Display display;
	public int level; //the level applied last

	private TLightController(Display display) {
		this.display=display;
	}

	public static TLightController forDevice(Display device) {
		if (controller==null) controller=new TLightController(device);
		return controller;
	}

	//light levels 0..100 in tens: MIDP 2.0 has on and off only
	public boolean hasLevels() {
		return false;
	}

	//the light can be held on: every MIDP 2.0 Display has flashBacklight
	public boolean hasLight() {
		return true;
	}

	public void setLevel(int level) {
		this.level=level;
		display.flashBacklight((level>0)?Integer.MAX_VALUE:0);
	}

}
