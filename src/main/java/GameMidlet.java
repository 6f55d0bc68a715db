import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts program B: creates its canvas once and shows it. GameLoop calls finish when the canvas
 * stops running; the chosen link, if any, is opened before the suite ends.
 */
public class GameMidlet extends MIDlet {
	private Display display;

	protected void startApp() {
		if (display == null) {
			display = Display.getDisplay(this);
			display.setCurrent(new GameCanvas(this));
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void finish() {
		try {
			if (GameCanvas.openWapLink) platformRequest(getAppProperty("WAP-" + (GameCanvas.linkIndex + 1)));
		} catch (Exception e) {
		}
		notifyDestroyed();
	}
}
