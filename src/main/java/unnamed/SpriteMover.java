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
    public static short placeSprite(int coordinateA, int coordinateB, int coordinateC, int coordinateD,
            int coordinateE) {
        short sprite = placeSpriteFull(coordinateA, coordinateB, coordinateC, true, coordinateD, coordinateE);
        spriteTable[sprite + 9] |= 2;
        return sprite;
    }

    /**
     * Fully initializes a sprite placement operation.
     */
    public static short placeSpriteFull(int coordinateA, int coordinateB, int coordinateC, boolean immediate,
            int coordinateD, int coordinateE) {
        spriteTable[cursor + 4] = 12;
        setPosition(cursor, coordinateD, coordinateE);
        moveSprite(cursor, coordinateA, coordinateB, coordinateC, immediate);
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
     * Moves a sprite to the specified coordinates.
     */
    public static void moveSprite(int index, int coordinateA, int coordinateB, int coordinateC, boolean immediate) {
        if (coordinateB != -32768) {
            spriteTable[index + 4] |= 32768;
        } else {
            spriteTable[index + 4] &= ~32768;
        }

        spriteTable[index + 8] = (short) coordinateA;
        spriteTable[index + 9] = (short) (immediate ? 1 : 0);

        short coordinateD = spriteTable[index + 10];
        short coordinateE = spriteTable[index + 11];

        SpriteHelper.setSpriteState(coordinateA, index, coordinateB, coordinateC);

        if (coordinateB != -32768) {
            coordinateC = SpriteData.getFrameValue(coordinateA, coordinateB, coordinateC);
        }

        SpriteHelper.setRectFromBounds(spriteTable, index, coordinateA, coordinateC, coordinateD, coordinateE);
    }

    /**
     * Updates the sprite's state and handles movement.
     */
    public static void updateSprite() {
        boolean expandBounds = (spriteTable[cursor + 9] & 2) == 0;

        if (expandBounds) {
            expandBounds(cursor);
        }

        if ((spriteTable[cursor + 9] & 1) == 0) {
            if (!SpriteHelper.tickSprite(spriteTable[cursor + 8], cursor, false)) {
                spriteTable[cursor + 4] &= ~32768;
            }
        } else {
            SpriteHelper.tickSprite(spriteTable[cursor + 8], cursor, true);
        }

        short coordinateA = spriteTable[cursor + 8];
        short coordinateB = spriteTable[cursor + 5];
        short coordinateC = spriteTable[cursor + 6];
        short coordinateD = coordinateC;

        if (coordinateB != -32768) {
            coordinateD = SpriteData.getFrameValue(coordinateA, coordinateB, coordinateC);
        }

        SpriteHelper.setRectFromBounds(spriteTable, cursor, coordinateA, coordinateD, spriteTable[cursor + 10],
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
        SpriteHelper.moveSprite(spriteTable[cursor + 8], cursor, spriteTable[cursor + 10], spriteTable[cursor + 11]);
    }
}
