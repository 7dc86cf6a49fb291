package MILE;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest
{
  @Test
  public void theMidletRunsFrameAfterFrameUntilFinished() throws Exception
  {
    Host.start(true);
    Host.until("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof MILEENTRY);
    // each frame waits for the one before it to be painted
    Host.frames(10);
    // Setting finished ends the loop, and the MIDlet goes away.
    MainCanvas.finished = true;
    Host.until("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof MILEENTRY));
  }
}
