package MILE;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** MicroEmulator with no window, in the test's JVM: the MIDlet shares its static state with the test. */
final class Host
{
  /** Sets the device up, and starts the game when game is true. */
  static void start(boolean game)
  {
    String[] device = { "--appclassloader", "system", "--resizableDevice", "240", "350" };
    String[] withGame = { "--appclassloader", "system", "--resizableDevice", "240", "350", "MILE.MILEENTRY" };
    Headless.main(game ? withGame : device);
  }
  
  static void until(String what, BooleanSupplier condition) throws InterruptedException
  {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean())
    {
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
      Thread.sleep(5);
    }
  }
  
  static void frames(int count) throws InterruptedException
  {
    int end = MainCanvas.frameCount + count;
    until(count + " frames", () -> MainCanvas.frameCount >= end);
  }
}
