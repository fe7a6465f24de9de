/*
 * update, called repeatedly, handles the deadline, paging and closing keys; paint draws the
 * current page; finish marks the box done and resumes the listener Bridge with 1 or 0. The mode
 * setters and disableAutoRelease set the deadline to 0, which turns the time limit off, while
 * setTimeout sets a new one from now.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Word-wrapped message box that pages by whole screens and, in the OK or OK/cancel mode, closes on
 * a key press or, otherwise, on a deadline, then reports the result to the listener.
 */
public final class ScrollingText {
    private String[] lines;
    private int posX, posY;
    private int lineWidth, lineHeight;
    private int visibleLines;
    private int scrollOffset;
    private int lineCount;

    /**
     * TIMED closes only at the deadline, OK on any of keys 10, 9, 4 or 16, and OK_CANCEL with true
     * on 9, 4 or 16 and false on 10.
     */
    private static int STATE_TIMED = 0;
    private static int STATE_OK = 1;
    private static int STATE_OK_CANCEL = 2;

    /**
     * When true, every update ends with Game.resetKeyTimers, even after an early return.
     */
    private boolean releaseOnExit = true;

    public boolean finished;
    private int state = STATE_TIMED;
    private long deadline;

    public Bridge  listener;
    private long startTime;

    public ScrollingText(String text) {
        if (text == null) {
            text = "";
        }

        lineWidth = Game.screenWidth;
        lineHeight = GameUi.fontHeight;
        scrollOffset = 0;

        // Lines wrap at 10 less than the screen width.
        lines = TextUtils.wrapLayoutLines(text, lineWidth - 10, GameUi.font);
        lineCount = lines.length;

        if (lineCount == 1) {
            visibleLines = 1;
        } else {
            // A page fills at most eight tenths of the screen height: 320 high with 16-high lines
            // gives 16 lines.
            int maxVisible = Game.screenHeight * 8 / (10 * lineHeight);
            if (lineCount < maxVisible) {
                visibleLines = lineCount;
            } else {
                visibleLines = maxVisible;
            }
        }

        posX = -1;
        posY = -1;

        // Closes by itself after 60.5 seconds
        startTime = System.currentTimeMillis();
        deadline = startTime + 60000L + 500L;

    }

    public final void update() {
        if (finished)
            return;
        try {
            // A deadline of 0 means no time limit; passing a set one closes with false.
            if (deadline != 0 && System.currentTimeMillis() > deadline) {
                finish(false);
                return;
            }

            if (Game.isKeyHeld(0, false) || Game.isKeyHeld(2, false)) {
                // Pages move by whole screens; with 20 lines and 8 per page the offset goes 0, 8,
                // 16 and back, and the last page shows only 4 lines.
                if (scrollOffset >= visibleLines) {
                    scrollOffset -= visibleLines;
                }
            } else if (Game.isKeyHeld(1, false) || Game.isKeyHeld(3, false)) {
                if (scrollOffset < lineCount - visibleLines) {
                    scrollOffset += visibleLines;
                }
            } else if (scrollOffset < lineCount - visibleLines
                    && (Game.isKeyHeld(4, false)
                    || Game.isKeyHeld(16, false))) {
                scrollOffset += visibleLines;
                // The press that turns the page does not also close the dialog.
                return;
            }

            // Keys 4 and 16 close the box only once no page is left to turn, or while a direction
            // key is also held.
            if (state == STATE_OK) {
                if (Game.isKeyHeld(10, false)
                        || Game.isKeyHeld(9, false)
                        || Game.isKeyHeld(4, false)
                        || Game.isKeyHeld(16, false)) {
                    finish(true);
                }
            } else if (state == STATE_OK_CANCEL) {
                if (Game.isKeyHeld(9, false)
                        || Game.isKeyHeld(4, false)
                        || Game.isKeyHeld(16, false)) {
                    finish(true);
                } else if (Game.isKeyHeld(10, false)) {
                    finish(false);
                }
            }

        } finally {
            if (releaseOnExit) {
                Game.resetKeyTimers();
            }
        }

    }

    public final void paint(Graphics g) {

        int start = scrollOffset;
        int end = scrollOffset + visibleLines;
        // end is clamped so a short last page does not read past the array.
        if (end > lineCount) {
            end = lineCount;
        }

        String[] visible = new String[end - start];
        for (int i = start; i < end; i++) {
            visible[i - start] = lines[i];
        }

        // Button code 8 for timed, 1 for OK and 3 for OK/cancel is handed to drawMessageTips.
        int button = 8;
        if (state == STATE_OK) {
            button = 1;
        } else if (state == STATE_OK_CANCEL) {
            button = 3;
        }

        TextUtils.drawMessageTips(g, posX, posY, visible, null, button);
    }

    public final void setOkMode() {
        state = STATE_OK;
        deadline = 0;
    }

    public final void setOkCancelMode() {
        state = STATE_OK_CANCEL;
        deadline = 0;
    }

    public final void setTimeout(long timeout) {
        // Counts from now; a later mode setter clears it again.
        deadline = System.currentTimeMillis() + timeout;
    }

    public final void disableAutoRelease() {
        releaseOnExit = false;
        deadline = 0;
    }

    private void finish(boolean result) {
        // finished makes later update calls return at once; the listener gets 1 for true and 0 for
        // false.
        finished = true;
        if (listener != null) {
            listener.resume(result ? 1 : 0);
        }
    }
}
