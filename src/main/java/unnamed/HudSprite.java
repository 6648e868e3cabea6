package unnamed;

public final class HudSprite extends SpriteList {
    public static int tickTotal;

    public static void addTicks(int ticks) {
        tickTotal += ticks;
    }

    public static void showMessage(int mask, int titleTextId) {
    }

    public static void setHudRegion(int titleTextId, int leftKeyFrame, int rightKeyFrame) {
    }

    public static int readKey() {
        return 0;
    }

    public static void updateHud() {
    }
}
