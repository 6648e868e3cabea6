package unnamed;

/**
 * A sprite that runs one group of the effect pool.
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
     * Creates the sprite for an effect group.
     */
    public static short createGroupSprite(int group) {
        spriteTable[cursor + 4] = -32755;
        // The group kept at +5 is passed to the pool on every update and draw.
        spriteTable[cursor + 5] = (short) group;
        return addSprite((short) 6);
    }

    /**
     * Updates the effect group and marks the sprite for redraw when the pool asks for it.
     */
    public static void updateGroup() {
        // The redraw bit is only ever set here, never cleared.
        if (EffectPool.updateGroup(spriteTable[cursor + 5]))
            spriteTable[cursor + 4] |= 16384;
    }

    /**
     * Draws the effect group.
     */
    public static void drawGroup() {
        EffectPool.drawGroup(spriteTable[cursor + 5]);
    }
}
