/*
 * Runs a one-screen game. On the title screen FIRE starts a round, and in a round the arrow keys
 * move a sprite over a tiled field; each touch of the item scores and moves the item. startup
 * loads the font, sprites and field, then the saved best score, and only then clears inputLock,
 * which render checks so nothing is drawn before the images exist. runState moves the static state
 * on from the frame's keys and render draws it. saveData and loadData fix the record format as one
 * int.
 */
package MILE;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

 final class Game
{
  /**
   * Set to 1 by init and cleared only at the end of startup; EngineTest shows that a key press
   * registers nothing while it is 1.
   */
  static int inputLock = 0;
  static boolean wasHidden = false;
  
  // key bits of MainCanvas.keyState
  private static final int UP = 0x1; private static final int DOWN = 0x2;
  private static final int LEFT = 0x4; private static final int RIGHT = 0x8;
  private static final int FIRE = 0x10;
  private static final int LEFT_SOFT = 0x20; private static final int RIGHT_SOFT = 0x40;
  
  // the field lies under a bar of 20 pixels and fills the rest of the 240x220 screen
  private static final int BAR = 20;
  private static final int FIELD_W = 240; private static final int FIELD_H = 200;
  /**
   * The field is 12 by 10 tiles, and the 16-pixel sprites move 4 pixels a frame for each held
   * direction.
   */
  private static final int TILE = 20; private static final int SIZE = 16; private static final int STEP = 4;
  
  // The item is sprite.png with its one palette entry (at byte 41 of the file) swapped; the
  // decoder wants the CRC of the new PLTE chunk too.
  private static final int[] ITEM_PALETTE = { 0xE02020 };
  private static final int PALETTE_OFFSET = 41;
  /**
   * Must equal the CRC32 of the bytes PLTE followed by the three RGB bytes of ITEM_PALETTE, as
   * RulesTest works it out, so changing the colour means recomputing it.
   */
  private static final int ITEM_PLTE_CRC = 0xA072E910;
  private static final int SPRITE_BUFFER = 128;
  
  static final int TITLE = 0; static final int PLAY = 1;
  static int state = TITLE;
  static int score = 0; static int best = 0;
  static int playerX = 0; static int playerY = 0; static boolean facingLeft = false;
  static int itemX = 0; static int itemY = 0;
  private static BitmapFont font;
  private static ImageHolder player; private static ImageHolder item; private static ImageHolder field;
  
  static void init() { inputLock = 1; }
  
  static void startup()
  {
    if (MainCanvas.instance.getWidth() > MainCanvas.instance.getHeight())
    {
      // No assets load and inputLock is not cleared here, so render keeps returning before it
      // draws anything.
      MainCanvas.unsupported = true;
      return;
    }
    font = MainCanvas.loadFont("/font");
    font.spaceWidth = 4;
    font.spacing = 1;
    player = MainCanvas.loadImage("/sprite");
    item = MainCanvas.loadImageWithPalette("/sprite", SPRITE_BUFFER, ITEM_PALETTE, PALETTE_OFFSET, ITEM_PALETTE.length, ITEM_PLTE_CRC);
    ImageHolder tiles = MainCanvas.loadImage("/tiles");
    field = MainCanvas.createBlankImage(FIELD_W, FIELD_H);
    // The last argument mirrors the tile when it is 1, so (x + y) / TILE & 1 lays mirrored tiles
    // in a checker: x 20, y 0 gives 1, and x 20, y 20 gives 0.
    for (int y = 0; y < FIELD_H; y += TILE)
      for (int x = 0; x < FIELD_W; x += TILE)
        MainCanvas.drawRegion(tiles, field, 0, 0, TILE, TILE, x, y, (x + y) / TILE & 0x1);
    MainCanvas.fillImageRect(field, 0, 0, FIELD_W, 2, 0xC0C000);
    MainCanvas.fillImageRect(field, 0, FIELD_H - 2, FIELD_W, 2, 0xC0C000);
    MainCanvas.fillImageRect(field, 0, 0, 2, FIELD_H, 0xC0C000);
    MainCanvas.fillImageRect(field, FIELD_W - 2, 0, 2, FIELD_H, 0xC0C000);
    tiles = MainCanvas.releaseImage(tiles);
    // loadRecord fills best through loadData before inputLock drops, so the saved best is in place
    // for the first drawn frame.
    MainCanvas.loadRecord("MILE");
    inputLock = 0;
  }
  
  static void runState()
  {
    int held = MainCanvas.currentKeys;
    // pressedKeys holds a key only in its first frame, as GameTest checks, so FIRE and the soft
    // keys act once per press while movement reads the held keys.
    int pressed = MainCanvas.pressedKeys;
    // paused since the canvas was hidden: the next key pressed resumes
    if (wasHidden)
    {
      // The resuming key is used up: returning here keeps it from also starting a round or moving
      // the player.
      if (pressed != 0) wasHidden = false;
      return;
    }
    if (state == TITLE)
    {
      if ((pressed & FIRE) != 0)
      {
        score = 0;
        playerX = (FIELD_W - SIZE) / 2;
        playerY = (FIELD_H - SIZE) / 2;
        placeItem();
        state = PLAY;
      }
      else if ((pressed & RIGHT_SOFT) != 0)
      {
        MainCanvas.finished = true;
      }
      return;
    }
    if ((pressed & LEFT_SOFT) != 0)
    {
      MainCanvas.saveRecord("MILE");
      state = TITLE;
      return;
    }
    if ((held & LEFT) != 0) { playerX -= STEP; facingLeft = true; }
    // With LEFT and RIGHT both held the moves cancel, and the player faces right because RIGHT is
    // tested last.
    if ((held & RIGHT) != 0) { playerX += STEP; facingLeft = false; }
    if ((held & UP) != 0) playerY -= STEP;
    if ((held & DOWN) != 0) playerY += STEP;
    playerX = Math.max(0, Math.min(FIELD_W - SIZE, playerX));
    playerY = Math.max(0, Math.min(FIELD_H - SIZE, playerY));
    // Distances under SIZE on both axes mean the two 16-pixel boxes overlap: a player at x 100 and
    // an item at x 110 gives 10 < 16.
    if ((MainCanvas.abs(playerX - itemX) < SIZE) && (MainCanvas.abs(playerY - itemY) < SIZE))
    {
      score++;
      if (score > best) best = score;
      placeItem();
    }
  }
  
  private static void placeItem()
  {
    // nextRandom gives 0 to 32767, so modulo 225 and 185 keeps the item wholly inside the field,
    // at most at x 224 and y 184.
    itemX = MainCanvas.nextRandom() % (FIELD_W - SIZE + 1);
    itemY = MainCanvas.nextRandom() % (FIELD_H - SIZE + 1);
  }
  
  static void render()
  {
    // the emulator may paint the canvas before startup has loaded what is drawn here
    if (inputLock == 1) return;
    // The first four values are the window's left, top, right and bottom, and the last two an
    // offset added to each draw, so field coordinates land 20 pixels down, under the bar.
    MainCanvas.setClipBounds(0, BAR, FIELD_W, BAR + FIELD_H, 0, BAR);
    MainCanvas.drawImageAt(field, 0, 0);
    if (state == PLAY)
    {
      MainCanvas.drawImageClipped(item, itemX, itemY, SIZE, SIZE, 0, 0, 0);
      MainCanvas.drawRectOutline(itemX - 2, itemY - 2, SIZE + 4, SIZE + 4, 0xFFFFFF);
      MainCanvas.drawImageClipped(player, playerX, playerY, SIZE, SIZE, 0, 0, facingLeft ? 1 : 0);
    }
    // The window widens to the top of the screen and the offset drops to zero, so the bar is drawn
    // at y 0 to 19.
    MainCanvas.setClipBounds(0, 0, FIELD_W, BAR + FIELD_H, 0, 0);
    MainCanvas.fillRect(0, 0, FIELD_W, BAR, 0);
    write("SCORE " + score, 0, 4, 6);
    write("BEST " + best, 2, FIELD_W - 4, 6);
    if (wasHidden)
    {
      write("PAUSED", 1, FIELD_W / 2, 110);
    }
    else if (state == TITLE)
    {
      write("MILE", 1, FIELD_W / 2, 90);
      // Justified text from x 20 over 200 pixels ends at x 220, centred on the 240-pixel screen.
      font.fieldWidth = 200;
      write("PRESS FIRE TO START", 3, 20, 130);
    }
    MainCanvas.frameDone = true;
  }
  
  /**
   * Text reaches drawText only through the shared textBuffer and the static align, so every call
   * sets both first.
   */
  private static void write(String words, int align, int x, int y)
  {
    MainCanvas.textBuffer.setLength(0);
    MainCanvas.textBuffer.append(words);
    BitmapFont.align = align;
    MainCanvas.drawText(font, x, y);
  }
  
  static void notifyVisibility(int how)
  {
    // 1 is a hide (a call, a closed phone): keep the best score; on a show wasHidden holds the pause
    if (how == 1) MainCanvas.saveRecord("MILE");
  }
  
  static void saveData(DataOutputStream dos) throws IOException { dos.writeInt(best); }
  
  static void loadData(DataInputStream dis) throws IOException { best = dis.readInt(); }
}
