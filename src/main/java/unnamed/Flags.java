package unnamed;

/**
 * Global flags for the game.
 */
public final class Flags extends SpriteHelper {
    public static int tickTotal;
    public static int pressedFlags;
    public static int releasedFlags;
    public static int activeFlags;
    public static int enabledFlags;

    /**
     * Adds to the tick total.
     */
    public static void addTicks(int ticks) {
        tickTotal += ticks;
    }

    /**
     * Returns the flag bit for the given code, or 0 if it has none.
     */
    public static int flagFor(int keyCode) {
        // Negative codes map the same as positive ones, so -1 and 1 both give bit 10.
        switch (Math.abs(keyCode)) {
            default:
                return 0;
            case 1:
                return 1 << 10;
            case 2:
                return 1 << 12;
            case 3:
                return 1 << 13;
            case 4:
                return 1 << 11;
            case 5:
                return 1 << 14;
            case 6:
                return 1 << 15;
            case 7:
                return 1 << 16;
            case 35:
                return 1 << 18;
            case 42:
                return 1 << 17;
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                // Codes 48-57 map to bits 0-9. For example, 53 gives 1 << 5.
                return 1 << (Math.abs(keyCode) - 48);
        }
    }

    /**
     * Checks if an active flag is set.
     */
    public static boolean hasActiveFlag(int flag) {
        // Returns true if any bit of the mask is set, not all of them.
        if ((activeFlags & flag) != 0)
            return true;
        return false;
    }

    /**
     * Checks if an enabled flag is set.
     */
    public static boolean hasEnabledFlag(int flag) {
        if ((enabledFlags & flag) != 0)
            return true;
        return false;
    }

    /**
     * Returns the index of the lowest set bit among the low ten bits of
     * {@code activeFlags}.
     */
    public static int lowestSetBitIndex() {
        // At least one of bits 0-9 must be set; with none set, this loop does not end. For
        // example, low bits 0b1000101000 give 3.
        int index = 0;
        int bits = activeFlags;
        bits &= 0b1111111111;
        while ((bits & 1) == 0) {
            bits >>= 1;
            index++;
        }
        return index;
    }

}
