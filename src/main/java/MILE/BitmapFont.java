package MILE;

/** A glyph sheet and the glyph tables of its .fnt file, read by MainCanvas.loadFontNamed. */
 final class BitmapFont
{
  // 0 left, 1 centred, 2 right, 3 justified to fieldWidth
  static int align = 0;
  ImageHolder sheet;
  String chars;
  // 1 when every glyph is fixedWidth wide, 0 when the glyphs have widths of their own
  int monospaced;
  int cellHeight;
  int fixedWidth;
  /**
   * Entry i of glyphX, glyphY and glyphWidths belongs to chars.charAt(i), as the tests look up
   * glyphWidths.
   */
  byte[] glyphX;
  byte[] glyphY;
  byte[] glyphWidths;
  // not in the .fnt file: the game sets these after loading
  int spaceWidth;
  int spacing;
  int fieldWidth;
  // drawText's working values for a justified line
  int gapEach;
  int gapRemainder;
  int extraPixels;
}
