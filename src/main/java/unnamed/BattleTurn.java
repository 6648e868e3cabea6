/*
 * Moves one battle-turn sprite around a ring of entries stored in spriteTable, each a position
 * pair plus a key at offset 2. findSlot must run first: it saves the ring layout in the sprite's
 * slot, aims the curve tracker at the entry keyed 0 and registers the sprite. advanceTurn then
 * steps the key on input and retargets, and render draws at the tracked position.
 */
package unnamed;

/**
 * Battle turn sprite controller.
 */
public final class BattleTurn extends SpriteList {
    public static int tickTotal;

    /**
     * Adds to the tick total.
     */
    public static void addTicks(int ticks) {
        tickTotal += ticks;
    }

    /**
     * Finds a slot for the battle turn sprite and initializes it.
     */
    public static short findSlot(short first, short stride, short count, short nextKeys, short previousKeys, short pathOffset, short pathLength) {
        spriteTable[cursor + 4] = -32757;
        spriteTable[cursor + 23] = 0;
        spriteTable[cursor + 24] = first;
        spriteTable[cursor + 25] = stride;
        spriteTable[cursor + 26] = count;
        spriteTable[cursor + 27] = nextKeys;
        spriteTable[cursor + 28] = previousKeys;

        // Scans count entries from first, stride apart; if none has key 0, the slot index at +22
        // stays as it was and no track is set.
        short index = 0;
        short address = first;
        while (index < count) {
            if (spriteTable[address + 2] == 0) {
                spriteTable[cursor + 22] = (short) index;
                CurveTracker.setTrack(pathOffset, pathLength, spriteTable[address + 0], spriteTable[address + 1]);
                break;
            }
            index++;
            address += stride;
        }

        CurveTracker.updateTrack();
        spriteTable[cursor + 7] = 0;
        spriteTable[cursor + 5] = 0;
        SpriteHelper.setRectFromBounds(spriteTable, cursor, 8, 82, spriteTable[cursor + 20], spriteTable[cursor + 21]);
        return addSprite((short) 29);
    }

    /**
     * Renders the battle turn sprite.
     */
    public static void render() {
        SpriteData.drawSequenceAt(8, 82, spriteTable[cursor + 20], spriteTable[cursor + 21]);
    }

    /**
     * Advances the battle turn tracker.
     */
    public static void advanceTurn() {
        if (Flags.hasActiveFlag(spriteTable[cursor + 27] | spriteTable[cursor + 28])) {
            short count = spriteTable[cursor + 26];
            // Adds 1 when the next flag is active, otherwise subtracts 1, and adds count so the
            // result stays non-negative: with count 4, key 0 and previous pressed, (0 - 1 + 4) % 4
            // = 3.
            int next = (spriteTable[cursor + 23] + (Flags.hasActiveFlag(spriteTable[cursor + 27]) ? 1 : -1) + count)
                    % count;
            short index = 0;
            short address = spriteTable[cursor + 24];
            while (index < spriteTable[cursor + 26]) {
                if (spriteTable[address + 2] == next) {
                    spriteTable[cursor + 22] = (short) index;
                    CurveTracker.retarget(cursor, spriteTable[address + 0], spriteTable[address + 1], 300);
                    spriteTable[cursor + 23] = (short) next;
                    break;
                }
                index++;
                address += spriteTable[cursor + 25];
            }
            // Clears every active flag so one press moves the turn only once.
            Flags.activeFlags = 0;
        }

        CurveTracker.updateTrack();
        SpriteHelper.setRectFromBounds(spriteTable, cursor, 8, 82, spriteTable[cursor + 20], spriteTable[cursor + 21]);
        spriteTable[cursor + 4] |= 16384;
    }
}
