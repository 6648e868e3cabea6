package unnamed;

import java.io.IOException;

/**
 * Divination (mode 0, state 6). A picture of sheet 1 clears slowly in the crystal ball
 * (WheelSprite, type 37) while four pictures stand round a cross, one for each direction key; the
 * player presses the direction of the picture in the ball (its index is spriteTable[57], which the
 * tutorial's op 11 presses). A right answer is graded by its time against the round's six
 * thresholds, a wrong one gets the worst grade. Data: init.bin section 4.
 */
public class BaseEffect extends SpriteList {
    /**
     * Option i is drawn at (optionX[i], optionY[i]): up, right, down, left, each 44 px from the
     * centre (124, 110). The same index i picks GameRuntime.flagMasks[i] in updateEffect, so both
     * lists must keep this order.
     */
    public static final short[] optionX = {124, 160, 124, 88};
    public static final short[] optionY = {66, 110, 154, 110};
    public static int tickTotal;
    public static short pictureCount;
    public static short groupStart;
    public static short levelStart;
    public static short roundListStart;
    public static short roundCount;
    /**
     * Starts at -1 after startRounds, so that the first nextRecord reads round 0.
     */
    public static short roundIndex;
    public static short record;
    /**
     * The ball's sprite offset. It is hidden when an answer is read.
     */
    public static short ball;
    public static short optionStart;
    public static short grade;
    /**
     * The effect slot of the grade's burst. Phase 3 waits until it expires.
     */
    public static short burstSlot;

    public static void addTicks(final int ticks) {
        tickTotal += ticks;
    }

    /** Section 4: the number of pictures, then the rounds (see loadRounds). */
    public static void initEffect() throws IOException {
        GameRuntime.readShort();
        // One byte, so at most 255 pictures. Each round draws four of them without a repeat from a
        // pool of this size.
        pictureCount = (short) GameRuntime.readUnsignedByte();
        // The offset lists written by loadRounds start at slot 62. Lower slots hold fixed values
        // (45, 46, 47 to 52, 57).
        SpriteList.cursor = 62;
        // Divination's rounds start at byte 0. A record here is just the six thresholds.
        loadRounds((short) 0, 6);
    }

    /**
     * Reads, shared with Herbology: groups of round records (recordSize bytes each, the last six
     * the grade thresholds in 1/10 s), then the levels (how many rounds each group gives).
     */
    public static void loadRounds(short next, final int recordSize) throws IOException {
        int count = GameRuntime.readUnsignedByte();
        // Group g's records lie between spriteTable[groupStart + g] and spriteTable[groupStart + g
        // + 1]. One extra end offset is written after the last group. Example: two groups of 3 and
        // 2 six-byte records from 0 give offsets 0, 18, 30.
        groupStart = SpriteList.cursor;
        for (int i = 0; i < count; ++i) {
            SpriteList.spriteTable[SpriteList.cursor++] = next;
            // The value readBytes returns is taken as the offset just past the bytes it read.
            next = GameRuntime.readBytes(SpriteList.byteBuffer, next, GameRuntime.readUnsignedByte() * recordSize);
        }
        SpriteList.spriteTable[SpriteList.cursor++] = next;
        count = GameRuntime.readUnsignedByte();
        // The number of levels is saved as byte 178 of the mode.
        SaveData.writeByte(SpriteList.mode, 178, count);
        levelStart = SpriteList.cursor;
        for (int i = 0; i < count; ++i) {
            // A level is a run of bytes, one per group, each the number of rounds drawn from that
            // group. Its length is the next offset minus this one.
            SpriteList.spriteTable[SpriteList.cursor++] = next;
            next = GameRuntime.readBytes(SpriteList.byteBuffer, next, GameRuntime.readUnsignedByte());
        }
        SpriteList.spriteTable[SpriteList.cursor++] = next;
        // The end of the loaded bytes. startRounds writes the round list from here.
        SpriteList.spriteTable[45] = next;
        // The first free sprite slot after the tables. Every round resets the cursor to it.
        SpriteList.spriteTable[46] = SpriteList.cursor;
    }

    public static void startEffect(final int level) {
        startRounds(0, level, 6);
        nextRound();
        beginLevel(0);
    }

    /** Starts a level, shared with Herbology: the tutorial flag and the rounds drawn from the level's groups. */
    public static void startRounds(final int mode, final int level, final int recordSize) {
        SpriteList.level = (byte) level;
        SpriteList.mode = (byte) mode;
        // A zero in save byte 176 runs the script. State 4 always runs it and state 2 never does,
        // whatever the save says.
        SpriteList.running = (SaveData.readUnsignedByte(SpriteList.mode, 176) == 0);
        if (SpriteList.state == 4) {
            SpriteList.running = true;
        }
        else if (SpriteList.state == 2) {
            SpriteList.running = false;
        }
        SpriteList.lessonPenalty = 0;
        SpriteList.totalTime = 0;
        SpriteList.lessonTime = 0;
        for (int i = 0; i < 6; ++i) {
            // Slots 47 to 52 sum each of the six thresholds over all rounds drawn.
            SpriteList.spriteTable[47 + i] = 0;
        }
        final short start = SpriteList.spriteTable[levelStart + level];
        // The script plays only one round, taken from group 0. Otherwise group g gives
        // byteBuffer[start + g] rounds.
        final int groups = SpriteList.running ? 1 : SpriteList.spriteTable[levelStart + level + 1] - start;
        roundListStart = SpriteList.spriteTable[45];
        roundCount = 0;
        // Only the draws between this call and useDefaultRandom use the seeded generator.
        GameRuntime.useSeededRandom();
        for (int group = 0; group < groups; ++group) {
            final short first = SpriteList.spriteTable[groupStart + group];
            GameRuntime.resetPool((SpriteList.spriteTable[groupStart + group + 1] - first) / recordSize);
            final int picks = SpriteList.running ? 1 : SpriteList.byteBuffer[start + group];
            for (int k = 0; k < picks; ++k) {
                final short picked = (short) (first + GameRuntime.nextFreeIndex() * recordSize);
                // Each record offset is stored as two bytes, low byte first. Example: 0x0112 is
                // stored as 0x12, 0x01.
                SpriteList.byteBuffer[roundListStart + roundCount * 2] = (byte) picked;
                SpriteList.byteBuffer[roundListStart + roundCount * 2 + 1] = (byte) (picked >> 8);
                ++roundCount;
                for (int i = 0; i < 6; ++i) {
                    SpriteList.spriteTable[47 + i] += SpriteList.byteBuffer[picked + recordSize - 6 + i];
                }
            }
        }
        GameRuntime.useDefaultRandom();
        roundIndex = -1;
    }

    /** The record of the next round. */
    public static short nextRecord() {
        ++roundIndex;
        SpriteList.roundTime = 0;
        SpriteList.roundPenalty = 0;
        SpriteList.cursor = SpriteList.spriteTable[46];
        SpriteList.spriteCount = 0;
        GameRuntime.graphics = SpriteList.screenGraphics;
        SpriteList.clearScreen();
        // The backdrop sequence depends on the mode: 3 for mode 0, 4 for mode 4.
        SpriteData.drawSequenceAt(0, 3 + SpriteList.mode / 4, 88, 104);
        GameRuntime.graphics = null;
        SpriteList.createRoot();
        // Only the low byte is masked with 255. Java bytes are signed, and the high byte is
        // shifted as it stands.
        return (short) ((SpriteList.byteBuffer[roundListStart + roundIndex * 2] & 255) | (SpriteList.byteBuffer[roundListStart + roundIndex * 2 + 1] << 8));
    }

    /** Sets up the next round: four pictures round the cross, the answer in the ball. */
    public static void nextRound() {
        record = nextRecord();
        GameRuntime.useSeededRandom();
        // Four picks from one pool give four different pictures.
        GameRuntime.resetPool(pictureCount);
        SpriteList.spriteTable[57] = (short) Math.abs(GameRuntime.nextRandomIndex(4));
        optionStart = SpriteList.cursor;
        short answer = 0;
        for (int i = 0; i < 4; ++i) {
            final short picture = (short) GameRuntime.nextFreeIndex();
            if (i == SpriteList.spriteTable[57]) {
                answer = picture;
            }
            SpriteList.hideSprite(SpriteMover.placeSpriteFull(1, -32768, picture, false, optionX[i], optionY[i]));
        }
        GameRuntime.useDefaultRandom();
        // Made after the four options, so the options stay four 12-slot sprites back to back from
        // optionStart, as showRound expects.
        ball = SpriteList.hideSprite(WheelSprite.createWheel(answer));
        finishRound(51);
    }

    /** The HUD and the script of a round; its sprites are made and hidden. */
    public static void finishRound(final int titleId) {
        SpriteList.pending = DungeonLogic.createRecord();
        SpriteList.initLayout(gradeLimit(0), gradeLimit(1), gradeLimit(2), gradeLimit(3), gradeLimit(4), gradeLimit(5), titleId);
        if (SpriteList.running) {
            ScriptRunner.initialize();
        }
        SpriteList.cursor = SpriteList.spriteTable[46];
        // The clock stays off until startClock, so a round's time counts only once its pictures
        // are shown.
        SpriteList.disableUpdates(SpriteList.introId);
        SpriteList.resetScreenClip();
    }

    public static void beginLevel(final int script) {
        if (!SpriteList.running) {
            SpriteList.showSprite(SpriteList.menuId);
        }
        SpriteList.phase = 0;
        if (SpriteList.running) {
            ScriptRunner.seekSection(script);
        }
        EffectPool.resetSlots();
        EffectPool.clearPool();
    }

    /** Shows the pictures and the ball. */
    public static void showRound() {
        for (int i = 0; i < 4; ++i) {
            // Relies on the four options being consecutive sprites of 12 slots each.
            SpriteList.showSprite(optionStart + i * 12);
        }
        SpriteList.showSprite(ball);
        startClock();
    }

    public static void startClock() {
        SpriteList.enableUpdates(SpriteList.introId);
        SpriteList.phase = 2;
    }

    public static void updateEffect() {
        switch (updateRounds()) {
            case 4:
                return;
            case 3:
                startEffect(SpriteList.level);
                break;
            case 2:
                nextRound();
                // fall through: the new round starts at once
            case 1:
                showRound();
                break;
            case 5:
                int direction = 0;
                // Takes the first held direction in index order. With none held, nothing is
                // answered this frame.
                while (direction < 4 && !Flags.hasActiveFlag(GameRuntime.flagMasks[direction])) {
                    ++direction;
                }
                if (direction < 4) {
                    SpriteList.hideWithoutRedraw(ball); // hidden: the ball is no longer drawn over the panels that follow
                    answer(direction == SpriteList.spriteTable[57], 40, 150);
                }
                break;
        }
        SpriteList.updateSprites();
    }

    /** Grades an answer, shared with Herbology: by its time when right, the worst grade when wrong. */
    public static void answer(final boolean right, final int x, final int y) {
        if (right) {
            GameMain.soundPlayer.play(8, false);
            // Thresholds are in 1/10 s and rankFor scales them by 100, so the time plus penalty is
            // compared in ms.
            grade = rankFor(SpriteList.roundTime + SpriteList.roundPenalty);
            DungeonLogic.adjustWithinLimit(SpriteList.introId, 0);
        }
        else {
            GameMain.soundPlayer.play(1, false);
            grade = 5;
            DungeonLogic.adjustWithinLimit(SpriteList.introId, -1);
        }
        // Clears the keys, so the press that answered is not read again in the next phase.
        Flags.activeFlags = 0;
        DungeonLogic.setRightKey(SpriteList.pending, -32768);
        burstSlot = SpriteList.spawnGradeEffect(grade, x, y);
        SpriteList.showGrade(grade);
        SpriteList.phase = 3;
    }

    /**
     * The frame of a level, shared with Herbology, all but the answer: the back key, the intro panel,
     * the grade, the half-way comment and the result panel. Returns what the game must do next:
     * 0 nothing, 1 show the round, 2 set up and show the next round, 3 start the level again,
     * 4 nothing more (the state was left), 5 read the answer.
     */
    public static int updateRounds() {
        // Flag 65536 with the right key set to 79 leaves the game from any phase.
        if (Flags.hasActiveFlag(65536) && DungeonLogic.currentRightKey() == 79) {
            if (SpriteList.running) {
                SpriteList.running = false;
                // Leaving the script marks it as seen (save byte 176), so the next start skips it.
                SaveData.writeByte(SpriteList.mode, 176, 1);
            }
            GameMain.popState();
            Flags.activeFlags = 0;
            return 4;
        }
        switch (SpriteList.phase) {
            case 0:
                // While the script runs, the intro panel closes by itself.
                if (Flags.hasActiveFlag(49184) || SpriteList.running) {
                    SpriteList.hideSprite(SpriteList.menuId);
                    Flags.activeFlags = 0;
                    return 1;
                }
                break;
            case 2:
                return 5;
            case 3:
                if (SpriteLogic.isExpired(SpriteList.messageId) && EffectPool.isExpired(burstSlot)) {
                    // Starts a pause of 500 frameDelta units once the grade message and its burst
                    // have ended.
                    SpriteList.phaseTimer = 500;
                    SpriteList.phase = 4;
                }
                break;
            case 4:
                SpriteList.phaseTimer -= GameMain.frameDelta;
                if (SpriteList.phaseTimer >= 0) {
                    break;
                }
                SpriteList.hideSprite(SpriteList.messageId);
                if (!SpriteList.running) {
                    SaveData.recordScore(grade);
                }
                // This is checked before the half-way comment, so a level of one round goes
                // straight to the result panel.
                if (roundIndex + 1 == roundCount) {
                    DungeonLogic.setValues(SpriteList.hudId, SpriteList.lessonTime, SpriteList.lessonPenalty);
                    SpriteList.showSprite(SpriteList.hudId);
                    SpriteList.phase = 5;
                    break;
                }
                // Shown after round roundCount / 2 and only outside the script. Example: 6 rounds,
                // after index 2, with gradeTotal divided by 3 as the average.
                if (!SpriteList.running && roundIndex == (roundCount >> 1) - 1) {
                    SpriteList.phaseTimer = 1800;
                    SpriteList.phase = 7;
                    SpriteList.showStage(SpriteList.rootId, (short) (SaveData.gradeTotal / (roundIndex + 1)));
                    break;
                }
                return 2;
            case 5:
                if (Flags.hasActiveFlag(49184)) {
                    final int result = DungeonLogic.tryAdvance(SpriteList.hudId);
                    Flags.activeFlags = 0;
                    if (result == 1) {
                        // The exit sprite is shown only in state 3.
                        if (SpriteList.state == 3) {
                            SpriteList.showSprite(SpriteList.exitId);
                        }
                        SpriteList.phase = 6;
                    }
                    else if (result == 2) {
                        return 3;
                    }
                }
                if (Flags.hasActiveFlag(65536)) {
                    DungeonLogic.checkCollision(SpriteList.hudId);
                    Flags.activeFlags = 0;
                }
                break;
            case 6:
                GameMain.popState();
                Flags.activeFlags = 0;
                return 4;
            case 7:
                SpriteList.phaseTimer -= GameMain.frameDelta;
                if (SpriteList.phaseTimer < 0 || Flags.hasActiveFlag(16384)) {
                    Flags.activeFlags = 0; // the key that skips the comment must not answer the next round
                    return 2;
                }
                break;
        }
        return 0;
    }

    public static void drawEffect() {
        SpriteList.drawClipped();
        SpriteList.restoreClip();
        if (SpriteList.running && ScriptRunner.sectionRunning) {
            ScriptRunner.drawPendingKey();
        }
    }

    public static short rankFor(final int time) {
        short index = 0;
        // The grade is the first i in 0 to 4 whose limit the time does not pass, else 5. Example:
        // limits 20, 30, 40, 50, 60 and 3500 ms give grade 2.
        while (index < 5 && time > gradeLimit(index) * 100) {
            ++index;
        }
        return index;
    }

    /** Threshold i (1/10 s) of the current round; the ball clears over the slowest one. */
    public static int gradeLimit(final int index) {
        // A signed byte, so only limits 0 to 127 (up to 12.7 s) read as positive.
        return SpriteList.byteBuffer[record + index];
    }
}
