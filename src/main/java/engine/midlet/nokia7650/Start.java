/*
 * The constructor creates the game and hands it this MIDlet; startApp passes the Display to start,
 * destroyApp calls stop, and pausing does nothing.
 */
package engine.midlet.nokia7650;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point: sets up, starts and stops CyclingGame.
 */
public class Start extends MIDlet
{
	Display display;
	CyclingGame core;
	
	public Start()
	{
		this.display = Display.getDisplay(this);
		this.core = new CyclingGame();
		core.setMidlet(this);
	}
		
	public void startApp()
	{
		core.start(display);
	}
	
	public void pauseApp()
	{
	}

	public void destroyApp(boolean arg0) 
	{
		core.stop(); 
}
}
