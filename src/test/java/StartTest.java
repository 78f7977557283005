/*
 * Starts the emulator without opening a book and checks that nofile is shown from position 0 with
 * ink on the page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void startsOnTheFirstPageOfNofile() throws Exception {
		Reader.start();
		assertEquals("resource:res/nofile.txt",Displayable1.bookPath);
		assertEquals(0,Displayable1.pagePosition);
		assertTrue(Reader.ink(Displayable1.backBuffer,Displayable1.pageLoader.font.background)>200);
	}

}
