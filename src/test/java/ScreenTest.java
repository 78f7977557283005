/*
 * Checks by keys what the screen shows: the menu highlight, keypad digits, rotation, slideshows,
 * the about box, the status bar and the light timers. Menu rows are found in the back buffer by
 * counting dark pixels, and a turned screen by comparing single pixels. One emulator is shared, so
 * each test ends back on the page and sets back any Displayable1 field it changed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScreenTest {

	@BeforeClass
	public static void start() throws Exception {
		Reader.start();
		Reader.openBundledBook();
	}

	//dark pixels in a band of the back buffer
	private static int darkPixels(int y,int h) {
		// A pixel counts as dark when its blue byte is under 0x80.
		int[] pixels=new int[TMenu.menuWidth*h];
		Displayable1.backBuffer.getRGB(pixels,0,TMenu.menuWidth,0,y,TMenu.menuWidth,h);
		int count=0;
		for (int i=0;i<pixels.length;i++) {
			if ((pixels[i]&0xFF)<0x80) count++;
		}
		return count;
	}

	@Test
	public void aMenuIsOpenedMovedAndLeftByKeys() throws Exception {
		Reader.press(Reader.SELECT);
		Reader.waitMenu(0);
		// Rows are one pixel taller than the menu font and the first starts at 7+height; the
		// selected row must hold over twice the dark pixels of its neighbour.
		int rowHeight=TMenu.font.height+1;
		int firstRow=7+TMenu.font.height;
		assertTrue(darkPixels(firstRow,rowHeight)>darkPixels(firstRow+rowHeight,rowHeight)*2);
		Reader.press(Reader.DOWN);
		assertEquals(1,TMenu.selectedRow);
		assertTrue(darkPixels(firstRow+rowHeight,rowHeight)>darkPixels(firstRow,rowHeight)*2);
		Reader.press(Reader.UP,Reader.UP);
		// Two UPs from row 1 pass row 0 and wrap round to row 5.
		assertEquals(5,TMenu.selectedRow);
		Reader.press(Reader.DOWN,Reader.DOWN,Reader.SELECT);
		Reader.waitMenu(2);
		Reader.press(Reader.CANCEL);
		Reader.waitMenu(0);
		// Leaving the submenu keeps the row it was opened from.
		assertEquals(1,TMenu.selectedRow);
		Reader.press(Reader.CANCEL);
		Reader.waitReading();
	}

	@Test
	public void theKeypadDigitsMoveAndSelectOnlyInMenus() throws Exception {
		int position=Displayable1.pagePosition;
		// Key 56 does nothing on the page, but in a menu it moves down, as 50 moves up and 53
		// selects, so two presses from row 0 reach row 2.
		Reader.press(56);
		Thread.sleep(600);
		assertEquals(0,Displayable1.state);
		assertEquals(position,Displayable1.pagePosition);
		Reader.press(Reader.SELECT);
		Reader.waitMenu(0);
		Reader.press(56,56);
		assertEquals(2,TMenu.selectedRow);
		Reader.press(50);
		assertEquals(1,TMenu.selectedRow);
		Reader.press(53);
		Reader.waitMenu(2);
		Reader.press(Reader.CANCEL,Reader.CANCEL);
		Reader.waitReading();
	}

	@Test
	public void theRotateKeyTurnsTheScreenAndTheArrowsFollowWhenTurnKeysIsOn() throws Exception {
		Reader.press(55);
		Reader.waitReading();
		// The page is laid out 220 wide while the screen stays 176 wide.
		assertEquals(1,Displayable1.orientation);
		assertEquals(220,Displayable1.backBuffer.getWidth());
		Image screen=Common.getScreenImage(1,Displayable1.backBuffer,Displayable1.backGraphics);
		assertEquals(176,screen.getWidth());
		int[] turned=new int[1];
		int[] page=new int[1];
		// The turned screen takes page pixel (x, y) to (175-y, x), so page (30,20) shows at
		// (155,30).
		screen.getRGB(turned,0,1,175-20,30,1,1);
		Displayable1.backBuffer.getRGB(page,0,1,30,20,1,1);
		assertEquals(page[0],turned[0]);

		//with turned keys the right arrow is the next page of the turned screen
		Displayable1.rotationEnabled=true;
		int end=Displayable1.pageTarget;
		// Turning the page must start the next one where the last ended.
		Reader.turnPage(-4);
		assertEquals(end,Displayable1.pagePosition);
		Displayable1.rotationEnabled=false;
		// Three more turns complete the cycle of four and bring orientation back to 0.
		Reader.press(55);
		Reader.waitReading();
		Reader.press(55);
		Reader.waitReading();
		Reader.press(55);
		Reader.waitReading();
		assertEquals(0,Displayable1.orientation);
	}

	@Test
	public void aSlideshowTurnsPagesByItselfAndStopsOnItsKey() throws Exception {
		int position=Displayable1.pagePosition;
		// Key 52 both starts and stops the slideshow; the six seconds of waiting show that no page
		// turns after it stops.
		Reader.press(52);
		assertEquals(1,Displayable1.slideshowMode);
		Reader.waitFor(() -> Displayable1.pagePosition!=position);
		Reader.press(52);
		assertEquals(0,Displayable1.slideshowMode);
		int stopped=Displayable1.pagePosition;
		Thread.sleep(6000);
		assertEquals(stopped,Displayable1.pagePosition);
	}

	@Test
	public void aLineByLineSlideshowEndsItsPageAfterASlowPaint() throws Exception {
		// Line-by-line animation with 100 ms per line; both values are set back at the end.
		Displayable1.slideshowAnimation=2;
		Displayable1.slideshowDelays[0]=100;
		Reader.press(52);
		Reader.waitFor(() -> Displayable1.state==1&&Displayable1.stage==3);
		int position=Displayable1.pagePosition;
		//a paint longer than the page's lines takes the line count past the page's end
		synchronized (Common.paintLock) {
			Thread.sleep(100*TPageLoader.linesPerPage+500);
		}
		Reader.waitFor(() -> Displayable1.pagePosition!=position);
		Reader.press(52);
		Reader.waitReading();
		Displayable1.slideshowAnimation=0;
		Displayable1.slideshowDelays[0]=200;
	}

	@Test
	public void theAboutBoxShowsTheStatisticsAndAnyKeyClosesIt() throws Exception {
		Reader.press(48);
		// The statistics must report two state files at this point; key 35 moves to state 22, and
		// 35 then 42 return to state 12.
		Reader.waitFor(() -> Displayable1.state==12);
		assertTrue(Common.statistics,Common.statistics.matches("2 state files, [0-9]+ KB free"));
		Reader.press(35);
		assertEquals(22,Displayable1.state);
		Reader.press(35,42);
		assertEquals(12,Displayable1.state);
		Reader.press(Reader.DOWN);
		Reader.waitReading();
	}

	@Test
	public void theStatusBarTakesItsRowsFromThePage() throws Exception {
		int lines=TPageLoader.linesPerPage;
		Reader.displayMenu(2,6);
		// One DOWN then SELECT moves the status bar to position 1, taking rows from the page so
		// fewer lines fit, and its band at the top of the buffer must hold ink.
		Reader.press(Reader.DOWN,Reader.SELECT);
		assertEquals(1,Displayable1.statusBarPosition);
		Reader.press(Reader.CANCEL);
		Reader.waitMenu(2);
		Reader.leaveDisplayMenu();
		assertTrue(TPageLoader.linesPerPage<lines);
		assertTrue(Reader.ink(Image.createImage(Displayable1.backBuffer,0,0,176,TStatusBar.height,0),0xFFFFFF)>20);
		// Put back directly, without the menu.
		Displayable1.statusBarPosition=0;
	}

	@Test
	public void theLightFollowsItsItemKeysAndTimers() throws Exception {
		TLightController light=TLightController.forDevice(MIDlet1.device);
		// The light item's submenu turns the light to level 1 as it opens.
		Reader.displayMenu(5,2);
		assertEquals(1,light.level);
		Reader.leaveDisplayMenu();

		//let go after the idle minutes, back on with a key
		Displayable1.lightOffMinutes=5;
		// Moving the last activity back by the idle minutes lets updateClock turn the light off;
		// any key turns it on again.
		Displayable1.lastActivityTime-=5*60000;
		Common.updateClock();
		assertEquals(0,light.level);
		Reader.press(56);
		assertEquals(1,light.level);
		Displayable1.lightOffMinutes=0;

		//the reading alarm
		Displayable1.alarmMinutes=10;
		// Moving the start back by the alarm minutes makes updateClock start a transition, which
		// the test waits to finish.
		Displayable1.startTime-=10*60000;
		Common.updateClock();
		assertFalse(Displayable1.pendingTransitionTime==0);
		Displayable1.alarmMinutes=0;
		Reader.waitFor(() -> Displayable1.pendingTransitionTime==0);
		Reader.waitReading();
	}

}
