/*
 * Starts the game once: creates the canvas, shows it, hands GameCanvas the Display and runs the
 * canvas on its own thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class cMIDlet extends MIDlet
{
	public static GameCanvas canvas;
	public static cMIDlet instance;
	public cMIDlet()
	{
		instance = this;
	}
	
	public final void startApp() throws MIDletStateChangeException
	{
		// The null check stops a later startApp call, such as a resume after pauseApp, from
		// creating a second canvas and thread.
		if (canvas == null)
		{
			canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			GameCanvas.display = Display.getDisplay(this);
			Thread t = new Thread(canvas);
			t.start();
		}
	}
	
	public final void destroyApp(boolean conditional)
	{
		notifyDestroyed();
	}

	public final void pauseApp() {}
}
