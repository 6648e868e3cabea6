/*
 * Draws a wobbling picture inside a 64x64 window whose top-left corner is at (8,118). The picture
 * is cut into 12 strips, each drawn at a different offset, so a wave runs across it. createWheel
 * measures the sprite sequence and fills the static layout fields that drawWheel reads, so it must
 * run first. The wobble's amplitude falls as SpriteList.roundTime approaches spinLimit, and after
 * that the picture stays still. spin and spinUp carry the wave's phase from one frame to the next,
 * and requestRedraw, run as the per-frame update, forces a repaint each frame.
 */
package unnamed;

public final class WheelSprite extends BaseEffect
{
	
    public static int tickTotal;
    public static int boundsX;
    public static int boundsY;
    public static int wheelWidth;
    public static int wheelHeight;
    public static int spinLimit;
    public static boolean vertical;
    public static int innerWidth;
    public static int innerHeight;
    public static int halfInnerWidth;
    public static int halfInnerHeight;
    public static int stripHeight;
    public static int stripWidth;
	public static int spin = 0;
	public static int spinMax = 13;
    public static boolean spinUp = true;

    public static void addTicks(int ticks)
    {
        tickTotal += ticks;
    }

    /**
     * The window is narrowed to the picture plus a few pixels on the thin axis and centred by half
     * of the inner margin, and the strips split what remains. E.g. a 40-wide, taller-than-wide
     * picture gives innerWidth 20, a 44-pixel window and strips of 44/12 + 1 = 4 pixels, which
     * cover 48 pixels. The record's rectangle is the picture size plus a 10-pixel margin on each
     * side.
     */
    public static short createWheel(short spriteId)
    {
        SpriteList.spriteTable[SpriteList.cursor + 4] = (short)0x8025;
        SpriteList.spriteTable[SpriteList.cursor + 5] = spriteId;
        SpriteData.sequenceBounds(1, spriteId, 0, 0, SpriteHelper.rectBuffer);
        wheelWidth = SpriteHelper.rectBuffer[2] - SpriteHelper.rectBuffer[0];
        wheelHeight = SpriteHelper.rectBuffer[3] - SpriteHelper.rectBuffer[1];
        spinMax = 10;
        spinLimit = gradeLimit(5) * 100;
        vertical = wheelWidth < wheelHeight;
        innerWidth = 64 - wheelWidth - 4;
        innerHeight = 64 - wheelHeight - 2;
        halfInnerWidth = innerWidth >> 1;
        halfInnerHeight = innerHeight >> 1;
        stripHeight = (64 - innerHeight) / 12 + 1;
        stripWidth = (64 - innerWidth) / 12 + 1;
        boundsX = ((176 - wheelWidth) >> 1) - 46 - 10;
        boundsY = ((208 - wheelHeight) >> 1) + 54 - 7 - 10;
        SpriteHelper.setRectFields(SpriteList.spriteTable, SpriteList.cursor, boundsX, boundsY, wheelWidth + 20, wheelHeight + 20);
        return SpriteList.addSprite((short)6);
    }

    public static void drawWheel()
    {
        if(vertical)
            SpriteHelper.graphics.setClip(8 + halfInnerWidth, 118, 64 - innerWidth, 64);
        else
            SpriteHelper.graphics.setClip(8, 118 + halfInnerHeight, 64, 64 - innerHeight);
        // Repaints the background from screenImage inside the window before the picture is drawn
        // over it.
        SpriteHelper.graphics.drawImage(SpriteList.screenImage, 0, 0, 20);
        if(SpriteList.roundTime < spinLimit)
        {
            // the wobble shrinks as progress approaches the limit
            spinMax = 13 - (10 * SpriteList.roundTime) / spinLimit;
            if(spin > spinMax)
                spin = spinMax;
            if(spin < -spinMax)
                spin = -spinMax;
            int offset = spin;
            boolean rising = spinUp;
            // Each strip is drawn at the running offset and again at the midpoint between that and
            // the next offset, both under the same strip clip. The offset moves 4 pixels per strip
            // and turns once it reaches spinMax or -spinMax. E.g. spinMax 13 and offset 9 while
            // rising: strip 0 is drawn at 9 and 11, and strip 1 at 13 and 11.
            for(int j = 0; j < 12; j++)
            {
                if(vertical)
                {
                    SpriteHelper.graphics.setClip((8 + halfInnerWidth) + j * stripWidth, 118, stripWidth, 64);
                    // Coordinates 40 and 150 are the centre of the window at (8,118).
                    SpriteData.drawSequenceAt(1, SpriteList.spriteTable[SpriteList.cursor + 5] , 40, 150 + offset);
                } else
                {
                    SpriteHelper.graphics.setClip(8, (118 + halfInnerHeight) + j * stripHeight, 64, stripHeight);
                    SpriteData.drawSequenceAt(1, SpriteList.spriteTable[SpriteList.cursor + 5] , 40 + offset, 150);
                }
                int prevOffset = offset;
                if(rising)
                {
                    offset += 4;
                    rising = offset < spinMax;
                } else
                {
                    offset -= 4;
                    rising = offset <= -spinMax;
                }
                if(vertical)
                    SpriteData.drawSequenceAt(1, SpriteList.spriteTable[SpriteList.cursor + 5] , 40, 150 + ((offset + prevOffset) >> 1));
                else
                    SpriteData.drawSequenceAt(1, SpriteList.spriteTable[SpriteList.cursor + 5] , 40 + ((offset + prevOffset) >> 1), 150);
            }

            // The global phase steps by the same rule once per frame, so on the next frame each
            // strip takes the offset its neighbour had and the wave moves one strip.
            if(spinUp)
            {
                spin += 4;
                spinUp = spin < spinMax;
            } else
            {
                spin -= 4;
                spinUp = spin <= -spinMax;
            }
        } else
        {
            // From the limit on, the picture is drawn once with no offset.
            spinMax = 3;
            SpriteData.drawSequenceAt(1, SpriteList.spriteTable[SpriteList.cursor + 5] , 40, 150);
        }
    }

    public static void requestRedraw()
    {
        // drawClipped clears the force flag after drawing, so setting it again on every update
        // keeps the wheel redrawn each frame.
        SpriteList.spriteTable[SpriteList.cursor + 4] = (short)(SpriteList.spriteTable[SpriteList.cursor + 4] | 0x4000);
    }
}
