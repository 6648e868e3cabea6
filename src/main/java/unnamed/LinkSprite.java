package unnamed;

/**
 * The Astronomy player's wand (sprite type 27): it moves while a direction key is held; fire on a
 * star chooses it, and fire on a second star draws the link between them, if that link is missing;
 * a pair that no link of the picture joins costs a second.
 * Fields: [8], [9] wand position, [10] the chosen star or -1, [13] the first star.
 */
public final class LinkSprite extends Game {
    public static int tickTotal;

    public static void addTicks(int ticks) {
        tickTotal += ticks;
    }

    public static short createLinks(short objectStart) {
        spriteTable[cursor + 4] = (short) 0x801B;
        spriteTable[cursor + 13] = objectStart;
        refreshLinks(cursor);
        return addSprite((short) 14);
    }

    /** Puts the wand back in the middle with no star chosen. */
    public static void refreshLinks(short handle) {
        spriteTable[handle + 8] = 88;
        spriteTable[handle + 9] = 104;
        spriteTable[handle + 10] = -1;
        placeWand(handle);
    }

    private static void placeWand(int wand) {
        GameRuntime.setRectFromBounds(spriteTable, wand, 2, 4, spriteTable[wand + 8], spriteTable[wand + 9]);
        short chosen = spriteTable[wand + 10];
        if (chosen != -1) {
            GameRuntime.unionStoredRect((short) wand, GameRuntime.inflateRect(GameRuntime.setRectFromCorners(GameRuntime.rectBuffer,
                    spriteTable[chosen + 8], spriteTable[chosen + 9], spriteTable[wand + 8], spriteTable[wand + 9]), 2, 2));
        }
    }

    public static void drawLink() {
        short chosen = spriteTable[cursor + 10];
        if (chosen != -1) {
            GameRuntime.graphics.setColor(0x00FF00);
            GameRuntime.graphics.drawLine(spriteTable[chosen + 8], spriteTable[chosen + 9], spriteTable[cursor + 8], spriteTable[cursor + 9]);
        }
        SpriteData.drawSequenceAt(2, 4, spriteTable[cursor + 8], spriteTable[cursor + 9]);
    }

    public static void updateLink() {
        short wand = cursor;
        expandBounds(wand);
        int step = 4;
        if (Flags.hasEnabledFlag(8192)) {
            spriteTable[wand + 8] = (short) Math.max(0, spriteTable[wand + 8] - step);
        }
        else if (Flags.hasEnabledFlag(2048)) {
            spriteTable[wand + 8] = (short) Math.min(175, spriteTable[wand + 8] + step);
        }
        if (Flags.hasEnabledFlag(1024)) {
            spriteTable[wand + 9] = (short) Math.max(0, spriteTable[wand + 9] - step);
        }
        else if (Flags.hasEnabledFlag(4096)) {
            spriteTable[wand + 9] = (short) Math.min(207, spriteTable[wand + 9] + step);
        }
        if (Flags.hasActiveFlag(49184)) {
            short star = findStar(wand);
            if (star != -1) {
                short chosen = spriteTable[wand + 10];
                if (chosen != -1 && chosen != star) {
                    short edge = findEdge(chosen, star);
                    if (edge != -1 && spriteTable[edge + 5] == 0) {
                        spriteTable[edge + 5] = 1;
                        spriteTable[chosen + 12]--;
                        spriteTable[star + 12]--;
                        expandBounds(edge);
                    }
                    else if (edge == -1) {
                        DungeonLogic.advanceTime(introId, 1000);
                    }
                    PanelSprite.setState(chosen, (short) (spriteTable[chosen + 12] == 0 ? 3 : 0));
                }
                spriteTable[wand + 10] = star;
                PanelSprite.setState(star, (short) 1);
            }
            Flags.activeFlags = 0;
        }
        placeWand(wand);
        expandBounds(wand);
    }

    /** The star within reach of the wand, or -1. */
    private static short findStar(int wand) {
        for (short star = spriteTable[wand + 13]; star < spriteTable[53]; star += 13) {
            int dx = spriteTable[star + 8] - spriteTable[wand + 8];
            int dy = spriteTable[star + 9] - spriteTable[wand + 9];
            if (dx * dx + dy * dy < 169) {
                return star;
            }
        }
        return -1;
    }

    /** The link between two stars, or -1. */
    private static short findEdge(short a, short b) {
        for (short edge = spriteTable[53]; edge < spriteTable[54]; edge += 8) {
            if (spriteTable[edge + 6] == a && spriteTable[edge + 7] == b || spriteTable[edge + 6] == b && spriteTable[edge + 7] == a) {
                return edge;
            }
        }
        return -1;
    }
}
