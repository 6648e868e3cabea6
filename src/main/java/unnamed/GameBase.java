package unnamed;

import java.io.IOException;

/**
 * Herbology (mode 4, state 8): init.bin section 3, sprite sheet 3, counters type 38 and plant beds type 39.
 */
public class GameBase extends SpriteList {
    public static int tickTotal;

    public static void addTicks(final int ticks) {
        tickTotal += ticks;
    }

    public static void loadLevel() throws IOException {
        GameRuntime.skipBytes(GameRuntime.readShort());
    }

    public static void startLevel(final int level) {
        SpriteList.level = (byte) level;
        SpriteList.mode = 4;
        SpriteList.running = (SaveData.readUnsignedByte(SpriteList.mode, 176) == 0);
        if (SpriteList.state == 4) {
            SpriteList.running = true;
        }
        else if (SpriteList.state == 2) {
            SpriteList.running = false;
        }
        SpriteList.speed = 0;
    }

    public static void updateState() {
        if (Flags.hasActiveFlag(65536) && DungeonLogic.findFirstValue() == 79) {
            if (SpriteList.running) {
                SpriteList.running = false;
                SaveData.writeByte(SpriteList.mode, 176, 1);
            }
            GameMain.popState();
            Flags.activeFlags = 0;
            return;
        }
        SpriteList.drawOverlays();
    }

    public static void clearScreen() {
        SpriteList.drawClipped();
        SpriteList.restoreClip();
        if (SpriteList.running && ScriptRunner.fly) {
            ScriptRunner.drawPendingKey();
        }
    }
}
