/*
 * Checks rules the game leans on: the range and sequence of nextRandom, image byte bookkeeping,
 * loading a palette-swapped PNG with a caller-given CRC, and justified text filling its field.
 */
package MILE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest
{
  @BeforeClass
  public static void setTheDeviceUp() { Host.start(false); }
  
  @Test
  public void nextRandomTakesTheTopBitsUnsigned()
  {
    MainCanvas.randomSeed = 564356;
    // These values are fixed by the seed: each call advances randomSeed and returns its top bits,
    // unsigned and below 32768.
    assertEquals(13683, MainCanvas.nextRandom());
    assertEquals(6419, MainCanvas.nextRandom());
    assertEquals(27775, MainCanvas.nextRandom());
    assertEquals(1820311859, MainCanvas.randomSeed);
    for (int i = 0; i < 1000; i++)
    {
      int r = MainCanvas.nextRandom();
      assertTrue(r + " out of range", r >= 0 && r < 32768);
    }
  }
  
  @Test
  public void aLoadAndAReleaseLeaveImageBytesWhereItWas()
  {
    int before = MainCanvas.imageBytes;
    ImageHolder tiles = MainCanvas.loadImage("/tiles");
    // Loading counts 2 bytes a pixel, so the 20 by 20 tiles add 800 and the release takes them
    // off.
    assertEquals(before + 20 * 20 * 2, MainCanvas.imageBytes);
    MainCanvas.releaseImage(tiles);
    assertEquals(before, MainCanvas.imageBytes);
  }
  
  @Test
  public void aPaletteSwappedPngShorterThanItsBufferGivesTheNewColour()
  {
    int[] palette = { 0x123456 };
    CRC32 crc = new CRC32();
    // The CRC covers the chunk type and the three palette bytes, worked out the same way as Game's
    // ITEM_PLTE_CRC must be.
    crc.update(new byte[] { 'P', 'L', 'T', 'E', 0x12, 0x34, 0x56 });
    // noend.png stops after its IDAT chunk: the decoder needs every byte of it
    ImageHolder im = MainCanvas.loadImageWithPalette("/noend", 4096, palette, 41, 1, (int) crc.getValue());
    assertNotNull(im);
    assertEquals(0x123456, Host.rgb(im.image, 0, 0));
  }
  
  @Test
  public void aJustifiedLineEndsAtFieldWidth()
  {
    BitmapFont font = MainCanvas.loadFont("/font");
    font.spaceWidth = 4;
    font.spacing = 1;
    Image screen = Host.screen(100, 20);
    // 27 pixels wide: a gap of 5 over 2 spaces leaves a remainder of 1
    MainCanvas.textBuffer.setLength(0);
    MainCanvas.textBuffer.append("A B C");
    BitmapFont.align = 3;
    font.fieldWidth = 32;
    MainCanvas.drawText(font, 10, 0);
    // The last lit column is 10 + 32 - 1 = 41, so the remainder pixel is placed and nothing spills
    // past it.
    assertEquals(0xFFFFFF, Host.rgb(screen, 41, 0));
    assertEquals(0, Host.rgb(screen, 42, 0));
  }
}
