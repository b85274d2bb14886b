package engine.midlet.nokia7650;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point; CyclingGame is used through its GameScreen type for setup, start and
 * shutdown.
 */
public class Start extends MIDlet
{
	Display display;
	CyclingGame core;
	
	public Start()
	{
		this.display = Display.getDisplay(this);
		this.core = new CyclingGame();
		((GameScreen)core).setMidlet(this);
	}
		
	public void startApp()
	{
		((GameScreen)core).start(display);
	}
	
	public void pauseApp()
	{
	}

	public void destroyApp(boolean arg0) 
	{
		((GameScreen)core).stop(); 
}
}
