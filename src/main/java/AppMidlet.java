import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts program A: creates its canvas once and shows it. GameLoop calls finish when the canvas
 * stops running; the chosen link, if any, is opened before the suite ends.
 */
public class AppMidlet extends MIDlet
{
  public Display display;

  protected void startApp()
  {
    if (display == null)
    {
      display = Display.getDisplay(this);
      display.setCurrent(new GameMain(this));
    }
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
  }

  public void finish()
  {
    try
    {
      if (GameMain.wapRequested)
      {
        platformRequest(getAppProperty("WAP-" + (GameMain.wapIndex + 1)));
      }
    }
    catch (Exception e)
    {
    }
    notifyDestroyed();
  }
}
