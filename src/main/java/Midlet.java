import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
	private GameScreen gameScreen;

	public void startApp()
	{
		// The screen is made once; startApp after a pause shows the same game again.
		if(gameScreen == null)
			gameScreen = new GameScreen(this);
		Display.getDisplay(this).setCurrent(gameScreen);
		// Runs on every startApp, including each resume after a pause.
		gameScreen.startThread();
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
	}
}
