package unnamed;

/**
 * Cursor selection sprite controller.
 */
public final class CursorSelect extends SpriteList {
    public static int tickTotal;

    /**
     * Adds to the tick total.
     */
    public static void addTicks(int ticks) {
        tickTotal += ticks;
    }

    /**
     * Initializes the selection cursor for a specific item.
     */
    public static short selectItem(int item) {
        spriteTable[cursor + 4] = -32755;
        spriteTable[cursor + 5] = (short) item;
        return addSprite((short) 6);
    }

    /**
     * Updates selection if the effect exists.
     */
    public static void updateIfValid() {
        if (EffectPool.updateGroup(spriteTable[cursor + 5]))
            spriteTable[cursor + 4] |= 16384;
    }

    /**
     * Passes the stored item to the effect pool.
     */
    public static void dispatch() {
        EffectPool.drawGroup(spriteTable[cursor + 5]);
    }
}
