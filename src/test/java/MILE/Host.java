package MILE;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** MicroEmulator with no window, in the test's JVM: the MIDlet shares its static state with the test. */
final class Host
{
  /** Sets the device up, and starts the game when game is true. */
  static void start(boolean game)
  {
    // The system class loader puts the MIDlet's statics in the test's JVM. Portrait 240x350 lets
    // startup proceed.
    String[] device = { "--appclassloader", "system", "--resizableDevice", "240", "350" };
    String[] withGame = { "--appclassloader", "system", "--resizableDevice", "240", "350", "MILE.MILEENTRY" };
    Headless.main(game ? withGame : device);
  }
  
  static void until(String what, BooleanSupplier condition) throws InterruptedException
  {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean())
    {
      // The wait fails after 10 seconds instead of hanging the run.
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
      Thread.sleep(5);
    }
  }
  
  static void frames(int count) throws InterruptedException
  {
    // frameCount is advanced by the game loop, so this waits for frames the loop really ran.
    int end = MainCanvas.frameCount + count;
    until(count + " frames", () -> MainCanvas.frameCount >= end);
  }
  
  /** A black image to draw on, made MainCanvas's screen with the window over all of it. */
  static Image screen(int width, int height)
  {
    Image screen = Image.createImage(width, height);
    // A new Graphics paints black, so the new image, white by default, becomes black.
    screen.getGraphics().fillRect(0, 0, width, height);
    MainCanvas.currentGraphics = screen.getGraphics();
    MainCanvas.setClipBounds(0, 0, width, height, 0, 0);
    return screen;
  }
  
  static int rgb(Image image, int x, int y)
  {
    int[] pixel = new int[1];
    image.getRGB(pixel, 0, 1, x, y, 1, 1);
    // The alpha byte is dropped, so colours compare as 0xRRGGBB.
    return pixel[0] & 0xFFFFFF;
  }
}
