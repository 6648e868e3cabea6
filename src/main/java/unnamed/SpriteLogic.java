/*
 * Creates and updates entries in SpriteList's shared short array spriteTable for HUD elements:
 * wrapped text boxes, text revealed over a timer, time readouts, single characters, integers and
 * horizontally scrolling text. Each init method writes an entry's slots at cursor and passes its
 * slot count to addSprite, returning that result. Most set and update methods recompute the
 * entry's rect in slots 0 to 3 and set bit 0x4000 in slot 4. Draw and tick methods act on the
 * entry at cursor, so the caller must point cursor at it first. Every method that measures or
 * draws first sets the HudText mode from slot 5.
 */
package unnamed;

public final class SpriteLogic
  extends SpriteList
{
  public static int tickTotal;
  
  public static void addTicks(int ticks)
  {
    tickTotal += ticks;
  }
  
  /**
   * Text box of 14 slots: 4 type and flags, 5 mode, 6–9 box left, top, width, height, 10 line
   * height, 11 alignment, 12 text id (-32768 for none), 13 vertical scroll offset. Slot 12 is
   * primed with -32768 so setText sees no previous text.
   */
  public static int initSprite(int left, int top, int width, int height, int mode, int lineHeight, int align, int textId)
  {
    spriteTable[(cursor + 4)] = -32752;
    spriteTable[(cursor + 5)] = ((short)mode);
    spriteTable[(cursor + 10)] = ((short)lineHeight);
    spriteTable[(cursor + 11)] = ((short)align);
    spriteTable[(cursor + 12)] = -32768;
    spriteTable[(cursor + 13)] = 0;
    setBounds(cursor, textId, left, top, width, height);
    return addSprite((short)14);
  }
  
  public static int centerVertically(int sprite)
  {
    // Moves the laid-out text down by half the gap between its bottom (slot 3) and the box bottom,
    // and shrinks the box from the top by the same amount: box top 10, height 100 and text bottom
    // 50 give delta 30, box top 40 and height 70.
    int delta = spriteTable[(sprite + 7)] + spriteTable[(sprite + 9)] - spriteTable[(sprite + 3)] >> 1;
    SpriteHelper.translateRect(spriteTable, sprite, 0, delta);
    spriteTable[(sprite + 7)] += delta;
    spriteTable[(sprite + 9)] -= delta;
    return sprite;
  }
  
  public static int alignBottom(int sprite)
  {
    // Uses the whole gap, so the text bottom meets the box bottom.
    int delta = spriteTable[(sprite + 7)] + spriteTable[(sprite + 9)] - spriteTable[(sprite + 3)];
    SpriteHelper.translateRect(spriteTable, sprite, 0, delta);
    spriteTable[(sprite + 7)] += delta;
    spriteTable[(sprite + 9)] -= delta;
    return sprite;
  }
  
  /**
   * Box geometry must be stored before setText, which lays out against it.
   */
  public static int setBounds(int sprite, int textId, int left, int top, int width, int height)
  {
    spriteTable[(sprite + 6)] = ((short)left);
    spriteTable[(sprite + 7)] = ((short)top);
    spriteTable[(sprite + 8)] = ((short)width);
    spriteTable[(sprite + 9)] = ((short)height);
    return setText(sprite, textId);
  }
  
  public static int setText(int sprite, int textId)
  {
    short oldTextId = spriteTable[(sprite + 12)];
    // Id 32767 always lays out again because it reads the shared text buffer, whose content can
    // change under the same id.
    if ((textId == oldTextId) && (textId != 32767)) {
      return sprite;
    }
    spriteTable[(sprite + 12)] = ((short)textId);
    if (oldTextId != -32768) {
      // Called while slots 0 to 3 still hold the previous text rect.
      SpriteList.expandBounds(sprite);
    }
    if (textId != -32768)
    {
      spriteTable[(sprite + 4)] |= 0x4000;
      HudText.setMode(spriteTable[(sprite + 5)]);
      // 32767 uses the shared text buffer; any other value loads that text into the scratch buffer
      if (textId != 32767) {
        DataLoader.selectLineSlice(textId, HudText.scratchText);
      }
      // The first value from wrapText, used as a line count, times the line height, capped at the
      // box height.
      int height = Math.min(DataLoader.wrapText(textId == 32767 ? HudText.textBuffer : HudText.scratchText, null, spriteTable[(sprite + 8)], '|')[0] * spriteTable[(sprite + 10)], spriteTable[(sprite + 9)]);
      int top = spriteTable[(sprite + 7)];
      int width = spriteTable[(sprite + 8)];
      int left = spriteTable[(sprite + 6)];
      int textWidth = HudText.measureTextId(textId);
      // Align 1 centres and 8 right-aligns; box left 0, width 100 and text width 60 with align 1
      // give 20 to 80. Text wider than the box keeps the full box width.
      if (textWidth <= width)
      {
        switch (spriteTable[(sprite + 11)])
        {
        case 1: 
          left += (width - textWidth >> 1);
          break;
        case 8: 
          left += width - textWidth;
        }
        width = textWidth;
      }
      spriteTable[(sprite + 0)] = ((short)left);
      spriteTable[(sprite + 1)] = ((short)top);
      spriteTable[(sprite + 2)] = ((short)(left + width));
      spriteTable[(sprite + 3)] = ((short)(top + height));
    }
    return sprite;
  }
  
  /**
   * Clips to the intersection of the box and the current clip, then draws the text shifted up by
   * the slot-13 offset; without text nothing is drawn.
   */
  public static void drawSprite()
  {
    short textId = spriteTable[(cursor + 12)];
    if (textId == -32768) {
      return;
    }
    short left = spriteTable[(cursor + 6)];
    short top = spriteTable[(cursor + 7)];
    short width = spriteTable[(cursor + 8)];
    short height = spriteTable[(cursor + 9)];
    SpriteHelper.intersectRect(SpriteHelper.setRectBounds(SpriteHelper.bufferB, left, top, width, height), SpriteHelper.setRectBounds(SpriteHelper.bufferA, SpriteHelper.graphics.getClipX(), SpriteHelper.graphics.getClipY(), SpriteHelper.graphics.getClipWidth(), SpriteHelper.graphics.getClipHeight()));
    SpriteHelper.graphics.setClip(SpriteHelper.bufferB[0], SpriteHelper.bufferB[1], SpriteHelper.bufferB[2] - SpriteHelper.bufferB[0], SpriteHelper.bufferB[3] - SpriteHelper.bufferB[1]);
    HudText.setMode(spriteTable[(cursor + 5)]);
    HudText.drawScrolledText(textId, left, top - spriteTable[(cursor + 13)], width, spriteTable[(cursor + 11)], spriteTable[(cursor + 10)]);
  }
  
  /**
   * Time readout of 7 slots: 5 mode, 6 time value, 0–3 rect.
   */
  public static int initText(int x, int y, int time, int modeFlags)
  {
    spriteTable[(cursor + 4)] = 17;
    spriteTable[(cursor + 5)] = ((short)modeFlags);
    spriteTable[(cursor + 6)] = ((short)time);
    updateText(cursor, time, x, y);
    return addSprite((short)7);
  }
  
  public static int updateText(int sprite, int time, int x, int y)
  {
    short oldTime = spriteTable[(sprite + 6)];
    // Skips the layout when the time matches slot 6 and x and y match slots 2 and 1.
    if ((oldTime == time) && (spriteTable[(sprite + 2)] == x) && (spriteTable[(sprite + 1)] == y)) {
      return sprite;
    }
    spriteTable[(sprite + 6)] = ((short)time);
    spriteTable[(sprite + 4)] |= 0x4000;
    HudText.setMode(spriteTable[(sprite + 5)]);
    int width = HudText.formatTimeWidth(time);
    SpriteHelper.setRectFields(spriteTable, sprite, x, y, width, HudText.fontHeight);
    return sprite;
  }
  
  public static void drawLabel()
  {
    HudText.setMode(spriteTable[(cursor + 5)]);
    // Anchor 4 draws the time from the rect's top-left corner.
    HudText.drawTime(spriteTable[(cursor + 6)], spriteTable[(cursor + 0)], spriteTable[(cursor + 1)], 4);
  }
  
  /**
   * Single character of 7 slots, with the rect sized at once from the glyph width. initChar
   * differs only by bit 0x2000 (8210 against 18) and leaves the rect for alignText.
   */
  public static short initImage(int x, int y, int codePoint, int modeFlags)
  {
    spriteTable[(cursor + 4)] = 18;
    spriteTable[(cursor + 5)] = ((short)modeFlags);
    spriteTable[(cursor + 6)] = ((short)codePoint);
    HudText.setMode(modeFlags);
    SpriteHelper.setRectFields(spriteTable, cursor, x, y, HudText.measureChar((char)codePoint), HudText.fontHeight);
    return addSprite((short)7);
  }
  
  public static short initChar(int codePoint, int mode)
  {
    spriteTable[(cursor + 4)] = 8210;
    spriteTable[(cursor + 5)] = ((short)mode);
    spriteTable[(cursor + 6)] = ((short)codePoint);
    return addSprite((short)7);
  }
  
  public static void alignText(int sprite, int x, int y, int align)
  {
    // Clears bit 0x2000 and sets 0x4000 before the rect is placed.
    spriteTable[(sprite + 4)] = ((short)(spriteTable[(sprite + 4)] & 0xDFFF | 0x4000));
    HudText.setMode(spriteTable[(sprite + 5)]);
    int width = HudText.measureChar((char)spriteTable[(sprite + 6)]);
    // Align 1 centres on x (width 12 and x 50 give left 44), align 8 ends at x, and other values
    // start at x.
    switch (align)
    {
    case 1: 
      x -= (width >> 1);
      break;
    case 8: 
      x -= width;
    }
    SpriteHelper.setRectFields(spriteTable, sprite, x, y, width, HudText.fontHeight);
  }
  
  public static void drawTextOnly()
  {
    HudText.setMode(spriteTable[(cursor + 5)]);
    HudText.drawChar((char)spriteTable[(cursor + 6)], spriteTable[(cursor + 0)], spriteTable[(cursor + 1)]);
  }
  
  /**
   * Number of 10 slots: 6 value (-32768 until set), 7–8 anchor x and y, 9 alignment. Bit 0x2000 is
   * set here and cleared by setAlignedText.
   */
  public static short initNumber(int x, int y, int mode)
  {
    spriteTable[(cursor + 4)] = 8211;
    spriteTable[(cursor + 5)] = ((short)mode);
    spriteTable[(cursor + 7)] = ((short)x);
    spriteTable[(cursor + 8)] = ((short)y);
    spriteTable[(cursor + 6)] = -32768;
    return addSprite((short)10);
  }
  
  public static int setAlignedText(int sprite, int value, int align)
  {
    spriteTable[(sprite + 4)] = ((short)(spriteTable[(sprite + 4)] & 0xDFFF | 0x4000));
    spriteTable[(sprite + 6)] = ((short)value);
    spriteTable[(sprite + 9)] = ((short)align);
    HudText.setMode(spriteTable[(sprite + 5)]);
    short x = spriteTable[(sprite + 7)];
    short y = spriteTable[(sprite + 8)];
    // The width comes from drawIntAt's return value. The rect then shifts left by half or all of
    // it for align 1 or 8, while slots 7 and 8 keep the anchor for drawNumber.
    int width = HudText.drawIntAt(value, x, y, align);
    switch (align)
    {
    case 1: 
      x = (short)(x - (width >> 1));
      break;
    case 8: 
      x = (short)(x - width);
    }
    SpriteHelper.setRectFields(spriteTable, sprite, x, y, width, HudText.fontHeight);
    return sprite;
  }
  
  public static void drawNumber()
  {
    HudText.setMode(spriteTable[(cursor + 5)]);
    HudText.drawIntAt(spriteTable[(cursor + 6)], spriteTable[(cursor + 7)], spriteTable[(cursor + 8)], spriteTable[(cursor + 9)]);
  }
  
  /**
   * Builds a 16-slot timed box from a normal one. initSprite already passed this entry to
   * addSprite, so cursor is moved back to its start and spriteCount lowered by one before
   * addSprite is called again with 16 slots. Slot 14 = -1 means no timer, so redrawClipped draws
   * it in full until setTimer runs.
   */
  public static short createSprite(int left, int top, int width, int height, int mode, int lineHeight, int align, int textId)
  {
    cursor = ((short)initSprite(left, top, width, height, mode, lineHeight, align, textId));
    spriteCount -= 1;
    spriteTable[(cursor + 4)] = 20;
    spriteTable[(cursor + 14)] = -1;
    return addSprite((short)16);
  }
  
  /**
   * Slot 14 holds the total and slot 15 the remaining ticks; tickTimer clears bit 0x8000 once
   * finished.
   */
  public static void setTimer(int sprite, int ticks)
  {
    spriteTable[(sprite + 14)] = ((short)ticks);
    spriteTable[(sprite + 15)] = ((short)ticks);
    spriteTable[(sprite + 4)] |= 0x8000;
  }
  
  public static boolean isExpired(int sprite)
  {
    // True when slot 14 is -1, as after a finished reveal, and slot 15 is below -500.
    return (spriteTable[(sprite + 15)] < -500) && (spriteTable[(sprite + 14)] == -1);
  }
  
  /**
   * Each call subtracts frameDelta from the remaining ticks. While ticks remain it calls
   * expandBounds every frame; the first call at or below zero calls it once more and sets slot 14
   * to -1; later calls keep counting and clear bit 0x8000 below -500. With 1000 ticks and a delta
   * of 50, the reveal lasts 20 calls and the bit clears 11 calls later.
   */
  public static void tickTimer()
  {
    spriteTable[(cursor + 15)] = ((short)(spriteTable[(cursor + 15)] - GameMain.frameDelta));
    if ((spriteTable[(cursor + 15)] <= 0) || (spriteTable[(cursor + 14)] == -1)) {
      if (spriteTable[(cursor + 14)] != -1)
      {
        SpriteList.expandBounds(cursor);
        spriteTable[(cursor + 14)] = -1;
      }
      else if (spriteTable[(cursor + 15)] < -500)
      {
        spriteTable[(cursor + 4)] = ((short)(spriteTable[(cursor + 4)] & 0x7FFF));
      }
      else
      {
        return;
      }
    }
    else
    {
      SpriteList.expandBounds(cursor);
    }
  }
  
  /**
   * Until the timer finishes, the clip width grows with elapsed ticks across the text width: box
   * left 0, text 20 to 80, total 1000 and 750 remaining give 20 + 250*60/1000 = 35, so 15 pixels
   * of text show. Unlike drawSprite, no slot-13 offset is applied.
   */
  public static void redrawClipped()
  {
    if ((spriteTable[(cursor + 15)] <= 0) || (spriteTable[(cursor + 14)] == -1))
    {
      drawSprite();
      return;
    }
    short textId = spriteTable[(cursor + 12)];
    if (textId == -32768) {
      return;
    }
    short total = spriteTable[(cursor + 14)];
    short remaining = spriteTable[(cursor + 15)];
    short left = spriteTable[(cursor + 6)];
    short top = spriteTable[(cursor + 7)];
    short width = spriteTable[(cursor + 8)];
    short height = spriteTable[(cursor + 9)];
    int textWidth = spriteTable[(cursor + 2)] - spriteTable[(cursor + 0)];
    // clip width grows with the elapsed part of the timer
    int revealed = spriteTable[(cursor + 0)] + (total - remaining) * textWidth / total - left;
    SpriteHelper.intersectRect(SpriteHelper.setRectBounds(SpriteHelper.bufferB, left, top, revealed, height), SpriteHelper.setRectBounds(SpriteHelper.bufferA, SpriteHelper.graphics.getClipX(), SpriteHelper.graphics.getClipY(), SpriteHelper.graphics.getClipWidth(), SpriteHelper.graphics.getClipHeight()));
    SpriteHelper.graphics.setClip(SpriteHelper.bufferB[0], SpriteHelper.bufferB[1], SpriteHelper.bufferB[2] - SpriteHelper.bufferB[0], SpriteHelper.bufferB[3] - SpriteHelper.bufferB[1]);
    HudText.setMode(spriteTable[(cursor + 5)]);
    HudText.drawScrolledText(textId, left, top, width, spriteTable[(cursor + 11)], spriteTable[(cursor + 10)]);
  }
  
  /**
   * Scrolling text of 14 slots: 6–9 box, 0–3 rect equal to the box, 10 horizontal offset, 11 its
   * 16-bit fraction, 12 text id, 13 text width.
   */
  public static short createTimedSprite(int left, int top, int width, int height, int mode, int textId)
  {
    spriteTable[(cursor + 4)] = -32747;
    spriteTable[(cursor + 5)] = ((short)mode);
    spriteTable[(cursor + 6)] = ((short)left);
    spriteTable[(cursor + 7)] = ((short)top);
    spriteTable[(cursor + 8)] = ((short)width);
    spriteTable[(cursor + 9)] = ((short)height);
    SpriteHelper.setRectFields(spriteTable, cursor, left, top, width, height);
    initFrame(cursor, textId);
    return addSprite((short)14);
  }
  
  /**
   * Slot 13 stays unchanged without text. The offset starts at box width + 10, so the text enters
   * just past the right edge.
   */
  public static short initFrame(int sprite, int textId)
  {
    spriteTable[(sprite + 12)] = ((short)textId);
    if (textId != -32768)
    {
      HudText.setMode(spriteTable[(sprite + 5)]);
      spriteTable[(sprite + 13)] = ((short)HudText.measureTextId(textId));
    }
    spriteTable[(sprite + 10)] = ((short)(spriteTable[(sprite + 8)] + 10));
    spriteTable[(sprite + 11)] = 0;
    return (short)sprite;
  }
  
  public static void drawScrolled()
  {
    short textId = spriteTable[(cursor + 12)];
    if (textId == -32768) {
      return;
    }
    short left = spriteTable[(cursor + 6)];
    short top = spriteTable[(cursor + 7)];
    short width = spriteTable[(cursor + 8)];
    short height = spriteTable[(cursor + 9)];
    short offset = spriteTable[(cursor + 10)];
    SpriteHelper.intersectRect(SpriteHelper.setRectBounds(SpriteHelper.bufferB, left, top, width, height), SpriteHelper.setRectBounds(SpriteHelper.bufferA, SpriteHelper.graphics.getClipX(), SpriteHelper.graphics.getClipY(), SpriteHelper.graphics.getClipWidth(), SpriteHelper.graphics.getClipHeight()));
    SpriteHelper.graphics.setClip(SpriteHelper.bufferB[0], SpriteHelper.bufferB[1], SpriteHelper.bufferB[2] - SpriteHelper.bufferB[0], SpriteHelper.bufferB[3] - SpriteHelper.bufferB[1]);
    HudText.setMode(spriteTable[(cursor + 5)]);
    // Drawn at box left plus the offset, clipped to the box.
    HudText.drawTextId(textId, left + offset, top, 4);
  }
  
  public static void scrollOffset()
  {
    short textId = spriteTable[(cursor + 12)];
    if (textId == -32768) {
      return;
    }
    spriteTable[(cursor + 4)] |= 0x4000;
    int offset = spriteTable[(cursor + 10)];
    int fraction = spriteTable[(cursor + 11)] & 0xFFFF;
    int elapsed = GameMain.frameDelta;
    // Capping at 150 ms limits the jump after a long frame.
    if (elapsed > 150) {
      elapsed = 150;
    }
    // 16.16 fixed-point step for this frame
    int advance = 196608 * elapsed >> 6;
    offset -= (advance >> 16);
    // Two 16-bit fractions sum to less than 131072, so the carry is at most one pixel.
    if (fraction + (advance & 0xFFFF) >= 65536)
    {
      offset -= (fraction + (advance & 0xFFFF) >> 16);
    }
    fraction = fraction + (advance & 0xFFFF) & 0xFFFF;
    HudText.setMode(spriteTable[(cursor + 5)]);
    // wrap around once the text has fully left the box
    if (offset < -(spriteTable[(cursor + 13)] + 10))
    {
      // Restarts at box width + 10, the same start initFrame uses.
      offset = spriteTable[(cursor + 8)] + 10;
      fraction = 0;
    }
    spriteTable[(cursor + 10)] = ((short)offset);
    spriteTable[(cursor + 11)] = ((short)fraction);
  }
}
