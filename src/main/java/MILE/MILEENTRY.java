/*
 * startApp shows the shared canvas and starts its thread. destroyApp only sets the finished flag,
 * and quit asks the platform to end the MIDlet.
 */
package MILE;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MILEENTRY
  extends MIDlet
{
  static MILEENTRY midlet;
  
  public MILEENTRY() { midlet = this; }
  
  protected final void startApp()
  {
    Display.getDisplay(this).setCurrent(MainCanvas.instance);
    MainCanvas.instance.startThread();
  }
  
  protected final void pauseApp() {}
  
  protected final void destroyApp(boolean unconditional) { MainCanvas.finished = true; }
  
  static void quit() { midlet.notifyDestroyed(); }
}
