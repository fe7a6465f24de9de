/*
 * Models one on-screen menu: its text, options, position, scroll window and current selection, in
 * one of three modes chosen by kind. Kind 1 is drawn by the script bridge's drawMenu or
 * drawMenuOpt. Kind 2 builds a question event in the bridge when constructed, then polls, draws
 * and destroys it through that event handle. Kind 4 only accepts two keys that pick 0 or 1.
 * Callers construct the panel, call handleInput and draw each frame until done turns true. finish
 * then stores the result in the owner's host and resumes the owner.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuPanel {
    public String text;
    public Object[] options;
    public int x;
    public int y;
    public int kind; // 1=내부 메뉴 드로잉, 2=네이티브 이벤트 메뉴, 4=예/아니오
    public boolean wrap;
    /**
     * Shifts which key code maps to the first visible option in handleInput's direct-selection
     * loop.
     */
    public int slotOffset;
    /**
     * Index of the first visible option; visible rows run from here to scrollOffset + pageSize -
     * 1.
     */
    public int scrollOffset;
    public int selected;
    public boolean done;
    private int eventId;
    private byte align;
    /**
     * Non-zero only after a clamped forward page jump, and holds the amount scrolled so a backward
     * page can undo exactly that move.
     */
    public int jumpScroll;
    public int jumpSelect;
    public int pageSize;
    public boolean extended;
    public Bridge owner;

    // 페이지 크기를 지정하는 생성자 (drawMenuOpt 사용)
    public MenuPanel(String text, Object[] options, int x, int y, int selected, int kind, boolean wrap, int slotOffset, byte align, int pageSize, boolean extended) {
        // Same setup as the nine-row constructor, but with a caller-chosen page size so draw uses
        // drawMenuOpt.
        this.text = text;
        this.options = options;
        this.x = x;
        this.y = y;
        this.kind = kind;
        this.wrap = wrap;
        this.slotOffset = slotOffset;
        this.selected = selected;
        this.scrollOffset = 0;
        this.pageSize = pageSize;
        this.extended = true;

        if (selected >= pageSize) {
            // Opens on the page holding the initial selection, pulled back so the last page stays
            // full: selected 20, page 9 gives offset 18, and with 22 options 18 + 9 > 22 clamps it
            // to 13.
            this.scrollOffset = selected / pageSize * pageSize;
            if (this.scrollOffset + pageSize > options.length) {
                this.scrollOffset = options.length - pageSize;
            }
        }

        this.align = align;

        // The question event gets the title and every option joined by newlines as one stored
        // string, plus the option count. The returned handle is kept for handleInput, draw and
        // finish.
        if (kind == 2) {
            String questionText = text;
            for (int i = 0; i < options.length; i++) {
                questionText += "\n";
                questionText += options[i];
            }

            Bridge pb = Game.getScriptBridge();
            synchronized (pb) {
                int textId = Bridge.storeObject(questionText);
                this.eventId = pb.invokeExport("createQuestionEvent", new int[]{textId, options.length, 0});
            }
        }
    }

    // 기본 페이지 크기(9) 생성자
    public MenuPanel(String text, Object[] options, int x, int y, int selected, int kind, boolean wrap, int slotOffset, byte align) {
        this.text = text;
        this.options = options;
        this.x = x;
        this.y = y;
        this.kind = kind;
        this.wrap = wrap;
        this.slotOffset = slotOffset;
        this.selected = selected;
        this.scrollOffset = 0;
        this.pageSize = 9;
        this.extended = false;

        if (selected >= pageSize) {
            this.scrollOffset = selected / pageSize * pageSize;
            if (this.scrollOffset + pageSize > options.length) {
                this.scrollOffset = options.length - pageSize;
            }
        }

        this.align = align;

        if (kind == 2) {
            String questionText = text;
            for (int i = 0; i < options.length; i++) {
                questionText += "\n";
                questionText += options[i];
            }

            Bridge pb = Game.getScriptBridge();
            synchronized (pb) {
                int textId = Bridge.storeObject(questionText);
                this.eventId = pb.invokeExport("createQuestionEvent", new int[]{textId, options.length, 0});
            }
        }
    }

    /**
     * Called once per frame. Kind 2 returns before key handling; otherwise direct-selection keys
     * are tried first, then navigation, and navigation is skipped once a key has finished the
     * panel.
     */
    public final void handleInput() {
        if (this.kind == 2) {
            Bridge pb = Game.getScriptBridge();
            int result;
            synchronized (pb) {
                result = pb.invokeExport("Event_HandleQuestion", new int[]{this.eventId});
            }
            // The bridge returns -1 while the question is still open and the chosen index once
            // answered.
            if (result != -1) {
                this.selected = result;
                this.finish(true);
            }
            return;
        }

        // Returning here also skips the key-timer reset at the end.
        if (!Game.hasKeyPressed()) {
            return;
        }

        if (this.kind == 4) {
            if (Game.consumeKey(18, true)) {
                this.selected = 0;
                this.finish(true);
            } else if (Game.consumeKey(20, true)) {
                this.selected = 1;
                this.finish(true);
            }
        } else {
            if (Game.consumeKey(11, true)) {
                // Encodes the selection as a negative value so the accepted result is told apart
                // from a real index: selection 3 becomes -4.
                this.selected = -this.selected - 1;
                this.finish(true);
            } else {
                // Maps up to ten visible rows to consecutive key codes starting at 12 + slotOffset
                // and wrapping from 20 back to 11. With slotOffset 2, rows 0 to 6 take keys 14 to
                // 20 and rows 7 to 9 take 11 to 13. The picked index is relative to scrollOffset.
                int key = 12 + this.slotOffset;

                for (int i = 0; i < this.options.length && i < 10; i++) {
                    if (Game.consumeKey(key, true)) {
                        this.selected = i + this.scrollOffset;
                        this.finish(true);
                        break;
                    }

                    key++;
                    if (key > 20) {
                        key = 11;
                    }
                }
            }
        }

        if (!this.done) {
            // Key 2 pages backward; near the top it snaps to offset 0, moving the selection back
            // by the same amount.
            if (Game.consumeKey(2, true)) {
                // Undoes the clamped last page jump recorded in jumpScroll/jumpSelect before
                // paging back normally.
                if (this.jumpScroll > 0 || this.jumpSelect > 0) {
                    this.scrollOffset -= this.jumpScroll;
                    this.selected -= this.jumpSelect;
                    this.jumpScroll = 0;
                    this.jumpSelect = 0;
                } else if (this.scrollOffset >= this.pageSize) {
                    this.scrollOffset -= this.pageSize;
                    this.selected -= this.pageSize;
                } else {
                    this.selected -= this.scrollOffset;
                    this.scrollOffset = 0;
                }
            } else if (Game.consumeKey(0, true)) {
                // Stepping back past the first option wraps to the last one and shows the final
                // page, clamped to 0 when all options fit.
                --this.selected;
                if (this.selected < 0) {
                    this.selected = this.options.length - 1;
                    this.scrollOffset = this.options.length - this.pageSize;
                    if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                    }
                } else if (this.selected < this.scrollOffset) {
                    this.scrollOffset = this.selected;
                }

                // Any single step makes the recorded jump meaningless, so it is cleared.
                if (this.jumpScroll > 0 || this.jumpSelect > 0) {
                    this.jumpScroll = 0;
                    this.jumpSelect = 0;
                }
            } else if (Game.consumeKey(3, true)) {
                // While a jump is recorded the window already shows the last page, so forward
                // paging is ignored.
                if (this.jumpScroll > 0 || this.jumpSelect > 0) {
                    return;
                }

                if (this.options.length > this.pageSize) {
                    // A full page is taken only if another full page still fits after it;
                    // otherwise the window is clamped to end exactly at the last option.
                    if (this.scrollOffset + this.pageSize + this.pageSize < this.options.length) {
                        this.selected += this.pageSize;
                        this.scrollOffset += this.pageSize;
                    } else {
                        // Clamped jump: with 20 options, page 9 and offset 9, the move is 2,
                        // offset becomes 11 and both jump fields record 2.
                        this.jumpScroll = this.options.length - this.pageSize - this.scrollOffset;
                        this.jumpSelect = this.options.length - this.pageSize - this.scrollOffset;
                        this.selected += this.options.length - this.pageSize - this.scrollOffset;
                        this.scrollOffset = this.options.length - this.pageSize;
                    }
                }
            } else if (Game.consumeKey(1, true)) {
                ++this.selected;
                // Stepping forward past the last option wraps to the first and rewinds the window;
                // otherwise the window scrolls by one row when the selection leaves it.
                if (this.selected >= this.options.length) {
                    this.selected = 0;
                    this.scrollOffset = 0;
                } else if (this.selected >= this.scrollOffset + this.pageSize) {
                    ++this.scrollOffset;
                }

                if (this.jumpScroll > 0 || this.jumpSelect > 0) {
                    this.jumpScroll = 0;
                    this.jumpSelect = 0;
                }
            } else if (!Game.consumeKey(4, true) && !Game.consumeKey(9, true)) {
                if (Game.consumeKey(10, true)) {
                    this.finish(false);
                }
            } else {
                this.finish(true);
            }
        }

        Game.resetKeyTimers();
    }

    /**
     * Kind 1 passes the graphics, text and options as stored objects plus plain ints; the extended
     * form also passes pageSize. Kind 2 hands drawing to the question event, and kind 4 draws
     * nothing here.
     */
    public final void draw(Graphics g) {
        if (this.kind == 1) {
            Bridge pb = Game.getScriptBridge();
            if (this.extended) {
                synchronized (pb) {
                    pb.invokeExport("drawMenuOpt", new int[]{
                            Bridge.storeObject(g),
                            Bridge.storeObject(this.text),
                            Bridge.storeObject(this.options),
                            this.x,
                            this.y,
                            this.scrollOffset,
                            this.selected,
                            this.wrap ? 1 : 0,
                            this.align,
                            this.pageSize
                    });
                }
            } else {
                synchronized (pb) {
                    pb.invokeExport("drawMenu", new int[]{
                            Bridge.storeObject(g),
                            Bridge.storeObject(this.text),
                            Bridge.storeObject(this.options),
                            this.x,
                            this.y,
                            this.scrollOffset,
                            this.selected,
                            this.wrap ? 1 : 0,
                            this.align
                    });
                }
            }
        } else if (this.kind == 2) {
            Bridge pb = Game.getScriptBridge();
            synchronized (pb) {
                pb.invokeExport("GameEvent_Draw", new int[]{this.eventId, Bridge.storeObject(g)});
            }
        }
    }

    /**
     * Sets done first so handleInput stops navigating. The owner's result is written only on
     * acceptance, and the owner is resumed with 1 or 0 either way. The question event is destroyed
     * last, after which eventId must not be used again.
     */
    private void finish(boolean accepted) {
        this.done = true;
        if (this.owner != null) {
            if (accepted) {
                this.owner.host.result = this.selected;
            }
            this.owner.resume(accepted ? 1 : 0);
        }

        if (this.kind == 2) {
            Bridge pb = Game.getScriptBridge();
            synchronized (pb) {
                pb.invokeExport("GameEvent_Destroy", new int[]{this.eventId});
            }
        }
    }
}
