/*
 * Keeps a small vertical bar sprite in the shared sprite table. createGauge appends its record,
 * advanceGauge adds the frame delta to a counter at +7 on each update until it reaches the limit
 * at +9, and drawGauge paints a green bar whose top part is clipped away as that counter grows,
 * with an optional red overlay sized from the limit. The counter, the limit and the state at +10
 * all live in the record. Both per-frame methods work on the record at SpriteList.cursor, so they
 * rely on the sprite list's walk to point cursor at it.
 */
package unnamed;

public final class GaugeSprite extends SpriteList
{

    public static int tickTotal;

    public static void addTicks(int ticks)
    {
        tickTotal += ticks;
    }

    
    /**
     * Type word 0x8017 is type 23 with the update bit set, and the record takes 11 shorts; its
     * fields must be written at cursor before addSprite moves cursor on.
     */
    public static short createGauge(int x,int y,int height,int maxValue)
    {
        SpriteList.spriteTable[SpriteList.cursor + 4] = (short)0x8017;
        SpriteList.spriteTable[SpriteList.cursor + 5] = (short)x;
        SpriteList.spriteTable[SpriteList.cursor + 6] = (short)y;
        SpriteList.spriteTable[SpriteList.cursor + 8] = 8;
        SpriteList.spriteTable[SpriteList.cursor + 9] = (short)maxValue;
        SpriteList.spriteTable[SpriteList.cursor + 10] = 0;
        SpriteHelper.setRectFields(SpriteList.spriteTable, SpriteList.cursor, x, y, 3, height);
        return SpriteList.addSprite((short)11);
    }
    

    public static short setGaugeValue(short gaugePtr, short value)
    {
        SpriteList.spriteTable[gaugePtr + 7] = value;
        return gaugePtr;
    }

    public static void drawGauge()
    {
        short left = SpriteList.spriteTable[SpriteList.cursor] ;
        short top = SpriteList.spriteTable[SpriteList.cursor + 1] ;
        int width = (SpriteList.spriteTable[SpriteList.cursor + 2]) - left; 
        int height = (SpriteList.spriteTable[SpriteList.cursor + 3] ) - top; 
        int fill = SpriteList.spriteTable[SpriteList.cursor + 7] ; 
       // Hides 16 pixels per 1000 counter units; e.g. counter 1500 gives 16 + 8000/1000 = 24
       // pixels clipped off the top.
       int emptyHeight = (fill / 1000) * 16 + (fill % 1000 * 16) / 1000; 
        SpriteHelper.graphics.setClip(left, top + emptyHeight, width, height - emptyHeight);
        SpriteHelper.graphics.setColor(0x1da118);
        SpriteHelper.graphics.fillRect(left, top, 3, height);
        SpriteHelper.graphics.setColor(0x6dff6d);
        SpriteHelper.graphics.fillRect(left + 1, top, 1, height);
        int state = SpriteList.spriteTable[SpriteList.cursor + 10] ; 
        switch(state)
        {
        // State 1 falls through to state 2's overlay only while bit 8 of phaseTimer is clear, so
        // the overlay blinks; state 0 and the finished state 3 draw no overlay.
        case 1:
        	if ((phaseTimer >> 8 & 1) != 0)
        		break;
        case 2:
	            // E.g. a limit of 3000 on a 40-pixel bar gives 3000*40/6000 = 20 pixels.
	            int meterHeight = (SpriteList.spriteTable[SpriteList.cursor + 9] * height) / 6000;
	            SpriteHelper.graphics.setColor(0xdf1807);
	            SpriteHelper.graphics.fillRect(left, top, 3, meterHeight);
	            SpriteHelper.graphics.setColor(0xf96c01);
	            SpriteHelper.graphics.fillRect(left + 1, top, 1, meterHeight);
	            break;

          }
    }

    public static void advanceGauge()
    {
        expandBounds(cursor);
        spriteTable[cursor + 7] = (short)(spriteTable[cursor + 7] + GameMain.frameDelta);
        // Once the counter reaches the limit it is clamped, the state becomes 3 and the update bit
        // is cleared, so updateSprites stops calling this method.
        if(spriteTable[cursor + 7] >= spriteTable[cursor + 9] )
        {
            spriteTable[cursor + 10] = 3;
            spriteTable[cursor + 7] = spriteTable[cursor + 9] ;
            disableUpdates(cursor);
        }
    }
}
