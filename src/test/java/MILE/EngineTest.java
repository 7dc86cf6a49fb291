/*
 * Exercises MainCanvas on a headless device without the game loop. The tests cover key and pointer
 * input against inputLock, mirrored and clamped region copies, drawing inside a clip window with
 * an offset, text measuring and alignment, the record store, and how paint handles an unsupported
 * screen and a long gap. The tests share static state, so each sets the fields it relies on.
 */
package MILE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The engine's jobs on a device that runs no game loop: the test calls what the loop would. */
public class EngineTest
{
  private static final int RED = 0xFF0000; private static final int BLUE = 0x0000FF;
  
  @BeforeClass
  public static void setTheDeviceUp() { Host.start(false); }
  
  @Test
  public void keyCodesSetAndClearTheirBitsButALockedPressSetsNothing()
  {
    // Digit keys map in order: '1' (49) to bit 12, '5' (53) to bit 16 and '9' (57) to bit 20, then
    // '0', '*' and '#' to bits 21 to 23.
    int[] codes = { -1, -2, -3, -4, -5, -6, -7, 49, 53, 57, 48, 42, 35 };
    int[] bits = { 0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x40, 0x1000, 0x10000, 0x100000, 0x200000, 0x400000, 0x800000 };
    Game.inputLock = 0;
    for (int i = 0; i < codes.length; i++)
    {
      MainCanvas.instance.keyPressed(codes[i]);
      assertEquals("key " + codes[i], bits[i], MainCanvas.keyState);
      MainCanvas.instance.keyReleased(codes[i]);
      assertEquals("key " + codes[i], 0, MainCanvas.keyState);
    }
    // A key pressed before the lock keeps its bit and the locked press adds none. The release
    // still clears, so no key stays stuck.
    MainCanvas.instance.keyPressed(-1);
    Game.inputLock = 1;
    MainCanvas.instance.keyPressed(-2);
    assertEquals(0x1, MainCanvas.keyState);
    MainCanvas.instance.keyReleased(-1);
    assertEquals(0, MainCanvas.keyState);
  }
  
  @Test
  public void tapsOnTheStripAndTheCornersAboveItActAsTheKeysDrawnThere()
  {
    // FIRE on the strip (y from 220), then the left and right soft keys in the corners above it
    int[][] taps = { { 218, 280, 0x10 }, { 10, 200, 0x20 }, { 230, 200, 0x40 }, { 101, 240, 0x4000 } };
    Game.inputLock = 0;
    // Each row is x, y and the expected bit; a release at the same point clears it again.
    for (int[] tap : taps)
    {
      MainCanvas.instance.pointerPressed(tap[0], tap[1]);
      assertEquals(tap[2], MainCanvas.keyState);
      MainCanvas.instance.pointerReleased(tap[0], tap[1]);
      assertEquals(0, MainCanvas.keyState);
    }
  }
  
  /** Two pixels of red, then two of blue, two rows high. */
  private static ImageHolder redBlue()
  {
    ImageHolder image = MainCanvas.createBlankImage(4, 2);
    MainCanvas.fillImageRect(image, 0, 0, 2, 2, RED);
    MainCanvas.fillImageRect(image, 2, 0, 2, 2, BLUE);
    return image;
  }
  
  @Test
  public void drawRegionCopiesARegionMirroredAndClampedToTheSource()
  {
    assertNull(MainCanvas.loadImage("/missing"));
    ImageHolder dest = MainCanvas.createBlankImage(8, 1);
    // Flag 1 mirrors the whole 4 by 2 source, so blue lands at x 0 and red at x 3.
    MainCanvas.drawRegion(redBlue(), dest, 0, 0, 4, 2, 0, 0, 1);
    assertEquals(BLUE, Host.rgb(dest.image, 0, 0));
    assertEquals(RED, Host.rgb(dest.image, 3, 0));
    // 10 wide from x 2 is cut to the 2 pixels the source has
    MainCanvas.drawRegion(redBlue(), dest, 2, 0, 10, 2, 4, 0, 0);
    assertEquals(BLUE, Host.rgb(dest.image, 5, 0));
    // A blank image starts white, so x 6 is untouched.
    assertEquals(0xFFFFFF, Host.rgb(dest.image, 6, 0));
  }
  
  @Test
  public void drawingKeepsInsideTheWindowOfSetClipBounds()
  {
    Image screen = Host.screen(40, 40);
    // The window runs from 10 to 30 on both axes, with 5 added to every x drawn.
    MainCanvas.setClipBounds(10, 10, 30, 30, 5, 0);
    // at x 3 + 5: red falls left of the window, blue inside it
    assertTrue(MainCanvas.drawImageClipped(redBlue(), 3, 10, 4, 2, 0, 0, 0));
    assertEquals(0, Host.rgb(screen, 9, 10));
    assertEquals(BLUE, Host.rgb(screen, 10, 10));
    // The call returns false when nothing of the image falls inside the window.
    assertFalse(MainCanvas.drawImageClipped(redBlue(), 40, 40, 4, 2, 0, 0, 0));
    // drawImageAt takes the same offset: x 3 lands at 8 and is cut at the window edge 10.
    MainCanvas.drawImageAt(redBlue(), 3, 20);
    assertEquals(0, Host.rgb(screen, 9, 20));
    assertEquals(BLUE, Host.rgb(screen, 10, 20));
    // The fill is cut to the window, so its last lit column and row are 29.
    MainCanvas.fillRect(-5, 25, 100, 100, RED);
    assertEquals(RED, Host.rgb(screen, 29, 29));
    assertEquals(0, Host.rgb(screen, 30, 29));
    screen = Host.screen(40, 40);
    MainCanvas.setClipBounds(10, 10, 30, 30, 0, 0);
    // The outline is cut to the window first, so its right edge lands on x 29 and its inside stays
    // unfilled.
    MainCanvas.drawRectOutline(0, 0, 40, 40, RED);
    assertEquals(RED, Host.rgb(screen, 29, 20));
    assertEquals(0, Host.rgb(screen, 30, 20));
    assertEquals(0, Host.rgb(screen, 20, 20));
  }
  
  @Test
  public void textIsMeasuredAndPlacedAsTheAlignSays()
  {
    BitmapFont font = MainCanvas.loadFont("/font");
    assertEquals(9, font.cellHeight);
    assertEquals(7, font.glyphWidths[font.chars.indexOf('M')]);
    font.spaceWidth = 4;
    font.spacing = 1;
    MainCanvas.textBuffer.setLength(0);
    MainCanvas.textBuffer.append("A-A");
    // Spacing falls only between glyphs, not after the last one.
    assertEquals(5 + 1 + 4 + 1 + 5, MainCanvas.measureText(font));
    // "MI" is 7 + 1 + 3 wide: centred on 50 it starts at 45, right-aligned at 50 it ends at 49
    int[][] aligns = { { 1, 45 }, { 2, 39 } };
    for (int[] align : aligns)
    {
      Image screen = Host.screen(100, 10);
      MainCanvas.textBuffer.setLength(0);
      MainCanvas.textBuffer.append("MI");
      BitmapFont.align = align[0];
      // drawText returns the width drawn, 11, whatever the alignment.
      assertEquals(11, MainCanvas.drawText(font, 50, 0));
      // Row 0 is checked dark just outside each end and lit at the first column of M and the last
      // of I.
      assertEquals(0, Host.rgb(screen, align[1] - 1, 0));
      assertEquals(0xFFFFFF, Host.rgb(screen, align[1], 0));
      assertEquals(0xFFFFFF, Host.rgb(screen, align[1] + 10, 0));
      assertEquals(0, Host.rgb(screen, align[1] + 11, 0));
    }
  }
  
  @Test
  public void saveRecordAndLoadRecordKeepWhatGameWroteAndMinusOneStartsAfresh() throws Exception
  {
    Game.best = 42;
    MainCanvas.saveRecord("T");
    Game.best = 0;
    MainCanvas.loadRecord("T");
    assertEquals(42, Game.best);
    RecordStore rs = RecordStore.openRecordStore("T", false);
    rs.addRecord(new byte[1], 0, 1);
    rs.closeRecordStore();
    // With recordId at -1, saveRecord starts the store afresh: the extra record is gone and the
    // save is read back as record 1.
    MainCanvas.recordId = -1;
    Game.best = 5;
    MainCanvas.saveRecord("T");
    MainCanvas.recordId = 1;
    rs = RecordStore.openRecordStore("T", false);
    assertEquals(1, rs.getNumRecords());
    rs.closeRecordStore();
    Game.best = 0;
    MainCanvas.loadRecord("T");
    assertEquals(5, Game.best);
  }
  
  @Test
  public void paintDrawsTheStripOverTheGameOrOnlyTheMessage()
  {
    Game.startup();
    Image screen = Host.screen(240, 350);
    MainCanvas.frameDone = false;
    MainCanvas.instance.paint(screen.getGraphics());
    assertTrue(MainCanvas.frameDone);
    // The field is drawn from y 20, so its bottom border fills row 219 and the strip below starts
    // at row 220.
    assertEquals(0x305030, Host.rgb(screen, 60, 60));
    assertEquals(0xC0C000, Host.rgb(screen, 120, 219));
    assertEquals(0x404040, Host.rgb(screen, 120, 220));
    // On an unsupported screen paint draws only the message and does not mark the frame done.
    MainCanvas.unsupported = true;
    MainCanvas.frameDone = false;
    MainCanvas.instance.paint(screen.getGraphics());
    MainCanvas.unsupported = false;
    assertFalse(MainCanvas.frameDone);
    assertEquals(9135359, Host.rgb(screen, 0, 0));
  }
  
  @Test
  public void moreThanThreeSecondsBetweenFramesCountsAsAHideAndAShow()
  {
    Image screen = Host.screen(240, 350);
    Game.wasHidden = false;
    // A 2-second gap is under the 3-second limit, and 3.5 seconds counts as a hide followed by a
    // show.
    MainCanvas.lastPaintTime = System.currentTimeMillis() - 2000;
    MainCanvas.instance.paint(screen.getGraphics());
    assertFalse(Game.wasHidden);
    MainCanvas.lastPaintTime = System.currentTimeMillis() - 3500;
    MainCanvas.instance.paint(screen.getGraphics());
    assertTrue(Game.wasHidden);
  }
}
