/*
 * Runs the game as a MIDlet around one DragRaceScreen. startApp shows and starts it, pause and
 * destroy stop it, and quit destroys it before notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class CMIDlet extends MIDlet
{
	// Главный экран
	private DragRaceScreen screen;
	
	public CMIDlet()
	{
		screen = new DragRaceScreen(this);
	}

	// Обычные действия с MIDlet-ом
	public void startApp()
	{
		Display.getDisplay(this).setCurrent(screen);
		screen.start();
	}

	public void pauseApp()
	{
		screen.stop();
	}

	public void destroyApp(boolean unconditional)
	{
		screen.stop();
		screen = null;
	}

	public void quit()
	{
		destroyApp(false);
		notifyDestroyed();
	}
}
