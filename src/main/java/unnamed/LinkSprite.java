package unnamed;

public final class LinkSprite extends Game {
    public static int tickTotal;

    public static void addTicks(int ticks) {
        tickTotal += ticks;
    }

    public static short createLinks(short objectStart) {
        return 0;
    }

    public static void refreshLinks(short handle) {
    }

    public static void drawLink() {
    }

    public static void updateLink() {
    }
}
