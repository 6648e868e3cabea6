package unnamed;

/**
 * A sprite projectile
 */
public final class Projectile extends Level {
    public static int tickTotal;

    /**
     * Adds to the tick total.
     */
    public static void addTicks(int ticks) {
        tickTotal += ticks;
    }

    /**
     * Spawns a projectile based on the provided kind.
     */
    public static short spawnProjectile(int kind, int x, int y) {
        spriteTable[cursor + 4] = -24536;
        spriteTable[cursor + 5] = (short) kind;
        // Each kind has two bytes in byteBuffer, stored in +6 and +7.
        spriteTable[cursor + 6] = byteBuffer[baseOffset + kind * 2 + 0];
        spriteTable[cursor + 7] = byteBuffer[baseOffset + kind * 2 + 1];
        spriteTable[cursor + 8] = (short) x;
        spriteTable[cursor + 9] = (short) y;
        spriteTable[cursor + 12] = (short) x;
        spriteTable[cursor + 13] = (short) y;
        // Velocity has 12 fractional bits, so x reaches 115 after delayCounter time units. For
        // example, x 15 with delayCounter 400 gives (100 << 12) / 400 = 1024, and 1024 * 400 >> 12
        // = 100. The result must fit in a short.
        spriteTable[cursor + 10] = (short) ((115 - x << 6 << 6) / delayCounter);
        // Subtracting 20 * delayCounter >> 6 cancels the quadratic term of stepProjectile at the
        // end of the arc, so y lands exactly on 162.
        spriteTable[cursor + 11] = (short) ((162 - y << 6 << 6) / delayCounter - (20 * delayCounter >> 6));
        spriteTable[cursor + 14] = 0;
        spriteTable[cursor + 15] = 0;
        SpriteData.sequenceBounds(4, spriteTable[cursor + 6], spriteTable[cursor + 12], spriteTable[cursor + 13],
                SpriteHelper.bufferB);
        // The start bounds are combined with bufferA and grown by 6 on each side before they
        // become the sprite's rectangle.
        SpriteHelper.unionRect(SpriteHelper.bufferB, SpriteHelper.bufferA);
        SpriteHelper.inflateRect(SpriteHelper.bufferB, 6, 6);
        SpriteHelper.copyRect(SpriteHelper.bufferB, spriteTable, cursor);
        return addSprite((short) 16);
    }

    /**
     * Recomputes velocity toward a new target.
     */
    public static void aimAt(int index, int x, int y) {
        short currentX = spriteTable[index + 12];
        short currentY = spriteTable[index + 13];
        spriteTable[index + 10] = (short) ((x - currentX << 6 << 6) / delayCounter);
        spriteTable[index + 11] = (short) ((y - currentY << 6 << 6) / delayCounter - (20 * delayCounter >> 6));
        // Phase 1 makes the arc end in phase 4 instead of falling.
        spriteTable[index + 15] = 1;
    }

    /**
     * Draws the projectile sprite.
     */
    public static void drawProjectile() {
        int x = spriteTable[cursor + 12];
        int y = spriteTable[cursor + 13];
        short phase = spriteTable[cursor + 15];

        // In phase 2 the position is stored with 6 fractional bits.
        if (phase == 2) {
            x >>= 6;
            y >>= 6;
        }

        SpriteData.drawSequenceAt(4, spriteTable[cursor + 6], x, y);
    }

    /**
     * Advances the projectile simulation by one step: moves it along its arc,
     * lets it fall afterwards and switches between phases.
     */
    public static void stepProjectile() {
        expandBounds(cursor);

        short phase = spriteTable[cursor + 15];

        switch (phase) {
            case 0: // Launched toward the default target.
            case 1: // Re-aimed through aimAt.
                // The clamp below makes +14 hit delayCounter exactly, so this fires on the step
                // after the arc completes.
                if (spriteTable[cursor + 14] == delayCounter) {
                    // Arc finished: a re-aimed projectile ends (4), otherwise it starts falling (2).
                    spriteTable[cursor + 15] = (short) (phase == 1 ? 4 : 2);
                    spriteTable[cursor + 14] = 0;
                    // Switch the position to 6 fractional bits for the falling phase.
                    spriteTable[cursor + 12] <<= 6;
                    spriteTable[cursor + 13] <<= 6;
                } else {
                    spriteTable[cursor + 14] += GameMain.frameDelta;
                    if (spriteTable[cursor + 14] > delayCounter) {
                        spriteTable[cursor + 14] = delayCounter;
                    }

                    int elapsed = spriteTable[cursor + 14] << 6 >> 6;
                    short oldX = spriteTable[cursor + 12];

                    // Position along the arc from the launch point; velocities carry 12
                    // fractional bits.
                    spriteTable[cursor + 12] = (short) (spriteTable[cursor + 8]
                            + (spriteTable[cursor + 10] * elapsed >> 12));

                    short oldY = spriteTable[cursor + 13];

                    // The vertical term adds a quadratic, gravity-like part.
                    spriteTable[cursor + 13] = (short) (spriteTable[cursor + 9]
                            + (elapsed
                                    * (spriteTable[cursor + 11] + (elapsed * 20 >> 6)) >> 12));

                    SpriteHelper.translateRect(spriteTable, cursor,
                            spriteTable[cursor + 12] - oldX,
                            spriteTable[cursor + 13] - oldY);

                    expandBounds(cursor);
                }
                break;
            case 2: // Falling after the arc.
                spriteTable[cursor + 14] += GameMain.frameDelta;
                // +14 was reset to 0 when the arc ended, so the fall lasts 500 time units.
                if (spriteTable[cursor + 14] >= 500) {
                    spriteTable[cursor + 15] = 3;
                    hideSprite(cursor);
                } else {
                    // Falls 2 fixed-point units per time unit. For example, a frameDelta of 32
                    // gives 64, which is one whole unit.
                    int fallStep = GameMain.frameDelta * 128 >> 6;
                    short oldY = spriteTable[cursor + 13];
                    spriteTable[cursor + 13] += fallStep;
                    // The stored position has 6 fractional bits; the rectangle moves in whole units.
                    SpriteHelper.translateRect(spriteTable, cursor, 0, (spriteTable[cursor + 13] >> 6) - (oldY >> 6));
                    expandBounds(cursor);
                }
                break;
        }
    }

    /**
     * Checks if the projectile's state indicates it has finished its main path
     * or action.
     */
    public static boolean isDone(short index) {
        // Phases 3 and 4 have no case in stepProjectile, so the projectile stops moving there.
        return spriteTable[index + 15] == 3 || spriteTable[index + 15] == 4;
    }
}
