/*
 * Runs the game on a full-screen canvas: a loop thread drives Game, repaints at a fixed frame rate
 * and hands each paint to Game.render under a strip of button artwork. Key and touch events fold
 * into the keyState bitmask, which the loop samples once per frame. Static helpers load images,
 * palette-patched PNGs, fonts and saved records, and draw images, rectangles and bitmap text. The
 * screen helpers draw with currentGraphics, which only paint assigns, and shift and trim every
 * draw by offsetX/offsetY and the clip bounds set through setClipBounds. The text helpers all work
 * on the shared textBuffer.
 */
package MILE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

 final class MainCanvas
  extends Canvas
  implements Runnable
{
  /**
   * This is the first static initializer, so the constructor and Game.init run before the static
   * fields below get their declared values. Any value written to those fields during Game.init is
   * then overwritten.
   */
  static MainCanvas instance = new MainCanvas();
  /**
   * startThread checks this field so that only one loop thread is ever started. The field is never
   * cleared.
   */
  private volatile Thread thread = null;
  
  static boolean finished = false;
  /**
   * run clears this before each Game.runState step and then keeps drawing frames until it becomes
   * true. Whatever ends a state's run of frames must set it.
   */
  static volatile boolean frameDone = false;
  /**
   * Gives the minimum gap between frames as 1000 / frameRate ms in integer division; for 16 that
   * is 62 ms. It must not be zero, or the division throws.
   */
  static int frameRate = 16;
  /**
   * loadFontNamed fills this buffer with a font's glyph list. measureText, countSpaces and
   * drawText read the text to draw from it, so callers must fill it just before drawing.
   */
  static StringBuffer textBuffer = new StringBuffer(32);
  static int frameCount = 0;
  /**
   * When set, paint shows only a fixed message and never calls Game.render.
   */
  public static boolean unsupported = false;
  public static Image buttonImage = null;
  public static long lastPaintTime = System.currentTimeMillis();
  /**
   * Holds the linear congruential state for nextRandom. It starts from a fixed value, so the
   * sequence is the same on every run.
   */
  static int randomSeed = 564356;
  static boolean enabled = true;
  
  public MainCanvas() { setFullScreenMode(true); Game.init();}
  
  public final void startThread() 
  {
    if (thread != null) return;
    thread = new Thread(this);
    thread.start();
  }
  
  /**
   * Clears the held keys so that a key released while the canvas was hidden does not stay down.
   * paint also calls this after a long pause between frames.
   */
  protected final void hideNotify() { 
	  Game.notifyVisibility(1);
	    clearKeys();
	    Game.wasHidden = true; 
	    }
  protected final void showNotify() { Game.notifyVisibility(2); }
  
  /**
   * Starts Game, then alternates between one Game.runState call and a run of frames until finished
   * is set, and calls MILEENTRY.quit once the loop ends.
   */
  public final void run()
  {
    sizeChanged(240, 220);
    Game.startup();
    long lastTime = 0L;
    while (!finished)
    {
      Game.runState();
      
      frameDone = false;
      while (!frameDone)
      {
        long time = System.currentTimeMillis();
        // While the canvas is hidden, or before the frame gap has passed, this loop spins without
        // drawing. With frameRate 16, a frame is drawn once 63 ms or more have passed since the
        // last one.
        if ((isShown()) && (time - lastTime > 1000 / frameRate))
        {
          // Keys are sampled before the repaint, so the whole frame sees one stable pressedKeys
          // value.
          updateKeys();
          lastTime = time;
         
          repaint();
          // serviceRepaints blocks until paint returns, so painting never overlaps the next key
          // sample or state step.
          serviceRepaints();
          Thread.yield();
          frameCount++;
        }
      }
    }
    MILEENTRY.quit();
  }
  
  protected final void sizeChanged(int w, int h) {}
  
 
  protected final void paint(Graphics g) {
    // Saves this Graphics for the static draw helpers, which are only valid while it belongs to
    // the current paint.
    currentGraphics = g;
    
    if (unsupported) {
      try {
        // The message screen uses a fixed 350x240 area and ignores the canvas size.
        g.setClip(0, 0, 350, 240);
        g.setColor(0x8B64FF);
        g.fillRect(0, 0, 350, 240);
        
        g.setColor(0);
        g.drawString("The game cannot be played in this mode", 175, 100, Graphics.TOP | Graphics.HCENTER);
        
        return;
      } catch (Exception e){
    	  return;
      } }
    else
    {	long timeDiff = Math.abs(System.currentTimeMillis()) - lastPaintTime;
    	// a long gap between frames is treated like the canvas having been hidden
    	if (timeDiff > 3000L)
    	{
    		// Calling both notifications clears the held keys, sets Game.wasHidden and reports a
    		// hide and then a show to Game, just as a real hide and show would.
    		hideNotify();
    		showNotify();
    	}
    	lastPaintTime = System.currentTimeMillis();
    try
    {
      // Loaded on first use. If the load fails, the field stays null and the load is tried again
      // on every paint.
      if (buttonImage == null) {
        buttonImage = Image.createImage("/samf700/buttons.png");
      }
    } catch (Exception e) {}
    if (buttonImage != null)
    {
      // Draws the button strip at y 220, below the 240x220 game area, and then restores a clip
      // that covers the whole canvas.
      g.setClip(0, 220, 240, 350);
      g.drawImage(buttonImage, 0, 220, 0);
      g.setClip(0, 0, getWidth(), getHeight());
    }
    
    Game.render();
    
    // Drawing the strip again after Game.render covers anything the game drew below y 220.
    if (buttonImage != null)
    {
      g.setClip(0, 220, 240, 350);
      g.drawImage(buttonImage, 0, 220, 0);
      g.setClip(0, 0, getWidth(), getHeight());
    }
    
    if (buttonImage != null)
    {
      g.setClip(0, 220, 240, 350);
      g.drawImage(buttonImage, 0, 220, 0);
      g.setClip(0, 0, getWidth(), getHeight());
    }
    }
  }
  
  /**
   * Returns a value from 0 to 32767. The multiply overflows and wraps modulo 2^32, as the
   * generator expects.
   */
  static int nextRandom()
  {
    randomSeed = randomSeed * 1103515245 + 12345;
    // Uses the top bits of the linear congruential state, which vary more than the low ones.
    return (randomSeed >>> 16) % 32768;
  }
  
  /**
   * Integer.MIN_VALUE has no positive counterpart, so it comes back still negative.
   */
  static int abs(int i)
  {
    if (i < 0) return -i;
    return i;
  }
  
  static Graphics currentGraphics;
  /**
   * Estimates image memory at 2 bytes per pixel. loadImage and loadImageBytes add to it, and
   * releaseImage subtracts for any holder it frees; a 32x16 image counts as 1024.
   */
  static int imageBytes = 0;
  
  /**
   * Appends ".png" to the name and returns null if the image cannot be created for any reason.
   */
  static ImageHolder loadImage(String filename) {
    ImageHolder im = new ImageHolder();
    try
    {
      im.image = Image.createImage(filename + ".png"); filename = null;
      
      im.width = im.image.getWidth();
      im.height = im.image.getHeight();
      imageBytes += im.width * im.height * 2;
    } catch (Exception e) {
      return null;
    }
    return im;
  }
  
  /**
   * Decodes an image from encoded bytes, such as PNG data, and returns null on failure.
   */
  static ImageHolder loadImageBytes(byte[] data)
  {
    ImageHolder im = new ImageHolder();
    try
    {
      im.image = Image.createImage(data, 0, data.length); data = null;
      
      im.width = im.image.getWidth();
      im.height = im.image.getHeight();
      imageBytes += im.width * im.height * 2;
    } catch (Exception e) {
      return null;
    }
    return im;
  }
  
  /**
   * Creates a blank mutable image. Only mutable images can give a Graphics, so drawRegion and
   * fillImageRect need targets made like this.
   */
  static ImageHolder createBlankImage(int w, int h) {
    ImageHolder sourceImage = new ImageHolder();
    try
    {
      sourceImage.image = Image.createImage(w, h);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
    sourceImage.width = sourceImage.image.getWidth();
    sourceImage.height = sourceImage.image.getHeight();
    return sourceImage;
  }
  
  /**
   * Reads the whole PNG into a buffer of bufferSize bytes, so a larger file is cut short.
   * paletteStart is the offset of the first palette colour byte. numEntries colours are written as
   * 3 RGB bytes each, and the 4 CRC bytes go after palette.length entries. With paletteStart 41
   * and a 16-entry palette, the colours fill bytes 41..88 and the CRC fills 89..92.
   */
  static ImageHolder loadImageWithPalette(String filename, int bufferSize, int[] palette, int paletteStart, int numEntries, int paletteCrc) {
    if (!filename.endsWith(".png")) filename = filename + ".png";
    byte[] buffer = new byte[bufferSize];
    ImageHolder sourceImage = new ImageHolder();
    try
    {
      int length = readResource(filename, buffer);
      filename = null;
      // A missing or unreadable resource reads as 0 bytes, which gives null here.
      if (length == 0) return null;
      if (palette != null)
      {
        // overwrite the RGB palette entries in the raw PNG data, followed by the PLTE chunk's CRC
        for (int i = 0; i < numEntries; i++)
        {
          buffer[(paletteStart + i * 3)] = ((byte)(palette[i] >> 16));
          buffer[(paletteStart + i * 3 + 1)] = ((byte)(palette[i] >> 8));
          buffer[(paletteStart + i * 3 + 2)] = ((byte)palette[i]);
        }
        buffer[(paletteStart + palette.length * 3 + 0)] = ((byte)(paletteCrc >> 24));
        buffer[(paletteStart + palette.length * 3 + 1)] = ((byte)(paletteCrc >> 16));
        buffer[(paletteStart + palette.length * 3 + 2)] = ((byte)(paletteCrc >> 8));
        buffer[(paletteStart + palette.length * 3 + 3)] = ((byte)paletteCrc);
      }
      sourceImage.image = Image.createImage(buffer, 0, length); buffer = null;
      
      // Runs after the buffer reference is dropped, so the raw PNG bytes can be reclaimed at once.
      System.gc();
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
    sourceImage.width = sourceImage.image.getWidth();
    sourceImage.height = sourceImage.image.getHeight();
    return sourceImage;
  }
  
  /**
   * Always returns null, so callers can write x = releaseImage(x) to free an image and drop their
   * reference in one step.
   */
  static ImageHolder releaseImage(ImageHolder image)
  {
    if (image == null) return image;
    if (image.image != null)
    {
      imageBytes -= image.width * image.height * 2;
      image.image = null;
    }
    return null;
  }
  
  /**
   * Copies a region of src into dest's image in image coordinates, ignoring the screen offset and
   * clip bounds. dest must be mutable.
   */
  static void drawRegion(ImageHolder src, ImageHolder dest, int srcX, int srcY, int w, int h, int x, int y, int transform)
  {
    if (src.image == null) { return;
    }
    int realTransform = 0;
    int realX = srcX;int realY = srcY;
    // Bit 0 asks for a horizontal mirror and bit 1 a vertical one; both together give TRANS_ROT180.
    if ((transform & 0x1) != 0) realTransform = Sprite.TRANS_MIRROR;
    if ((transform & 0x2) != 0) realTransform |= Sprite.TRANS_MIRROR_ROT180;
    // The source rectangle is trimmed to src. With srcX -4 and w 20, the region starts at 0 and is
    // 16 wide.
    if (realX < 0)
    {
      w += realX;
      realX = 0;
    }
    if (realY < 0)
    {
      h += realY;
      realY = 0;
    }
    if (realY + h >= src.height)
    {
      h = src.height - realY;
    }
    if (realX + w >= src.width)
    {
      w = src.width - realX;
    }
    Graphics g = dest.image.getGraphics();
    // Limits the copy to the destination rectangle at (x, y).
    g.setClip(x, y, w, h);
    g.clipRect(x, y, w, h);
    g.drawRegion(src.image, realX, realY, w, h, realTransform, x, y, Graphics.TOP | Graphics.LEFT);
  }
  
  /**
   * Fills in the image's own coordinates, limited to the image's size and not to the screen clip
   * bounds.
   */
  static void fillImageRect(ImageHolder dest, int x, int y, int w, int h, int color) {
    if (dest == null) { return;
    }
    if (dest.image == null) { return;
    }
    Graphics g = dest.image.getGraphics();
    g.setClip(0, 0, dest.width, dest.height);
    g.clipRect(0, 0, dest.width, dest.height);
    g.setColor(color);
    g.fillRect(x, y, w, h);
  }
  
  /**
   * Added to every screen coordinate given to the offset-aware draw helpers, and set through
   * setClipBounds.
   */
  static int offsetX = 0;static int offsetY = 0;
  
  /**
   * Draws a w by h region of the image, taken from (gx, gy), at (x, y) plus the offset. Bits 0 and
   * 1 of anchor mirror the region as in drawRegion. It returns false when nothing is drawn: for a
   * null image, or when the rectangle misses the clip bounds.
   */
  static boolean drawImageClipped(ImageHolder image, int x, int y, int w, int h, int gx, int gy, int anchor)
  { int transform = 0;
    int realX = gx;int realY = gy;
    boolean clipped = true;
    int screenX = x;int screenY = y;
    screenX += offsetX;
    screenY += offsetY;
    if (image == null) { return false;
    }
    if (image.image == null) { return false;
    }
    if ((anchor & 0x1) == 1)
    {
      transform = Sprite.TRANS_MIRROR;
      // For a mirrored draw, the region is measured from the far edge; with width 64, gx 10 and w
      // 20, realX is 34. realX and realY only trim w and h, and the draw still starts from gx and
      // gy.
      realX = image.width - gx - w;
    }
    if ((anchor & 0x2) == 2)
    {
      transform |= Sprite.TRANS_MIRROR_ROT180;
      realY = image.height - gy - h;
    }
    if (realX < 0)
    {
      w += realX;
      realX = 0;
    }
    if (realY < 0)
    {
      h += realY;
      realY = 0;
    }
    if (realY + h >= image.height)
    {
      h = image.height - realY;
    }
    if (realX + w >= image.width)
    {
      w = image.width - realX;
    }
    // visible if any corner lies inside the clip bounds, or if it spans them
    if ((screenX >= clipLeft) && (screenX < clipRight) && (screenY >= clipTop) && (screenY < clipBottom))
    {
      clipped = false;
    }
    if ((screenX + w >= clipLeft) && (screenX + w < clipRight) && (screenY + h >= clipTop) && (screenY + h < clipBottom))
    {
      clipped = false;
    }
    if ((screenX >= clipLeft) && (screenX < clipRight) && (screenY + h >= clipTop) && (screenY + h < clipBottom))
    {
      clipped = false;
    }
    if ((screenX + w >= clipLeft) && (screenX + w < clipRight) && (screenY >= clipTop) && (screenY < clipBottom))
    {
      clipped = false;
    }
    if ((screenX < clipRight) && (screenX + w >= clipLeft) && (screenY < clipBottom) && (screenY + h >= clipTop))
    {
      clipped = false;
    }
    if (clipped) { return false;
    }
    // Intersects the draw rectangle with the clip bounds. With clipLeft 0, screenX -5 and w 20,
    // the clip starts at 0 and is 15 wide. The image is still placed at screenX, and the clip
    // hides the part that falls outside.
    int clipX = screenX;int clipY = screenY;int clipW = w;int clipH = h;
    if (clipX < clipLeft)
    {
      clipW -= abs(clipX - clipLeft);
      clipX = clipLeft;
    }
    if (clipY < clipTop)
    {
      clipH -= abs(clipY - clipTop);
      clipY = clipTop;
    }
    if (clipX + clipW >= clipRight) clipW = clipRight - clipX;
    if (clipW < 0) clipW = 0;
    if (clipY + clipH >= clipBottom) clipH = clipBottom - clipY;
    if (clipH < 0) clipH = 0;
    currentGraphics.setClip(clipX, clipY, clipW, clipH);
    currentGraphics.clipRect(clipX, clipY, clipW, clipH);
    currentGraphics.drawRegion(image.image, gx, gy, w, h, transform, screenX, screenY, Graphics.TOP | Graphics.LEFT);
    return true;
  }

  /**
   * Draws the whole image at (x, y) plus the offset, limited to the clip bounds. There is no
   * overlap test: an image fully outside gets a zero-size clip, so nothing appears.
   */
  static void drawImageAt(ImageHolder image, int x, int y)
  {
    if (image == null) return;
    if (image.image == null) return;
    int screenX = x;int screenY = y;
    screenX += offsetX;
    screenY += offsetY;
    int clipX = screenX;int clipY = screenY;
    int clipW = image.width;int clipH = image.height;
    if (clipX < clipLeft)
    {
      clipW -= abs(clipX - clipLeft);
      clipX = clipLeft;
    }
    if (clipY < clipTop)
    {
      clipH -= abs(clipY - clipTop);
      clipY = clipTop;
    }
    if (clipX + clipW >= clipRight) clipW = clipRight - clipX;
    // A negative width means the image lies past the clip; with clipRight 240, screenX 250 and
    // width 16, the width of -10 becomes 0.
    if (clipW < 0) clipW = 0;
    if (clipY + clipH >= clipBottom) clipH = clipBottom - clipY;
    if (clipH < 0) clipH = 0;
    currentGraphics.setClip(clipX, clipY, clipW, clipH);
    currentGraphics.drawImage(image.image, screenX, screenY, Graphics.TOP | Graphics.LEFT);
  }
  
  /**
   * Draws at raw canvas coordinates, ignoring the offset and clip bounds, with the clip set to the
   * image's own rectangle.
   */
  static void drawImageRaw(Image image, int x, int y)
  {
    currentGraphics.setClip(x, y, image.getWidth(), image.getHeight());
    currentGraphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
  }
  
  /**
   * The bounds are exclusive on the right and bottom. The defaults cover the 240x220 game area
   * above the button strip.
   */
  static int clipLeft = 0;static int clipTop = 0;
  static int clipRight = 240;static int clipBottom = 220;
  
  /**
   * x2 and y2 are the right and bottom edges, not a width and height.
   */
  static void setClipBounds(int x1, int y1, int x2, int y2, int ox, int oy)
  {
    clipLeft = x1;clipTop = y1;
    clipRight = x2;clipBottom = y2;
    offsetX = ox;offsetY = oy;
  }
  
  /**
   * Outlines the clipped rectangle and not the requested one. A box that runs past clipRight gets
   * its right edge drawn on the clip boundary.
   */
  static void drawRectOutline(int x, int y, int w, int h, int color) { int screenX = x;int screenY = y;
    screenX += offsetX;
    screenY += offsetY;
    int clipX = screenX;int clipY = screenY;int clipW = w;int clipH = h;
    if (clipX < clipLeft)
    {
      clipW -= abs(clipX - clipLeft);
      clipX = clipLeft;
    }
    if (clipY < clipTop)
    {
      clipH -= abs(clipY - clipTop);
      clipY = clipTop;
    }
    if (clipX + clipW >= clipRight) clipW = clipRight - clipX;
    if (clipW < 0) clipW = 0;
    if (clipY + clipH >= clipBottom) clipH = clipBottom - clipY;
    if (clipH < 0) clipH = 0;
    currentGraphics.setClip(clipX, clipY, clipW, clipH);
    currentGraphics.clipRect(clipX, clipY, clipW, clipH);
    currentGraphics.setColor(color);
    currentGraphics.drawRect(clipX, clipY, clipW - 1, clipH - 1);
  }
  
  static void fillRect(int x, int y, int w, int h, int color) {
    fillRectClipped(x, y, w, h, color);
  }
  
  /**
   * Unlike drawRectOutline, this fills the rectangle at its original place and lets the clip trim
   * it.
   */
  static void fillRectClipped(int x, int y, int w, int h, int color) { int screenX = x;int screenY = y;
    screenX += offsetX;
    screenY += offsetY;
    int clipX = screenX;int clipY = screenY;int clipW = w;int clipH = h;
    if (clipX < clipLeft)
    {
      clipW -= abs(clipX - clipLeft);
      clipX = clipLeft;
    }
    if (clipY < clipTop)
    {
      clipH -= abs(clipY - clipTop);
      clipY = clipTop;
    }
    if (clipX + clipW >= clipRight) clipW = clipRight - clipX;
    if (clipW < 0) clipW = 0;
    if (clipY + clipH >= clipBottom) clipH = clipBottom - clipY;
    if (clipH < 0) clipH = 0;
    currentGraphics.setClip(clipX, clipY, clipW, clipH);
    currentGraphics.setColor(color);
    currentGraphics.fillRect(screenX, screenY, w, h);
  }
  
  /**
   * Paints at once and waits for the paint to finish, outside the loop's own frame timing.
   */
  static void repaintNow()
  {
    instance.repaint();
    instance.serviceRepaints();
  }
  
  /**
   * Holds one bit per held key. keyPressed and keyReleased write it on the event thread;
   * updateKeys copies it once per frame for the game to read.
   */
  static int keyState = 0;
  static int previousKeys = 0; static int currentKeys = 0; static int pressedKeys = 0;
  /**
   * Top edge of the touch button strip. The rows of touch buttons sit at menuY+4, +47 and +90,
   * each 35 pixels high, and the two soft keys take the 40 pixels above it.
   */
  public int menuY = 220;
  
  private static void updateKeys() {
    previousKeys = currentKeys;
    currentKeys = keyState;
    // A key counts as pressed only in the first frame it is held: set now and clear in the
    // previous snapshot.
    pressedKeys = currentKeys & ~previousKeys;
  }
  
  private static void clearKeys() {
    keyState = 0;
  }
  
  /**
   * Presses are ignored while Game.inputLock is 1. Negative codes are folded with Math.abs, so -1
   * and 1 set the same bit. The codes 48 to 57, 42 and 35 are the Canvas number, star and pound
   * keys. Code 8 sets no bit.
   */
  protected final void keyPressed(int keyCode)
  {
    if (Game.inputLock == 1) return;
    keyCode = Math.abs(keyCode); switch (keyCode) {
    case 56: 
      keyState |= 0x80000;return;
    case 1: 
      keyState |= 0x1;return;
    case 2: 
      keyState |= 0x2;return;
    case 5: 
      keyState |= 0x10;return;
    case 6: 
      keyState |= 0x20;return;
    case 3: 
      keyState |= 0x4;return;
    case 4: 
      keyState |= 0x8;return;
    case 8: 
      return;
    case 7: 
      keyState |= 0x40;return;
    case 42: 
      keyState |= 0x400000;return;
    case 48: 
      keyState |= 0x200000;return;
    case 35: 
      keyState |= 0x800000;return;
    case 49: 
      keyState |= 0x1000;return;
    case 50: 
      keyState |= 0x2000;return;
    case 51: 
      keyState |= 0x4000;return;
    case 52: 
      keyState |= 0x8000;return;
    case 53: 
      keyState |= 0x10000;return;
    case 54: 
      keyState |= 0x20000;return;
    case 55: 
      keyState |= 0x40000;return;
    case 57: 
      keyState |= 0x100000;return;
    }
    
  }
  
  /**
   * Releases are not gated by inputLock, so a bit set before the lock can still be cleared. The
   * short pause runs before the bit is cleared, and an interrupted sleep is ignored.
   */
  protected final void keyReleased(int keyCode)
  {
    try
    {
      Thread.sleep(2L);Thread.yield();
    } catch (Exception e) {}
    keyCode = Math.abs(keyCode); switch (keyCode) {
    case 56: 
      // Each mask is the complement of the bit that the matching press sets; for example,
      // 0xFFF7FFFF is ~0x80000.
      keyState &= 0xFFF7FFFF;return;
    case 1: 
      keyState &= 0xFFFFFFFE;return;
    case 2: 
      keyState &= 0xFFFFFFFD;return;
    case 5: 
      keyState &= 0xFFFFFFEF;return;
    case 6: 
      keyState &= 0xFFFFFFDF;return;
    case 3: 
      keyState &= 0xFFFFFFFB;return;
    case 4: 
      keyState &= 0xFFFFFFF7;return;
    case 8: 
    case 7: 
      keyState &= 0xFFFFFFBF;return;
    case 42: 
      keyState &= 0xFFBFFFFF;return;
    case 48: 
      keyState &= 0xFFDFFFFF;return;
    case 35: 
      keyState &= 0xFF7FFFFF;return;
    case 49: 
      keyState &= 0xFFFFEFFF;return;
    case 50: 
      keyState &= 0xFFFFDFFF;return;
    case 51: 
      keyState &= 0xFFFFBFFF;return;
    case 52: 
      keyState &= 0xFFFF7FFF;return;
    case 53: 
      keyState &= 0xFFFEFFFF;return;
    case 54: 
      keyState &= 0xFFFDFFFF;return;
    case 55: 
      keyState &= 0xFFFBFFFF;return;
    case 57: 
      keyState &= 0xFFEFFFFF;return;
    }
    
  }
  
  /**
   * Maps a touch release to the key release of the button under it, using the same regions as
   * pointerPressed. All bounds are inclusive, and the regions do not overlap, so each tap releases
   * at most one code. With menuY 220, a tap at (20, 240) falls in x 6..40 and y 224..259, which is
   * code 49.
   */
  public final void pointerReleased(int x, int y) {
    if ((x >= 6) && (x <= 59) && (y >= menuY+90) && (y <= menuY+90+35)) {
      keyReleased(-3);
    }
    if ((x >= 162) && (x <= 196) && (y >= menuY+47) && (y <= menuY+47+35)) {
      keyReleased(48);
    }
    if ((x >= 162) && (x <= 196) && (y >= menuY+4) && (y <= menuY+4+35)) {
      keyReleased(53);
    }
    if ((x >= 123) && (x <= 176) && (y >= menuY+90) && (y <= menuY+90+35)) {
      keyReleased(-1);
    }
    if ((x >= 6) && (x <= 40) && (y >= menuY+4) && (y <= menuY+4+35)) {
      keyReleased(49);
    }
    if ((x >= 201) && (x <= 235) && (y >= menuY+4) && (y <= menuY+4+35)) {
      keyReleased(54);
    }
    if ((x >= 65) && (x <= 118) && (y >= menuY+90) && (y <= menuY+90+35)) {
      keyReleased(-2);
    }
    if ((x >= 45) && (x <= 79) && (y >= menuY+4) && (y <= menuY+4+35)) {
      keyReleased(50);
    }
    if ((x >= 45) && (x <= 79) && (y >= menuY+47) && (y <= menuY+47+35)) {
      keyReleased(55);
    }
    if ((x >= 182) && (x <= 235) && (y >= menuY+90) && (y <= menuY+90+35)) {
      keyReleased(-4);
    }
    if ((x >= 84) && (x <= 118) && (y >= menuY+4) && (y <= menuY+4+35)) {
      keyReleased(51);
    }
    if ((x >= 84) && (x <= 118) && (y >= menuY+47) && (y <= menuY+47+35)) {
      keyReleased(56);
    }
    if ((x >= 123) && (x <= 157) && (y >= menuY+47) && (y <= menuY+47+35)) {
      keyReleased(57);
    }
    if ((x >= 201) && (x <= 235) && (y >= menuY+47) && (y <= menuY+47+35)) {
      keyReleased(-5);
    }
    if ((x >= 123) && (x <= 157) && (y >= menuY+4) && (y <= menuY+4+35)) {
      keyReleased(52);
    }
    if ((x >= 6) && (x <= 40) && (y >= menuY+47) && (y <= menuY+47+35)) {
      keyReleased(42);
    }
    if ((x >= 0) && (x <= 40) && (y >= menuY-40) && (y <= menuY)) {
      keyReleased(-6);
    }
    if ((x >= 200) && (x <= 240) && (y >= menuY-40) && (y <= menuY)) {
      keyReleased(-7);
    }
  }
  
  /**
   * Maps a touch press to the key code of the button under it. The negative codes reach the same
   * bits as the device keys 1 to 7 once keyPressed folds them with Math.abs.
   */
  public final void pointerPressed(int x, int y) {
    if ((x >= 6) && (x <= 59) && (y >= menuY+90) && (y <= menuY+90+35)) {
      keyPressed(-3);
    }
    if ((x >= 123) && (x <= 176) && (y >= menuY+90) && (y <= menuY+90+35)) {
      keyPressed(-1);
    }
    if ((x >= 65) && (x <= 118) && (y >= menuY+90) && (y <= menuY+90+35)) {
      keyPressed(-2);
    }
    if ((x >= 182) && (x <= 235) && (y >= menuY+90) && (y <= menuY+90+35)) {
      keyPressed(-4);
    }
    if ((x >= 162) && (x <= 196) && (y >= menuY+47) && (y <= menuY+47+35)) {
      keyPressed(48);
    }
    if ((x >= 6) && (x <= 40) && (y >= menuY+4) && (y <= menuY+4+35)) {
      keyPressed(49);
    }
    if ((x >= 45) && (x <= 79) && (y >= menuY+4) && (y <= menuY+4+35)) {
      keyPressed(50);
    }
    if ((x >= 84) && (x <= 118) && (y >= menuY+4) && (y <= menuY+4+35)) {
      keyPressed(51);
    }
    if ((x >= 123) && (x <= 157) && (y >= menuY+4) && (y <= menuY+4+35)) {
      keyPressed(52);
    }
    if ((x >= 162) && (x <= 196) && (y >= menuY+4) && (y <= menuY+4+35)) {
      keyPressed(53);
    }
    if ((x >= 201) && (x <= 235) && (y >= menuY+4) && (y <= menuY+4+35)) {
      keyPressed(54);
    }
    if ((x >= 45) && (x <= 79) && (y >= menuY+47) && (y <= menuY+47+35)) {
      keyPressed(55);
    }
    if ((x >= 84) && (x <= 118) && (y >= menuY+47) && (y <= menuY+47+35)) {
      keyPressed(56);
    }
    if ((x >= 123) && (x <= 157) && (y >= menuY+47) && (y <= menuY+47+35)) {
      keyPressed(57);
    }
    if ((x >= 201) && (x <= 235) && (y >= menuY+47) && (y <= menuY+47+35)) {
      keyPressed(-5);
    }
    if ((x >= 6) && (x <= 40) && (y >= menuY+47) && (y <= menuY+47+35)) {
      keyPressed(42);
    }
    if ((x >= 0) && (x <= 40) && (y >= menuY-40) && (y <= menuY))
      keyPressed(-6);
    if ((x >= 200) && (x <= 240) && (y >= menuY-40) && (y <= menuY))
      keyPressed(-7);
  }
  
  /**
   * Reads until the stream ends or the buffer is full and returns the number of bytes read. On an
   * exception it returns what it has read so far, and a missing resource gives 0.
   */
  private static int readResource(String name, byte[] buffer)
  {
    int total = 0;
    try
    {
      DataInputStream dataInputStream = new DataInputStream(openResource(name));
      int r;
      do
      {
        r = dataInputStream.read(buffer, total, buffer.length - total);
        if (r != -1) total += r;
      } while ((r != -1) && (total < buffer.length));
      dataInputStream.close();
      return total;
    } catch (Exception e) {}
    return total;
  }
  
  static InputStream openResource(String name)
  {
    return instance.getClass().getResourceAsStream(name);
  }
  
  /**
   * Gives the record number that loadRecord reads and saveRecord writes. In saveRecord, -1 deletes
   * the whole store first and then writes record 1.
   */
  static int recordId = 1;
  
  /**
   * Always returns true. A missing store or record, or a failed read, leaves Game's data
   * untouched, and the store is closed whenever it was opened.
   */
  static boolean loadRecord(String name)
  {
    RecordStore rs = null;
    try
    {
      rs = RecordStore.openRecordStore(name, false);
      rs.getNumRecords();
      rs.getSizeAvailable();
      byte[] recordData;
      if ((recordData = rs.getRecord(recordId)) != null)
      {
        try
        {
          ByteArrayInputStream data = new ByteArrayInputStream(recordData);
          DataInputStream dis = new DataInputStream(data);
          Game.loadData(dis);
          dis.close();
        } catch (IOException e) {}
      }
    } catch (Exception e) {}
    if (rs != null)
    {
      try
      {
        rs.closeRecordStore();
      } catch (RecordStoreException e) {}
    }
    return true;
  }
  
  /**
   * Serializes through Game.saveData, opens the store and creates it if needed, then overwrites or
   * adds the record. It returns false if serializing, opening or adding fails.
   */
  static boolean saveRecord(String name)
  {
    RecordStore rs = null;
    if (recordId == -1)
    {
      try
      {
        RecordStore.deleteRecordStore(name);
      } catch (RecordStoreException e) {}
    }
    try
    {
      byte[] recordData;
      try
      {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        Game.saveData(dos);
        recordData = baos.toByteArray();
        dos.close();
      } catch (IOException e) {
        // A failure while serializing is turned into a RecordStoreException, so the outer catch
        // returns false before the store is opened.
        throw new RecordStoreException();
      }
      try
      {
        rs = RecordStore.openRecordStore(name, true);
      } catch (RecordStoreException e) { return false;
      }
      int id = recordId;
      // When a new record is added to a store that was just created or emptied, it gets id 1, the
      // first record id, so the next save finds it with setRecord.
      if (id == -1) id = 1;
      try
      {
        // setRecord throws InvalidRecordIDException for a missing record, and that is when the
        // record is added.
        rs.setRecord(id, recordData, 0, recordData.length);
      } catch (RecordStoreException e) {
        // the record does not exist yet
        rs.addRecord(recordData, 0, recordData.length);
      }
    } catch (RecordStoreException e) { return false;
    } finally {
      if (rs != null)
      {
        try
        {
          rs.closeRecordStore();
        } catch (RecordStoreException e) {}
      }
    }
    return true;
  }
  
  /**
   * Uses one base name for both the image sheet (".png") and the layout data (".fnt").
   */
  static BitmapFont loadFont(String name) {
    return loadFontNamed(name, name);
  }
  
  /**
   * The layout file holds a glyph count, a flag byte, a cell height and the glyph characters, then
   * either three arrays of one byte per glyph (x, y, width) or a single fixed-width byte. Building
   * the glyph list overwrites textBuffer. On an error the font comes back partly filled, and its
   * sheet is null if the image failed to load.
   */
  static BitmapFont loadFontNamed(String imageName, String configName) {
    int numGlyphs = 0;
    BitmapFont font = new BitmapFont();
    font.sheet = loadImage(imageName);
    try {
      DataInputStream dataInputStream = new DataInputStream(openResource(configName + ".fnt")); configName = null;
      
      numGlyphs = dataInputStream.readUnsignedByte();
      // The file stores 1 when the glyphs have widths of their own; monospaced is the reverse.
      font.monospaced = (dataInputStream.readUnsignedByte() == 1 ? 0 : 1);
      font.cellHeight = dataInputStream.readUnsignedByte();
      textBuffer.setLength(0);
      for (int i = 0; i < numGlyphs; i++)
        textBuffer.append((char)dataInputStream.readUnsignedByte());
      font.chars = textBuffer.toString();
      if (font.monospaced == 0)
      {
        font.glyphWidths = new byte[numGlyphs];
        font.glyphX = new byte[numGlyphs];
        font.glyphY = new byte[numGlyphs];
        int r = 0;
        int r2;
        do
        {
          r2 = dataInputStream.read(font.glyphX, r, font.glyphX.length - r);
          r += r2;
        } while ((r2 != -1) && (r < font.glyphX.length));
        r = 0;
        do
        {
          r2 = dataInputStream.read(font.glyphY, r, font.glyphY.length - r);
          r += r2;
        } while ((r2 != -1) && (r < font.glyphY.length));
        r = 0;
        do
        {
          r2 = dataInputStream.read(font.glyphWidths, r, font.glyphWidths.length - r);
          r += r2;
        } while ((r2 != -1) && (r < font.glyphWidths.length));
      }
      else
      {
        font.fixedWidth = dataInputStream.readUnsignedByte();
      }
      dataInputStream.close();dataInputStream = null;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return font;
  }
  
  /**
   * Adds up the width of each character in textBuffer plus one spacing after each, then removes
   * the last spacing. For "AB" with widths 5 and 6 and spacing 1, the result is 12. A character
   * missing from the font counts as spaceWidth, and an empty buffer gives -spacing.
   */
  static int measureText(BitmapFont font) {
    int total = 0;
    for (int i = textBuffer.length() - 1; i >= 0; i--) {
      char c = textBuffer.charAt(i);
      int index = font.chars.indexOf(c);
      if (index == -1)
      {
        total += font.spaceWidth;
      }
      else
      {
        if (font.monospaced == 0) {
          total += font.glyphWidths[index];
        } else {
          total += font.fixedWidth;
        }
      }
      total += font.spacing;
    }
    return total - font.spacing;
  }
  
  private static int countSpaces(StringBuffer sb)
  {
    int numSpaces = 0;
    for (int i = sb.length() - 1; i >= 0; i--)
      if (sb.charAt(i) == ' ') numSpaces++;
    return numSpaces;
  }
  
  /**
   * Draws textBuffer at (x, y) and returns its measured width, without any justification gaps.
   * BitmapFont.align is static and applies to every font: 1 centres on x, 2 right-aligns on x and
   * 3 justifies within fieldWidth. For align 1, a width of 40 moves x left by 20.
   */
  static int drawText(BitmapFont font, int x, int y)
  {
    int gw = font.fixedWidth;
    int sx = 0; int sy = 0; int gi = 0; int spacesDrawn = 0;
    
    int termWidth = measureText(font);
    int numSpaces = countSpaces(textBuffer);
    if (BitmapFont.align != 0)
    {
      if (BitmapFont.align == 1) {
        x -= (termWidth >> 1);
      } else if (BitmapFont.align == 2) {
        x -= termWidth;
      }
    }
    // Reset on every call, so gaps from an earlier justified draw do not carry into this one.
    font.gapEach = (font.gapRemainder = 0);
    if (BitmapFont.align == 3)
    {
      // justified: spread the free width over the spaces
      int gap = font.fieldWidth - termWidth;
      if ((gap > 0) && (numSpaces > 0))
      {
        // With fieldWidth 100, a text width of 90 and 3 spaces, each space gets 3 extra pixels and
        // the last one gets 1 more.
        font.gapEach = (gap / numSpaces);
        font.gapRemainder = (gap % numSpaces);
        font.extraPixels = gap;
      }
    }
    for (int i = 0; i < textBuffer.length(); i++) {
      char c = textBuffer.charAt(i);
      sx = sy = 0;
      int idx;
      // Any character not in the font advances like a space, and it also takes a justification
      // gap.
      if ((idx = font.chars.indexOf(c)) == -1)
      {
        x += font.spaceWidth + font.spacing;
        spacesDrawn++;
        x += font.gapEach;
        // the last space takes the remainder
        if (spacesDrawn == numSpaces)
          x += font.gapRemainder;
      }
      else
      {
        if (font.monospaced == 0)
        {
          gw = font.glyphWidths[idx];
          // The mask keeps sheet offsets from 128 to 255 from turning negative.
          sx = font.glyphX[idx] & 0xFF;
          sy = font.glyphY[idx] & 0xFF;
        }
        else
        {
          // fixed-width glyphs are laid out row by row across the sheet
          if ((gi = idx * gw) >= font.sheet.width)
          {
            // With fixedWidth 8 and a sheet 64 wide, glyph 10 starts at pixel 80. That is past the
            // first row, so the glyph is taken from row 1 at x 16.
            sy = gi / font.sheet.width * font.cellHeight;
            gi %= font.sheet.width;
          }
          sx = gi;
        }
        // Anchor 0 draws without mirroring, and the draw obeys the current offset and clip bounds.
        drawImageClipped(font.sheet, x, y, gw, font.cellHeight, sx, sy, 0);
        if (font.monospaced == 0) {
          x += font.glyphWidths[idx] + font.spacing;
        } else {
          x += font.fixedWidth + font.spacing;
        }
      }
    }
    return termWidth;
  }
  
}
