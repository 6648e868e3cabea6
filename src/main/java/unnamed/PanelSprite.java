/*
 * Runs a screen-centred animated sprite (type 26, 13 shorts) whose position sits at +8/+9, current
 * state at +10 and previous state at +11. setState switches the record's animation through
 * SpriteHelper set 2. updatePanel advances that animation, and in state 2 it returns to the saved
 * state when the animation reports its end. It then rebuilds the screen rectangle from the current
 * frame. flipSprite mirrors the stored position across the 176x208 screen and rebuilds the
 * rectangle the same way.
 */
package unnamed;

public final class PanelSprite extends Game
{

    public static int tickTotal;

    public static void addTicks(int ticks)
    {
        tickTotal += ticks;
    }

    /**
     * flipMode 1 mirrors x, 2 mirrors y and 3 does both; e.g. x 100 becomes 176 - 100 = 76. Any
     * other mode returns before touching the record, including its rectangle. After a flip the
     * rectangle is rebuilt from the frame at +6 and grown by 4 on each side.
     */
    public static void flipSprite(int offset)
    {
        switch(flipMode)
        {
	        case 1:
	            SpriteList.spriteTable[offset + 8] = (short)(-SpriteList.spriteTable[offset + 8] + 176);
	            break;
	
	        case 2:
	            SpriteList.spriteTable[offset + 9] = (short)(-SpriteList.spriteTable[offset + 9] + 208);
	            break;
	
	        case 3:
	            SpriteList.spriteTable[offset + 8] = (short)(-SpriteList.spriteTable[offset + 8] + 176);
	            SpriteList.spriteTable[offset + 9] = (short)(-SpriteList.spriteTable[offset + 9] + 208);
	            break;
	
	        default:
	            return;
        }
        SpriteHelper.setRectFromBounds(SpriteList.spriteTable, offset, 2, SpriteList.spriteTable[offset + 6] , SpriteList.spriteTable[offset + 8] , SpriteList.spriteTable[offset + 9] );
        SpriteHelper.inflateStoredRect((short)offset, 4, 4);
    }

    public static short createSprite(byte offsetX, byte offsetY)
    {
        SpriteList.spriteTable[SpriteList.cursor + 4] = (short)0x801A;
        // The position starts at the screen centre (88,104) plus the signed offsets, and the
        // nested assignments pass the same values to setRectFromBounds.
        SpriteHelper.setRectFromBounds(SpriteList.spriteTable, SpriteList.cursor, 2, 3, SpriteList.spriteTable[SpriteList.cursor + 8] = (short)(88 + offsetX), SpriteList.spriteTable[SpriteList.cursor + 9] = (short)(104 + offsetY));
        SpriteHelper.setSpriteState(2, SpriteList.cursor, (short)0x8000, 3);
        SpriteList.spriteTable[SpriteList.cursor + 12] = -1;
        SpriteList.spriteTable[SpriteList.cursor + 10] = 0;
        return SpriteList.addSprite((short)13);
    }

    public static void drawPanel()
    {
        SpriteHelper.drawSpriteAt(2, SpriteList.cursor, SpriteList.spriteTable[SpriteList.cursor + 8] , SpriteList.spriteTable[SpriteList.cursor + 9] );
    }

    public static void setState(short id, short newState)
    {
        // Repeating the current state returns here, so states 1 and 2 do not replay the sound or
        // restart the animation.
        if(SpriteList.spriteTable[id + 10] == newState)
        {
            return;
        }
        // A state outside 0 to 3 matches no case, so it is stored without changing the animation.
        switch(newState)
        {
        case 0:
        	SpriteHelper.setSpriteState(2, id, (short)0x8000, 3);
            break;

        case 1:
        // States 1 and 2 share the sound and the animation; they differ only in updatePanel, where
        // state 2 reverts on its own.
        case 2:
            GameMain.soundPlayer.play(1, false);
            SpriteHelper.setSpriteState(2, id, 2, 0);
            break;

        case 3:
        	SpriteHelper.setSpriteState(2, id, 0, 0);
        }
        // remember the previous state so state 2 can fall back to it
        SpriteList.spriteTable[id + 11] = SpriteList.spriteTable[id + 10];
        SpriteList.spriteTable[id + 10] = newState;
    }

    public static void updatePanel()
    {
        switch(SpriteList.spriteTable[SpriteList.cursor + 10])
        {
        case 1:
        case 3:
            SpriteHelper.tickSprite(2, SpriteList.cursor, false);
            break;

        case 2:
            // A false return from tickSprite is treated as the end of the one-shot animation, and
            // setState then restores the state saved in +11.
            if(!SpriteHelper.tickSprite(2, SpriteList.cursor, false))
            {
                setState(SpriteList.cursor, SpriteList.spriteTable[SpriteList.cursor + 11] );
            }
            break;
        }
        // The old rectangle is merged into the dirty bounds before the new one is computed from
        // the frame at +5/+6, so the area the sprite leaves gets redrawn; a +5 of 0x8000 skips
        // both steps.
        if(SpriteList.spriteTable[SpriteList.cursor + 5] != (short)0x8000)
        {
            SpriteList.expandBounds(SpriteList.cursor);
            SpriteHelper.setRectFromBounds(SpriteList.spriteTable, SpriteList.cursor, 2, SpriteData.getFrameValue(2, SpriteList.spriteTable[SpriteList.cursor + 5] , SpriteList.spriteTable[SpriteList.cursor + 6] ), SpriteList.spriteTable[SpriteList.cursor + 8] , SpriteList.spriteTable[SpriteList.cursor + 9] );
        }
    }
}
