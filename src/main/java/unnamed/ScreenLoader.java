package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Screen stack. A screen is the script module <name>_<appTag>.etf.gz from the resource cache, run
 * by a Scene; the last screen in the stack is the top one. Modules a screen imports are found
 * among the open screens or loaded as libraries.
 */
public final class ScreenLoader {
    /** Client tag in module keys and resource requests; the same tag names the client's stores. */
    public static String appTag = "itimes";

    private static Vector screens = new Vector();
    /** Modules asked for and not cached yet, by key: {name, on top}. */
    private static Hashtable pending = new Hashtable();
    private static Hashtable libraries = new Hashtable();
    /** Screens covered while their own script ran (it opened the new one): paused once it has returned. */
    private static Vector pausing = new Vector();

    private static String moduleKey(String name) {
        return name + "_" + appTag + ".etf.gz";
    }

    /**
     * A cached module opens at once (the cache hands it to onAssetLoaded); any other is requested
     * and opens when it arrives. onTop false places the screen under the top one, to be raised
     * when its script reports it loaded.
     */
    public static final void openScreen(String name, boolean onTop) {
        String key = moduleKey(name);
        pending.put(key, new Object[] { name, onTop ? Boolean.TRUE : Boolean.FALSE });
        Game.syncManager.loadNow(key);
    }

    /** Null data, the server's answer that the module is absent, drops the request. */
    public static final void onAssetLoaded(String key, byte[] data) {
        Object[] request = (Object[]) pending.remove(key);
        if (request == null || data == null) {
            return;
        }
        Scene scene;
        try {
            scene = Scene.load((String) request[0], GzipInflater.inflate(data));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        Scene top = topScreen();
        if (request[1] == Boolean.TRUE || top == null) {
            screens.addElement(scene);
            pause(top);
        } else {
            screens.insertElementAt(scene, screens.indexOf(top));
        }
        scene.interpreter.linkModules();
        scene.start();
    }

    /** The open screen of that name, or else the library module, loaded on first use. */
    public static final Bridge findModule(String name) {
        Scene scene = findScreen(name);
        if (scene != null) {
            return scene.interpreter;
        }
        Bridge module = (Bridge) libraries.get(name);
        byte[] data;
        if (module == null && (data = Game.syncManager.getBytes(moduleKey(name))) != null) {
            try {
                module = Scene.load(name, GzipInflater.inflate(data)).interpreter;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            libraries.put(name, module);
            module.linkModules();
        }
        return module;
    }

    /** Screens being closed stay in the stack, marked removed, until updateScreens drops them. */
    private static Scene[] openScreens() {
        Scene[] all = allScreens();
        Vector open = new Vector();
        for (int i = 0; i < all.length; i++) {
            if (!all[i].removed) {
                open.addElement(all[i]);
            }
        }
        Scene[] result = new Scene[open.size()];
        open.copyInto(result);
        return result;
    }

    /** A copy, as the paint thread draws while the game thread changes the stack. */
    private static Scene[] allScreens() {
        synchronized (screens) {
            Scene[] all = new Scene[screens.size()];
            screens.copyInto(all);
            return all;
        }
    }

    private static Scene topScreen() {
        Scene[] open = openScreens();
        return open.length == 0 ? null : open[open.length - 1];
    }

    public static final Scene findScreen(String name) {
        Scene[] open = openScreens();
        for (int i = open.length - 1; i >= 0; i--) {
            if (open[i].scriptName.equals(name)) {
                return open[i];
            }
        }
        return null;
    }

    public static final boolean isOpen(String name) {
        return findScreen(name) != null;
    }

    public static final Bridge getTopModule() {
        Scene top = topScreen();
        return top == null ? null : top.interpreter;
    }

    public static final int getScreenCount() {
        return openScreens().length;
    }

    public static final void bringToFront(Scene scene) {
        Scene top = topScreen();
        if (top != scene && screens.removeElement(scene)) {
            screens.addElement(scene);
            pause(top);
        }
    }

    private static void pause(Scene top) {
        if (top != null && top.interpreter != null && top.interpreter.running) {
            pausing.addElement(top);
        } else if (top != null) {
            top.pause();
        }
    }

    /**
     * Closes every open screen from position keep on, counted from the given screen (or from the
     * bottom when it is null): keep 0 closes the screen itself too.
     */
    public static final void closeScreensAbove(Scene scene, int keep) {
        Scene[] open = openScreens();
        int from = keep;
        for (int i = 0; scene != null && i < open.length; i++) {
            if (open[i] == scene) {
                from += i;
            }
        }
        for (int i = from; i < open.length; i++) {
            open[i].removed = true;
        }
    }

    public static final void clearAll() {
        Scene[] all = allScreens();
        screens.removeAllElements();
        for (int i = all.length - 1; i >= 0; i--) {
            all[i].dispose();
        }
        pending.clear();
        pausing.removeAllElements();
        libraries.clear();
    }

    /** True when no screen is awaited and every open screen's script has reported it loaded. */
    public static final boolean allScreensReady() {
        if (!pending.isEmpty()) {
            return false;
        }
        Scene[] open = openScreens();
        for (int i = 0; i < open.length; i++) {
            if (!open[i].loaded) {
                return false;
            }
        }
        return true;
    }

    /** True while a screen is awaited or an open screen's script still holds the game (running). */
    public static final boolean hasPendingWork() {
        if (!pending.isEmpty()) {
            return true;
        }
        Scene[] open = openScreens();
        for (int i = 0; i < open.length; i++) {
            if (open[i].running) {
                return true;
            }
        }
        return false;
    }

    /** Drops the screens marked removed, then runs the per-frame update of the others. */
    public static final void updateScreens() {
        while (!pausing.isEmpty()) {
            Scene covered = (Scene) pausing.firstElement();
            pausing.removeElementAt(0);
            covered.pause();
        }
        Scene[] all = allScreens();
        for (int i = 0; i < all.length; i++) {
            if (all[i].removed) {
                screens.removeElement(all[i]);
                all[i].dispose();
            } else {
                all[i].finish();
            }
        }
    }

    public static final void drawScreens(Graphics g) {
        Scene[] open = openScreens();
        for (int i = 0; i < open.length; i++) {
            open[i].draw(g);
        }
    }

    /**
     * Offers the packet (Game.netPacket, which builtin 137 reads) to function 0 of each
     * screen, top first, until a script marks it handled.
     */
    public static final void dispatchEvent(Packet packet) {
        Scene[] open = openScreens();
        for (int i = open.length - 1; i >= 0 && !packet.handled; i--) {
            if (open[i].interpreter != null) {
                open[i].interpreter.callFunction(0);
            }
        }
    }
}
