package unnamed;

import java.io.IOException;

/**
 * Divination (mode 0, state 6): init.bin section 4, sprite sheet 1, crystal ball type 37.
 */
public class BaseEffect extends SpriteList {
    public static int tickTotal;

    public static void addTicks(final int ticks) {
        tickTotal += ticks;
    }

    public static void initEffect() throws IOException {
        GameRuntime.skipBytes(GameRuntime.readShort());
    }

    public static void startEffect(final int level) {
        SpriteList.level = (byte) level;
        SpriteList.mode = 0;
        SpriteList.running = (SaveData.readUnsignedByte(SpriteList.mode, 176) == 0);
        if (SpriteList.state == 4) {
            SpriteList.running = true;
        }
        else if (SpriteList.state == 2) {
            SpriteList.running = false;
        }
        SpriteList.speed = 0;
    }

    public static void updateEffect() {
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

    public static void drawEffect() {
        SpriteList.drawClipped();
        SpriteList.restoreClip();
        if (SpriteList.running && ScriptRunner.fly) {
            ScriptRunner.drawPendingKey();
        }
    }

    public static int randomValue(final int index) {
        return 0;
    }
}
