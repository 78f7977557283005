import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

/**
 * The text box of go to page (action 0), search (4) and bookmark name (8). Its OK and BACK
 * commands go to the canvas, whose commandAction calls complete.
 */
public class TInputForm {

	private static TextBox textBox;
	private static byte formAction;

	public static void show(String title,int constraints,String text,byte action) {
		formAction=action;
		if (text.length()>64) text=text.substring(0,64);
		try {
			textBox=new TextBox(title,text,64,constraints);
		} catch (IllegalArgumentException e) {
			//a text that the constraints refuse is not offered
			textBox=new TextBox(title,"",64,constraints);
		}
		textBox.addCommand(new Command(Common.strings[7],Command.OK,1));
		textBox.addCommand(new Command(Common.strings[4],Command.BACK,2));
		textBox.setCommandListener(MIDlet1.canvas);
		MIDlet1.device.setCurrent(textBox);
	}

	/**
	 * The canvas comes back. On OK, go to page n (position (n-1)*128), search for the text from
	 * the current position or name the selected bookmark slot at the current position. BACK, an
	 * empty or an unreadable field leave the menu as it was.
	 */
	public static void complete(boolean ok) {
		String text=textBox.getString();
		MIDlet1.device.setCurrent(MIDlet1.canvas);
		if (!ok||(text.length()==0)) return;
		switch (formAction) {

		case 0: //go to page
			int page;
			try {
				page=Integer.parseInt(text);
			} catch (NumberFormatException e) {
				return;
			}
			if (page<1) return;
			Displayable1.pagePosition=(page-1)*128;
			if (TMenu.prepareFont()) {
				Displayable1.state=16;
				Displayable1.eventLock.signal();
			}
			break;

		case 4: //search from the current position
			Displayable1.searchText=text;
			Displayable1.searchResultPage=Displayable1.pagePosition;
			if (TMenu.prepareFont()) {
				Displayable1.state=17;
				Displayable1.eventLock.signal();
			}
			break;

		case 8: //name the selected bookmark slot
			int slot=TMenu.scrollOffset+TMenu.selectedRow;
			Displayable1.setBookmark(slot-3,text,Displayable1.pagePosition);
			TMenu.showBookmarkMenu(slot);
			break;

		default:
			break;

		}
	}

}
