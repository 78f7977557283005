import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TMenu {
	private static byte exitItem;
	public static byte lightItem;
	public static byte lightOffItem;
	public static byte alarmItem;
	public static byte lastItem;
	public static byte itemCount;

	public static byte defaultRow = 4;

	public static final byte[] upArrow= {(byte)0x86};
	public static final byte[] downArrow= {(byte)0x87};

	private static final byte[] checkGlyph = {(byte) 0x88};
	private static final byte[] unusedGlyph = {(byte) 0x89};

	public static TMyFont font;

	private static Image backgroundImage;
	private static Graphics menuGraphics;

	public static String blankText="";


	private static long messageDeadline=0;


	public static int menuWidth;
	public static int valueWidth;
	public static int selectedRow;
	public static int scrollOffset;

	public static String[] menuItems;
	public static int visibleRows;

	private static int lastFontItem;

	public static int screenWidth=0;

	public static long timerDeadline=0;

	private static boolean confirmPending;




	/** loads the buffer that's currently used for drawing the menus */
	private static final void loadBackBuffer(){
		// The menu draws into one of the page loader's buffers, the one evictBuffer returns for
		// the current page position. prepareFont drops these references again.
		int indexBuffer = Displayable1.pageLoader.evictBuffer(Displayable1.pagePosition);
		backgroundImage=Displayable1.pageLoader.bufferImages[indexBuffer];
		menuGraphics=Displayable1.pageLoader.bufferGraphics[indexBuffer];
	}


	/** draws the menu box that doesn't change between menus */
	private static final void drawBackdrop(){
		Displayable1.setOrientation((byte)0, false);
		//set buffer
		Displayable1.pendingTransitionTime=0;
		loadBackBuffer();
		// clear backbuffer
		menuGraphics.setClip(0,0,Displayable1.screenWidth,Displayable1.screenHeight);
		hxshared.fillBackground(backgroundImage, menuGraphics, 0);
		// draw outside shadow
		menuGraphics.setGrayScale(0xff);
		// j starts at -10 so diagonals that begin left of the screen still reach column 0. Rows
		// repeat every 10 pixels down to screenHeight+10.
		for (int i=0;i<Displayable1.screenHeight+10;i+=10){
			for (int j=-10;j<Displayable1.screenWidth;j+=2){
				menuGraphics.drawLine(j, i, j+10, i+10);
			}
		}
		// menu background
		menuGraphics.setGrayScale(0xff);
		menuGraphics.fillRect(2,1+3,menuWidth-2,Displayable1.screenHeight-6);
		menuGraphics.fillRect(2,1+1,menuWidth-3,2);
		// border all around
		menuGraphics.setGrayScale(0);
		menuGraphics.drawLine(2, 2, menuWidth-2, 2);
		menuGraphics.drawLine(2, 2, 2, Displayable1.screenHeight-3);
		menuGraphics.drawLine(2, Displayable1.screenHeight-3, menuWidth-2-3, Displayable1.screenHeight-3);
		menuGraphics.drawLine(menuWidth-2, 2, menuWidth-2, Displayable1.screenHeight-6);
		// bottom line and bottom right corner
		menuGraphics.drawLine(3,Displayable1.screenHeight-2,menuWidth-2,Displayable1.screenHeight-2);
		menuGraphics.drawLine(menuWidth-2-4,Displayable1.screenHeight-2,menuWidth-2,Displayable1.screenHeight-2-4);
		menuGraphics.drawLine(menuWidth-2-5,Displayable1.screenHeight-2,menuWidth-2-1,Displayable1.screenHeight-2-4);
		// double line on right
		menuGraphics.drawLine(menuWidth+1-2,1+3,menuWidth+1,1+3);
		menuGraphics.drawLine(menuWidth+1-2,1+4,menuWidth+1,1+4);
		menuGraphics.drawLine(menuWidth,1+3,menuWidth,Displayable1.screenHeight-5);
		menuGraphics.drawLine(menuWidth+1,1+3,menuWidth+1,Displayable1.screenHeight-5);
		// bottom right corner
		menuGraphics.drawLine(menuWidth-2,Displayable1.screenHeight-2,menuWidth+1,Displayable1.screenHeight-5);
		menuGraphics.drawLine(menuWidth-3,Displayable1.screenHeight-2,menuWidth,Displayable1.screenHeight-5);
		menuGraphics.drawLine(menuWidth-4,Displayable1.screenHeight-2,menuWidth-1,Displayable1.screenHeight-5);
		// the two buttons
		drawButton(menuGraphics,Displayable1.screenHeight-15-font.height*2);
		drawButton(menuGraphics,Displayable1.screenHeight-9-font.height);
	}

	/** redraws the part of the menu that's not in front buffer */
	private static final void drawFrame(String line1,String line2,String line3)
			{
		synchronized(Common.drawLock){
			Displayable1.backGraphics.setClip(0,0,Displayable1.screenWidth,Displayable1.screenHeight);
			// copy border, so it's clean
			Displayable1.backGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			// These y positions must match the two drawButton calls in drawBackdrop. Text is
			// centred in the valueWidth box: screenWidth 176, valueWidth 40 and a text 20 wide
			// give x = 176-2-20-10 = 144.
			int upperButtonY=Displayable1.screenHeight-15-font.height*2;
			int lowerButtonY=Displayable1.screenHeight-9-font.height;
			font.drawText(Displayable1.backGraphics,Displayable1.screenWidth-2-valueWidth/2-font.stringWidth(line2)/2,upperButtonY+2, line2);
			font.drawText(Displayable1.backGraphics,Displayable1.screenWidth-2-valueWidth/2-font.stringWidth(line3)/2,lowerButtonY+2, line3);

			font.drawText(Displayable1.backGraphics, 4, 4, line1);
			// invert the header
			hxshared.invertArea(2+1,1+2, menuWidth-3-2, font.height+2, Displayable1.backBuffer, Displayable1.backGraphics);
		}
	}

	/** appends all menuitems to the background image */
	public static final void paintMenu(){
		synchronized(Common.drawLock){
			// clear inside
			Displayable1.backGraphics.setClip(0, 0, Displayable1.screenWidth,Displayable1.screenHeight);
			Displayable1.backGraphics.setGrayScale(0xff);
			Displayable1.backGraphics.fillRect(4, font.height+6, menuWidth-5-2, Displayable1.screenHeight-11-font.height);
			Displayable1.backGraphics.fillRect(4, Displayable1.screenHeight-5, menuWidth-8, 1);
			Displayable1.backGraphics.fillRect(4, Displayable1.screenHeight-4, menuWidth-9, 1);
			for (int i=0;i<visibleRows;i++){
				if (i+scrollOffset<menuItems.length){
					// Row i sits at y = 8+font.height+i*(font.height+1). With font.height 10, rows
					// are at 18, 29, 40 and so on. drawColorSwatches and the arrows use the same
					// formula.
					font.drawText(Displayable1.backGraphics,4+2,8+font.height+i*(font.height+1),menuItems[i+scrollOffset]);
				}
			}
			// scroll arrows
			if (scrollOffset>0){
				font.drawBytes(Displayable1.backGraphics,menuWidth-4-6,8+font.height,upArrow,0,1,false,false);
			}
			if (scrollOffset+visibleRows<menuItems.length){
				// The down arrow sits on the last visible row and is drawn only when items remain
				// below it.
				font.drawBytes(Displayable1.backGraphics,menuWidth-4-6,8+font.height+(font.height+1)*(visibleRows-1),downArrow,0,1,false,false);
			}
		}
		refreshSelection();
		Common.flushScreen();
		// The access message is shown once per denial. messageDeadline makes handleInput repaint
		// the menu 3000 ms later.
		if (Displayable1.accessDenied){
			Displayable1.accessDenied=false;
			messageDeadline=System.currentTimeMillis()+3000;
			Common.showTip("ACCESS DENIED");
		}
	}

	/** sets the selected menu item, in interface and stored in "selectedrow" variable */
	public static final void selectRow(int select){
		// refreshSelection runs once for the old row and once for the new one, so both rows are
		// repainted.
		refreshSelection();
		selectedRow=select;
		refreshSelection();
		// The highlighted area spans three rows: the one above the selection, the selection
		// itself, and the one below.
		Common.repaintArea(4, 7+font.height+(font.height+1)*(selectedRow-1),menuWidth-5-2, (font.height+1)*3);
	}

	/** sets up the vars for a new menu */
	private static final void openMenu(int menuStage,String[] newItems,int newSelect){
		// Waits for the page loader before the menu state is changed.
		Displayable1.pageLoader.waitIdle();
		Displayable1.state=3;
		Displayable1.stage=menuStage;
		menuItems=newItems;
		selectedRow=newSelect;
		scrollOffset=0;
		// Shifts the selection into view by scrolling instead of selecting past the last visible
		// row. Example: visibleRows 6, newSelect 8 gives selectedRow 5, scrollOffset 3.
		// scrollOffset is not clamped, so newSelect must be below the item count.
		while (selectedRow>=visibleRows){
			selectedRow--;
			scrollOffset++;
		}
	}

	/** changes the text for a single menu item */
	public static final void setItemText(int index, String newText){
		refreshSelection();
		menuItems[index]=newText;
		paintMenu();
	}

	/** returns the setting, inverted when strings[118] has an 'n' at itemIndex */
	private static final boolean effectiveFlag(boolean setting,int itemIndex){
		// == binds tighter than ^, so this is setting ^ (charAt(itemIndex)=='n'): an 'n' at that
		// position inverts the setting shown in the label. strings[118] must be at least
		// itemIndex+1 characters long; the callers use indexes 0 to 9.
		return setting^Common.strings[118].charAt(itemIndex)=='n';
	}

	/** displays the settings menu
	 * @param select item that will be selected at opening */
	public static final void showSettingsMenu(int select)
	{
		Displayable1.pageLoader.waitIdle();
		Displayable1.state=3;
		Displayable1.eventLock.signal();
		Common.prepareMenu();
		TMenu.openMenu(0,new String[]{Common.strings[124],Common.strings[1],Common.strings[2],
				Common.strings[3],Common.strings[4],Common.strings[5]},select);
		drawBackdrop();
		drawFrame(Common.strings[6],Common.strings[7],Common.strings[8]);
		paintMenu();
	}
	
	private static final String lightLabel(){
		if (TLightController.forDevice(MIDlet1.device).hasLevels()){
			return Common.strings[16]+Displayable1.lightLevel*10;
		}
		if (Displayable1.lightLevel>0){
			return Common.strings[16]+Common.strings[9].substring(1);
		}
		return Common.strings[16]+Common.strings[10].substring(1);
	}

	/** shows the display settings menu
	 * @param select item that will be selected at opening */
	public static final void showDisplayMenu(int select){
		Common.prepareMenu();
		// Display menu layout: items 0 to 4 are fixed, then an optional light item, then
		// light off, alarm and back. With the light item: 5, 6, 7, 8 and itemCount 9. Without: 5,
		// 6, 7 and itemCount 8.
		int nextIndex=5;
		// add light item if the device supports it
		if (TLightController.forDevice(MIDlet1.device).hasLight()){
			lightItem=(byte)nextIndex;
			nextIndex++;
		} else {
			// 0x7f is never a valid index in this menu, so the lightItem comparison in
			// handleInput cannot match.
			lightItem=0x7f;
		}
		lightOffItem=(byte)nextIndex;
		alarmItem=(byte)(nextIndex+1);
		lastItem=(byte)(nextIndex+2);
		itemCount=(byte)(nextIndex+3);
		String[] items=new String[itemCount];
		// build static labels
		items[0]=Common.strings[12];
		items[1]=Common.strings[13];
		items[2]=Common.strings[15];
		items[3]=Common.strings[14];
		// slideshow delays
		items[4]=Common.strings[83];
		// build dynamic labels
		if (TLightController.forDevice(MIDlet1.device).hasLight()){
			items[lightItem]=lightLabel();
		}
		// light off
		if (Displayable1.lightOffMinutes!=0){
			items[lightOffItem]=Common.strings[17]+Displayable1.lightOffMinutes;
		} else {
			items[lightOffItem]=Common.strings[17]+Common.strings[89];
		}
		if (Displayable1.alarmMinutes!=0){
			items[alarmItem]=Common.strings[18]+Displayable1.alarmMinutes;
		} else {
			items[alarmItem]=Common.strings[18]+Common.strings[89];
		}
		// last item
		items[lastItem]=Common.strings[4];
		TMenu.openMenu(2,items,select);
		drawFrame(Common.strings[26],Common.strings[7],Common.strings[8]);
		paintMenu();
	}

	/** shows the menu with different slideshow intervals
	 * @param select item that will be selected at opening */
	public static final void showDelayMenu(int select){
		Common.prepareMenu();
		String[] texts=new String[5];
		for (int i=0;i<3;i++){
			texts[i]=Common.strings[80]+(i+1)+Common.strings[81]+Displayable1.slideshowDelays[i];
		}
		texts[3]=Common.animationLabel();		
		texts[4]=Common.strings[4];
		TMenu.openMenu(8,texts,select);
		drawFrame(Common.strings[82],Common.strings[7],Common.strings[8]);
		paintMenu();
	}

	/** shows the menu with manual bookmarks
	 * @param select item that will be selected at opening */
	public static final void showBookmarkMenu(int select)
	{
		// Bookmark menu layout: 0 and 1 are actions, 2 and 13 are separators, 3 to 12 are the ten
		// bookmark slots, 14 goes to the last page and 15 is back. handleInput stages 3 and 4 use
		// these indexes.
		String[] texts=new String[16];
		texts[0]=Common.strings[19];
		texts[1]=Common.strings[20];
		texts[2]="-----------";
		for (int i=0;i<10;i++){
			if (Displayable1.bookmarkNames[i]!=null){
				// Positions are shown as 1-based pages of 128 units. Example: position 384 shows
				// as [4].
				String bookmarkText="["+(Displayable1.bookmarkPositions[i]/128+1)+"] "+Displayable1.bookmarkNames[i];
				int maxWidth=menuWidth-5-5;
				int letterCount=bookmarkText.length();
				if (font.stringWidth(bookmarkText)>maxWidth){
					// chop off too long descriptions
					while (font.stringWidth(bookmarkText.substring(0,letterCount))>maxWidth){
						letterCount--;
					}
					bookmarkText=bookmarkText.substring(0,letterCount);
					letterCount++;
				}
				texts[i+3]=bookmarkText;
			} else {
				texts[i+3]=Common.strings[21]+(i+1);
			}
		}
		texts[13]="-----------";
		texts[14]=Common.strings[22];
		texts[15]=Common.strings[4];
		TMenu.openMenu(3,texts,select);
		drawFrame(Common.strings[23],Common.strings[24],Common.strings[25]);
		paintMenu();
	}

	/** shows menu with which the user can save the bookmark or choose "back"
	 * @param inGame if true, empty canvas will be pre-drawn */
	public static final void showMainMenu(boolean inGame){
		if (inGame){
			Displayable1.pageLoader.waitIdle();
			Displayable1.state=3;
			Displayable1.eventLock.signal();
			drawBackdrop();
		}
		Common.prepareMenu();
		// openedFromSettings records whether the menu was opened from the settings menu rather than
		// while reading. enterMenu and exitMenu branch on it.
		Displayable1.openedFromSettings=!inGame;
		showBookmarkMenu(0);
	}


	/** displays the option toggles menu */
	public static final void showOptionsMenu(){
		Common.prepareMenu();
		TMenu.openMenu(5,new String[]{
				Common.toggleLabel(Common.strings[36],effectiveFlag(Displayable1.joinLines,2)),Common.toggleLabel(Common.strings[37],effectiveFlag(Displayable1.collapseSpaces,3)),
				Common.toggleLabel(Common.strings[38],effectiveFlag(Displayable1.joinHyphens,4)),Common.toggleLabel(Common.strings[39],effectiveFlag(Displayable1.hyphenate,5)),
				Common.toggleLabel(Common.strings[40],effectiveFlag(Displayable1.justify,6)),Common.strings[41]+Displayable1.lineSpacing,
				Common.toggleLabel(Common.strings[42],effectiveFlag(Displayable1.sentenceBreaks,7)),Common.toggleLabel(Common.strings[133],Displayable1.rightAlign),
				Common.strings[4]
			},0);
		drawFrame(Common.strings[43],Common.strings[7],Common.strings[8]);
		paintMenu();
	}




	/** displays the status-display menu and switches displayable
	 * @param select menu-item to be selected when the menu is opened */
	public static final void showStatusMenu(int select){
		Common.prepareMenu();
		// Status menu layout: items 0 to 6 are fixed. With extended menus, items 7 to 10 are the
		// colour entries and back is 11. Without them, back is 7. drawColorSwatches and
		// handleInput stage 6 depend on these indexes.
		int menuBase=7;
		if (Common.extendedMenus){
			menuBase+=4;
			exitItem=(byte)menuBase;
			menuBase++;
		} else {
			exitItem=(byte)menuBase;
			menuBase++;
		}
		String[] items=new String[menuBase];
		items[0]=Common.toggleLabel(Common.strings[44],effectiveFlag(Displayable1.showScrollBar,8));
		items[1]=TStatusBar.label();
		// left border toggle
		items[2]=Common.toggleLabel(Common.strings[46]+hxshared.toText(checkGlyph,0,1),Displayable1.hasLeftBorder);
		// top border toggle
		items[3]=Common.toggleLabel(Common.strings[46]+hxshared.toText(downArrow,0,1),Displayable1.hasTopBorder);
		// reverse colours toggle
		items[4]=Common.toggleLabel(Common.strings[47],effectiveFlag(Displayable1.reverseColors,9));
		items[5]=Common.strings[125]+(Displayable1.lastOrientation*90);
		items[6]=Common.toggleLabel(Common.strings[134],Displayable1.rotationEnabled);
		if (Common.extendedMenus){
			items[7]=Common.strings[121];
			items[8]=Common.strings[122];
			items[9]=Common.strings[126];
			items[10]=Common.strings[132];
		}
		items[exitItem]=Common.strings[4];
		TMenu.openMenu(6,items,select);
		// will draw header of menu
		drawFrame(Common.strings[48],Common.strings[7],Common.strings[8]);
		paintMenu();
	}

	/** displays the font menu */
	public static final void showFontMenu(){
		Common.prepareMenu();
		// Font menu layout: 3 header rows, then one row per font, then back. So font i is at row
		// i+3, and back is at fontCount+3.
		String[] items=new String[TFontManager.fontCount+1+3];
		items[0]=Common.toggleLabel(Common.strings[99],effectiveFlag(Displayable1.fontStyle!=0,0));
		items[1]=Common.toggleLabel(Common.strings[108],effectiveFlag(!Displayable1.smoothFont,1));
		items[2]="-----------";
		int selectedIndex=0;
		// fill menu with fontnames, selecting font in use
		for (int i=0;i<TFontManager.fontCount;i++){
			// The displayed name is the part after the last backslash and before the first dot.
			// Example: fonts\serif.fnt shows as serif.
			int pos=TFontManager.fontNames[i].indexOf(".",0);
			if (pos<0) pos=TFontManager.fontNames[i].length();
			int pos2=TFontManager.fontNames[i].lastIndexOf('\\');
			if (pos2<0) pos2=0; else pos2++;
			items[i+3]=TFontManager.fontNames[i].substring(pos2, pos);
			// If no font id matches fontId, the selection stays on row 0.
			if (TFontManager.fontIds[i]==Displayable1.fontId) selectedIndex=i+3;
		}
		items[TFontManager.fontCount+3]=Common.strings[4];
		lastFontItem=TFontManager.fontCount+3;
		TMenu.openMenu(4,items,selectedIndex);
		drawFrame(Common.strings[49],Common.strings[7],Common.strings[8]);
		paintMenu();
	}

	/** shows a choice of character sizes */
	public static final void showFontSizeMenu(){
		Common.prepareMenu();
		TMenu.openMenu(7,new String[]{Common.strings[94],
							Common.strings[95],
							Common.strings[96],
							Common.strings[97],
							Common.strings[4]},Displayable1.fontSize);
		drawFrame(Common.strings[27],Common.strings[7],Common.strings[8]);
		paintMenu();
	}

	/** returns true if preparation went ok */
	public static final boolean prepareFont(){
		Displayable1.setOrientation(Displayable1.lastOrientation,false);
		Common.prepareMenu();
		TMyFont lastFont=null;
		backgroundImage=null;
		menuGraphics=null;
		// determine text and page colors
		int textColor;
		int backgroundColor;
		if (!Displayable1.reverseColors){
			textColor=hxshared.colors[Displayable1.textColorIndex];
			backgroundColor=hxshared.colors[Displayable1.backgroundColorIndex];
		} else {
			textColor=hxshared.colors[Displayable1.backgroundColorIndex];
			backgroundColor=hxshared.colors[Displayable1.textColorIndex];
		}
		// only load font-data if the font's set changed
		if (Displayable1.fontId!=Displayable1.pageLoader.settings.fontId
				|| Displayable1.fontSize!=Displayable1.pageLoader.settings.fontSize
				|| Displayable1.fontStyle!=Displayable1.pageLoader.settings.fontStyle
				|| Displayable1.reverseColors!=Displayable1.pageLoader.settings.reverseColors
				|| Displayable1.smoothFont!=Displayable1.pageLoader.settings.smoothFont
				|| (Displayable1.pageLoader.settings.loadState==0
					&& ((Displayable1.pageLoader.settings.textColor!=textColor)
						|| (Displayable1.pageLoader.settings.background!=backgroundColor)))){
			Common.showTip(Common.strings[50]);
			Displayable1.pageLoader.release();
			lastFont=TFontManager.createFont(TFontManager.findIndex(Displayable1.fontId),Displayable1.fontStyle,Displayable1.fontSize);
			Displayable1.settingsChanged=true;
		}
		// settingsChanged can also be set by menu toggles without a font change; in that case
		// lastFont is still null here. Any exception from setFont is swallowed, so bookmarks are
		// still saved.
		if (Displayable1.settingsChanged){
			// will refresh image
			try {
				Displayable1.pageLoader.setFont(lastFont);
			} catch (Exception e){
			}
			Displayable1.saveBookmarks();
		}
		Common.setBusy(false);
		// With no book open, the file open menu is shown instead and false is returned, so callers
		// skip switching to state 11.
		if (Displayable1.bookFile==null){
			// show file open menu
			Displayable1.openBook("");
			return false;
		}
		return true;
	}






	/** true once the input form is gone and the canvas is shown again */
	public static final boolean isTransitionDone(){
		return MIDlet1.canvas.isShown();
	}

	/**
	 * Opened from the settings menu, that menu opens again with item 2 selected. Otherwise the font is
	 * prepared and reading resumes in state 11.
	 */
	public static final void enterMenu(){
		// main menu
		if (Displayable1.openedFromSettings){
			// goes to menu's
			showSettingsMenu(2);
			return;
		}
		if (!TMenu.prepareFont()){
			return;
		}
		Displayable1.setOrientation(Displayable1.lastOrientation, false);
		Displayable1.state=11;
		Displayable1.stage=0;
		Displayable1.eventLock.signal();
	}
	/**
	 * Opened from the settings menu, only a repaint in state 3 happens. Otherwise this matches enterMenu,
	 * but the orientation is left unchanged.
	 */
	public static final void exitMenu(){
		if (Displayable1.openedFromSettings){
			Displayable1.state=3;
			MIDlet1.canvas.repaint();
			return;
		}
		if (!TMenu.prepareFont()){
			return;
		}
		Displayable1.state=11;
		Displayable1.stage=0;
		Displayable1.eventLock.signal();
	}
	public static final void drawButton(Graphics offscreen,int yPos)
	{
		offscreen.setClip(0,0,Displayable1.screenWidth,Displayable1.screenHeight);
		// fill box with white
		offscreen.setGrayScale(0xff);
		offscreen.fillRect(Displayable1.screenWidth-1-valueWidth, yPos+1, valueWidth-3, font.height+1);
		// draw box
		offscreen.setGrayScale(0);
		offscreen.drawRect(Displayable1.screenWidth-2-valueWidth, yPos, valueWidth-2, font.height+2);
		offscreen.drawLine(Displayable1.screenWidth-1-valueWidth,yPos+3+font.height, Displayable1.screenWidth-6,yPos+3+font.height);
		offscreen.drawLine(Displayable1.screenWidth-3, yPos, Displayable1.screenWidth-3, yPos+font.height);
		offscreen.drawLine(Displayable1.screenWidth-5, yPos+1+font.height, Displayable1.screenWidth-5, yPos+1+font.height);
	}
	/** displays a few blocks of color in the menu */
	private static final void drawColorSwatches(){
		if (Common.extendedMenus && Displayable1.stage==6){
			for (int i=0;i<visibleRows;i++){
				if (i+scrollOffset<menuItems.length){
					int itemColor=0;
					boolean drawBox=false;
					// Rows 7 to 10 are the colour items of the extended status menu. Each gets a
					// swatch of its current colour.
					if (i+scrollOffset==7){
						itemColor=hxshared.colors[Displayable1.textColorIndex];
						drawBox=true;
					}
					if (i+scrollOffset==8){
						itemColor=hxshared.colors[Displayable1.backgroundColorIndex];
						drawBox=true;
					}
					if (i+scrollOffset==9){
						itemColor=hxshared.colors[Displayable1.stripeColorIndex];
						drawBox=true;
					}
					if (i+scrollOffset==10){
						itemColor=hxshared.colors[Displayable1.borderColorIndex];
						drawBox=true;
					}
					if (drawBox){
						Displayable1.backGraphics.setClip(0, 0, Displayable1.screenWidth,Displayable1.screenHeight);
						int boxXPos=menuWidth-6-font.height;
						int boxYPos=8+font.height+i*(font.height+1)-1;
						Displayable1.backGraphics.setColor(itemColor);
						Displayable1.backGraphics.fillRect(boxXPos, boxYPos, font.height+1, font.height+1);
						// border
						Displayable1.backGraphics.setGrayScale(0);
						Displayable1.backGraphics.drawRect(boxXPos-1, boxYPos-1, font.height+2, font.height+2);
					}
				}
			}
		}
	}
	/** appends the current selection to the background image and draws that to screen */
	public static final void refreshSelection()
	{
		synchronized(Common.drawLock){
			hxshared.invertArea(3+1,7+font.height+(font.height+1)*selectedRow,menuWidth-5-2, (font.height+1),Displayable1.backBuffer,Displayable1.backGraphics);
			// fix bottom line if changed selection
			if (selectedRow==visibleRows-1){
				Displayable1.backGraphics.setClip(0,0,Displayable1.screenWidth,Displayable1.screenHeight);
				Displayable1.backGraphics.setGrayScale(0);
				Displayable1.backGraphics.drawLine(menuWidth-2-2, Displayable1.screenHeight-5, menuWidth-2-2, Displayable1.screenHeight-5);
			}
		}
		drawColorSwatches();
	}










	private static final boolean canUseColors(){
		// Colour options are only accepted for fontId 5 to 8. Otherwise a message is shown for
		// 2000 ms and the state becomes 20.
		if (Displayable1.fontId>=5 && Displayable1.fontId<=8) return true;
		Common.showTip(Common.strings[123]);
		Displayable1.pendingTransitionTime=System.currentTimeMillis()+2000;
		Displayable1.state=20;
		return false;
	}










	public static final void handleInput(){
		// A messageDeadline of 0 means no message is pending.
		if (messageDeadline!=0 && messageDeadline<System.currentTimeMillis()){
			messageDeadline=0;
			paintMenu();
		}
		switch (Displayable1.pendingAction){
			case 3: {
				if (selectedRow<visibleRows-1) {
					if (selectedRow+scrollOffset<menuItems.length-1) selectRow(selectedRow+1); else {
						scrollOffset=0;
						selectedRow=0;
						// refresh entire screen
						TMenu.paintMenu();
					}
				} else {
					// Paging forward moves scrollOffset one step, then up to visibleRows-1 more
					// while it stays below length-visibleRows, lowering selectedRow by the same
					// amount. The absolute index always advances by exactly one. Example: 16
					// items, 6 rows, offset 0, row 5 gives offset 6, row 0, which is item 6.
					if (scrollOffset+selectedRow<menuItems.length-1){
						scrollOffset++;
						for (int i=0;i<visibleRows-1;i++){
							if (scrollOffset<menuItems.length-visibleRows){
								scrollOffset++;
								selectedRow--;
							} else {
								break;
							}
						}
						// refresh entire screen
						TMenu.paintMenu();
					} else {
						scrollOffset=0;
						selectedRow=0;
						// refresh entire screen
						TMenu.paintMenu();
					}
				}
				Displayable1.pendingAction=0;
				break;
			}
			case 1: {
				if (selectedRow>0) selectRow(selectedRow-1); else {
					// Paging back mirrors paging down. Example: offset 6, row 0, 6 rows gives
					// offset 0, row 5, which is item 5, one above item 6.
					if (scrollOffset>0){
						scrollOffset--;
						for (int i=0;i<visibleRows-1;i++){
							if (scrollOffset>0){
								scrollOffset--;
								selectedRow++;
							} else {
								break;
							}
						}
						// refresh entire screen
						TMenu.paintMenu();
					} else {
						// At the very top the selection wraps to the last item, clamped for short
						// lists. Example: 5 items, 6 rows gives offset 0, row 4.
						scrollOffset=menuItems.length-visibleRows;
						if (scrollOffset<0) scrollOffset=0;
						selectedRow=visibleRows-1;
						if (selectedRow>menuItems.length-1) selectedRow=menuItems.length-1;
						// refresh entire screen
						TMenu.paintMenu();
					}
				}
				Displayable1.pendingAction=0;
				break;
			}
			case 2:
			case 5: {
				// confirm; round1
				switch (Displayable1.stage){
					case 0:{
						// These cases follow the item order built in showSettingsMenu.
						switch (scrollOffset+selectedRow) {
							case 0: {
								Displayable1.openBook("resource2:res/book");
								break;
							}
							case 1: {
								TMenu.showDisplayMenu(0);
								break;
							}
							case 2: {
								TMenu.showMainMenu(false);
								break;
							}
							case 3: {
								TMenu.prepareFont();
								Displayable1.openBook("resource:res/rmhelp.txt");
								break;
							}
							case 4: {
								if (!TMenu.prepareFont()){
									break;
								}
								Displayable1.state=11;
								Displayable1.stage=0;
								Displayable1.eventLock.signal();
								break;
							}
							case 5: {
								MIDlet1.quit();
								break;
							}
						} break;
					}
					case 2: {
						// display settings
						byte index=(byte)(scrollOffset+selectedRow);
						switch (scrollOffset+selectedRow) {
							case 0: {
								// font menu
								showFontMenu();
								break;
							}
							case 1: {
								showOptionsMenu();
								break;
							}
							case 2: {
								showStatusMenu(0);
								break;
							}
							case 3: {
								// font size
								showFontSizeMenu();
								break;
							}
							case 4: {
								// slideshow durations
								showDelayMenu(0);
								break;
							}
							default:{
								if (index==lightItem){
									// light levels
									Displayable1.lightLevel++;
									// The light level cycles 0 to 10, or only 0 and 1 when the
									// device has no light levels.
									if (Displayable1.lightLevel>10) Displayable1.lightLevel=0;
									if (!TLightController.forDevice(MIDlet1.device).hasLevels() && Displayable1.lightLevel>1) Displayable1.lightLevel=0;
									setItemText(lightItem,lightLabel());
									Common.resetAutoHide(Displayable1.lightLevel);
									break;
								}
								if (index==lightOffItem){
									// light off
									Displayable1.lightOffMinutes+=5;
									if (Displayable1.lightOffMinutes>20) Displayable1.lightOffMinutes=0;
									if (Displayable1.lightOffMinutes!=0) setItemText(lightOffItem,Common.strings[17]+Displayable1.lightOffMinutes);
									else setItemText(lightOffItem,Common.strings[17]+Common.strings[89]);
									break;
								}
								if (index==alarmItem){
									// alarm
									Displayable1.startTime=System.currentTimeMillis();
									// The alarm cycles 0 to 60 in steps of 10. startTime is reset
									// on every change.
									Displayable1.alarmMinutes+=10;
									if (Displayable1.alarmMinutes>60) Displayable1.alarmMinutes=0;
									if (Displayable1.alarmMinutes!=0) setItemText(alarmItem,Common.strings[18]+Displayable1.alarmMinutes);
									else setItemText(alarmItem,Common.strings[18]+Common.strings[89]);
									break;
								}
								if (index==lastItem) showSettingsMenu(1);
								break;
							}
						} break;
					}
					case 3: {
						// book pop-up, includes bookmarks
						int index=scrollOffset+selectedRow;
						if (index==0){
							// The current target is offered as a 1-based page number,
							// pageTarget/128+1.
							TInputForm.show(Common.strings[55],2,String.valueOf(Displayable1.pageTarget/128+1),(byte)0);
						} else if (index==1){
							TInputForm.show(Common.strings[56],0,Displayable1.searchText,(byte)4);
						} else if (index>=3 && index<13){
							TInputForm.show("BOOKMARK:",0,Displayable1.readPageText(),(byte)8);
						} else if (index==14){
							Displayable1.goToLastPage();
						}
						if (index==15){
							// settings
							showSettingsMenu(2);
							break;
						}
						break;
					}
					case 4:{
						// menu index at which the font-entry is (+other entries above)
						switch (scrollOffset+selectedRow){
							case 0:{
								if (Displayable1.fontStyle!=0){
									Displayable1.fontStyle=0;
								} else {
									Displayable1.fontStyle=1;
								}
								setItemText(0, Common.toggleLabel(Common.strings[99],effectiveFlag(Displayable1.fontStyle!=0,0)));
								Displayable1.settingsChanged=true;
								break;
							}
							case 1:{
								Displayable1.smoothFont=!Displayable1.smoothFont;
								setItemText(1, Common.toggleLabel(Common.strings[108],effectiveFlag(!Displayable1.smoothFont,1)));
								Displayable1.settingsChanged=true;
								break;
							}
							case 2:break;
							default:{
								if (scrollOffset+selectedRow==lastFontItem){
									showDisplayMenu(0);
									break;
								} else {
									Displayable1.fontId=TFontManager.fontIds[scrollOffset+selectedRow-3];
									// Rows are offset by the 3 header rows. reverseColors is forced
									// off when the new font does not support it, and is never
									// turned on here.
									Displayable1.reverseColors&=TFontManager.reverseAllowed[scrollOffset+selectedRow-3];
									showDisplayMenu(0);
								}
								break;
							}
						}
						break;
					}
					case 5:{
						switch (scrollOffset+selectedRow) {
							case 0: {
								Displayable1.joinLines=!Displayable1.joinLines;
								setItemText(0, Common.toggleLabel(Common.strings[36],effectiveFlag(Displayable1.joinLines,2)));
								Displayable1.settingsChanged=true;
								break;
							}
							case 1: {
								Displayable1.collapseSpaces=!Displayable1.collapseSpaces;
								setItemText(1, Common.toggleLabel(Common.strings[37],effectiveFlag(Displayable1.collapseSpaces,3)));
								Displayable1.settingsChanged=true;
								break;
							}
							case 2: {
								Displayable1.joinHyphens=!Displayable1.joinHyphens;
								setItemText(2, Common.toggleLabel(Common.strings[38],effectiveFlag(Displayable1.joinHyphens,4)));
								Displayable1.settingsChanged=true;
								break;
							}
							case 3: {
								Displayable1.hyphenate=!Displayable1.hyphenate;
								setItemText(3, Common.toggleLabel(Common.strings[39],effectiveFlag(Displayable1.hyphenate,5)));
								Displayable1.settingsChanged=true;
								break;
							}
							case 4: {
								Displayable1.justify=!Displayable1.justify;
								setItemText(4, Common.toggleLabel(Common.strings[40],effectiveFlag(Displayable1.justify,6)));
								Displayable1.settingsChanged=true;
								break;
							}
							case 5: {
								Displayable1.lineSpacing++;
								// Line spacing cycles -2 to 3.
								if (Displayable1.lineSpacing>3) Displayable1.lineSpacing=-2;
								setItemText(5, Common.strings[41]+Displayable1.lineSpacing);
								Displayable1.settingsChanged=true;
								break;
							}
							case 6: {
								Displayable1.sentenceBreaks=!Displayable1.sentenceBreaks;
								setItemText(6, Common.toggleLabel(Common.strings[42],effectiveFlag(Displayable1.sentenceBreaks,7)));
								Displayable1.settingsChanged=true;
								break;
							}
							case 7: {
								Displayable1.rightAlign=!Displayable1.rightAlign;
								setItemText(7, Common.toggleLabel(Common.strings[133],Displayable1.rightAlign));
								Displayable1.settingsChanged=true;
								break;
							}
							case 8: {
								TMenu.showDisplayMenu(1);
								break;
							}
						} break;
					}
					case 6:{
						if (scrollOffset+selectedRow==exitItem){
							TMenu.showDisplayMenu(2);
							break;
						}
						switch (scrollOffset+selectedRow) {
							case 0:{
								Displayable1.showScrollBar=!Displayable1.showScrollBar;
								setItemText(0, Common.toggleLabel(Common.strings[44],effectiveFlag(Displayable1.showScrollBar,8)));
								Displayable1.settingsChanged=true;
								break;
							}
							case 1:{
								Displayable1.statusBarPosition++;
								if (Displayable1.statusBarPosition>2) Displayable1.statusBarPosition=0;
								setItemText(1, TStatusBar.label());
								Displayable1.settingsChanged=true;
								break;
							}
							case 2:{
								Displayable1.hasLeftBorder=!Displayable1.hasLeftBorder;
								setItemText(2,Common.toggleLabel(Common.strings[46]+hxshared.toText(checkGlyph,0,1),Displayable1.hasLeftBorder));
								Displayable1.settingsChanged=true;
								break;
							}
							case 3:{
								Displayable1.hasTopBorder=!Displayable1.hasTopBorder;
								setItemText(3,Common.toggleLabel(Common.strings[46]+hxshared.toText(downArrow,0,1),Displayable1.hasTopBorder));
								Displayable1.settingsChanged=true;
								break;
							}
							case 4:{
								if (!TFontManager.reverseAllowed[TFontManager.findIndex(Displayable1.fontId)]){
									// the selected font does not support this option
									Common.showTip(Common.strings[120]);
									Displayable1.pendingTransitionTime=System.currentTimeMillis()+2000;
									Displayable1.state=18;
								} else {
									Displayable1.reverseColors=!Displayable1.reverseColors;
									setItemText(4,Common.toggleLabel(Common.strings[47],effectiveFlag(Displayable1.reverseColors,9)));
									Displayable1.settingsChanged=true;
								}
								break;
							}
							case 5:{
								// Orientation cycles 0 to 3. The label shows it in degrees: 0, 90,
								// 180, 270.
								Displayable1.lastOrientation=(byte)((Displayable1.lastOrientation+1)%4);
								setItemText(5, Common.strings[125]+(Displayable1.lastOrientation*90));
								break;
							}
							case 6:{
								Displayable1.rotationEnabled=!Displayable1.rotationEnabled;
								setItemText(6, Common.toggleLabel(Common.strings[134],Displayable1.rotationEnabled));
								break;
							}
							case 7:{
								if (7==exitItem) break; // item 7 is the exit item without extended menus
								if (canUseColors()){
									Displayable1.textColorIndex+=1;
									// Colour indexes wrap at 16, matching the range used to index
									// hxshared.colors.
									if (Displayable1.textColorIndex>=16) Displayable1.textColorIndex=0;
									// force update colors
									paintMenu();
								}
								break;
							}
							case 8:{
								if (canUseColors()){
									Displayable1.backgroundColorIndex+=1;
									if (Displayable1.backgroundColorIndex>=16) Displayable1.backgroundColorIndex=0;
									// Changing this colour also sets the stripe colour to the same
									// index.
									Displayable1.stripeColorIndex=Displayable1.backgroundColorIndex;
									paintMenu();
								}
								break;
							}
							case 9:{
								if (canUseColors()){
									if (!Displayable1.reverseColors) {
										Displayable1.stripeColorIndex++;
										if (Displayable1.stripeColorIndex>=16) Displayable1.stripeColorIndex=0;
										paintMenu();
										Displayable1.pageLoader.resetBuffers();
									} else {
										Common.showTip(Common.strings[127]);
										Displayable1.pendingTransitionTime=System.currentTimeMillis()+2000;
										Displayable1.state=20;
									}
								}
								break;
							}
							case 10:{
								Displayable1.borderColorIndex++;
								if (Displayable1.borderColorIndex>=16) Displayable1.borderColorIndex=0;
								paintMenu();
								break;
							}
						} break;
					}
					case 7: {
						// font sizes
						if (scrollOffset+selectedRow<4){
							// Rows 0 to 3 are sizes and row 4 is back. Both return to the display
							// menu with its font size item selected.
							Displayable1.fontSize=(byte)(scrollOffset+selectedRow);
							Displayable1.settingsChanged=true;
						}
						showDisplayMenu(3);
						break;
					}
					case 8:{
						int index=scrollOffset+selectedRow;
						if (index<3){
							// change slideshow durations
							Displayable1.slideshowDelays[index]+=100;
							// Delays step by 100 from 100 up to 3000, then wrap back to 100.
							if (Displayable1.slideshowDelays[index]>3000) Displayable1.slideshowDelays[index]=100;
							setItemText(index, Common.strings[80]+(index+1)+Common.strings[81]+Displayable1.slideshowDelays[index]);
						} else if (index==3){
							Displayable1.slideshowAnimation++;
							if (Displayable1.slideshowAnimation>2) Displayable1.slideshowAnimation=0;
							setItemText(3,Common.animationLabel());
						} else {
							showDisplayMenu(4);
						}
						break;
					}
				}
				break;
			}
			case 4: {
				switch (Displayable1.stage){
					case 0: {
						if (!TMenu.prepareFont()){
							break;
						}
						Displayable1.state=11;
						Displayable1.stage=0;
						Displayable1.eventLock.signal();
						break;
					}
					case 3:{
						if (confirmPending){
							enterMenu();
							break;
						}
						// Back on a bookmark slot or on the last-page item jumps there instead of
						// leaving through enterMenu.
						if (scrollOffset+selectedRow>=3 && scrollOffset+selectedRow<13){
							// go to bookmark
							if (!TMenu.prepareFont()){
								break;
							}
							Displayable1.goToBookmark(scrollOffset+selectedRow-3);
							break;
						} else if (scrollOffset+selectedRow==14){
							// go to last page
							if (!TMenu.prepareFont()){
								break;
							}
							Displayable1.goToLastPage();
							break;
						}
						enterMenu();
						break;
					}
					case 2: {
						showSettingsMenu(1);
						break;
					}
					case 4:{
						showDisplayMenu(0);
						break;
					}
					case 5:{
						showDisplayMenu(1);
						break;
					}
					case 6:{
						showDisplayMenu(2);
						break;
					}
					case 7:{
						showDisplayMenu(3);
						break;
					}
					case 8: {
						showDisplayMenu(4);
						break;
					}
				}
			}
		}
		// Cleared after every action, including confirm and back, which do not clear it
		// themselves.
		Displayable1.pendingAction=0;
		Common.endInput();
	}
}
