/*
 * Loads a bitmap font from a resource stream and draws strings by copying each glyph's rectangle
 * out of one atlas image. The constructor reads, in order, the header, a character-to-glyph table,
 * per-glyph rectangles, offsets and advances, then the atlas bytes through a buffer shared by all
 * fonts. drawText first measures the string with the advances and applies the alignment flags,
 * then draws glyph by glyph. Both passes map characters through glyphIndex and skip any that
 * resolve to -1.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import unnamed.Graphics;
import unnamed.Image;
import unnamed.ResourceLoader;

public final class BitmapFont {
   private final int firstChar;
   private final int lastChar;
   private final String charset;
   private int minY;
   private int maxY;
   private int lineHeight;
   private final int glyphCount;
   private final int[] glyphRects;
   private final byte[] glyphOffsetX;
   private final byte[] glyphOffsetY;
   private byte[] glyphAdvance;
   private Image atlas;
   private final int[] charToGlyph;
   private static byte[] sharedBuffer;

   public BitmapFont(String path) throws IOException {
      DataInputStream stream = new DataInputStream(ResourceLoader.open(path));
      this.firstChar = stream.readUnsignedShort();
      this.lastChar = stream.readUnsignedShort();
      this.charset = stream.readUTF();
      int count;
      // The fast lookup table holds at most 128 entries; e.g. firstChar 32 and lastChar 300 cover
      // only codes 32 to 159, and later codes fall back to a charset search in glyphIndex.
      if((count = this.lastChar - this.firstChar) > 128) {
         count = 128;
      }

      this.charToGlyph = new int[count];
      int i = 0;

      for(int code = this.firstChar; i < count; ++code) {
         this.charToGlyph[i] = this.charset.indexOf((char)code);
         ++i;
      }

      this.minY = stream.readByte();
      this.maxY = stream.readByte();
      // minY and maxY are signed bytes, e.g. -10 and 6 give a lineHeight of 16.
      this.lineHeight = this.maxY - this.minY;
      this.glyphCount = stream.readUnsignedShort();
      this.glyphRects = new int[this.glyphCount];

      for(int g = 0; g < this.glyphCount; ++g) {
         this.glyphRects[g] = stream.readInt();
      }

      this.glyphOffsetX = new byte[this.glyphCount];
      stream.readFully(this.glyphOffsetX);
      this.glyphOffsetY = new byte[this.glyphCount];
      stream.readFully(this.glyphOffsetY);
      this.glyphAdvance = new byte[this.glyphCount];
      stream.readFully(this.glyphAdvance);
      // A non-zero byte after the glyph arrays rejects the file before any atlas data is read.
      if(stream.readByte() != 0) {
         throw new IllegalArgumentException();
      } else {
         int atlasSize = stream.readUnsignedShort();
         // the buffer is shared between fonts and only grows
         stream.readFully(sharedBuffer = sharedBuffer != null && sharedBuffer.length >= atlasSize?sharedBuffer:(sharedBuffer = new byte[atlasSize > 2500?atlasSize:2500]), 0, atlasSize);
         this.atlas = Image.load(new ByteArrayInputStream(sharedBuffer));
         stream.close();
      }
   }

   /**
    * Returns the charset position of c: a table read for codes inside the table's range, a
    * lastIndexOf search for the rest, and -1 when c is not in the charset.
    */
   private int glyphIndex(char c) {
      int offset;
      if((offset = c - this.firstChar) >= 0 && offset < this.charToGlyph.length) {
         return this.charToGlyph[offset];
      } else {
         return this.charset.lastIndexOf(c);
      }
   }

   public final void drawText(Graphics graphics, String text, int x, int y, int flags) {
      int mask = flags;
      int baseY = y;
      int penStart = x;
      String str = text;
      Graphics g = graphics;
      BitmapFont font = this;
      int totalWidth = 0;
      int penX = penStart;
      int length = str.length();
      char[] cs = str.toCharArray();
      int k = 0;

      for(int glyph; k < length; ++k) {
         if((glyph = font.glyphIndex(cs[k])) != -1) {
            totalWidth += font.glyphAdvance[glyph];
         }
      }

      // Flag 1 centres the text on x and flag 8 right-aligns it; e.g. x 100 and width 50 start at
      // 75 with flag 1, at 50 with flag 8 and at 25 with both.
      if((mask & 1) != 0) {
         penX -= totalWidth >> 1;
      }

      if((mask & 8) != 0) {
         penX -= totalWidth;
      }

      // Flag 2 moves the baseline down by half the line height less 2 and flag 16 by a whole line;
      // both together add both amounts.
      if((mask & 2) != 0) {
         baseY += (font.lineHeight >> 1) - 2;
      }

      if((mask & 16) != 0) {
         baseY += font.lineHeight;
      }

      k = 0;

      for(int glyph; k < length; ++k) {
         if((glyph = font.glyphIndex(cs[k])) != -1) {
            int drawYCur = baseY;
            int drawXCur = penX;
            int idx = glyph;
            Image img = null;
            Graphics gg = g;
            BitmapFont drawFont = font;
            int rect;
            // rect packs x (9 bits), y (9 bits), width (7 bits) and height (7 bits)
            gg.drawRegion(img == null?drawFont.atlas:img, (rect = drawFont.glyphRects[idx]) & 511, rect >> 9 & 511, rect >> 18 & 127, rect >> 25 & 127, 0, drawXCur + drawFont.glyphOffsetX[idx], drawYCur + drawFont.glyphOffsetY[idx], 20);
            penX += font.glyphAdvance[glyph];
         }
      }

   }
}
