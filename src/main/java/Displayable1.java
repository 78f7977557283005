import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that draws the book into backBuffer from a render thread (run) driven by state and stage.
 * Key callbacks mostly record pendingAction or change state and then signal eventLock.
 */
public class Displayable1 extends Canvas implements CommandListener, Runnable {

        private long startupScreenTime; //time at which the startup screen was shown, 0 once it is gone
        public static String bookPath = ""; //media path
        public static TMyFile bookFile=null; //stream to read book
        public static TMyFile stateFile=null; //stream to read and write book postion
        /**
         * Positions are offsets into bookFile (readPageText seeks to pagePosition). Page numbers
         * are blocks of 128 of them.
         */
        public static int pagePosition; //current position displayed
        public static int pageTarget; //next target position to display
        public static int maxPagePosition;  //position in book that had been reached in the past
        /**
         * Always 10 bookmarks, indices 0..9; the state file layout is fixed at 10.
         */
        public static int[] bookmarkPositions=new int[10];
        public static String[] bookmarkNames=new String[10];

        //display properties
        public static int screenWidth;
        public static int screenHeight;
        public static Image backBuffer;
        public static Graphics backGraphics;
        public static TPageLoader pageLoader=null;

        /**
         * 0 none, 1 up, 2 select, 3 down, 4 cancel, 5 statistics, 7 go to page, 8 special action.
         */
        public static byte pendingAction=0; //action desired by user but not performed yet
        private int scrollSpeed=0; //current keyboard repeat rate
        /**
         * Kept 500 ms ahead of the last scroll key.
         */
        private long lastInputTime=System.currentTimeMillis();

        private boolean scrollRequested; //user wants page to scroll
        private boolean redrawNeeded=true;
        private static boolean stopRequested=false; //ask render thread to terminate

        /**
         * Held where state is checked and changed between threads: search handling in keyPressed,
         * openBook, and the render loop's read of state.
         */
        private static Integer lockObject= new Integer(0); //object used for synchronisation

        //system
        public static int state;
        // 0=standard reading
        // 1=next page in scrolling
        // 3=menu
        // 4=show startup screen
        // 6=load book
        //10=previous page in scrolling
        //11=refresh
        //12=about box
        //13=search
        //22=secret mode
        public static int stage;
        // 0=request scroll
        // 1=wait for the page loader
        // 2=page loaded
        // 3=slideshow animation
        private int searchShade;
        public static boolean settingsChanged;
        public static boolean openedFromSettings;

        //menuconfig values and temporary values
        public static String searchText; //last search string
        public static int searchResultPage; //page containing last search result
        public static long lastKeyTime=System.currentTimeMillis();
        public static long lastActivityTime=System.currentTimeMillis();
        private long pageStartTime; //reference time for slideshow
        public static long startTime=System.currentTimeMillis();
        public static long pendingTransitionTime=0; //time at which the screen should be refreshed, 0 is no change pending

        public static long slideshowDeadline=0; //time at which next page will be loaded
        public static int slideshowMode=0; //selected slideshow, 0=no slideshow
        public static byte lightOffMinutes;
        public static byte alarmMinutes;
        public static byte lineSpacing; //space added between text lines
        public static boolean justify;
        public static byte fontStyle;
        public static byte fontSize;
        public static int fontId;
        public static byte lightLevel;

        public static boolean joinLines;
        public static boolean collapseSpaces;
        public static boolean joinHyphens;
        public static boolean hyphenate;
        public static boolean showScrollBar;
        public static byte statusBarPosition; //0=hidden, 1=top
        public static boolean reverseColors;
        public static boolean hasLeftBorder;
        public static boolean hasTopBorder;
        public static boolean sentenceBreaks;
        public static boolean smoothFont;
        /**
         * Per-line delays in ms for slideshows 1..3. A page's time is delay times
         * TPageLoader.linesPerPage.
         */
        public static int[] slideshowDelays=new int[3]; //delay per line of each slideshow
        public static byte textColorIndex; //color index in hxshared.colors of the text
        public static byte backgroundColorIndex; //color index in hxshared.colors of the page
        public static byte stripeColorIndex; //color index in hxshared.colors of every second stripe
        public static byte borderColorIndex; //color index in hxshared.colors of the slideshow line
        public static byte slideshowAnimation=0; //slideshow animation, 0=none, 1=pixel scrolling, 2=line by line

        public static boolean rightAlign;
        public static byte lastOrientation=0; //0 and 2 are portrait, 1 and 3 are landscape
        public static byte orientation=0;

        //renderer
        public static boolean rotationEnabled;
        private Thread renderThread =null; //thread running during load and display phases
        private boolean pageReady=false; //true once a book has been loaded

        public static TEvent eventLock=new TEvent();
        public static byte screenSizeClass;
        public static boolean accessDenied=false;
        private boolean fileSystemAvailable;
        private boolean viewportCheckPending=true;
        private static int secretKeyStep;
        private static int lastScrollOffset;


        /**
         * If Common.strings is null or initialize throws, a fatal alert is shown instead of the
         * canvas.
         */
        public Displayable1() {

                //setup render thread
                try {

                        //check that files had been correctly loaded
                        if (Common.strings==null) throw new Exception("Unable to load resources");

                        //do the initialization
                        initialize();

                        //show the render canvas first
                        Display.getDisplay(MIDlet1.instance).setCurrent(this);

                } catch (Exception e) {
                        //show the alert
                        showFatalError(e.toString()+e.getMessage());
                }

        }

        //initialise the display
        private void initialize()  throws Exception{

                // Common.phase is reported in the fatal error message.
                Common.phase=1;

                fileSystemAvailable=TMyMMCFile.isSupported();

                //activate fullscreen
                hxshared.collectGarbage();
                // Full screen is set before getWidth and getHeight so the size read covers the
                // whole canvas.
                setFullScreenMode(true);

                //get size of canvas
                screenWidth=getWidth();
                screenHeight=getHeight();

                // Width under 128 px gives size class 0. Otherwise it is 2 when the LARGEFONT
                // property is set, else 1. The class selects the menu font and widths at startup.
                if (screenWidth>=128) {

                        //use for example large fonts
                        if (hxshared.getProperty("LARGEFONT")!=null) {
                                screenSizeClass=2;
                        } else {
                                screenSizeClass=1;
                        }

                } else {

                        screenSizeClass=0;

                }

                //create the offscreen image and graphics object
                backBuffer=Image.createImage(screenWidth,screenHeight);
                // All drawing goes to backBuffer; paint only copies it, through
                // Common.getScreenImage, to the screen.
                backGraphics=backBuffer.getGraphics();

                //start with the startup screen
                state=4;

                //wake up thread
                eventLock.signal();
                // A new Thread inherits its creator's priority, so the render thread starts at
                // MAX_PRIORITY until setPriority lowers it to normal.
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                renderThread =new Thread(this);
                renderThread.start();
                renderThread.setPriority(Thread.NORM_PRIORITY);
        }

        //a change in postion has been performed, this updates the position in the state file
        private void saveProgress() {

                //if no file is available yet, return
                if (stateFile==null) return;
                // Locked on stateFile so this does not interleave with saveBookmarks or
                // loadBookmarks. The layout is the marker byte at 0, pagePosition at 1, then
                // maxPagePosition. seek(1) skips the marker, and maxPagePosition is written only
                // when the position passes it. Write errors are ignored.
                synchronized(stateFile) {

                        try {

                                //update in file
                                stateFile.seek(1);
                                stateFile.writeInt(pagePosition);

                                if (pagePosition>maxPagePosition) {
                                        maxPagePosition=pagePosition;
                                        stateFile.writeInt(maxPagePosition);
                                }
                        } catch (Exception e) {}

                }
        }

        public void commandAction(Command c, Displayable d) {

                // EXIT quits. OK and BACK end the input form with true and false.
                if (c.getCommandType()==Command.EXIT) {
                        MIDlet1.quit();
                } else if (c.getCommandType()==Command.OK) {
                        TInputForm.complete(true);
                } else if (c.getCommandType()==Command.BACK) {
                        TInputForm.complete(false);
                }
        }

        //some devices call keyRepeated instead of keyPressed
        protected void keyRepeated(int keyCode) {
                // Repeats pass through the same 50 ms filter and the same scroll speed logic as
                // presses.
                keyPressed(keyCode);
        }

        //registers a scroll key and adjusts the scroll speed
        private void registerScrollInput() {

                //update request flag and time
                scrollRequested =true;

                //increase scroll speed while the key is repeated
                if (System.currentTimeMillis()>lastInputTime) {
                        //reset scroll speed
                        scrollSpeed=0;
                } else {
                        //increase speed
                        scrollSpeed+=1+(scrollSpeed/5);
                }

                // lastInputTime is set 500 ms ahead. A scroll key arriving before then raises
                // scrollSpeed through 0,1,2,3,4,5,7,9,11,14. A later key resets it to 0, and so
                // does the render loop once 500 ms pass without input.
                lastInputTime=(System.currentTimeMillis()+500);

        }

        //handles the slideshow keys
        private final void startSlideshow(int slide) {

                //if this slide is already assigned
                if (slideshowMode==slide) {

                        //stop slide show
                        slideshowMode=0;

                        //mode off
                        slideshowDeadline=0;

                        //show tip
                        if (statusBarPosition==0) {
                                // Tips appear only when the status bar is hidden.
                                Common.showTip(Common.strings[28]);
                                // The refresh 1 s later removes the tip.
                                pendingTransitionTime=System.currentTimeMillis()+1000;
                        }

                } else {

                        //activate mode
                        long delay;
                        // Starting from no slideshow needs no carry-over. Switching between
                        // slideshows computes how much of the new page time would remain.
                        if (slideshowMode==0) {

                                //if no slideshow was active
                                delay=0;

                        } else {

                                // A slideshow's page time is its per-line delay times the lines on
                                // a page. slide must be 1 to 3 to index slideshowDelays.
                                int nextScreenDelay=slideshowDelays[slide-1]*TPageLoader.linesPerPage;
                                int currentScreenDelay=slideshowDelays[slideshowMode-1]*TPageLoader.linesPerPage;

                                long timeLeft=slideshowDeadline-System.currentTimeMillis();
                                // A deadline that has already passed counts as no time left.
                                if (timeLeft<0) timeLeft=0;

                                // Keeps the same share of page time left when switching
                                // slideshows. With 1000 ms per page at the old speed, 2000 ms at
                                // the new one and 500 ms left, delay is 2000-500*2000/1000=1000.
                                delay=nextScreenDelay-(timeLeft*nextScreenDelay/currentScreenDelay);
                                if (delay<0) delay=0;

                        }

                        //launch in slide show mode
                        slideshowMode=slide;

                        //the computed delay is not applied, the slideshow restarts from now
                        slideshowDeadline=System.currentTimeMillis();

                        //if enough room
                        if (statusBarPosition==0) {
                                Common.showTip(Common.strings[29]+slide);
                                // The 1 s the tip is shown is added to the first deadline.
                                slideshowDeadline+=1000;
                        }

                }

        }


        /**
         * Maps a direction code (1 up, 2 select, 3 down, 4 cancel, as keyPressed assigns them) to
         * the code for the current screen orientation.
         */
        private final static byte adjustDirection(byte direction,int keyCode,int gameAction) {

                //if the screen is fixed, then return
                if (!rotationEnabled) return direction;

                //if the dont rotate key is used
                if (hxshared.isKey("DONTROTATE",keyCode,gameAction,false)) return direction;

                //compute arrow key direction remapping that will compensate screen rotation
                byte mapped=(byte)((orientation+direction-1)%4+1);

                //if set flip arrow side
                if ((hxshared.getProperty("FLIPSIDEKEYS")!=null)&&((orientation&1)!=0)) {
                        // Only in odd (landscape) orientations with FLIPSIDEKEYS set: 1 and 3
                        // swap, and 2 and 4 swap.
                        if (mapped==1) mapped=3;
                        else if (mapped==3) mapped=1;
                        else if (mapped==2) mapped=4;
                        else if (mapped==4) mapped=2;
                }


                return mapped;

        }

        protected void keyPressed(int keyCode) {

                //get the game action, key code -200 has none
                int gameAction;
                // getGameAction throws IllegalArgumentException for codes that are not valid keys.
                // -200 skips it and gets game action 0.
                if (keyCode!=-200) {
                        gameAction=MIDlet1.canvas.getGameAction(keyCode);
                } else {
                        gameAction=0;
                }

                //do not accept key if last key had been pressed less than 50 milliseconds ago
                if (System.currentTimeMillis()-lastKeyTime<50) return;
                // Presses and repeats closer than 50 ms are dropped. An accepted key also marks
                // user activity.
                lastKeyTime=System.currentTimeMillis();
                lastActivityTime=lastKeyTime;

                //compute key for auto hide
                Common.resetAutoHide(lightLevel);

                //if an animated slide show is active
                if ((slideshowMode!=0)&&(slideshowAnimation!=0)) {
                        //stop slide show
                        slideshowMode=0;
                        //keep no action
                        pendingAction=0;
                        //and return without using key
                        return;
                }

                //support edition mode
                boolean allowLetterShortcuts=(state==3);

                //map the key to an action
                if (hxshared.isKey("UP",keyCode,gameAction,allowLetterShortcuts)) {
                        // UP, DOWN, CANCEL and SELECT become 1, 3, 4 and 2 before rotation
                        // mapping. Only up and down count toward scroll speed.
                        pendingAction=adjustDirection((byte)1,keyCode,gameAction);
                        registerScrollInput();
                } else if (hxshared.isKey("DOWN",keyCode,gameAction,allowLetterShortcuts)) {
                        pendingAction=adjustDirection((byte)3,keyCode,gameAction);
                        registerScrollInput();
                } else if (hxshared.isKey("CANCEL",keyCode,gameAction,allowLetterShortcuts)) {
                        pendingAction=adjustDirection((byte)4,keyCode,gameAction);
                } else if (hxshared.isKey("SELECT",keyCode,gameAction,allowLetterShortcuts)) {
                        pendingAction=adjustDirection((byte)2,keyCode,gameAction);
                } else if (hxshared.isKey("STATISTICS",keyCode,gameAction,false)) {
                        // 5 is statistics and 7 is go-to-page. 8 is accepted only in menu state 3.
                        pendingAction=5;
                } else if (hxshared.isKey("GOTO",keyCode,gameAction,false)) {
                        pendingAction=7;
                } else if (hxshared.isKey("SPECIALACTION",keyCode,gameAction,false)&&(state==3)) {
                        pendingAction=8;
                } else if (hxshared.isKey("SLIDESHOW1",keyCode,gameAction,false)) {
                        startSlideshow(1);
                } else if (hxshared.isKey("SLIDESHOW2",keyCode,gameAction,false)) {
                        startSlideshow(2);
                } else if (hxshared.isKey("SLIDESHOW3",keyCode,gameAction,false)) {
                        startSlideshow(3);
                } else if (hxshared.isKey("SEARCH",keyCode,gameAction,false)) {

                // A running search (state 13, stage 1) is ended by waiting for the loader and
                // reading its page as normal. searchText is cleared so the state 0 branch below
                // opens the search form instead of searching again.
                synchronized(lockObject) {

                        //if a search is ongoing then
                        if ((state==13)&&(stage==1)) {

                                //wait for completion
                                pageLoader.waitIdle();

                                //view search result like if it is a normal page
                                state=0;

                                //flag as no next or previous search will be possible
                                searchText="";

                        }
                }

                //if in file reading mode
                if (state==0) {

                        //get the search value
                        if (searchText.equals("")) {

                                //show the menu and then the edit form
                                settingsChanged=false;
                                // The main menu opens first and the form on top of it.
                                // pendingAction is cleared so the render loop does not also act on
                                // the key.
                                TMenu.showMainMenu(true);
                                pendingAction=0;
                                TInputForm.show(Common.strings[56],0,searchText,(byte)4);

                        } else {

                                //search the same text again
                                // A repeated search starts one past the last hit so the same match
                                // is not found again. searchResultPage 0 means no earlier hit and
                                // searches from 0. It starts before state 13, whose first pass
                                // would otherwise take the idle loader's last result.
                                //if already searched
                                if (searchResultPage>0) searchResultPage++;
                                pageLoader.startSearch(searchText,searchResultPage);
                                state=13;
                                stage=0;
                                eventLock.signal();

                        }
                }

                } else if (hxshared.isKey("DELAYPAGE",keyCode,gameAction,false)) {


                //stay on the current page longer
                slideshowDeadline+=3000;

                } else if ((state==0)&&hxshared.isKey("ROTATE",keyCode,gameAction,false)) {

                        //change oritentation
                        setOrientation((byte)((lastOrientation+1)%4),false);

                        //save screen mode
                        lastOrientation=orientation;

                        //show next page
                        state=11;
                        // Rotation cycles lastOrientation 0,1,2,3,0 and is accepted only in
                        // reading state 0. The refresh redraws at the new size.
                        stage=0;
                        eventLock.signal();

                }

                //the about box can be displayed anytime
                if ((state==12)&&(keyCode==Canvas.KEY_POUND)) {

                        //remove any previous action
                        pendingAction=0;

                        //activate secret mode
                        state=22;
                        // In the about box (12) the pound key switches to state 22. There, pound
                        // then star returns to 12, and any other key restarts the sequence. The
                        // key that entered state 22 is not counted.
                        stage=0;
                        eventLock.signal();
                        //start with any value different from KEY_STAR
                        secretKeyStep=Canvas.KEY_POUND;

                } else if (state==22) {

                        //if key is not correct
                        if (secretKeyStep!=keyCode) {

                                //restart the sequence
                                secretKeyStep=Canvas.KEY_POUND;

                        } else if (secretKeyStep==Canvas.KEY_POUND) {

                                //expect the star key next
                                secretKeyStep=Canvas.KEY_STAR;

                        } else {

                                //show the about box again
                                state=12;
                                eventLock.signal();

                        }

                        //keep no action
                        pendingAction=0;

                }

                //wake up thread
                eventLock.signal();

        }

        //return true if menu will be accessed
        private boolean isMenuAction() {
                // 1 and 3 are scrolling; 2, 4 and 5 open a menu or the about box.
                return (pendingAction==2)||(pendingAction==4)||(pendingAction==5);
        }

        //stop scrollAction to allow a menu to be displayed
        private void finishScroll() {

                //if in loading mode
                if (scrollRequested) {

                        //stop loading mode
                        pageLoader.cancel();
                        // Called while a load is still running. A new scroll key (scrollRequested)
                        // cancels it and restarts stage 0 in that key's direction, one speed step
                        // faster.
                        stage=0;
                        scrollRequested =false;

                        //if in scroll down mode
                        if (pendingAction==3) {

                                state=1;

                        }

                        //if in scroll up mode
                        if (pendingAction==1) {

                                state=10;

                        }

                        //accelerate scrolling next time
                        scrollSpeed++;

                }

                //if menu is required while scrolling
                if (isMenuAction()) {

                        //show a message that explain what to do
                        Common.showTip(Common.strings[115]);

                        //drop the action
                        pendingAction=0;

                        //stop scrolling now
                        pageLoader.cancel();
                        // A menu key during scrolling is dropped with a tip, and the refresh
                        // shows the page at pagePosition again.
                        stage=0;
                        state=11;

                        //no action
                        scrollSpeed=0;
                        // With lastInputTime at now, the next key counts as a fresh start rather
                        // than a repeat.
                        lastInputTime=System.currentTimeMillis();

                        //keep the position reached
                        pageTarget=pagePosition;

                }

        }


        //checks once whether the canvas size no longer matches the current orientation
        private final void updateViewport() {

                //do nothing if viewport has already been checked
                if (!viewportCheckPending) return;
                // The flag is never set back to true, so the check runs once. In landscape,
                // screenWidth is compared with getHeight because setOrientation swaps the
                // dimensions for odd orientations.
                viewportCheckPending=false;

                //if a resize is detected
                boolean resizeDetected=false;

                //if portrait
                if (lastOrientation==0||lastOrientation==2) {

                        //if heigth...
                        if (screenHeight!=getHeight()) resizeDetected=true;

                }

                //if landscape
                if (lastOrientation==1||lastOrientation==3) {

                        //if width
                        if (screenWidth!=getHeight()) resizeDetected=true;

                }

                //if resize detected then
                if (resizeDetected) {

                        //adapt to the currently selected rotation
                        setOrientation(lastOrientation,true);

                        //redraw
                        state=11;
                        stage=0;
                        eventLock.signal();

                }

        }

        //implementation of thread run
        public void run() {

                // stopRequested is checked only at the top of each pass, so the loop ends after
                // the current pass.
                while (!stopRequested) {

                        //sleep until something is to be done
                        if (state==12) {
                                // Wait intervals: 100 ms in the about box so the clock updates, 20
                                // ms for pixel scrolling, 100 ms for line by line, 500 ms
                                // otherwise. eventLock.signal is used to wake the thread early.
                                eventLock.waitFor(100);
                        } else if ((slideshowAnimation!=0)&&(slideshowMode!=0)) {

                                //50 images per second
                                if (slideshowAnimation==1) {
                                        eventLock.waitFor(20);
                                } else {
                                        //10 images per second
                                        eventLock.waitFor(100);
                                }

                        } else {
                                eventLock.waitFor(500);
                        }


                        //if no input for a given amount of time then
                        if (System.currentTimeMillis()>lastInputTime) {

                                //reset scroll speed
                                scrollSpeed=0;

                        }

                        // Any exception in a pass shows the fatal alert, which sets state 14. The
                        // loop keeps running and state 14 falls to the default case.
                        try {


                                //synchronize display
                                int currentState;
                                synchronized(lockObject) {
                                        // Only state is read under the lock. The switch works on
                                        // this copy while the cases write state directly.
                                        currentState=state;
                                }

                                //if request is not reading or scrolling then the slide show is stopped
                                if (!((currentState==0)||(currentState==1)||(currentState==11)||(currentState==10))) {
                                        // Leaving the reading and scrolling states stops the
                                        // slideshow.
                                        slideshowMode=0;
                                }

                                switch (currentState) {

                                case 0: //document content is displayed

                                        //refresh when the pending transition expired
                                        if ((pendingTransitionTime!=0)&&(pendingTransitionTime<System.currentTimeMillis())) {
                                                // Tips set pendingTransitionTime. Once it passes, a
                                                // refresh redraws the page over the tip. This is
                                                // checked before the slideshow deadline.
                                                state=11;
                                                stage=0;
                                                eventLock.signal();
                                                pendingTransitionTime=0;
                                                continue;
                                        }

                                        //show next page when the slideshow delay expired
                                        if ((slideshowMode!=0)&&(slideshowDeadline!=0)&&(slideshowDeadline<System.currentTimeMillis())) {
                                                // The deadline is pushed on at once so this check
                                                // does not fire again while the next page loads.
                                                state=1;
                                                stage=0;
                                                eventLock.signal();
                                                extendSlideshowDeadline();
                                                Common.resetAutoHide(lightLevel);
                                                continue;
                                        }

                                        TStatusBar.update();

                                        //perform the pending action
                                        switch (pendingAction) {

                                        case 1: //previous page
                                                extendSlideshowDeadline();
                                                // The deadline is extended even at the start of the
                                                // book, where no page is loaded.
                                                if (pagePosition>0) {
                                                        state=10;
                                                        stage=0;
                                                        eventLock.signal();
                                                }
                                                pendingAction=0;
                                                break;

                                        case 2:
                                                settingsChanged=false;
                                                TMenu.showSettingsMenu(0);
                                                pendingAction=0;
                                                break;

                                        case 3: //next page
                                                extendSlideshowDeadline();
                                                state=1;
                                                stage=0;
                                                eventLock.signal();
                                                pendingAction=0;
                                                break;

                                        case 4:
                                                settingsChanged=false;
                                                TMenu.showMainMenu(true);
                                                pendingAction=0;
                                                break;

                                        case 5: //statistics in the about box
                                                Common.statistics=TMyMMCFile.readStatistics();
                                                state=12;
                                                eventLock.signal();
                                                pendingAction=0;
                                                break;

                                        case 7: //ask for the page to go to
                                                TMenu.showMainMenu(true);
                                                pendingAction=0;
                                                // Page numbers count 128-position blocks from 1, so
                                                // position 300 shows as 300/128+1=3.
                                                TInputForm.show(Common.strings[55],2,String.valueOf(pagePosition/128+1),(byte)0);
                                                break;

                                        default:
                                                break;

                                        }

                                        updateViewport();
                                        Common.updateClock();
                                        continue;

                                // States 1 and 10 drop to the scrolling code after this switch.
                                case 1: //page down is requested
                                case 10: //page up is requested
                                        break;

                                case 3: //menu
                                        TMenu.handleInput();
                                        continue;

                                case 4:
                                {

                                        //check if a title must be displayed
                                        String titleDelay=hxshared.getProperty("titledelay");
                                        // Optional title screen shown for titledelay ms.
                                        // titledelay and titleback must be decimal integers,
                                        // otherwise parseInt throws.
                                        if (titleDelay!=null) {

                                                //get run time property
                                                int delay=Integer.parseInt(titleDelay);

                                                //get textback color
                                                String backColor=hxshared.getProperty("titleback");
                                                backGraphics.setClip(0, 0, screenWidth, screenHeight);
                                                backGraphics.setColor(Integer.parseInt(backColor));
                                                backGraphics.fillRect(0, 0, screenWidth, screenHeight);

                                                //draw the icon
                                                Image iconImage=hxshared.loadImage("resource:res/ctitle.png");
                                                backGraphics.drawImage(iconImage,screenWidth/2,screenHeight/2,Graphics.VCENTER|Graphics.HCENTER);

                                                //repaint
                                                repaint();
                                                serviceRepaints();

                                                //wait the specified number of milliseconds
                                                hxshared.sleep(delay);

                                        }

                                        //clear the screen in grayscale
                                        backGraphics.setClip(0,0,screenWidth,screenHeight);
                                        backGraphics.setGrayScale(255);
                                        backGraphics.fillRect(0,0,screenWidth,screenHeight);

                                        //write the Ebook name in black
                                        Font splashFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
                                        int fontHeight=splashFont.getHeight();
                                        backGraphics.setFont(splashFont);

                                        //compute how much space is available
                                        int intervalLine=2;
                                        int spaceInterval=5;
                                        // Screens 70 px or shorter get no gaps between lines.
                                        if (screenHeight<=70) {
                                                intervalLine=0;
                                                spaceInterval=0;
                                        }
                                        //position of the text
                                        int textPos=((screenHeight-(fontHeight+intervalLine)*2)/2-spaceInterval);

                                        //write the two lines of the title
                                        backGraphics.setGrayScale(0);
                                        backGraphics.drawString(hxshared.getProperty("Title1"),screenWidth/2,textPos,Graphics.BASELINE|Graphics.HCENTER);
                                        textPos+=fontHeight+intervalLine;
                                        backGraphics.drawString(hxshared.getProperty("Title2"),screenWidth/2,textPos,Graphics.BASELINE|Graphics.HCENTER);

                                        //write the book title and part
                                        textPos+=fontHeight+spaceInterval+intervalLine;
                                        backGraphics.drawString(hxshared.getProperty("BookTitle"),screenWidth/2,textPos,Graphics.BASELINE|Graphics.HCENTER);
                                        textPos+=fontHeight+intervalLine;
                                        backGraphics.drawString(hxshared.getProperty("BookPart"),screenWidth/2,textPos,Graphics.BASELINE|Graphics.HCENTER);

                                        //create the dotted rectangle around the text
                                        backGraphics.setStrokeStyle(Graphics.DOTTED);
                                        // A dotted frame 2 px inside the edge, then a solid frame
                                        // on the edge.
                                        backGraphics.drawRect(2,2,screenWidth-5,screenHeight-5);

                                        //create a second frame line around all the screen
                                        backGraphics.setStrokeStyle(Graphics.SOLID);
                                        backGraphics.drawRect(0,0,screenWidth-1,screenHeight-1);

                                        //update the screen
                                        repaint();
                                        serviceRepaints();

                                        //remember when the startup screen was shown
                                        startupScreenTime=System.currentTimeMillis();
                                        // From here startupScreenTime is nonzero. State 6 then skips its
                                        // busy tip and holds this screen until 2 s have passed.
                                        hxshared.collectGarbage();

                                        //create the decoder
                                        MIDlet1.codePageManager=new TCPMan();
                                        hxshared.collectGarbage();

                                        Common.updateLayout();

                                        //load the menu font and define the layout of the menu
                                        try {

                                                //resource to extract
                                                int menuResource;

                                                //get the font sized resource name
                                                switch (screenSizeClass) {

                                                case 1: //medium screen

                                                        // The menu font name is Common.strings[84], [86] or
                                                        // [88] for size classes 0, 1 and 2, with ".fnt"
                                                        // appended.
                                                        menuResource=86;

                                                        TMenu.menuWidth=screenWidth-38-4-3;
                                                        TMenu.valueWidth=39;

                                                        break;

                                                case 2: //large font

                                                        menuResource=88;

                                                        TMenu.menuWidth=screenWidth-55;
                                                        TMenu.valueWidth=49;

                                                        break;

                                                default: //small sreen

                                                        menuResource=84;

                                                        TMenu.menuWidth=screenWidth-38;
                                                        TMenu.valueWidth=32;

                                                }

                                                //load menu font
                                                String menufont="resource:res/"+Common.strings[menuResource]+".fnt";
                                                TMenu.font=new TMyPngFont(menufont,(byte)0,false,(byte)0,false);

                                        } catch (Exception e) {
                                                // Any exception here is replaced by one with a fixed
                                                // message, which the handler in run shows in the
                                                // fatal alert.
                                                throw new Exception("Unable to create menu font. Not enought heap memory ?");
                                        }

                                        //number of menu rows fitting on the screen
                                        TMenu.visibleRows=(screenHeight-11-TMenu.font.height)/(TMenu.font.height+1);
                                        hxshared.collectGarbage();

                                        //set message font
                                        TFontManager.setMessageFont(TMenu.font);

                                        if (fileSystemAvailable) {
                                                fontId=5;
                                        }
                                        hxshared.collectGarbage();

                                        //create the pageloader object
                                        pageLoader=new TPageLoader(screenWidth,screenHeight);

                                        //go to next transition
                                        state=6;
                                        stage=0;
                                        eventLock.signal();

                                }
                                //no break, continue with loading the book

                                case 6:

                                        switch (stage) {

                                        case 0: //request data to be read

                                                //if not displaying the startup screen
                                                if (startupScreenTime==0) {

                                                        //show working flag
                                                        Common.showTip(Common.strings[51]);

                                                }
                                                hxshared.collectGarbage();

                                                //make the next previous search function fail
                                                searchText="";

                                                //update busy flag
                                                Common.setBusy(true);

                                                //forget current streams
                                                bookFile=null;
                                                stateFile=null;
                                                hxshared.collectGarbage();

                                                //opens new streams
                                                try {

                                                        // A book that fails to open is replaced by
                                                        // res/nofile.txt. If that also fails, the exception
                                                        // reaches the fatal alert.
                                                        bookFile=TMyFile.open(bookPath);

                                                } catch (Exception e) {

                                                        //book failed to load => load a placeholder book
                                                        rightAlign=false;
                                                        bookPath="resource:res/nofile.txt";
                                                        bookFile=TMyFile.open(bookPath);

                                                }

                                                //open the state file of the book
                                                stateFile=TMyMMCFile.openStateFile(TMyFile.getStateFileName(bookPath));

                                                //load state values
                                                loadBookmarks();
                                                hxshared.collectGarbage();

                                                //set the reading font
                                                pageLoader.setFont(TFontManager.getFont(TFontManager.getFontName(fontId),fontStyle,fontSize));

                                                //wait for completion
                                                stage=1;
                                                break;

                                        // Stage 1 is left only when the loader reports idle.
                                        case 1: //wait data to be read from file
                                                break;

                                        // Stages other than 0 and 1 do nothing in this state.
                                        default:
                                                continue;

                                        }

                                        //if the page loader is done
                                        if (pageLoader.isIdle()) {

                                                //update busy flag
                                                Common.setBusy(false);

                                                //data had been loaded
                                                pageReady=true;

                                                //set back state to normal
                                                state=11;
                                                // Loading ends with a refresh at the position read
                                                // from the state file.
                                                stage=0;
                                                eventLock.signal();

                                                //keep the startup screen visible at least 2 seconds
                                                if ((startupScreenTime!=0)) {

                                                        // Busy-waits the render thread until 2000 ms after
                                                        // the splash was drawn. startupScreenTime then goes to 0, so
                                                        // later loads show the busy tip.
                                                        while (System.currentTimeMillis()-startupScreenTime<2000) {}
                                                        startupScreenTime=0;

                                                }

                                                //apply rotation
                                                setOrientation(lastOrientation,false);

                                        }
                                        continue;

                                case 11: //refresh requested

                                        //if the font was changed, show a tip first
                                        if (TFontManager.fontChanged) {
                                                TFontManager.fontChanged=false;
                                                Common.showTip(Common.strings[119]);
                                                pendingTransitionTime=System.currentTimeMillis()+2000;
                                                // A font change shows a tip for 2 s through state 19
                                                // before the refresh.
                                                state=19;
                                                continue;
                                        }
                                        break;

                                case 12: //if about box is displayed (displayed as a modal form)

                                        //if a key has been pressed
                                        if (pendingAction!=0) {

                                                //get rid of the modal form
                                                pendingAction=0;
                                                // Any key closes the about box, and that key's
                                                // action is discarded.
                                                state=11;
                                                stage=0;
                                                eventLock.signal();
                                                continue;

                                        }

                                        //update box
                                        Common.drawAboutBox();

                                        //update clock
                                        Common.updateClock();
                                        continue;

                                case 13: //if search is requested
                                {

                                        //disable any screen save
                                        lastActivityTime=System.currentTimeMillis();

                                        // Stage 0 shows a tip. Stage 1 polls the search started by
                                        // keyPressed or by state 17.
                                        switch (stage) {

                                        case 0: //request initialization

                                                Common.showTip(Common.strings[59]);

                                                //go waiting state
                                                stage=1;
                                                searchShade=255;
                                                break;

                                        case 1: //wait for text to be found
                                                break;

                                        default:
                                                continue;

                                        }

                                        //if search is complete then
                                        if (pageLoader.isIdle()) {

                                                stage=2;

                                                //if search failed
                                                if (pageLoader.seekPosition<0) {

                                                        // A negative seekPosition means no match.
                                                        // searchResultPage goes back to 0 so the next search
                                                        // starts at the beginning, and the tip stays for 1
                                                        // s.
                                                        searchResultPage=0;
                                                        Common.showTip(Common.strings[60]);
                                                        hxshared.sleep(1000);
                                                        state=11;
                                                        stage=0;
                                                        eventLock.signal();

                                                } else {

                                                        //remember page
                                                        searchResultPage=pageLoader.seekPosition;

                                                        //if found
                                                        pagePosition=pageLoader.seekPosition;

                                                        //request full screen display
                                                        state=11;
                                                        stage=0;
                                                        eventLock.signal();

                                                }

                                        } else {
                                            // Shares the lock with the search key handling in
                                            // keyPressed, so only one of them ends the search.
                                            synchronized(lockObject) {
                                                //if menu was requested then stop the search
                                                if ((state==13)&&(isMenuAction())) {
                                                        pageLoader.waitIdle();
                                                        state=11;
                                                        stage=0;
                                                        eventLock.signal();
                                                        pendingAction=0;
                                                }
                                            }
                                        }
                                        continue;
                                }

                                case 16:

                                        if (TMenu.isTransitionDone()) {
                                                state=11;
                                                stage=0;
                                                eventLock.signal();
                                        }
                                        continue;

                                case 17:

                                        //search again once the menu is gone
                                        if (TMenu.isTransitionDone()) {
                                                state=13;
                                                stage=0;
                                                eventLock.signal();
                                                // State 17 restarts the search from searchResultPage
                                                // once the menu transition is done.
                                                pageLoader.startSearch(searchText,searchResultPage);
                                        }
                                        continue;

                                case 18:

                                        if (pendingTransitionTime<=System.currentTimeMillis()) {
                                                TMenu.showStatusMenu(4);
                                                pendingAction=0;
                                        }
                                        continue;

                                case 19:

                                        if (pendingTransitionTime<=System.currentTimeMillis()) {
                                                state=11;
                                        }
                                        continue;

                                case 20:

                                        if (pendingTransitionTime<=System.currentTimeMillis()) {
                                                TMenu.showStatusMenu(7);
                                                pendingAction=0;
                                        }
                                        continue;

                                case 22: //if secret mode is on

                                        Common.drawSecretScreen();

                                        //update clock
                                        Common.updateClock();
                                        continue;

                                default:
                                        continue;

                                }

                                /////////////////////////////////////////////////////////////////////////////
                                // SCROLLING STATES (1, 10 AND 11)
                                /////////////////////////////////////////////////////////////////////////////

                                //clear any pending transition
                                pendingTransitionTime=0;

                                //disable any screen save
                                lastActivityTime=System.currentTimeMillis();

                                // Scrolling states 1, 10 and 11. Stage 0 computes the target. The
                                // idle check after this switch then starts the seek and moves to
                                // stage 2, which waits for the page. Stage 3 runs an animated
                                // slideshow. Any pending tip refresh was cleared so it cannot fire
                                // over the new page.
                                switch (stage) {

                                case 0: //compute the new position
                                {

                                        //reset request flag
                                        scrollRequested =false;
                                        // Start of the load, later taken off the slideshow
                                        // deadline.
                                        pageStartTime=System.currentTimeMillis();

                                        // compute the new page position
                                        //offset grows with the scroll speed
                                        int scrollOffset=((scrollSpeed+2)/3)*128;

                                        //update new offset in previous or next mode
                                        switch (state) {
                                        // The offset is a whole number of 128-position blocks:
                                        // speed 0 gives 0, 1 to 3 give 128, 4 to 6 give 256. State
                                        // 10 negates it and falls through to state 1.
                                        case 10: //previous page is requested
                                                scrollOffset=-scrollOffset;
                                                //no break, apply the offset
                                        case 1: //next page requested

                                                //set desired offset
                                                pagePosition+=scrollOffset;
                                                // At offset 0 the positions stay as they are, and
                                                // only the seek from them moves the page.
                                                pageTarget=pageTarget+scrollOffset;

                                                //limit to the end
                                                if (pageTarget>bookFile.length) pageTarget=bookFile.length;
                                                // Clamped to 0..bookFile.length, the end first and
                                                // then the start.
                                                if (pagePosition>bookFile.length) pagePosition=bookFile.length;

                                                //limit to the start
                                                if (pagePosition<0) pagePosition=0;
                                                if (pageTarget<0) pageTarget=0;

                                                //align positions to blocks of 128 characters
                                                if (scrollOffset!=0) {

                                                        // Rounds to the nearest multiple of 128: 191 gives
                                                        // 128 and 192 gives 256. This happens only when the
                                                        // offset moved, so exact positions taken from the
                                                        // loader are kept otherwise.
                                                        pagePosition=((pagePosition+64)/128)*128;
                                                        pageTarget=((pageTarget+64)/128)*128;

                                                }

                                                //show page number if user is scrolling by key
                                                if (scrollSpeed!=0) {

                                                        Common.showTip(Common.strings[57]+(pagePosition/128+1));
                                                        // The tip already shows the page number, so the
                                                        // number is not shown again after drawing.
                                                        redrawNeeded=false;

                                                }

                                                break;

                                        default:
                                                break;

                                        }

                                        //go waiting state
                                        stage=1;

                                        //if page loader is stil active
                                        if (!pageLoader.isIdle()) pageLoader.cancel();

                                        break;
                                }

                                case 1: //request the page
                                        break;

                                case 2: //wait for seek end

                                        //if page is ready
                                        if (pageLoader.isIdle()) {

                                                //take the exact positions of the loaded page
                                                pagePosition=pageLoader.forwardPos[pageLoader.currentBuffer];
                                                pageTarget=pageLoader.backwardPos[pageLoader.currentBuffer];

                                                TStatusBar.setBuffer(pageLoader.bufferGraphics[pageLoader.currentBuffer],pageLoader.bufferImages[pageLoader.currentBuffer]);

                                                //if an animated slideshow is on
                                                if ((slideshowMode>0)&&(slideshowAnimation>=1)) {

                                                        // With an animated slideshow, the new page is drawn
                                                        // by stage 3 instead of being posted at once.
                                                        stage=3;

                                                        //start the animation now
                                                        slideshowDeadline=System.currentTimeMillis();
                                                        // The scroll total restarts at 0 for each animated
                                                        // page.
                                                        lastScrollOffset=0;

                                                        Common.resetAutoHide(lightLevel);
                                                        continue;

                                                }

                                                //post image
                                                Common.postImage(0,0,pageLoader.bufferImages[pageLoader.currentBuffer]);

                                                //update progress if required
                                                saveProgress();

                                                //preload the neighbour page
                                                switch (state) {

                                                case 1: //next page
                                                case 11: //show the page at the user specified position

                                                        // Preloads the neighbouring page in the direction of
                                                        // travel from the new edges.
                                                        pageLoader.seekForward(pageTarget);
                                                        break;

                                                case 10: //previous page

                                                        pageLoader.seekBackward(pagePosition);
                                                        break;

                                                default:
                                                        break;

                                                }

                                                // Reading resumes once the preload has been
                                                // requested.
                                                state=0;
                                                pendingAction=0;
                                                eventLock.signal();
                                                redrawNeeded=true;

                                                //do not count the loading time in the slideshow delay
                                                slideshowDeadline+=(System.currentTimeMillis()-pageStartTime);
                                                continue;

                                        }

                                        //finish current request
                                        finishScroll();
                                        continue;

                                case 3: //slide show is on
                                {

                                        // Any key stops the slideshow during the animation. The
                                        // full page is drawn at once and reading resumes.
                                        if (slideshowMode==0) {

                                                //force full screen display
                                                synchronized(Common.paintLock) {
                                                    backGraphics.setClip(0,0,screenWidth,screenHeight);
                                                    backGraphics.drawImage(pageLoader.bufferImages[pageLoader.currentBuffer],0,0,Graphics.TOP|Graphics.LEFT);
                                                }
                                                Common.flushScreen();

                                                //goto normal page mode
                                                state=0;
                                                stage=0;
                                                eventLock.signal();

                                                continue;

                                        }

                                        boolean endSlide=false;

                                        //pixel scrolling
                                        if (slideshowAnimation==1) {

                                                //setup top position and size of slideshow area
                                                int ys=0;
                                                int hs=screenHeight;
                                                int ws=screenWidth;
                                                int te;

                                                // A top border makes the area start 1 px lower
                                                // and end 1 px shorter.
                                                if (hasTopBorder) {
                                                        hs--;
                                                        ys++;
                                                }

                                                //if status bar is visible
                                                if (statusBarPosition!=0) {

                                                        //decrease slide show area
                                                        hs-=TStatusBar.height;

                                                }

                                                if (statusBarPosition==1) {

                                                        //slide show area starts below the status bar
                                                        ys+=TStatusBar.height;

                                                }

                                                // The scroll bar leaves the right-hand 2 px out of
                                                // the scroll.
                                                if (showScrollBar) {
                                                    ws=ws-2;
                                                }

                                                //get elapsed time
                                                te=((int)(System.currentTimeMillis()-slideshowDeadline));

                                                int mode=slideshowMode;
                                                // slideshowMode is copied because keyPressed can set
                                                // it to 0 at any time. The copy keeps the mode-1
                                                // index below in range.
                                                if (mode==0) continue;

                                                //compute height shown so far
                                                int effective=(hs*te/(slideshowDelays[mode-1]*TPageLoader.linesPerPage));
                                                // The revealed height grows evenly over the page
                                                // time. With hs 100, a 200 ms delay and 10 lines the
                                                // page takes 2000 ms, so after 500 ms effective is
                                                // 100*500/2000=25. The value is clamped to 0..hs.
                                                if (effective<0) effective=0;
                                                if (effective>hs) effective=hs;

                                                //compute scroll since last frame
                                                te=effective-lastScrollOffset;
                                                // te now holds the pixels due since the previous
                                                // frame, and lastScrollOffset holds the total so
                                                // far.
                                                lastScrollOffset=effective;

                                                if (effective<=0) continue;

                                                synchronized(Common.paintLock) {

                                                        //scroll the old image up
                                                        backGraphics.setClip(0,ys,ws,hs);
                                                        // Moves the old content up by te pixels inside the
                                                        // slideshow area by drawing backBuffer onto itself.
                                                        backGraphics.drawImage(backBuffer,0,-te,Graphics.TOP|Graphics.LEFT);

                                                        int topOffset=0;
                                                        if (statusBarPosition==1) topOffset=TStatusBar.height;

                                                        //draw the slice of the new page at the bottom
                                                        int yl=ys+(hs-effective);
                                                        // The new page fills the bottom effective rows, from
                                                        // yl=ys+hs-effective down to ys+hs. The image is
                                                        // shifted up by the top status bar height, so image
                                                        // row topOffset lands at yl.
                                                        backGraphics.setClip(0,yl,ws,ys+hs-yl);
                                                        backGraphics.drawImage(pageLoader.bufferImages[pageLoader.currentBuffer],0,ys+(hs-effective)-topOffset,Graphics.TOP|Graphics.LEFT);

                                                }
                                                Common.repaintArea(0,0,screenWidth,screenHeight);

                                                // The page is complete once the whole height has
                                                // been revealed.
                                                if (effective==hs) endSlide=true;

                                        }

                                        //line by line
                                        if (slideshowAnimation==2) {

                                                int mode=slideshowMode;
                                                if (mode==0) continue;

                                                //compute number of lines to show
                                                int elapsed=(int)(System.currentTimeMillis()-slideshowDeadline);
                                                // Lines shown are one at the start plus one per
                                                // delay. A 200 ms delay and 450 ms elapsed give
                                                // 450/200+1=3.
                                                int slotnumber=elapsed/slideshowDelays[mode-1];
                                                slotnumber++;

                                                //compute height of the shown part
                                                int barHeight=slotnumber*(pageLoader.font.height+lineSpacing)+1;

                                                // barHeight covers those lines plus 1 px. With font
                                                // height 12, lineSpacing 2 and 3 lines it is 43. A
                                                // top border and a top status bar add their
                                                // heights.
                                                if (hasTopBorder) barHeight++;
                                                if (statusBarPosition==1) barHeight+=TStatusBar.height;

                                                //post image part
                                                synchronized(Common.paintLock) {

                                                        backGraphics.setClip(0,0,screenWidth,barHeight);
                                                        backGraphics.drawImage(pageLoader.bufferImages[pageLoader.currentBuffer],0,0,Graphics.TOP|Graphics.LEFT);

                                                        //draw the delimiting line
                                                        backGraphics.setColor(hxshared.colors[borderColorIndex]);
                                                        // The coloured line marks the lower edge of the
                                                        // revealed part.
                                                        backGraphics.drawLine(0,barHeight-1,screenWidth,barHeight-1);

                                                }

                                                Common.flushScreen();

                                                //if all the page is shown
                                                endSlide=(slotnumber>=TPageLoader.linesPerPage);

                                        }

                                        //terminate slideshow screen at the end
                                        if (endSlide) {

                                            synchronized(Common.paintLock) {

                                                //force full screen display
                                                backGraphics.setClip(0,0,screenWidth,screenHeight);
                                                backGraphics.drawImage(pageLoader.bufferImages[pageLoader.currentBuffer],0,0,Graphics.TOP|Graphics.LEFT);

                                            }

                                                //go to normal page mode
                                                state=0;
                                                // The deadline set below is now, so the state 0
                                                // check starts the next page on a later pass. In
                                                // animated modes the animation time is therefore the
                                                // page time.
                                                stage=0;
                                                eventLock.signal();

                                                //then go to next page after a timeout
                                                slideshowDeadline=System.currentTimeMillis();

                                                //update progress
                                                saveProgress();
                                                redrawNeeded=false;

                                        }
                                        continue;
                                }

                                default:
                                        continue;

                                }

                                //show the page number only if the page is drawn and no slideshow is on
                                boolean forceDisplay=((redrawNeeded)&&(slideshowMode==0));

                                // Stages 0 and 1 end here. An idle loader gets the seek and the
                                // stage moves to 2; a busy one goes through finishScroll.
                                // forceDisplay was taken from redrawNeeded before it is cleared
                                // below.
                                if (pageLoader.isIdle()) {

                                        //change stage
                                        stage=2;
                                        eventLock.signal();

                                        boolean isAttached=false;
                                        switch (state) {

                                        case 1: //next page

                                                isAttached=pageLoader.seekForward(pageTarget);
                                                break;

                                        case 10: //previous page

                                                isAttached=pageLoader.seekBackward(pagePosition);
                                                break;

                                        case 11: //show the page at the user specified position

                                                // A refresh loads forward from pagePosition and
                                                // takes it as the new target.
                                                pageTarget=pagePosition;
                                                isAttached=pageLoader.seekForward(pagePosition);
                                                break;

                                        default:
                                                break;

                                        }

                                        // No page number tip when the seek was not accepted.
                                        if (!isAttached) forceDisplay=false;

                                } else {

                                        //finish current request
                                        finishScroll();

                                }

                                if (forceDisplay) {

                                        Common.showTip(Common.strings[57]);

                                }

                                redrawNeeded=false;

                        } catch (Exception e) {

                                showFatalError(e.toString()+'\n'+e.getMessage());

                        }

                }

        }

        //write position, font size and bookmarks to the state file
        public static final void saveBookmarks() {

                //if no file is available yet, return
                if (stateFile==null) return;
                // Layout: byte 52, int pagePosition, int maxPagePosition, byte fontSize. Then, for
                // each of the 10 bookmarks, an int position, a length byte and that many name
                // bytes, with 0 meaning no name. Write errors are ignored.
                synchronized(stateFile) {

                        try {

                                //go to start of file
                                stateFile.seek(0);

                                //write file format marker
                                stateFile.writeByte((byte)52);

                                stateFile.writeInt(pagePosition);
                                stateFile.writeInt(maxPagePosition);
                                stateFile.writeByte(fontSize);

                                //write all bookmarks
                                for (int i=0;i<10;i++) {

                                        //write position
                                        stateFile.writeInt(bookmarkPositions[i]);

                                        //if a name is set
                                        if (bookmarkNames[i]!=null) {

                                                //convert it to bytes
                                                byte[] nameBytes=hxshared.toBytes(bookmarkNames[i]);
                                                // The length is kept in one byte. loadBookmarks
                                                // reads the name only when this byte is positive.
                                                byte nameLength=(byte)nameBytes.length;

                                                //write the length
                                                stateFile.writeByte(nameLength);

                                                //write the bytes
                                                stateFile.write(nameBytes,0,nameLength);

                                        } else {

                                                //write size if NULL bookmark
                                                stateFile.writeByte((byte)0);

                                        }
                                }

                        } catch (Exception e) {}

                }
        }

        //read position, font size and bookmarks from the state file
        private void loadBookmarks() {

                //initialise bookmarks from the properties
                for (int i=0;i<10;i++) {
                        // A bookmark named by property BookmarkN needs property BookmarkPosN as a
                        // decimal integer, or parseInt throws. Unnamed bookmarks sit at 0.
                        bookmarkPositions[i]=0;
                        bookmarkNames[i]=hxshared.getProperty("Bookmark"+i);
                        if (bookmarkNames[i]!=null) bookmarkPositions[i]=Integer.parseInt(hxshared.getProperty("BookmarkPos"+i));
                }

                //init to default
                pagePosition=0;
                // Resource books start at font size 0; a state file read below can still replace
                // it.
                maxPagePosition=0;

                //if a resource file
                if (TMyResourceFile.isResource(bookPath)) {

                        //force default font size
                        fontSize=0;

                }

                //if no file is available yet, return
                if (stateFile==null) return;
                // Reads in the order saveBookmarks writes. A wrong marker or a read error stops
                // reading: values read so far stay and the rest keep their defaults. saveBookmarks
                // then rewrites the whole file from memory.
                synchronized(stateFile) {

                        try {

                                //load page state file
                                stateFile.seek(0);

                                //check file format marker
                                if (stateFile.readByte()!=52) throw new Exception();

                                //read data
                                pagePosition=stateFile.readInt();
                                // A negative position becomes 0, and font sizes outside 0..3
                                // become 0.
                                if (pagePosition<0) pagePosition=0;
                                maxPagePosition=stateFile.readInt();
                                fontSize=stateFile.readByte();
                                //if wrong font size saved set base one
                                if ((fontSize<0)||(fontSize>3)) fontSize=0;

                                //a stored name size of 0 means no name
                                for (int i=0;i<10;i++) {

                                        //load position
                                        bookmarkPositions[i]=stateFile.readInt();

                                        //length of the bookmark name
                                        byte nameLength=stateFile.readByte();

                                        // A length of 0 or less keeps the default name from the
                                        // properties.
                                        if (nameLength>0) {

                                                //create array to read string value
                                                byte[] nameBytes=new byte[nameLength];

                                                //get data
                                                stateFile.read(nameBytes,0,nameLength);

                                                //set bookmark name
                                                bookmarkNames[i]=hxshared.toText(nameBytes,0,nameLength);

                                        }
                                }

                        } catch (Exception e) {}

                }

                //store correct values in file
                saveBookmarks();

        }

        //Opens new book
        public static final void openBook(String fileName) {

                //close menu pop up if any
                Common.hidePopup();

                //close the current book if any
                if (bookFile!=null) {

                        //wait for termination
                        pageLoader.waitIdle();

                        //close the streams
                        bookFile.close();
                        // Waits for the loader before closing so no load reads a closed stream.
                        // stateFile is closed whenever bookFile is open, so the two are expected
                        // to be open together.
                        stateFile.close();

                        bookFile=null;
                        stateFile=null;

                }

                //update book name
                bookPath=fileName;

                //load the new book
                synchronized(lockObject) {
                        // The new book is loaded on the render thread in state 6.
                        state=6;
                        stage=0;
                        eventLock.signal();
                }

        }


        //This records a bookmark, its name and save it in a file
        public static final void setBookmark(int index,String bookmarkName,int bookmarkPosition) {

                //update in memory
                bookmarkPositions[index]=bookmarkPosition;
                // index must be 0..9. The name is passed through codePageManager.convert before it
                // is stored.
                bookmarkNames[index]=MIDlet1.codePageManager.convert(bookmarkName);

                //and save it in persistent storage
                saveBookmarks();

        }

        //This reads the text at the current position (50 bytes)
        public static final String readPageText() {

                try {

                        if (bookFile!=null)
                        {
                                // Reads 50 bytes at pagePosition, decodes them with the page
                                // font's encoding and trims. Returns "" with no book or on any
                                // exception.
                                byte data[]=new byte[50];
                                bookFile.seek(pagePosition);
                                bookFile.read(data,0,50);
                                return MIDlet1.codePageManager.decode(pageLoader.font.encoding,false,(byte)0,data,0,50,false).trim();
                        }
                } catch (Exception e) { }

                //return an empty string by default
                return "";

        }

        //This goes to the selected bookmark position
        public static final void goToBookmark(int bookmarkIndex) {

                //update postion
                pagePosition=bookmarkPositions[bookmarkIndex];
                // bookmarkIndex must be 0..9. The refresh loads from that position.
                state=11;
                stage=0;
                eventLock.signal();
        }

        //This goes to the end position of the book read so far
        public static final void goToLastPage() {

                try {

                        //update postion
                        pagePosition=maxPagePosition;
                        // Jumps to the furthest position reached so far.
                        state=11;
                        stage=0;
                        eventLock.signal();

                } catch (Exception e) { }
        }

        //show a fatal error alert
        private void showFatalError(String error) {

                // State 14 has no case in run, so the render loop idles in the default case while
                // the alert is up. The task field therefore shows 14 and the stage at failure.
                state=14; //error state

                try {

                        //show thread state to user
                        error+=",phase:"+Common.phase;
                        error+=",task:"+state+'/'+stage;

                        //show alert
                        Alert alert = new Alert("Fatal error",error,null,AlertType.ERROR);
                        alert.setTimeout(Alert.FOREVER);
                        // Once dismissed, the alert returns to this canvas.
                        Display.getDisplay(MIDlet1.instance).setCurrent(alert,this);

                        pageReady=false;

                } catch (Exception e) { e.printStackTrace(); }

                //wake up thread
                eventLock.signal();

        }

        //clear all resource before closing the midlet
        public void releaseResources() {

                //if a book was loaded
                if (pageReady) {

                        // The flush happens only if a book was loaded.
                        TMyMMCFile.flushAll();

                        //stop busy flag
                        Common.setBusy(false);

                }

                //try to terminate thread before closing streams
                if (renderThread !=null) {

                        //confirm it in render thread
                        stopRequested=true;

                        //wait for termination
                        try {

                                //wake up thread
                                eventLock.signal();

                                //for termination
                                renderThread.join();

                        } catch (Exception e) {}

                }

                //clear page buffers
                if (pageLoader!=null)
                {
                        //wait for thread to complete then destroy
                        pageLoader.waitIdle();
                        // Order: the render thread is stopped and joined, then the loader is
                        // waited for and shut down, then the streams are closed.
                        pageLoader.shutdown();
                        pageLoader=null;
                }

                //release resources if any
                if (bookFile!=null) {
                    bookFile.close();
                }
                if (stateFile!=null) {
                    stateFile.close();
                }

        }

        //draw the back buffer in the current orientation
        protected void paint(Graphics g) {

                //post image
                try {
                        synchronized(Common.paintLock) {
                                // Under paintLock so setOrientation cannot replace backBuffer
                                // while it is being drawn.
                                g.drawImage(Common.getScreenImage(orientation,backBuffer,backGraphics),0,0, Graphics.TOP|Graphics.LEFT);
                        }
                } catch (OutOfMemoryError m) {
                        //fall back to the unrotated screen
                        if (orientation!=0) {
                                // If the rotated image cannot be allocated, the screen falls back
                                // to orientation 0 and stays there.
                                setOrientation((byte)0,false);
                                lastOrientation=0;
                        }
                }

        }

        public void wakeUp() {

                //wake up thread
                eventLock.signal();

        }

        //restart the slideshow delay from now
        private void extendSlideshowDeadline() {

                if (slideshowMode!=0) {

                        // 200 ms per line and 10 lines put the deadline 2000 ms ahead.
                        slideshowDeadline=System.currentTimeMillis()+slideshowDelays[slideshowMode-1]*TPageLoader.linesPerPage;

                }
        }

        //disable slideshow
        public void stopSlideshow() {

                slideshowMode=0;
                slideshowDeadline=0;
        }

        //rotate the screen and recreate the buffers
        public static final void setOrientation(byte newOrientation,boolean force) {

                //ignore transition if correctly set
                if ((orientation==newOrientation)&&(!force)) return;

                // Under paintLock so paint never sees a half-built buffer. force rebuilds even
                // when the orientation is unchanged, as after a canvas resize.
                synchronized(Common.paintLock) {

                        //set current orientation
                        orientation=newOrientation;

                        //setup dimensions accordingly
                        if (newOrientation%2==0) {
                                // Odd orientations swap canvas width and height: a 176x208 canvas
                                // in orientation 1 gives screenWidth 208 and screenHeight 176.
                                screenHeight=MIDlet1.canvas.getHeight();
                                screenWidth=MIDlet1.canvas.getWidth();
                        } else {
                                screenHeight=MIDlet1.canvas.getWidth();
                                screenWidth=MIDlet1.canvas.getHeight();
                        }

                        //recreate the back buffer
                        backBuffer=null;
                        // The old buffer references are dropped first so the old image is eligible
                        // for collection before the new one is allocated.
                        backGraphics=null;
                        backBuffer=Image.createImage(screenWidth,screenHeight);
                        backGraphics=backBuffer.getGraphics();

                        // TMenu.font and pageLoader must already exist, so this works only after
                        // startup.
                        Common.updateLayout();

                        //resize menu
                        TMenu.visibleRows=(screenHeight-11-TMenu.font.height)/(TMenu.font.height+1);

                        //recreate the page buffers
                        pageLoader.recreateBuffers();

                }

        }

}
