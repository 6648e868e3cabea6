package unnamed;

import java.io.IOException;

/**
 * Herbology (mode 4, state 8). A plant bed (SpriteDrawer, type 39) shows three rows of plants and
 * weeds; the player counts the plants on the digit counter (LevelSequencer, type 38) with up and
 * down and answers with fire. A right count is graded by its time against the round's six
 * thresholds, a wrong one gets the worst grade. Data: init.bin section 3: the beds (three signed
 * row widths each, plants > 0, weeds < 0; spriteTable[68]), then the rounds (bed, six thresholds).
 */
public class GameBase extends SpriteList {
    public static int tickTotal;
    public static short bed;
    public static short counter;

    public static void addTicks(final int ticks) {
        tickTotal += ticks;
    }

    public static void loadLevel() throws IOException {
        GameRuntime.readShort();
        // The beds start at byte 0, three row bytes per bed.
        SpriteList.spriteTable[68] = 0;
        final short next = GameRuntime.readBytes(SpriteList.byteBuffer, (short) 0, GameRuntime.readUnsignedByte() * 3);
        // The offset lists start past slot 68, which holds the beds' offset.
        SpriteList.cursor = 69;
        // A record is seven bytes: the bed index, then six thresholds.
        BaseEffect.loadRounds(next, 7);
    }

    public static void startLevel(final int level) {
        BaseEffect.startRounds(4, level, 7);
        nextRound();
        BaseEffect.beginLevel(1);
    }

    /** Sets up the next round: the bed of the round's record and the counter at 0. */
    public static void nextRound() {
        final short record = BaseEffect.nextRecord();
        // Skips the bed byte, so that gradeLimit(0) is the record's first threshold.
        BaseEffect.record = (short) (record + 1);
        bed = SpriteDrawer.createBed((short) 88, (short) 70, SpriteList.byteBuffer[record]);
        counter = SpriteList.hideSprite(LevelSequencer.createCounter((short) 88, (short) 150, (short) 1, 0, 0));
        BaseEffect.finishRound(55);
    }

    /** The number of plants in the bed: the sum of its positive rows. */
    public static int plantCount() {
        int count = 0;
        for (int row = 0; row < 3; ++row) {
            // Bed n's rows are at spriteTable[68] + n * 3. Example: rows 3, -2, 4 give 7 plants.
            count += Math.max(0, SpriteList.byteBuffer[SpriteList.spriteTable[68] + SpriteList.spriteTable[bed + 5] * 3 + row]);
        }
        return count;
    }

    public static void updateState() {
        switch (BaseEffect.updateRounds()) {
            case 4:
                return;
            case 3:
                startLevel(SpriteList.level);
                break;
            case 2:
                nextRound();
                // fall through: the new round starts at once
            case 1:
                SpriteList.showSprite(bed);
                SpriteList.showSprite(counter);
                BaseEffect.startClock();
                break;
            case 5:
                final short target = SpriteList.spriteTable[counter + 10];
                // The counter stays within 0 to 9. The key flags are cleared below, so each press
                // moves it by one.
                if (Flags.hasActiveFlag(1028) && target < 9) {
                    SpriteList.spriteTable[counter + 10]++;
                }
                else if (Flags.hasActiveFlag(4352) && target > 0) {
                    SpriteList.spriteTable[counter + 10]--;
                }
                else if (Flags.hasActiveFlag(49184)) {
                    BaseEffect.answer(target == plantCount(), 88, 150);
                }
                Flags.activeFlags = 0;
                break;
        }
        SpriteList.updateSprites();
    }

    public static void clearScreen() {
        SpriteList.drawClipped();
        SpriteList.restoreClip();
        if (SpriteList.running && ScriptRunner.sectionRunning) {
            ScriptRunner.drawPendingKey();
        }
    }
}
