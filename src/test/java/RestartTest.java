import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

/**
 * The state of a book written in one run and read in the next, a second JVM on the same
 * user.home.
 */
public class RestartTest {

	@Test
	public void aStateWrittenInOneRunRestoresPageAndBookmarksInTheNext() throws Exception {
		Reader.start();
		Reader.openBundledBook();
		Reader.goToPage(4);
		Reader.press(Reader.CANCEL);
		Reader.waitMenu(3);
		Reader.press(Reader.DOWN,Reader.DOWN,Reader.DOWN,Reader.SELECT);
		Reader.answer("Gulls",true);
		Reader.waitMenu(3);
		Reader.press(Reader.CANCEL);
		Reader.waitReading();

		//exit from the settings menu: its last item
		Reader.press(Reader.SELECT);
		Reader.waitMenu(0);
		Reader.press(Reader.UP,Reader.SELECT);
		Reader.waitFor(() -> Displayable1.pageLoader==null);

		Process next=new ProcessBuilder(new File(System.getProperty("java.home"),"bin/java").getPath(),
				"-cp",System.getProperty("java.class.path"),"-Djava.awt.headless=true",
				"-Dreader.jad="+System.getProperty("reader.jad"),"RestartTest",Reader.home.getPath()).start();
		BufferedReader in=new BufferedReader(new InputStreamReader(next.getInputStream()));
		String line;
		String result=null;
		while ((line=in.readLine())!=null) {
			if (line.startsWith("RESULT ")) result=line;
		}
		next.waitFor();
		assertEquals("RESULT 384 [4] Gulls",result);
	}

	//the next run: opens the book and prints where it is and its first bookmark
	public static void main(String[] args) throws Exception {
		Reader.start(new File(args[0]));
		Reader.openBundledBook();
		Reader.press(Reader.CANCEL);
		Reader.waitMenu(3);
		System.out.println("RESULT "+Displayable1.pagePosition+" "+TMenu.menuItems[3].substring(0,9));
		System.exit(0);
	}

}
