/*
 * Drives the font, layout and colour settings through the display menu with Reader's key presses
 * and checks what they change: lines per page, ink drawn, the font object, its colours, the text
 * per page, hyphenation and the order of lines drawn backwards. One emulator is shared by every
 * test, so a test that changes a setting sets it back. LineRecorder stands in for the page
 * loader's font to capture the decoded lines it is asked to draw. The last test calls the code
 * page manager's conversions directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class FontTest {

	@BeforeClass
	public static void start() throws Exception {
		Reader.start();
		Reader.openBundledBook();
	}

	/**
	 * The presses are counted from the current Displayable1.fontSize, so going from 1 to 3 presses
	 * DOWN twice, and SELECT returns to the display menu's stage 2.
	 */
	private static void fontSize(int size) throws Exception {
		Reader.displayMenu(3,7);
		for (int i=Displayable1.fontSize;i<size;i++) Reader.press(Reader.DOWN);
		for (int i=Displayable1.fontSize;i>size;i--) Reader.press(Reader.UP);
		Reader.press(Reader.SELECT);
		Reader.waitMenu(2);
		Reader.leaveDisplayMenu();
	}

	@Test
	public void theFontSizeMenuChangesTheLinesPerPage() throws Exception {
		// Ending on size 0 again puts the setting back and shows that the line count returns to
		// the same value.
		fontSize(0);
		int small=TPageLoader.linesPerPage;
		fontSize(3);
		int huge=TPageLoader.linesPerPage;
		fontSize(0);
		assertTrue(huge<small);
		assertEquals(small,TPageLoader.linesPerPage);
	}

	@Test
	public void boldDrawsMoreInkThanNormal() throws Exception {
		// Both fonts share the index and the last argument and differ only in the second byte, 1
		// against 0.
		int index=TFontManager.findIndex(1);
		assertTrue(ink(TFontManager.createFont(index,(byte)1,(byte)1))>ink(TFontManager.createFont(index,(byte)0,(byte)1)));
	}

	/**
	 * A new mutable MIDP image starts all white, so each non-white pixel counts as ink of the
	 * sample text.
	 */
	private static int ink(TMyFont font) {
		Image image=Image.createImage(200,30);
		font.drawText(image.getGraphics(),2,2,"Gull Point");
		return Reader.ink(image,0xFFFFFF);
	}

	@Test
	public void theFontMenuChoosesAFontAndPrepareFontRemakesItOnlyOnAChange() throws Exception {
		TMyFont before=Displayable1.pageLoader.font;
		// CANCEL leaves the font menu without a choice, so the very same font object must still be
		// in use.
		Reader.displayMenu(0,4);
		Reader.press(Reader.CANCEL);
		Reader.waitMenu(2);
		Reader.leaveDisplayMenu();
		assertSame(before,Displayable1.pageLoader.font);
		Reader.displayMenu(0,4);
		// One DOWN then SELECT picks this item, and the loader must then hold a new font whose
		// fontId is 6.
		assertEquals("Serif",TMenu.menuItems[6]);
		Reader.press(Reader.DOWN,Reader.SELECT);
		Reader.waitMenu(2);
		Reader.leaveDisplayMenu();
		assertNotSame(before,Displayable1.pageLoader.font);
		assertEquals(6,Displayable1.pageLoader.font.fontId);
	}

	@Test
	public void coloursNeedAColourFontAndRecolourThePage() throws Exception {
		// Set directly before the menu opens, so that the colours item is tried with this font.
		Displayable1.fontId=5;
		Reader.displayMenu(2,6);
		Reader.press(Reader.DOWN,Reader.DOWN,Reader.DOWN,Reader.DOWN,Reader.DOWN,Reader.DOWN,Reader.DOWN,Reader.SELECT);
		int text=Displayable1.textColorIndex;
		Reader.press(Reader.CANCEL);
		Reader.waitMenu(2);
		Reader.leaveDisplayMenu();
		assertEquals(hxshared.colors[text],Displayable1.pageLoader.font.textColor);

		//a font without colours refuses with a message, then shows the menu again
		Displayable1.fontId=1;
		Reader.displayMenu(2,6);
		Reader.press(Reader.DOWN,Reader.DOWN,Reader.DOWN,Reader.DOWN,Reader.DOWN,Reader.DOWN,Reader.DOWN,Reader.SELECT);
		assertEquals(20,Displayable1.state);
		assertEquals(text,Displayable1.textColorIndex);
		Reader.waitMenu(6);
		Reader.press(Reader.CANCEL);
		Reader.waitMenu(2);
		Reader.leaveDisplayMenu();
		// Once the colours are refused, the page text is expected in black.
		assertEquals(0x000000,Displayable1.pageLoader.font.textColor);
	}

	@Test
	public void joiningLinesPutsMoreTextOnThePage() throws Exception {
		Displayable1.goToBookmark(9);
		Reader.waitReading();
		// pageTarget is where the current page ends; turning joining on must push it later, and
		// turning it off again must bring back this value.
		int end=Displayable1.pageTarget;
		Reader.displayMenu(1,5);
		Reader.press(Reader.SELECT);
		Reader.press(Reader.CANCEL);
		Reader.waitMenu(2);
		Reader.leaveDisplayMenu();
		assertTrue(Displayable1.pageTarget>end);
		Reader.displayMenu(1,5);
		Reader.press(Reader.SELECT);
		Reader.press(Reader.CANCEL);
		Reader.waitMenu(2);
		Reader.leaveDisplayMenu();
		assertEquals(end,Displayable1.pageTarget);
	}

	/**
	 * A font of one-pixel glyphs that records each line that the page loader draws, in reading
	 * order.
	 */
	static class LineRecorder extends TMyFont {

		/**
		 * Lines in the order drawBytes is called; glyphs below 32 take no width and each other
		 * glyph takes width pixels, so width sets how much of a line fits.
		 */
		List<String> lines=new ArrayList<String>();
		int width;

		LineRecorder(int width) {
			this.width=width;
			height=10;
		}

		protected int glyphWidth(int glyph) {
			return (glyph<32)?0:width;
		}

		protected void drawGlyph(Graphics g,int x,int y,int glyph) {
		}

		/**
		 * Records the decoded bytes in place of drawing them.
		 */
		public void drawBytes(Graphics g,int x,int y,byte[] data,int offset,int length,boolean reversed,boolean rightToLeft) {
			lines.add(MIDlet1.codePageManager.decode(0,false,(byte)0,data,offset,length,reversed));
		}

	}

	//the lines of the page from position, forwards or backwards
	private static List<String> render(LineRecorder font,int position,boolean forward) throws Exception {
		// A fresh LineRecorder is passed on each call, so the returned list holds only this page's
		// lines.
		TPageLoader loader=Displayable1.pageLoader;
		loader.setFont(font);
		if (forward) loader.seekForward(position); else loader.seekBackward(position);
		Reader.waitFor(() -> loader.isIdle());
		return font.lines;
	}

	/**
	 * Reloads bookmark 9 with the original font so later tests see a normally drawn page.
	 */
	private static void restoreFont(TMyFont font) throws Exception {
		Displayable1.pageLoader.setFont(font);
		Displayable1.goToBookmark(9);
		Reader.waitReading();
	}

	@Test
	public void hyphenationBreaksAfterTheListedLettersOnlyWhenOn() throws Exception {
		TMyFont font=Displayable1.pageLoader.font;
		Displayable1.hyphenate=true;
		int hyphens=0;
		// Glyphs 6 pixels wide give short lines, so words are broken; each line ending in a hyphen
		// must have a letter from Common.strings[98] just before it.
		for (String line:render(new LineRecorder(6),0,true)) {
			if (line.endsWith("-")) {
				hyphens++;
				assertTrue(Common.strings[98].indexOf(line.charAt(line.length()-2))>=0);
			}
		}
		assertTrue(hyphens>0);
		Displayable1.hyphenate=false;
		for (String line:render(new LineRecorder(6),0,true)) {
			assertTrue(line,!line.endsWith("-"));
		}
		restoreFont(font);
	}

	@Test
	public void aBackwardPageOfCrlfTextHasTheLinesOfTheForwardPage() throws Exception {
		TMyFont font=Displayable1.pageLoader.font;
		List<String> forward=render(new LineRecorder(1),0,true);
		// The backward position of the buffer just drawn is used as the end from which the same
		// page is laid out backwards.
		int end=Displayable1.pageLoader.backwardPos[Displayable1.pageLoader.currentBuffer];
		List<String> backward=render(new LineRecorder(1),end,false);
		restoreFont(font);
		//drawn from the bottom row up; having reached the start, the loader draws the page forwards again
		for (int i=0;i<forward.size();i++) {
			// Trimmed, so only spaces at the ends of lines may differ between the two directions.
			assertEquals(forward.get(i).trim(),backward.get(forward.size()-1-i).trim());
		}
	}

	@Test
	public void decodeGivesOneCharPerByteInReadingOrder() throws Exception {
		TCPMan decoder=MIDlet1.codePageManager;
		// The five bytes are stored reversed, and the expected strings show they are read from the
		// end, one char per byte, with code page 1 giving a lower-case first letter.
		byte[] reversed={(byte)'e',(byte)0x92,(byte)'n',(byte)'a',(byte)'M'};
		assertEquals("Man'e",decoder.decode(0,false,(byte)1,reversed,0,5,true));
		assertEquals("man'e",decoder.decode(1,false,(byte)1,reversed,0,5,true));
		// normalize lower-cases and straightens the curly quotes; convert keeps the accented
		// letter and turns the euro sign into E.
		assertEquals("\u00e9t\u00e9 'x'",decoder.normalize("\u00c9T\u00c9 \u2018X\u2019"));
		assertEquals("caf\u00e9 E",decoder.convert("caf\u00e9 \u20ac"));
	}

}
