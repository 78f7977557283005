/*
 * Renders pages of a book file into a small ring of off-screen images on a background worker
 * thread, and searches the file for text on that same thread. The caller picks a job with
 * seekForward, seekBackward or startSearch; starting a job goes through waitIdle, which cancels
 * and waits out any running job, then the inputs are stored in shared fields and mode is set,
 * which signals pageEvent. The worker in run wakes, renders or searches, records the result
 * (forwardPos and backwardPos for a page, seekPosition for a search) and sets mode back to 0,
 * which isIdle reports. Rendering reads font, lineStep and linesPerPage, which setFont supplies.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TPageLoader implements Runnable {
    /**
     * Starts at 4 and is read by the array initializers below, so the arrays always have four
     * slots; the constructor may lower it to keep fewer images, and every loop over buffers uses
     * this count rather than the array length.
     */
    public int bufferCount = 4;
    /**
     * Book position where the page held in each slot starts, and in backwardPos the position just
     * past its end; -1 in both marks a slot with no usable page. Forward renders store the
     * requested position as the start, backward renders store it as the end, and the other value
     * is where reading stopped.
     */
    public int[] forwardPos = new int[bufferCount];
    public int[] backwardPos = new int[bufferCount];
    public Image[] bufferImages = new Image[bufferCount];
    /**
     * Parallel to bufferImages: each Graphics is taken once from its image and reused for every
     * render into that slot.
     */
    public Graphics[] bufferGraphics = new Graphics[bufferCount];
    /**
     * Slot the last seek rendered or found; seekForward steps it up and seekBackward down,
     * wrapping within bufferCount.
     */
    public int currentBuffer = 0;
    /**
     * Search progress from 0 to 70, reset by startSearch and raised as the worker reads through
     * the file.
     */
    public static int searchProgress;
    /**
     * Input and output of a search: the position startSearch gives, then the book position of the
     * match, or -1 when none was found or the search was cancelled.
     */
    public int seekPosition;
    /**
     * Text to search for; the worker sets it back to null when the search ends.
     */
    public String searchText;
    public TMyFont font;
    /**
     * The last font given to setFont: what the page font was made from, kept through release().
     */
    public TMyFont settings;
    /**
     * Size of the chunks a search reads at a time: 4096 bytes when the runtime reports more than
     * 300000 bytes of total memory, else 512.
     */
    private static int bufferSize;
    /**
     * Full text rows per page, from updateLayout.
     */
    public static int linesPerPage;

    /**
     * Pixel height of one text row: font height plus line spacing.
     */
    private static int lineStep;

    /**
     * Set by waitIdle and cancel to stop the running job at its next check and to make a render
     * discard its result; each new job clears it.
     */
    private boolean cancelRequested;
    /**
     * Set only by shutdown; the worker returns when it sees it at the top of its loop.
     */
    private boolean stopped;
    // 0 = idle, 1 = render next page, 2 = render previous page, 4 = search
    private int mode;

    /**
     * For a forward render the book position where the page starts, for a backward render where it
     * ends; the worker clamps it to the file length.
     */
    public int requestedPage;

    // characters after which a word may be broken with a hyphen
    private boolean[] hyphenChars = new boolean[256];
    /**
     * Width of '-', which must still fit on the row before a hyphenation point is accepted.
     */
    private int hyphenWidth;
    /**
     * The thread that executes run.
     */
    private Thread worker;
    private Image scrollBarImage;
    /**
     * Index in the line buffer where the row being built will be cut. It is a field so fitLine can
     * move it when it inserts spaces before it.
     */
    private int breakPos;
    /**
     * Signalled by setMode; the worker waits on it between jobs.
     */
    private TEvent pageEvent;

    /**
     * Sizes the search chunk from total memory, then creates up to four buffer images of
     * hxshared.bufferWidth(width) by height pixels. From the second image on, if free memory, even
     * after a collection, is below 409600 bytes plus 12 bytes per pixel, it stops and keeps the
     * images made so far, so at least two remain whenever the loop gets that far. For 240 by 320
     * that threshold is 409600 + 921600 = 1331200 bytes. The worker starts last, once the buffers
     * and the scroll-bar image exist.
     */
    public TPageLoader(int width, int height) throws Exception {
        hxshared.collectGarbage();
        bufferSize = Runtime.getRuntime().totalMemory() > 300000L ? 4096 : 512;
        this.pageEvent = new TEvent();
        this.cancelRequested = false;
        this.stopped = false;
        this.mode = 0;
        this.seekPosition = 0;
        this.searchText = null;

        int i;
        for (i = 0; i < this.bufferCount; ++i) {
            this.bufferImages[i] = Image.createImage(hxshared.bufferWidth(width), height);
            this.bufferGraphics[i] = this.bufferImages[i].getGraphics();
            if (i >= 1 && Runtime.getRuntime().freeMemory() < 409600 + width * height * 4 * 3) {
                System.gc();
                if (Runtime.getRuntime().freeMemory() < 409600 + width * height * 4 * 3) {
                    // bufferCount becomes i + 1 so the image just made is kept.
                    this.bufferCount = i + 1;
                    break;
                }
            }
        }

        this.scrollBarImage = hxshared.loadImage("resource:res/sb.png");
        this.resetBuffers();
        this.worker = new Thread(this);
        this.worker.start();
        // The priority is lowered after start, so the worker may briefly run at the default
        // priority.
        this.worker.setPriority(Thread.MIN_PRIORITY);
    }

    /**
     * mode is written before the signal so the woken worker sees the new job; the worker also
     * calls this with 0 to report completion.
     */
    private void setMode(int mode) {
        this.mode = mode;
        this.pageEvent.signal();
    }

    /**
     * Marks every slot empty so findBuffer cannot return a page laid out under an older font or
     * layout.
     */
    public void resetBuffers() {
        for (int i = 0; i < this.bufferCount; ++i) {
            this.forwardPos[i] = -1;
            this.backwardPos[i] = -1;
        }

    }

    /**
     * Row space is the screen height plus one pixel and one line spacing, so the last row needs no
     * spacing below it, less the status bar and its separator line when shown and one pixel for a
     * top border. With screenHeight 320, lineSpacing 2, font height 14, a 16-pixel status bar and
     * a top border: 320 + 3 - 17 - 1 = 305, lineStep 16, so linesPerPage is 19.
     */
    private final void updateLayout() {
        int height = Displayable1.screenHeight + 1 + Displayable1.lineSpacing;
        if (Displayable1.statusBarPosition != 0) {
            height -= TStatusBar.height + 1;
        }

        if (Displayable1.hasTopBorder) {
            --height;
        }

        lineStep = this.font.height + Displayable1.lineSpacing;
        linesPerPage = height / lineStep;
    }

    /**
     * Passing null keeps the current font, which must then already be set. The hyphenation table
     * is rebuilt from the characters in Common.strings[98], then the layout is recomputed and all
     * cached pages dropped, since their line breaks depended on the old font.
     */
    public void setFont(TMyFont font) {
        if (font != null) {
            this.font = font;
            this.settings = font;
        }

        this.hyphenWidth = this.font.charWidth((byte)45);
        for (int i = 0; i < 256; ++i) {
            this.hyphenChars[i] = false;
        }

        byte[] table = null;
        // A codePage of 0 or less leaves table null, and then each listed character is used
        // directly as the byte index.
        if (this.font.codePage > 0) {
            table = TCPMan.tables[this.font.codePage - 1];
        }

        // Characters from 128 up are looked up in the code-page table so hyphenChars is indexed by
        // the byte the file holds; one not found stays unmarked.
        int length = Common.strings[98].length();

        for (int i = 0; i < length; ++i) {
            char c = Common.strings[98].charAt(i);
            if (c >= 128 && table != null) {
                // table[j] is the character stored for byte j + 128; the first match wins.
                for (int j = 0; j < 128; ++j) {
                    if ((table[j] & 255) == c) {
                        this.hyphenChars[j + 128] = true;
                        break;
                    }
                }
            } else {
                this.hyphenChars[c] = true;
            }
        }

        this.updateLayout();
        this.resetBuffers();
    }

    /**
     * font becomes null here while settings keeps the last font; run and updateLayout read font,
     * so a font has to be set again before the next render.
     */
    public void release() {
        this.font = null;
        hxshared.collectGarbage();
    }

    /**
     * Returns false when a cached slot already starts at page, with currentBuffer now pointing at
     * it; returns true when a render is running or was just started, so the caller must wait for
     * isIdle. The same forward request already in progress is left running instead of restarting.
     * Otherwise the next slot in the ring, wrapping from the last to 0, is overwritten.
     */
    public boolean seekForward(int page) {
        if (this.mode == 1 && this.requestedPage == page && !this.cancelRequested) {
            return true;
        } else {
            this.waitIdle();
            // Passing -2 for the backward page makes the lookup depend on the start position;
            // empty slots hold -1.
            if (this.findBuffer(page, -2)) {
                return false;
            } else {
                ++this.currentBuffer;
                if (this.currentBuffer == this.bufferCount) {
                    this.currentBuffer = 0;
                }

                this.requestedPage = page;
                this.cancelRequested = false;
                this.setMode(1);
                return true;
            }
        }
    }

    /**
     * Mirror of seekForward: looks for a slot whose page ends at page, and otherwise steps the
     * ring back one slot, wrapping to the last, and starts a backward render that fills the page
     * upwards from that position.
     */
    public boolean seekBackward(int page) {
        if (this.mode == 2 && this.requestedPage == page && !this.cancelRequested) {
            return true;
        } else {
            this.waitIdle();
            if (this.findBuffer(-2, page)) {
                return false;
            } else {
                --this.currentBuffer;
                if (this.currentBuffer < 0) {
                    this.currentBuffer = this.bufferCount - 1;
                }

                this.requestedPage = page;
                this.cancelRequested = false;
                this.setMode(2);
                return true;
            }
        }
    }

    /**
     * Starts a search from position on the worker. When isIdle turns true, seekPosition holds the
     * match position or -1; searchProgress can be polled meanwhile.
     */
    public void startSearch(String text, int position) {
        this.waitIdle();
        searchProgress = 0;
        this.seekPosition = position;
        this.searchText = text;
        this.cancelRequested = false;
        this.setMode(4);
    }

    /**
     * Requests cancellation, aborts any file read in progress so a blocked read returns, then
     * polls every 50 ms until the worker sets mode to 0. cancelRequested stays true afterwards;
     * each new job clears it. Any exception, such as an interrupt during sleep, ends the wait
     * early without being reported.
     */
    public void waitIdle() {
        this.cancelRequested = true;

        try {
            if (Displayable1.bookFile != null) {
                Displayable1.bookFile.abort();
            }

            while(this.mode != 0) {
                Thread.sleep(50L);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Requests cancellation without waiting. Unlike waitIdle it does not check bookFile, which
     * must be set.
     */
    public void cancel() {
        this.cancelRequested = true;
        Displayable1.bookFile.abort();
    }


    /**
     * Percentage of the file lying before position, by integer division; an empty file reports
     * 100. For position 5000 in a 20000-byte file it returns 25. bookFile is locked while its
     * length is read.
     */
    private int progressPercent(int position) {
        synchronized(Displayable1.bookFile) {
            return Displayable1.bookFile.length > 0 ? position * 100 / Displayable1.bookFile.length : 100;
        }
    }

    // Widens the line by doubling spaces until it fills maxWidth; returns the number of inserted bytes.
    private int fitLine(byte[] line, int lineLength, int bufferLength, int maxWidth, int spaceWidth) {
        // Trailing spaces are left out of the width but stay in the buffer. Starting from the
        // first word, each sweep adds one space to each gap between words, left to right, and the
        // third time a sweep passes the last word the method stops; it also stops as soon as
        // another space would pass maxWidth or the buffer holds 95 bytes. With width 88,
        // spaceWidth 4 and maxWidth 100, three spaces go into the first three gaps.
        int width = this.font.bytesWidth(line, lineLength);
        int inserted = 0;

        while (lineLength > 0 && line[lineLength - 1] == 32) {
            --lineLength;
            width -= spaceWidth;
        }

        int passes = 0;
        int pos;
        for (pos = 0; pos < lineLength && line[pos] == 32; ++pos) {
        }

        int firstWord = pos;

        // bufferLength counts every byte held, including text after the drawn row, so the whole
        // tail is shifted and kept within the 100-byte buffer.
        while (width + spaceWidth <= maxWidth && bufferLength < 95) {
            while (pos < lineLength && line[pos] != 32) {
                ++pos;
            }

            if (pos != lineLength) {
                // Copies the space at pos and everything after it, through the byte at
                // bufferLength, one place right, so the gap grows by one space.
                int count = bufferLength - pos + 1;
                if (count > 0) {
                    System.arraycopy(line, pos, line, pos + 1, count);
                }

                ++lineLength;
                ++bufferLength;
                ++inserted;
                // The break point moves with the text behind it, so the caller still cuts the row
                // at the same character.
                if (pos <= this.breakPos) {
                    ++this.breakPos;
                }

                while (pos < lineLength && line[pos] == 32) {
                    ++pos;
                }

                // Wraps back to the first word when only spaces remain.
                if (pos >= lineLength) {
                    pos = firstWord;
                }

                width += spaceWidth;
                continue;
            }

            // Reaching the end of the row after its last word completes one sweep.
            ++passes;
            if (passes == 3) {
                break;
            }

            pos = firstWord;
        }

        return inserted;
    }

    /**
     * Paints alternating background and stripe bands, one per text row, below a status bar shown
     * at the top. Each band is lineStep + 1 pixels tall so neighbours overlap by a pixel, and
     * after the first band the bands move down one more pixel when hasTopBorder is set.
     */
    private void drawBackground(Graphics graphics) {
        graphics.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);
        int y = 0;
        if (Displayable1.statusBarPosition == 1) {
            y += TStatusBar.height;
        }

        int row = 0;

        while(y < Displayable1.screenHeight) {
            if ((row & 1) == 0) {
                graphics.setColor(hxshared.colors[Displayable1.backgroundColorIndex]);
            } else {
                graphics.setColor(hxshared.colors[Displayable1.stripeColorIndex]);
            }

            graphics.fillRect(0, y, Displayable1.screenWidth, lineStep + 1);
            y += lineStep;
            if (row == 0 && Displayable1.hasTopBorder) {
                ++y;
            }

            ++row;
        }

    }

    /**
     * Worker loop: waits on pageEvent, then acts on mode: 1 and 2 render a page into
     * currentBuffer, 4 runs a search, any other value does nothing. It returns when stopped is
     * set; an exception anywhere ends the thread after printing its stack trace.
     */
    public void run() {
        // Bytes of the row being built. Reading backwards it holds the text in reverse order,
        // which drawBytes is told through its reverse flag. The 95-byte limits below leave room in
        // its 100 bytes for the spaces fitLine inserts.
        byte[] line = new byte[100];
        // Whether breakPos was recorded as a hyphenation point, which makes the drawn row end in
        // '-'; the prev values let one recorded break be undone. Both live outside the job loop.
        boolean hyphenBreak = false;
        boolean prevHyphenBreak = false;

        try {
            while(true) {
                if (this.stopped) {
                    return;
                }

                MIDlet1.instance.checkPaused();
                this.pageEvent.waitFor(Integer.MAX_VALUE);
                switch(this.mode) {
                    case 1:
                    case 2: {
                        // A start past the end is clamped to the file length; a forward render
                        // from there shows only "EOF".
                        if (this.requestedPage >= Displayable1.bookFile.length) {
                            this.requestedPage = Displayable1.bookFile.length;
                        }

                        // A page edge between the CR and the LF of a pair counts as after the
                        // line end, so neither page draws an empty line for it.
                        Displayable1.bookFile.seek(this.requestedPage - 1);
                        // afterLineEnd true means the next LF read is the second half of a CRLF
                        // pair and is dropped rather than turned into a line end.
                        boolean afterLineEnd = Displayable1.bookFile.readNext(line, 0) && Displayable1.bookFile.readNext(line, 1) && line[0] == 13 && line[1] == 10;
                        Displayable1.bookFile.seek(this.requestedPage);
                        int row = 0;
                        int length = 0;
                        this.breakPos = 0;
                        int prevBreakPos = 0;
                        int lineWidth = 0;
                        // Width of a space for justification; a negative width is replaced by 1.
                        int spaceWidth = this.font.charWidth((byte)32);
                        if (spaceWidth < 0) {
                            spaceWidth = 1;
                        }

                        // Horizontal room lost to the scroll bar (3 px) and left border (1 px);
                        // top is the y of the first text row, below the top border and a status
                        // bar shown at the top with its separator line.
                        int rightMargin = Displayable1.showScrollBar ? 3 : 0;
                        int leftMargin = Displayable1.hasLeftBorder ? 1 : 0;
                        int top = Displayable1.hasTopBorder ? 1 : 0;
                        if (Displayable1.statusBarPosition == 1) {
                            top += TStatusBar.height + 1;
                        }

                        int textWidth = Displayable1.screenWidth - rightMargin - leftMargin;
                        // Count of consecutive line ends seen with joinLines: the first becomes a
                        // space, the second is kept as a paragraph break, later ones are dropped,
                        // so blank lines collapse.
                        int newlines = 0;
                        boolean lastWasSpace = false;
                        boolean pageBreak = false;
                        boolean endOfFile = false;
                        boolean forward = this.mode == 1;
                        // Set when the current row ends a paragraph: that row is not justified,
                        // and reading forwards the next row starts with one space.
                        boolean pendingSpace = false;
                        Image image = null;
                        // The defaults are the size of the placeholder drawn for an image that
                        // fails to load.
                        int imageWidth = 64;
                        int imageHeight = 24;
                        boolean imageFailed = false;
                        // File position of the image's opening marker; the reader is sent back
                        // there when the image does not fit on the page.
                        int imageStart = 0;
                        // Stripes are drawn only for background mode 0 with reverseColors off and
                        // two different palette indices; otherwise a plain fill.
                        if (this.font.backgroundMode == 0 && !Displayable1.reverseColors && Displayable1.backgroundColorIndex != Displayable1.stripeColorIndex) {
                            this.drawBackground(this.bufferGraphics[this.currentBuffer]);
                        } else {
                            hxshared.fillBackground(this.bufferImages[this.currentBuffer], this.bufferGraphics[this.currentBuffer], this.font.background);
                        }

                        // Restores the full-screen clip after the background fill.
                        this.bufferGraphics[this.currentBuffer].setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);
                        if (Displayable1.bookFile.length == this.requestedPage && this.mode == 1) {
                            this.font.drawText(this.bufferGraphics[this.currentBuffer], 0, top, "EOF");
                        } else {
                            // Each pass reads one byte into line[length], classifies it, and then
                            // appends it, drops it, or ends the current row; the page ends when it
                            // is full, cancelled, broken by a form feed or at the end of the file.
                            while(row < linesPerPage && !this.cancelRequested && !pageBreak && !endOfFile) {
                                if (forward) {
                                    if (pendingSpace) {
                                        line[length] = 32;
                                        ++length;
                                        pendingSpace = false;
                                        lineWidth += this.font.charWidth((byte)32);
                                    }

                                    // The queued space is appended before reading, so it sits in
                                    // front of the first byte of the new row.
                                    endOfFile = !Displayable1.bookFile.readNext(line, length);
                                } else {
                                    endOfFile = !Displayable1.bookFile.readPrevious(line, length);
                                }

                                // No byte was read; the loop condition stops the page.
                                if (endOfFile) {
                                    continue;
                                }

                                // skip keeps the byte out of the row; hardBreak becomes false when
                                // a bare LF is taken as a line end.
                                boolean skip = false;
                                boolean hardBreak = true;
                                // Fires only when a CR directly follows '-' in reading order; the
                                // hyphen's slot then holds an LF, which is dropped below, and the
                                // CR lies past length and is overwritten by the next read.
                                if (Displayable1.joinHyphens && line[length] == 13 && length >= 1 && line[length - 1] == 45) {
                                    // a hyphen at the end of a source line joins the word with the next line
                                    --length;
                                    line[length] = 10;
                                    // Without hyphenate the break recorded for the dropped hyphen
                                    // is undone; with it, the join itself becomes a break point
                                    // drawn with a hyphen.
                                    if (!Displayable1.hyphenate) {
                                        this.breakPos = prevBreakPos;
                                        hyphenBreak = prevHyphenBreak;
                                    } else {
                                        prevBreakPos = this.breakPos;
                                        prevHyphenBreak = hyphenBreak;
                                        this.breakPos = length;
                                        hyphenBreak = true;
                                    }
                                } else if (line[length] == 10 && !afterLineEnd) {
                                    line[length] = 13;
                                    hardBreak = false;
                                } else if (line[length] == 13 && !forward && afterLineEnd) {
                                    // reading backwards, the CR of a CRLF pair comes after its LF
                                    line[length] = 10;
                                    afterLineEnd = false;
                                }

                                // LF and NUL bytes never enter the row.
                                if (line[length] != 10 && line[length] != 0) {
                                    // A form feed ends the row as a line end and then ends the
                                    // page.
                                    if (line[length] == 12) {
                                        pageBreak = true;
                                        line[length] = 13;
                                    } else if (line[length] == 9) {
                                        line[length] = 32;
                                        newlines = 0;
                                    } else if (line[length] == 13) {
                                        // Reading forwards only a real CR, not one converted
                                        // from LF, marks a following LF as part of a CRLF pair;
                                        // reading backwards only an LF marks a following CR.
                                        afterLineEnd = hardBreak == forward;
                                        // A line end after a period ends the row and queues an
                                        // indent, unless the byte before the period is a digit,
                                        // '.' or '/', so "end." breaks but "3." does not.
                                        if (Displayable1.sentenceBreaks && length > 1 && line[length - 1] == 46 && (line[length - 2] < 46 || line[length - 2] > 57)) {
                                            pendingSpace = true;
                                            skip = false;
                                        } else if (Displayable1.joinLines) {
                                            if (newlines == 0) {
                                                line[length] = 32;
                                                newlines = 1;
                                            } else if (newlines == 1) {
                                                newlines = 2;
                                                if (Displayable1.sentenceBreaks) {
                                                    pendingSpace = true;
                                                }
                                            } else {
                                                skip = true;
                                            }
                                        } else if (Displayable1.sentenceBreaks) {
                                            pendingSpace = true;
                                        }
                                    } else {
                                        // Only non-space bytes reset the line-end count, so spaces
                                        // between line ends do not split a run.
                                        if (line[length] != 32) {
                                            newlines = 0;
                                        }

                                        afterLineEnd = false;
                                    }
                                } else {
                                    skip = true;
                                }

                                // A space right after a sentence-ending period, by the same test,
                                // becomes a line end, so each sentence starts a new indented row,
                                // even where joinLines has just turned a source line end into that
                                // space.
                                if (Displayable1.sentenceBreaks && line[length] == 32 && length > 1 && line[length - 1] == 46 && (line[length - 2] < 46 || line[length - 2] > 57)) {
                                    line[length] = 13;
                                    pendingSpace = true;
                                    skip = false;
                                }

                                if (!skip) {
                                    // With collapseSpaces a space at the start of a line and every
                                    // space after another space are dropped.
                                    if (Displayable1.collapseSpaces && line[length] == 32) {
                                        if (length == 0) {
                                            skip = true;
                                        } else if (lastWasSpace) {
                                            skip = true;
                                        } else {
                                            lastWasSpace = true;
                                        }
                                    } else {
                                        lastWasSpace = false;
                                    }
                                }

                                // Only the marker that opens a name in reading order starts an
                                // image: 1 forwards, 2 backwards. The other one is turned into an
                                // LF and dropped.
                                if (line[length] == 1 && !forward || line[length] == 2 && forward) {
                                    line[length] = 10;
                                    skip = true;
                                }

                                // bytes 1 and 2 enclose the name of an embedded image
                                if (line[length] == 1 || line[length] == 2) {
                                    // The reader has already moved past the marker, so one is
                                    // taken back forwards or added backwards.
                                    imageStart = forward ? Displayable1.bookFile.position() - 1 : Displayable1.bookFile.position() + 1;
                                    byte[] name = new byte[100];
                                    int nameLength = 0;

                                    // Reads at most 100 name bytes, stopping at the closing
                                    // marker, which is consumed, or at the end of the file.
                                    while(nameLength < name.length) {
                                        boolean read;
                                        if (forward) {
                                            read = Displayable1.bookFile.readNext(name, nameLength);
                                        } else {
                                            read = Displayable1.bookFile.readPrevious(name, nameLength);
                                        }

                                        if (!read || name[nameLength] == 1 || name[nameLength] == 2) {
                                            break;
                                        }

                                        ++nameLength;
                                    }

                                    String imageName = MIDlet1.codePageManager.decode(0, false, (byte)0, name, 0, nameLength, !forward);

                                    // Anything thrown while loading gives the placeholder size
                                    // and, later, the placeholder box.
                                    try {
                                        image = hxshared.loadImage("resource:res/" + imageName);
                                        imageWidth = image.getWidth();
                                        imageHeight = image.getHeight();
                                    } catch (Throwable e) {
                                        imageFailed = true;
                                        imageWidth = 64;
                                        imageHeight = 24;
                                    }

                                    // The marker becomes a line end at the break point, so the
                                    // text before it is drawn as its own row and the image goes
                                    // below that row.
                                    this.breakPos = length;
                                    line[length] = 13;
                                    skip = false;
                                }

                                if (!skip) {
                                    // Record a hyphenation point after a byte listed in hyphenChars
                                    // when the byte before it is not a space and the line still
                                    // has room for the hyphen.
                                    if (Displayable1.hyphenate && length > 1 && this.hyphenChars[line[length - 1] & 255] && line[length - 2] != 32 && lineWidth < textWidth - this.hyphenWidth) {
                                        prevBreakPos = this.breakPos;
                                        prevHyphenBreak = hyphenBreak;
                                        this.breakPos = length;
                                        hyphenBreak = true;
                                    }

                                    // Spaces and line ends are break points at their own index.
                                    // Reading backwards, '.', ',', '-' and '?' are too; reading
                                    // forwards they break one byte later, so in both directions
                                    // the punctuation stays with the word before it.
                                    if (line[length] == 32 || line[length] == 13 || !forward && (line[length] == 46 || line[length] == 44 || line[length] == 45 || line[length] == 63)) {
                                        prevBreakPos = this.breakPos;
                                        prevHyphenBreak = hyphenBreak;
                                        this.breakPos = length;
                                        hyphenBreak = false;
                                    }

                                    lineWidth += this.font.charWidth(line[length]);
                                    // The byte stays when the row still fits, is not a line end
                                    // and the buffer has room; otherwise the row is drawn now and
                                    // the byte is carried on.
                                    if (length <= 95 && lineWidth <= textWidth && line[length] != 13) {
                                        if (forward && (line[length] == 46 || line[length] == 44 || line[length] == 45 || line[length] == 63)) {
                                            prevBreakPos = this.breakPos;
                                            prevHyphenBreak = hyphenBreak;
                                            this.breakPos = length + 1;
                                            hyphenBreak = false;
                                        }

                                        ++length;
                                        continue;
                                    }

                                    // the line is full: draw it up to the last break position
                                    int end;
                                    // With no break point the row is cut at the byte that
                                    // overflowed, which starts the next row.
                                    if (this.breakPos > 0) {
                                        end = this.breakPos;
                                    } else {
                                        end = length;
                                        this.breakPos = end;
                                    }

                                    int x = leftMargin;
                                    // With rightAlign the text is right-aligned: x starts at
                                    // the right margin and the line width is subtracted.
                                    if (Displayable1.rightAlign) {
                                        x = Displayable1.screenWidth - rightMargin - 1;
                                    }

                                    // Forwards, rows fill from the top; backwards the row index is
                                    // mirrored so rows fill from the bottom up.
                                    if (forward) {
                                        int y = row * lineStep + top;
                                        // For a hyphen break '-' is written over the first carried
                                        // byte only for drawing, then restored so the next row
                                        // keeps it.
                                        if (this.breakPos > 0 && hyphenBreak) {
                                            byte saved = line[end];
                                            line[end] = 45;
                                            // Justification is skipped for the last row of a
                                            // paragraph.
                                            if (Displayable1.justify && !pendingSpace) {
                                                int inserted = this.fitLine(line, end + 1, length, textWidth, spaceWidth);
                                                end += inserted;
                                                length += inserted;
                                            }

                                            if (Displayable1.rightAlign) {
                                                x -= this.font.bytesWidth(line, end + 1);
                                            }

                                            this.font.drawBytes(this.bufferGraphics[this.currentBuffer], x, y, line, 0, end + 1, false, Displayable1.rightAlign);
                                            line[end] = saved;
                                        } else {
                                            if (Displayable1.justify && !pendingSpace) {
                                                int inserted = this.fitLine(line, end, length, textWidth, spaceWidth);
                                                end += inserted;
                                                length += inserted;
                                            }

                                            if (Displayable1.rightAlign) {
                                                x -= this.font.bytesWidth(line, end);
                                            }

                                            this.font.drawBytes(this.bufferGraphics[this.currentBuffer], x, y, line, 0, end, false, Displayable1.rightAlign);
                                        }
                                    } else {
                                        int y = (linesPerPage - row - 1) * lineStep + top;
                                        if (this.breakPos > 0 && hyphenBreak) {
                                            if (Displayable1.rightAlign) {
                                                x -= this.font.bytesWidth(line, end + 1);
                                            }

                                            // Reading backwards end + 1 bytes are drawn, then '-'
                                            // is written into line[end], where it stays among the
                                            // bytes carried to the row above.
                                            this.font.drawBytes(this.bufferGraphics[this.currentBuffer], x, y, line, 0, end + 1, true, Displayable1.rightAlign);
                                            line[end] = 45;
                                        } else {
                                            // A space just before the cut is left out of the drawn
                                            // bytes.
                                            if (end > 0 && line[end - 1] == 32) {
                                                --end;
                                            }

                                            if (Displayable1.rightAlign) {
                                                x -= this.font.bytesWidth(line, end);
                                            }

                                            this.font.drawBytes(this.bufferGraphics[this.currentBuffer], x, y, line, 0, end, true, Displayable1.rightAlign);
                                        }
                                    }

                                    // An image read in this row is placed after it; a row with no
                                    // text left is given back so the image takes its place.
                                    if (image != null || imageFailed) {
                                        if (length == 0) {
                                            --row;
                                        }

                                        // Rows the image occupies: (imageHeight + lineStep) /
                                        // lineStep, so an image always gets a spare part-row. With
                                        // height 32 and lineStep 16 that is 3 rows, and offset (48
                                        // - 32) / 2 = 8 centres it vertically.
                                        int rows = (imageHeight + lineStep - 1 + 1) / lineStep;
                                        // An image that would reach the last row ends the page and
                                        // is laid out again from its marker, unless it is on the
                                        // first row, where it is drawn anyway.
                                        if (row > 0 && row + rows >= linesPerPage) {
                                            // the image does not fit: it starts the next page
                                            Displayable1.bookFile.seek(imageStart);
                                            pageBreak = true;
                                        } else {
                                            int offset = (rows * lineStep - imageHeight) / 2;
                                            int imageY;
                                            if (forward) {
                                                imageY = (row + 1) * lineStep + top + offset;
                                            } else {
                                                imageY = (linesPerPage - row - 1 - rows) * lineStep + top + offset;
                                            }

                                            this.bufferGraphics[this.currentBuffer].setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);
                                            if (!imageFailed) {
                                                // Centred horizontally in the text area; the
                                                // placeholder is a red 62 by 22 box crossed by its
                                                // diagonals.
                                                this.bufferGraphics[this.currentBuffer].drawImage(image, textWidth / 2 + leftMargin, imageY, Graphics.HCENTER | Graphics.TOP);
                                            } else {
                                                this.bufferGraphics[this.currentBuffer].setColor(255, 0, 0);
                                                int boxX = textWidth / 2 + leftMargin - 31;
                                                this.bufferGraphics[this.currentBuffer].drawRect(boxX, imageY, 62, 22);
                                                this.bufferGraphics[this.currentBuffer].drawLine(boxX, imageY, boxX + 62, imageY + 22);
                                                this.bufferGraphics[this.currentBuffer].drawLine(boxX, imageY + 22, boxX + 62, imageY);
                                            }

                                            row += rows;
                                            image = null;
                                            imageFailed = false;
                                        }
                                    }

                                    // A space or line end at the break is not carried, so the next
                                    // row does not start with it.
                                    if (line[this.breakPos] == 32 || line[this.breakPos] == 13) {
                                        ++this.breakPos;
                                    }

                                    // Bytes from breakPos through the byte just read move to the
                                    // front. With length 40 and a space at 32, breakPos becomes 33
                                    // and 41 - 33 = 8 bytes are carried. lineWidth is then
                                    // measured from those bytes.
                                    length = length + 1 - this.breakPos;
                                    if (length > 0) {
                                        System.arraycopy(line, this.breakPos, line, 0, length);
                                    }

                                    ++row;
                                    lineWidth = this.font.bytesWidth(line, length);
                                    this.breakPos = 0;
                                    prevBreakPos = 0;
                                    lastWasSpace = false;
                                }
                            }
                        }

                        // After a page that stopped at the end of the file, the bytes still held
                        // are drawn as a last row. When the page filled up or broke, those bytes
                        // belong to the next page, so the reader is moved back over them when
                        // reading forwards, or ahead when reading backwards, before the page's
                        // other edge is recorded.
                        if (!this.cancelRequested) {
                            if (row < linesPerPage && !pageBreak) {
                                int lastRow;
                                if (this.mode == 1) {
                                    lastRow = row;
                                } else {
                                    lastRow = linesPerPage - row - 1;
                                }

                                int x = leftMargin;
                                if (Displayable1.rightAlign) {
                                    x = Displayable1.screenWidth - rightMargin - this.font.bytesWidth(line, length) - 1;
                                }

                                this.font.drawBytes(this.bufferGraphics[this.currentBuffer], x, lastRow * lineStep + top, line, 0, length, !forward, Displayable1.rightAlign);
                            } else if (forward) {
                                Displayable1.bookFile.seek(Displayable1.bookFile.position() - length);
                            } else {
                                Displayable1.bookFile.seek(Displayable1.bookFile.position() + length);
                            }

                            // Draws a 2-pixel scroll bar at the right edge: sb.png tiled every 32
                            // pixels, end ticks, and a 6-pixel mark at the progress of
                            // requestedPage. For barHeight 304 at 50%, markY is 50 * 299 / 100 =
                            // 149. The translation is undone at the end; the clip stays on the bar
                            // until the next render sets it.
                            if (Displayable1.showScrollBar) {
                                Graphics graphics = this.bufferGraphics[this.currentBuffer];
                                int barHeight = Displayable1.screenHeight;
                                if (Displayable1.statusBarPosition != 0) {
                                    barHeight -= TStatusBar.height;
                                }

                                int barTop = 0;
                                if (Displayable1.statusBarPosition == 1) {
                                    barTop = TStatusBar.height;
                                }

                                graphics.setClip(Displayable1.screenWidth - 2, barTop, 2, barHeight);
                                graphics.translate(Displayable1.screenWidth - 2, barTop);

                                for (int y = 0; y < barHeight; y += 32) {
                                    graphics.drawImage(this.scrollBarImage, 0, y, 0);
                                }

                                int markY = this.progressPercent(this.requestedPage) * (barHeight - 5) / 100;
                                graphics.setGrayScale(Common.scrollMarkGray());
                                graphics.setStrokeStyle(Graphics.SOLID);
                                graphics.drawLine(0, 0, 2, 0);
                                graphics.drawLine(0, barHeight - 1, 2, barHeight - 1);
                                graphics.drawLine(0, markY, 0, markY + 5);
                                graphics.drawLine(1, markY, 1, markY + 5);
                                graphics.setGrayScale(Common.scrollEdgeGray());
                                graphics.drawLine(0, markY - 1, 2, markY - 1);
                                graphics.drawLine(0, markY + 6, 2, markY + 6);
                                graphics.translate(-(Displayable1.screenWidth - 2), -barTop);
                            }

                            // Records the page's edges for findBuffer; a cancelled render leaves
                            // the slot empty so its partial image is never reused.
                            if (forward) {
                                this.forwardPos[this.currentBuffer] = this.requestedPage;
                                this.backwardPos[this.currentBuffer] = Displayable1.bookFile.position();
                            } else {
                                this.backwardPos[this.currentBuffer] = this.requestedPage;
                                this.forwardPos[this.currentBuffer] = Displayable1.bookFile.position();
                            }
                        } else {
                            this.forwardPos[this.currentBuffer] = -1;
                            this.backwardPos[this.currentBuffer] = -1;
                        }

                        // reached the start of the book going backwards: render the first page forwards
                        if (this.mode == 2 && this.forwardPos[this.currentBuffer] == 0) {
                            // The same slot is rendered again from 0; setMode signals pageEvent,
                            // which the loop waits on next, and mode stays nonzero meanwhile.
                            this.setMode(1);
                            this.requestedPage = 0;
                            continue;
                        }

                        // mode 0 releases waitIdle and makes isIdle true.
                        this.setMode(0);
                        continue;
                    }
                    case 4:
                        if (this.searchText != null) {
                            // The search text is normalized through codePageManager before
                            // matching, and the start is clamped into the file.
                            this.searchText = MIDlet1.codePageManager.normalize(this.searchText);
                            if (this.seekPosition < 0) {
                                this.seekPosition = 0;
                            }

                            if (this.seekPosition > Displayable1.bookFile.length - 1) {
                                this.seekPosition = Displayable1.bookFile.length - 1;
                            }

                            Displayable1.bookFile.seek(this.seekPosition);
                            hxshared.collectGarbage();
                            // The chunk is allocated after a garbage collection.
                            byte[] chunk = new byte[bufferSize];
                            int count = 0;
                            String text = "";
                            boolean found = false;
                            int textLength = this.searchText.length();

                            while(!Displayable1.bookFile.isEof() && !this.cancelRequested) {
                                int chunkStart;
                                // The first chunk is decoded alone. The mapping from text index to
                                // book position counts one byte per decoded character.
                                if (count == 0) {
                                    chunkStart = Displayable1.bookFile.position();
                                    count = Displayable1.bookFile.read(chunk, 0, bufferSize);
                                    text = MIDlet1.codePageManager.decode(1, false, this.font.codePage, chunk, 0, count, false);
                                } else {
                                    // keep the tail of the previous chunk so matches across chunk borders are found
                                    chunkStart = Displayable1.bookFile.position() - (textLength - 1);
                                    count = Displayable1.bookFile.read(chunk, 0, bufferSize);
                                    text = text.substring(text.length() - (textLength - 1), text.length()) + MIDlet1.codePageManager.decode(1, false, this.font.codePage, chunk, 0, count, false);
                                }

                                // The match offset into text plus chunkStart gives the book
                                // position.
                                int index = text.indexOf(this.searchText);
                                if (index >= 0) {
                                    found = true;
                                    this.seekPosition = chunkStart + index;
                                    break;
                                }

                                if (Displayable1.bookFile.length > 0) {
                                    // Progress is the read position scaled to 70; 6000 of 12000
                                    // bytes gives 35.
                                    searchProgress = Displayable1.bookFile.position() * 70 / Displayable1.bookFile.length;
                                    continue;
                                }

                                searchProgress = 0;
                            }

                            // Not found, including after a cancel, gives -1; clearing searchText
                            // and setting mode 0 signal completion.
                            if (!found) {
                                this.seekPosition = -1;
                            }

                            this.searchText = null;
                            this.setMode(0);
                        }
                        continue;
                    default:
                        continue;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Cancels any job, sets stopped, signals pageEvent so the waiting worker wakes, finds no job
     * and returns at the top of its loop, then joins it. Exceptions while joining are ignored.
     */
    public void shutdown() {
        this.waitIdle();
        this.stopped = true;

        try {
            this.pageEvent.signal();
            this.worker.join();
        } catch (Exception e) {
        }

    }

    /**
     * Returns the first slot whose page starts at forwardPage or ends at backwardPage, making it
     * current. A backward match also needs different start and end, so a page with nothing on it,
     * like the EOF page where both equal the file length, is not reused.
     */
    private boolean findBuffer(int forwardPage, int backwardPage) {
        for(byte i = 0; i < this.bufferCount; ++i) {
            if (this.forwardPos[i] == forwardPage || this.backwardPos[i] == backwardPage && this.forwardPos[i] != this.backwardPos[i]) {
                this.currentBuffer = i;
                return true;
            }
        }

        return false;
    }

    /**
     * Waits for idle, points currentBuffer at a cached page starting at page if there is one, then
     * empties the slot before it in the ring, wrapping from 0 to the last, and returns that slot's
     * index. With currentBuffer 0 and four slots, slot 3 is emptied.
     */
    public int evictBuffer(int page) {
        this.waitIdle();
        this.findBuffer(page, -2);
        --this.currentBuffer;
        if (this.currentBuffer < 0) {
            this.currentBuffer = this.bufferCount - 1;
        }

        this.forwardPos[this.currentBuffer] = -1;
        this.backwardPos[this.currentBuffer] = -1;
        return this.currentBuffer;
    }

    /**
     * True when no job runs; callers poll it after seeks and searches.
     */
    public final boolean isIdle() {
        return this.mode == 0;
    }

    /**
     * Waits for idle and drops all images before creating any new one, so the old ones can be
     * reclaimed first. New images are screenWidth by screenHeight and the count stays bufferCount;
     * the layout is recomputed and every cached page dropped.
     */
    public final void recreateBuffers() {
        this.waitIdle();

        int i;
        for(i = 0; i < this.bufferCount; ++i) {
            this.bufferImages[i] = null;
            this.bufferGraphics[i] = null;
        }

        for(i = 0; i < this.bufferCount; ++i) {
            this.bufferImages[i] = Image.createImage(Displayable1.screenWidth, Displayable1.screenHeight);
            this.bufferGraphics[i] = this.bufferImages[i].getGraphics();
        }

        this.updateLayout();
        this.resetBuffers();
    }
}
