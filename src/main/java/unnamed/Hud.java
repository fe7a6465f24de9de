package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Numbers the scripts show on the top bar of the map screen (Game.hud): builtins 12300, 16129 and
 * 18056 set one by id, 12306 clears them, 16390 draws the shown ones.
 */
public final class Hud {
    private Vector entries = new Vector(); // int[] { id, value, shown }

    public final void setHud(int id, int value, boolean show) {
        int[] entry = null;
        for (int i = 0; i < entries.size(); i++) {
            if (((int[]) entries.elementAt(i))[0] == id) {
                entry = (int[]) entries.elementAt(i);
                break;
            }
        }
        if (entry == null) {
            entry = new int[3];
            entry[0] = id;
            entries.addElement(entry);
        }
        entry[1] = value;
        entry[2] = show ? 1 : 0;
    }

    public final void resetHud() {
        entries.removeAllElements();
    }

    // left to right along the top bar, in the order they were first set
    public final void drawHud(Graphics g) {
        int x = 4;
        for (int i = 0; i < entries.size(); i++) {
            int[] entry = (int[]) entries.elementAt(i);
            if (entry[2] != 0) {
                String text = String.valueOf(entry[1]);
                Game.drawText(g, text, x, 2, Graphics.TOP | Graphics.LEFT, 16777215);
                x += GameUi.font.stringWidth(text) + 8;
            }
        }
    }
}
