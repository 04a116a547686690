/*
 * MIDlet lifecycle entry that sets up the Moblet runtime on the first start and resumes it on
 * later starts. The first start reads the user-agent property, makes the main canvas the current
 * display and reloads the moblet. It flags an install when nothing is cached for the moblet's URL.
 * Pause and destroy are forwarded to the Moblet.
 */
package com.elravan.mjx.core;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import app.layout.DebugLog;
import app.layout.MainCanvas;
import app.layout.RecordStoreCache;

public class MJXMIDlet extends MIDlet {
	public static boolean user_agent_is_ME4SE = false;
	public static boolean user_agent_is_WTK = false;
	public boolean initialized = false;
	public MainCanvas canvas;

	public MJXMIDlet () { }
	
	public void startApp() throws MIDletStateChangeException {
		try {
			DebugLog.setRemoteUrl(this);
			Moblet mjx = Moblet.getInstance();

			// initialized is set only after a full setup succeeds, so a failed first start repeats
			// setup on the next startApp.
			if( initialized == false ) {
				DebugLog.log(8, "Version " + MJXRuntime.version);
				String userAgent = getAppProperty(Moblet.MJX_USER_AGENT);
				if( userAgent != null ) setUserAgent(userAgent);
				
				  
				mjx.setup(this);

				canvas = MainCanvas.getInstance();
				Display display = Display.getDisplay(this);
				display.setCurrent(canvas);
				DebugLog.toggle(12);

				//install when nothing is cached for the moblet url yet
				boolean needsInstall = false;
				if(RecordStoreCache.getInstance().get(mjx.getMobletUrl()) == null) {
					needsInstall = true;
				} 
				// onInstall runs once the loaded script has defined it
				mjx.installPending = needsInstall;
				mjx.reinstall(false);
				DebugLog.log(4, "Done");
				initialized = true;
			} else {
				mjx.resume();
				canvas.renderFrame();
			}
		} catch( Throwable t) {
			// Any failure, including one during setup, is reported through Moblet.error rather
			// than thrown to the platform.
			Moblet.getInstance().error(null, t);
		}
	}
	
	/**
	 * Only sets flags and never clears them; an unrecognized agent leaves both flags false.
	 */
	private static void setUserAgent(String agent) {
		if (agent.equals("ME4SE Emulator")) {
			user_agent_is_ME4SE = true;
		} else if (agent.equals("WTK Emulator")) {
			user_agent_is_WTK = true;
		}
	}
	
	public static boolean isME4SEEmulator() {
		return user_agent_is_ME4SE;
	}
	
	public static boolean isWTKEmulator() {
		return user_agent_is_WTK;
	}

	public void pauseApp() { 
		Moblet.getInstance().pause();
	}
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException { 
		Moblet.getInstance().exit();
	}
}
