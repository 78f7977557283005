import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class BookTest {

	@BeforeClass
	public static void start() throws Exception {
		Reader.start();
		Reader.openBundledBook();
	}

	private static void goToStart() throws Exception {
		Reader.goToPage(1);
	}

	@Test
	public void pagingForwardThenBackReturnsToTheSamePositions() throws Exception {
		goToStart();
		int[] starts=new int[4];
		int[] ends=new int[4];
		for (int i=0;i<4;i++) {
			starts[i]=Displayable1.pagePosition;
			ends[i]=Displayable1.pageTarget;
			if (i<3) Reader.turnPage(Reader.DOWN);
		}
		for (int i=2;i>=0;i--) {
			Reader.turnPage(Reader.UP);
			assertEquals(starts[i],Displayable1.pagePosition);
			assertEquals(ends[i],Displayable1.pageTarget);
		}
		assertEquals(0,starts[0]);
		assertEquals(starts[1],ends[0]);
	}

	@Test
	public void theWholeBookPagesToEofWithItsPictureAndBackToTheStart() throws Exception {
		goToStart();
		int firstEnd=Displayable1.pageTarget;
		boolean pictureSeen=false;
		int length=Displayable1.bookFile.length;
		for (int i=0;(i<30)&&(Displayable1.pagePosition<length);i++) {
			if ((Displayable1.pagePosition<=1691)&&(Displayable1.pageTarget>1691)) pictureSeen=hasColour(Displayable1.backBuffer);
			Reader.turnPage(Reader.DOWN);
		}
		assertTrue(pictureSeen);
		assertEquals(length,Displayable1.pagePosition);
		for (int i=0;(i<30)&&(Displayable1.pagePosition>0);i++) {
			Reader.turnPage(Reader.UP);
		}
		assertEquals(0,Displayable1.pagePosition);
		assertEquals(firstEnd,Displayable1.pageTarget);
	}

	@Test
	public void aPictureMissingFromTheResourcesIsDrawnAsARedBox() throws Exception {
		File folder=new File(Reader.home,".microemulator/filesystem/e");
		folder.mkdirs();
		FileOutputStream out=new FileOutputStream(new File(folder,"missing.txt"));
		out.write("Before\r\n\u0001nosuch.png\u0002\r\nAfter".getBytes("ISO-8859-1"));
		out.close();
		Displayable1.openBook("file:///e/missing.txt");
		Reader.waitReading();
		assertTrue(hasColour(Displayable1.backBuffer));
		Reader.openBundledBook();
	}

	@Test
	public void aMenuKeyWhileAPageLoadsKeepsThePlaceReached() throws Exception {
		Reader.goToPage(3);
		int furthest=Displayable1.maxPagePosition;
		Displayable1.showScrollBar=true;
		//the scroll bar's mark waits for the book file, so the loads last until it is let go
		synchronized (Displayable1.bookFile) {
			Reader.press(Reader.DOWN,Reader.DOWN,Reader.SELECT);
		}
		Reader.waitReading();
		Displayable1.showScrollBar=false;
		assertTrue(Displayable1.pagePosition>256);
		assertEquals(Math.max(furthest,Displayable1.pagePosition),Displayable1.maxPagePosition);
	}

	//true if a pixel is neither grey nor of the page's colours: the lamp's flame, or the red box of a missing picture
	private static boolean hasColour(Image image) {
		int[] pixels=new int[image.getWidth()*image.getHeight()];
		image.getRGB(pixels,0,image.getWidth(),0,0,image.getWidth(),image.getHeight());
		for (int i=0;i<pixels.length;i++) {
			if ((pixels[i]&0xFF0000)==0xFF0000&&(pixels[i]&0xFF)<0x80) return true;
		}
		return false;
	}

	@Test
	public void helpOpensAndAMissingBookFallsBackToNofile() throws Exception {
		Reader.press(Reader.SELECT);
		Reader.waitMenu(0);
		Reader.press(Reader.DOWN,Reader.DOWN,Reader.DOWN,Reader.SELECT);
		Reader.waitReading();
		assertEquals("resource:res/rmhelp.txt",Displayable1.bookPath);
		Displayable1.openBook("file:///e/no such book.txt");
		Reader.waitReading();
		assertEquals("resource:res/nofile.txt",Displayable1.bookPath);
		Reader.openBundledBook();
	}

	@Test
	public void aStateFileWithAWrongMarkerIsRewrittenWithDefaults() throws Exception {
		File stateFile=new File(Reader.home,".microemulator/filesystem/c/"+TMyFile.getStateFileName("resource:res/rmhelp.txt"));
		FileOutputStream out=new FileOutputStream(stateFile);
		out.write(new byte[]{7,0,0,3,0,0,0,3,0,3});
		out.close();
		Reader.press(Reader.SELECT);
		Reader.waitMenu(0);
		Reader.press(Reader.DOWN,Reader.DOWN,Reader.DOWN,Reader.SELECT);
		Reader.waitReading();
		assertEquals(0,Displayable1.pagePosition);
		Reader.openBundledBook();
		RandomAccessFile in=new RandomAccessFile(stateFile,"r");
		assertEquals(52,in.readByte());
		assertEquals(0,in.readInt());
		in.close();
	}

}
