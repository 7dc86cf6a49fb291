/*
 * Runs the real MIDlet in a headless emulator and drives it with key events, waiting on frame
 * counts. The tests check that a scored round is saved, that hiding the canvas pauses and saves,
 * and that a held key counts as pressed in one frame only.
 */
package MILE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest
{
  @BeforeClass
  public static void startTheGame() throws Exception
  {
    Host.start(true);
    // Waits for startup to clear inputLock, then for two frames, so the loop is running.
    Host.until("startup", () -> Game.inputLock == 0);
    Host.frames(2);
  }
  
  private static void press(int keyCode) throws InterruptedException
  {
    MainCanvas.instance.keyPressed(keyCode);
    // The key stays down for two frames so the loop sees it in pressedKeys before the release.
    Host.frames(2);
    MainCanvas.instance.keyReleased(keyCode);
  }
  
  private static int savedBest() throws Exception
  {
    RecordStore rs = RecordStore.openRecordStore("MILE", false);
    byte[] data = rs.getRecord(1);
    rs.closeRecordStore();
    return new DataInputStream(new ByteArrayInputStream(data)).readInt();
  }
  
  @Test
  public void aRoundScoresSavesAndKeepsTheBest() throws Exception
  {
    press(-5);
    Host.until("a round", () -> Game.state == Game.PLAY);
    assertEquals(0, Game.score);
    // steer the player onto the item with the arrow keys
    long end = System.currentTimeMillis() + 10000;
    while (Game.score == 0 && System.currentTimeMillis() < end)
    {
      int dx = Game.itemX - Game.playerX;
      int dy = Game.itemY - Game.playerY;
      // Key codes -4, -3, -2 and -1 set RIGHT, LEFT, DOWN and UP: the x gap is closed to under 16
      // first, then the y gap.
      press(Math.abs(dx) >= 16 ? (dx > 0 ? -4 : -3) : (dy > 0 ? -2 : -1));
    }
    assertTrue(Game.score > 0);
    assertEquals(Game.score, Game.best);
    int best = Game.best;
    // -6 sets the left soft key, which saves and returns to the title.
    press(-6);
    Host.until("the title", () -> Game.state == Game.TITLE);
    assertEquals(best, savedBest());
    Game.best = 0;
    MainCanvas.loadRecord("MILE");
    assertEquals(best, Game.best);
  }
  
  @Test
  public void hidingPausesAndSavesAKeyResumes() throws Exception
  {
    // Deleting the store first means savedBest can only read what the hide wrote.
    try { RecordStore.deleteRecordStore("MILE"); } catch (Exception e) {}
    Display display = Display.getDisplay(MILEENTRY.midlet);
    display.setCurrent(new Form("call"));
    Host.until("the pause", () -> Game.wasHidden);
    assertEquals(Game.best, savedBest());
    display.setCurrent(MainCanvas.instance);
    Host.frames(2);
    assertTrue(Game.wasHidden);
    press(49);
    Host.until("the game to resume", () -> !Game.wasHidden);
  }
  
  @Test
  public void aHeldKeyIsPressedOnlyInTheFirstFrame() throws Exception
  {
    MainCanvas.instance.keyPressed(49);
    Host.until("the press", () -> (MainCanvas.pressedKeys & 0x1000) != 0);
    Host.frames(2);
    assertEquals(0x1000, MainCanvas.currentKeys & 0x1000);
    assertEquals(0, MainCanvas.pressedKeys & 0x1000);
    MainCanvas.instance.keyReleased(49);
  }
}
