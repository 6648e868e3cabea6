/*
 * Places and animates single image sprites whose slot keeps the sheet at +8, a mode word at +9 and
 * the position at +10 and +11. placeSpriteFull stores the position first and then calls
 * moveSprite, which picks the frame and rebuilds the bounding rectangle from that position.
 * updateSprite ticks the animation each step and rebuilds the rectangle, and refreshSprite draws
 * at the stored position.
 */
package unnamed;

/**
 * Sprite movement controller for updating and tracking sprite positions.
 */
public final class SpriteMover extends SpriteList {

    public static int tickTotal;

    /**
     * Adds to the tick total.
     */
    public static void addTicks(int ticks) {
        tickTotal += ticks;
    }

    /**
     * Places a sprite at the specified coordinates.
     */
    public static short placeSprite(int sheet, int sequence, int frameIndex, int x,
            int y) {
        short sprite = placeSpriteFull(sheet, sequence, frameIndex, true, x, y);
        // moveSprite wrote only the loop bit into +9, so bit 2 is added afterwards; it makes
        // updateSprite skip bounds expansion and set the 16384 bit instead.
        spriteTable[sprite + 9] |= 2;
        return sprite;
    }

    /**
     * Fully initializes a sprite placement operation.
     */
    public static short placeSpriteFull(int sheet, int sequence, int frameIndex, boolean loop,
            int x, int y) {
        spriteTable[cursor + 4] = 12;
        setPosition(cursor, x, y);
        moveSprite(cursor, sheet, sequence, frameIndex, loop);
        return addSprite((short) 12);
    }

    /**
     * Sets the position of a sprite.
     */
    public static void setPosition(int index, int x, int y) {
        spriteTable[index + 10] = (short) x;
        spriteTable[index + 11] = (short) y;
    }

    /**
     * Sets a sprite's image and its bounds at its stored position.
     */
    public static void moveSprite(int index, int sheet, int sequence, int frameIndex, boolean loop) {
        // A sequence of -32768 means no sequence: the 32768 bit is cleared and frameIndex is used
        // as the frame itself rather than looked up.
        if (sequence != -32768) {
            spriteTable[index + 4] |= 32768;
        } else {
            spriteTable[index + 4] &= ~32768;
        }

        spriteTable[index + 8] = (short) sheet;
        spriteTable[index + 9] = (short) (loop ? 1 : 0);

        short x = spriteTable[index + 10];
        short y = spriteTable[index + 11];

        SpriteHelper.setSpriteState(sheet, index, sequence, frameIndex);

        if (sequence != -32768) {
            frameIndex = SpriteData.getFrameValue(sheet, sequence, frameIndex);
        }

        SpriteHelper.setRectFromBounds(spriteTable, index, sheet, frameIndex, x, y);
    }

    /**
     * Updates the sprite's state and handles movement.
     */
    public static void updateSprite() {
        // With bit 2 clear, expandBounds runs on both the old and the rebuilt rectangle; with bit
        // 2 set, only the 16384 bit is set at the end.
        boolean expandBounds = (spriteTable[cursor + 9] & 2) == 0;

        if (expandBounds) {
            expandBounds(cursor);
        }

        // Without the loop bit, a tick that returns false clears the 32768 bit; with it, the
        // result is ignored.
        if ((spriteTable[cursor + 9] & 1) == 0) {
            if (!SpriteHelper.tickSprite(spriteTable[cursor + 8], cursor, false)) {
                spriteTable[cursor + 4] &= ~32768;
            }
        } else {
            SpriteHelper.tickSprite(spriteTable[cursor + 8], cursor, true);
        }

        short sheet = spriteTable[cursor + 8];
        short sequence = spriteTable[cursor + 5];
        short frameIndex = spriteTable[cursor + 6];
        short frame = frameIndex;

        if (sequence != -32768) {
            frame = SpriteData.getFrameValue(sheet, sequence, frameIndex);
        }

        SpriteHelper.setRectFromBounds(spriteTable, cursor, sheet, frame, spriteTable[cursor + 10],
                spriteTable[cursor + 11]);

        if (!expandBounds) {
            spriteTable[cursor + 4] |= 16384;
        } else {
            expandBounds(cursor);
        }
    }

    /**
     * Draws the sprite using its stored type and position.
     */
    public static void refreshSprite() {
        SpriteHelper.drawSpriteAt(spriteTable[cursor + 8], cursor, spriteTable[cursor + 10], spriteTable[cursor + 11]);
    }
}
