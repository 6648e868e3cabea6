/*
 * Draws a one-line text label inside a 25-pixel-high bar (type 25, 8 shorts), scrolling the text
 * back and forth when it is wider than the bar. The record holds the text id at +5, where 0x8000
 * means no text. It holds flag bits at +6: bit 0 enables scrolling and bit 1 marks text wider than
 * the bar. A tick counter sits at +7. setValue and setEnabled change these fields from outside and
 * reset the tick, tickTimer advances it on each update, and drawLabel turns the tick into a pixel
 * shift.
 */
package unnamed;

public final class ScrollSprite extends MainMenu
{

    public static int tickTotal;

    public static void addTicks(int ticks)
    {
        tickTotal += ticks;
    }

    public static short createBar(short x, short y, short width)
    {
        SpriteList.spriteTable[SpriteList.cursor + 4] = (short)0x8019;
        SpriteHelper.setRectFields(SpriteList.spriteTable, SpriteList.cursor, x, y, width, 25);
        SpriteList.spriteTable[SpriteList.cursor + 5] = (short)0x8000;
        SpriteList.spriteTable[SpriteList.cursor + 6] = 0;
        SpriteList.spriteTable[SpriteList.cursor + 7] = 0;
        return SpriteList.addSprite((short)8);
    }

    /**
     * Marks the bar dirty first so the change is repainted; restarting the tick at 0 puts the
     * scroll back at its start.
     */
    public static void setEnabled(int id, boolean enabled)
    {
        SpriteList.expandBounds(id);
        if(enabled)
        {
            SpriteList.spriteTable[id + 6] = (short)(SpriteList.spriteTable[id + 6] | 1);
        } else
        {
            SpriteList.spriteTable[id + 6] = (short)(SpriteList.spriteTable[id + 6] & 0xfffffffe);
        }
        SpriteList.spriteTable[id + 7] = 0;
    }

    public static void setValue(int id, int value)
    {
        // Replacing an existing text dirties the bar so the old text is erased.
        if(SpriteList.spriteTable[id + 5] != (short)0x8000)
        {
            SpriteList.expandBounds(id);
        }
        // A real text forces a full redraw on the next drawClipped pass, and its width, measured
        // in text mode 0 as drawLabel also uses, sets or clears the overflow bit; storing 0x8000
        // leaves both flags as they were.
        if(value != (short)0x8000)
        {
            SpriteList.spriteTable[id + 4] = (short)(SpriteList.spriteTable[id + 4] | 0x4000);
            short left = SpriteList.spriteTable[id] ;
            short right = SpriteList.spriteTable[id + 2] ;
            HudText.setMode(0);
            // text wider than the bar gets the overflow flag
            if(HudText.measureTextId(value) > right - left)
            {
                SpriteList.spriteTable[id + 6] = (short)(SpriteList.spriteTable[id + 6] | 2);
            } else
            {
                SpriteList.spriteTable[id + 6] = (short)(SpriteList.spriteTable[id + 6] & 0xfffffffd);
            }
        }
        SpriteList.spriteTable[id + 7] = 0;
        SpriteList.spriteTable[id + 5] = (short)value;
    }

    public static void tickTimer()
    {
        // Ticks only while scrolling is enabled, and dirties the bar on each tick only when the
        // text overflows, since only then does the picture change.
        if((SpriteList.spriteTable[SpriteList.cursor + 6] & 1) != 0)
        {
            SpriteList.spriteTable[SpriteList.cursor + 7]++;
            if((SpriteList.spriteTable[SpriteList.cursor + 6] & 2) != 0)
            {
                SpriteList.expandBounds(SpriteList.cursor);
            }
        }
    }

    public static void drawLabel()
    {
        short value = SpriteList.spriteTable[SpriteList.cursor + 5] ;
        // With no text stored, nothing is drawn, not even the bar area.
        if(value == (short)0x8000)
        {
            return;
        }
        int textX = SpriteList.spriteTable[SpriteList.cursor] ;
        short textY = SpriteList.spriteTable[SpriteList.cursor + 1] ;
        int visibleW = (SpriteList.spriteTable[SpriteList.cursor + 2] ) - textX;
        int visibleH = (SpriteList.spriteTable[SpriteList.cursor + 3] ) - textY;
        HudText.setMode(0);
        boolean enabled = (SpriteList.spriteTable[SpriteList.cursor + 6] & 1) != 0;
        boolean overflows = (SpriteList.spriteTable[SpriteList.cursor + 6] & 2) != 0;
        // bufferB becomes the bar rectangle cut down to the current clip, and it becomes the final
        // clip for the text.
        SpriteHelper.intersectRect(SpriteHelper.setRectBounds(SpriteHelper.bufferB, textX, textY, visibleW, visibleH), SpriteHelper.setRectBounds(SpriteHelper.bufferA, SpriteHelper.graphics.getClipX(), SpriteHelper.graphics.getClipY(), SpriteHelper.graphics.getClipWidth(), SpriteHelper.graphics.getClipHeight()));
        if(overflows)
        {
            short tick = SpriteList.spriteTable[SpriteList.cursor + 7] ;
            if(enabled)
            {
                // scroll the text back and forth, pausing at both ends
                int textW = HudText.measureTextId(value);
                // The tick runs a triangle wave over a cycle of twice (overflow + 20) ticks,
                // shifted down by 10 and clamped to 0..overflow+4, so the text holds still at both
                // ends. E.g. text 120 wide in a 100-wide bar: cycle 80, tick 20 gives shift 10,
                // ticks 34 to 46 hold at 24, and ticks 70 through 10 hold at 0.
                int cycle = (textW - visibleW + 20) * 2;
                int offset = tick % cycle;
                int pixelShift = Math.min(offset, cycle - offset) - 10;
                textX -= Math.min(Math.max(pixelShift, 0), textW - visibleW + 4);
            } else
            {
                // Without scrolling, text 138 is drawn at the right end of the bar and the clip is
                // narrowed so the label stops where it begins.
                int ellipsisW = HudText.measureTextId(138);
                HudText.drawTextId(138, textX + (visibleW - ellipsisW), textY, 4);
                SpriteHelper.intersectRect(SpriteHelper.bufferB, SpriteHelper.setRectBounds(SpriteHelper.bufferA, textX, textY, visibleW - ellipsisW, visibleH));
            }
        }
        // bufferB holds left, top, right and bottom, so the width and height are differences.
        SpriteHelper.graphics.setClip(SpriteHelper.bufferB[0], SpriteHelper.bufferB[1], SpriteHelper.bufferB[2] - SpriteHelper.bufferB[0], SpriteHelper.bufferB[3] - SpriteHelper.bufferB[1]);
        HudText.drawTextId(value, textX, textY, 4);
    }
}
