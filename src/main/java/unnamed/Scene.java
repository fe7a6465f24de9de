/*
 * Drives one scripted scene: a Bridge interpreter loaded from the script bytes is called through
 * numbered functions, while the scene holds an optional menu overlay and an optional scrolling
 * dialog. start invokes function 2, pause 1, finish (the per-tick update) 3, draw 4, and dispose 5
 * before unloading the interpreter. finish advances the dialog and the menu before the script
 * runs, so the script sees a finished menu's choice in result during that same tick. Once removed
 * is set, start, finish, pause and draw do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Runs a scene script together with its effect and dialog overlays.
 */
public final class Scene {
    public static int backgroundColor = 0x8A988A;

    public Bridge interpreter;
    public String scriptName;
    public boolean skipBackground;
    public int result;
    public boolean running;
    public MenuPanel effect;
    public ScrollingText dialog;
    public boolean loaded;
    public boolean removed;

    public Scene(String scriptName, byte[] script, byte[] data) throws Exception {
        this.running = true;
        this.result = -1;
        this.scriptName = scriptName;
        interpreter = new Bridge(this);
        interpreter.load(script);
    }

    public static final Scene load(String scriptName, byte[] script) throws Exception {
        return new Scene(scriptName, script, null);
    }

    public final void startEffect(String text, Object[] options, int x,
            int y, int kind, boolean inBattle, byte align, int selected) {
        // Only the constructor argument order differs from this method's parameters: selected
        // is passed before kind.
        effect = new MenuPanel(text, options, x, y, selected, kind, true, 0, align);
        if (inBattle) {
            effect.owner = interpreter;
        }
        // Cleared so a choice left over from an earlier menu is not read as the answer to this
        // one; the new choice reaches result only when finish sees the menu done.
        result = -1;
        Game.refreshScreen();
    }

    public final void startEffect(String text, Object[] options, int x,
            int y, int kind, boolean inBattle, byte align, int selected,
            int pageSize, boolean extended) {
        effect = new MenuPanel(text, options, x, y, selected, kind, true, 0,
                align, pageSize, extended);
        if (inBattle) {
            effect.owner = interpreter;
        }
        result = -1;
        Game.refreshScreen();
    }

    /**
     * Each flag only configures the new ScrollingText: the first switches it to OK mode, the
     * second gives it a 5000 ms timeout, and the third makes the interpreter its listener; any
     * previous dialog is replaced.
     */
    public final void startDialog(String text, boolean fromTop, boolean bottom, boolean stateful) {
        dialog = new ScrollingText(text);
        if (fromTop) {
            dialog.setOkMode();
        }
        if (bottom) {
            dialog.setTimeout(5000L);
        }
        if (stateful) {
            dialog.listener = interpreter;
        }
    }

    public final void start() {
        if (interpreter != null && !removed) {
            interpreter.callFunction(2);
        }
    }

    public final void finish() {
        if (removed) {
            return;
        }

        if (dialog != null) {
            dialog.update();
            if (dialog.finished) {
                dialog = null;
            }
        }

        if (effect != null) {
            effect.handleInput();
            if (effect.done) {
                result = effect.selected;
                effect = null;
            }
        } else {
            // With no menu open, result reads -1 on every tick, so a choice is visible to the
            // script for exactly one finish call.
            result = -1;
        }

        if (interpreter != null) {
            interpreter.callFunction(3);
        }
    }

    public final void pause() {
        if (removed) {
            return;
        }
        if (interpreter != null) {
            interpreter.callFunction(1);
        }
    }

    /**
     * Not gated by removed. Nulling the interpreter makes a second dispose a no-op and stops every
     * other method from calling into the script.
     */
    public final void dispose() {
        if (interpreter != null) {
            interpreter.callFunction(5);
            interpreter.unload();
            interpreter = null;
        }
    }

    public static final void drawBackground(Graphics g) {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
    }

    public final void draw(Graphics g) {
        if (removed) {
            return;
        }

        if (!skipBackground) {
            drawBackground(g);
        }

        if (interpreter != null) {
            interpreter.callFunction(4);
        }

        if (effect != null) {
            effect.draw(g);
        }

        if (dialog != null) {
            dialog.paint(g);
        }
    }

    /**
     * Changes the open menu's selection, not result; the value reaches result only when finish
     * later finds the menu done, and without a menu the call has no effect.
     */
    public final void setResult(int result) {
        if (effect != null) {
            effect.selected = result;
        }
    }
}
