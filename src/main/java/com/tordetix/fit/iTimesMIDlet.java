/*
 * MIDlet lifecycle entry point. The first startApp builds a Game, makes it the current screen and
 * runs it on its own thread. Later startApp calls and every pauseApp forward resume and pause to
 * the script bridge while holding its lock. destroyApp and quit close the UI connection and shut
 * the game down.
 */
package com.tordetix.fit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Game;
import unnamed.GameUi;

public class iTimesMIDlet extends MIDlet {

	public boolean started = false;

	public static iTimesMIDlet instance = null;
	public static Display display = null;

	public iTimesMIDlet()
	{
		super();
		instance = this;
	}

	public final void destroyApp (boolean unconditional)
			throws MIDletStateChangeException
	{
		GameUi.switchingScene = true;
		GameUi.mapLoaded = false;

		GameUi.closeConnection();

		started = false;
		Game.shutdown();
	}

	public final void pauseApp() {
		if (Game.scriptBridge != null) {
			synchronized(Game.scriptBridge){
				Game.scriptBridge.invokeExport("handlePauseApp", new int[0]);
			}
		}
	}

	public final void startApp ()
			throws MIDletStateChangeException
	{
		// started tells the first start apart from a resume after a pause, so a resume never
		// creates a second Game or thread.
		if (!started) {
			started = true;
			instance = this;
			display = Display.getDisplay(this);

			Game game = new Game ();
			Game.display = display;
			display.setCurrent (game);
			new Thread(game).start();
		} else if (Game.scriptBridge != null) {
			synchronized(Game.scriptBridge){
				Game.scriptBridge.invokeExport("handleResumeApp", new int[0]);
			}
		}
	}

	public final void quit()
	{
		try {
			destroyApp(true);
		} catch (Exception ex) {}
		try {
			notifyDestroyed();
		} catch (Exception ex) {}
	}
}
