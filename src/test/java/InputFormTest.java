/*
 * Drives the input form reached from the page by keys: going to a page, searching and bookmarks.
 * Reader.answer fills the TextBox and ends it with OK or BACK. The tests share one emulator, so
 * each first goes to a known page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class InputFormTest {

	@BeforeClass
	public static void start() throws Exception {
		Reader.start();
		Reader.openBundledBook();
	}

	@Test
	public void goToPageThreeLandsAtPosition256() throws Exception {
		Reader.goToPage(3);
		// Pages start 128 bytes apart from position 0 on page 1, so page 3 is at (3-1)*128=256.
		assertEquals(256,Displayable1.pagePosition);
	}

	@Test
	public void backEmptyAndUnreadableFieldsChangeNothing() throws Exception {
		// BACK on "7" leaves to the book menu; an empty field and "0" ended with OK must not move
		// the page either.
		int position=Displayable1.pagePosition;
		Reader.press(49);
		Reader.answer("7",false);
		Reader.waitMenu(3);
		Reader.press(Reader.SELECT);
		Reader.answer("",true);
		Reader.press(Reader.SELECT);
		Reader.answer("0",true);
		Reader.press(Reader.CANCEL);
		Reader.waitReading();
		assertEquals(position,Displayable1.pagePosition);
	}

	//book menu > search, then the text in its form
	private static void search(String text) throws Exception {
		Reader.press(Reader.CANCEL);
		Reader.waitMenu(3);
		Reader.press(Reader.DOWN,Reader.SELECT);
		Reader.answer(text,true);
		Reader.waitReading();
	}

	@Test
	public void searchFindsTwoMatchesInTurnThenNotFound() throws Exception {
		Reader.goToPage(1);
		search("LANTERN");
		// Key 51 repeats the search to the next match, and a text that is not found leaves the
		// page where it was.
		assertEquals(808,Displayable1.pagePosition);
		Reader.press(51);
		Reader.waitReading();
		assertEquals(6573,Displayable1.pagePosition);
		search("zebra");
		assertEquals(6573,Displayable1.pagePosition);
	}

	@Test
	public void aBookmarkSetOnOnePageBringsTheReaderBackFromAnother() throws Exception {
		Reader.goToPage(5);
		Reader.press(Reader.CANCEL);
		Reader.waitMenu(3);
		Reader.press(Reader.DOWN,Reader.DOWN,Reader.DOWN,Reader.DOWN,Reader.SELECT);
		Reader.answer("Storm",true);
		Reader.waitFor(() -> MIDlet1.canvas.isShown());
		// The new bookmark's item begins with its page number in brackets; choosing it from page 2
		// must give back page 5's position, (5-1)*128=512.
		assertTrue(TMenu.menuItems[4].startsWith("[5] Storm"));
		Reader.press(Reader.UP,Reader.UP,Reader.UP,Reader.UP,Reader.CANCEL);
		Reader.waitReading();
		Reader.goToPage(2);
		Reader.press(Reader.CANCEL);
		Reader.waitMenu(3);
		Reader.press(Reader.DOWN,Reader.DOWN,Reader.DOWN,Reader.DOWN,Reader.CANCEL);
		Reader.waitReading();
		assertEquals(512,Displayable1.pagePosition);
	}

}
