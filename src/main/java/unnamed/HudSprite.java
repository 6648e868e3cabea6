package unnamed;

/**
 * Character chooser (sprite type 24): the portraits of the characters that may be chosen side by
 * side, with a pointer over the highlighted one. The duel and the house cup read the choice.
 */
public final class HudSprite extends SpriteList {
    public static int tickTotal;
    public static int allowedMask;
    public static int choice;
    public static short pointer;

    public static void addTicks(int ticks) {
        tickTotal += ticks;
    }

    /** Builds the whole chooser screen: title, soft keys and a portrait for each bit set in the mask. */
    public static void showChooser(int mask, int titleTextId) {
        drawBackdrop(titleTextId, 78, 79);
        createRoot();
        allowedMask = mask;
        // Starts on the lowest set bit. The mask needs one of bits 0 to 2 set, or the loop never
        // stops on a shown portrait.
        for (choice = 0; (mask & (1 << choice)) == 0; choice++) {
        }
        short start = cursor;
        int savedCount = spriteCount;
        // The group header takes 7 slots at start. Its child count goes in slot +5 and its first
        // child in slot +6.
        spriteTable[start + 4] = (short) 0x8018;
        GameRuntime.setRectFields(spriteTable, start, 0, 40, 176, 128);
        cursor += 7;
        spriteTable[start + 6] = cursor;
        for (int i = 0; i < 3; i++) {
            if ((mask & (1 << i)) != 0) {
                SpriteMover.placeSpriteFull(8, -32768, 48 + i, false, 24 + i * 44, 115); // bottom-left corner: centred on (44 + i * 44, 104)
            }
        }
        // The x centres 44, 88 and 132 match the portraits' centres.
        pointer = SpriteMover.placeSpriteFull(8, -32768, 82, false, 44 + choice * 44, 60);
        short size = (short) (cursor - start);
        // The cursor and the count go back to before the group. Then addSprite takes the whole
        // block of size slots.
        cursor = start;
        spriteTable[start + 5] = (short) (spriteCount - savedCount);
        spriteCount = savedCount;
        addSprite(size);
    }

    /** Paints the screen's background: black with the big panel, the optional title (wrapped) and the soft-key icons. */
    public static void drawBackdrop(int titleTextId, int leftKeyFrame, int rightKeyFrame) {
        GameRuntime.graphics = screenGraphics;
        clearScreen();
        SpriteData.drawSequenceAt(8, 46, 88, 104);
        HudText.setMode(0);
        if (titleTextId != -32768) {
            HudText.drawScrolledText(titleTextId, 8, 14, 160, 1, 12);
        }
        SpriteData.drawSequenceAt(8, 20, 88, 208);
        SpriteData.sequenceBounds(8, 20, 88, 208, bufferB);
        int boxY = bufferB[1] + 17;
        int leftX = bufferB[0] + 17;
        SpriteData.drawSequenceAt(8, leftKeyFrame, leftX, boxY);
        // Mirrors the left key: it sits leftX in from the right edge given by bufferB[2].
        SpriteData.drawSequenceAt(8, rightKeyFrame, bufferB[2] - leftX, boxY);
        GameRuntime.graphics = null;
    }

    public static int getChoice() {
        return choice;
    }

    /** Moves the pointer with left and right to the next character that may be chosen. */
    public static void updateHud() {
        if (!Flags.hasActiveFlag(8208 | 2112)) {
            return;
        }
        // Adding 2 modulo 3 steps back one. Example: 0 goes to 2.
        int step = Flags.hasActiveFlag(8208) ? 2 : 1;
        do {
            choice = (choice + step) % 3;
        } while ((allowedMask & (1 << choice)) == 0);
        // Called before and after the move, so the bounds cover both the old place and the new
        // one.
        expandBounds(pointer);
        SpriteMover.setPosition(pointer, 44 + choice * 44, 60);
        SpriteMover.moveSprite(pointer, 8, -32768, 82, false);
        expandBounds(pointer);
        Flags.activeFlags = 0;
    }
}
