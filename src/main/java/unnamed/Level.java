/*
 * Loads a level's packed data into the shared byte buffer and sprite table, builds a random list
 * of stages for a turn, and runs each stage as a phase machine driven once per frame. loadLevel
 * must run first, because it records where the point offsets, the 15-byte stage records and the
 * per-turn repeat bytes sit. playTurn then picks stage records, and nextStep with setupStage lays
 * out one stage's tables and sprites, starting from the sprite-table position saved in
 * spriteTable[46]. Each stage throws hidden slot and decoy sprites, asks for one slot sprite, and
 * checks a digit key against the number of matching slots. All state is static and shared with
 * SpriteList and GameRuntime, so the call order matters.
 */
package unnamed;

import java.io.IOException;

public class Level extends SpriteList
{
    /**
     * Only addTicks changes this total, and it never resets it.
     */
    public static int tickTotal;
    public static short baseOffset;
    public static short rowCount;
    /**
     * Byte-buffer offset of the point table, which holds two signed bytes (dx, dy) per point,
     * measured from the screen centre 88,104.
     */
    public static short pointsStart;
    public static short pointCount;
    /**
     * Byte-buffer offset of the first 15-byte stage record. Stage indices count records from here,
     * so index n starts at dataStart + n * 15.
     */
    public static short dataStart;
    /**
     * Byte-buffer offset where playTurn writes the chosen stage indices, one byte per stage. The
     * run holds stageCount bytes.
     */
    public static short stageListStart;
    public static short stageCount;
    /**
     * Sprite-table index of the group start offsets: one entry per group plus a closing end
     * offset, so group i spans entries i and i + 1.
     */
    public static short tileStart;
    /**
     * Sprite-table index of the per-turn offsets into the repeat-count bytes, laid out like
     * tileStart with a closing end entry.
     */
    public static short moveStart;
    public static short enemyStart;
    /**
     * Number of enemy rows picked for the current stage, which is also the pool size used by
     * nextKind.
     */
    public static short spawnSlots;
    public static short pickStart;
    public static short pickCount;
    public static short slotStart;
    public static short slotCount;
    public static short decoyStart;
    public static short decoyCount;
    public static short menuAction;
    public static short askedIngredient;
    public static short menuY;
    public static short answerBlank;
    public static short answerDigit;
    public static short wandFlourish;
    public static short waitTimer;
    public static short delayBase;
    public static short delayCounter;
    public static short slotsThrown;
    public static short decoysThrown;
    public static short stepIndex;
    public static short targetIndex;
    public static short matchCount;
    /**
     * Sprite-table index of the current stage's six grade limits, in hundreds of time units.
     */
    public static short gradeLimits;
    public static short grade;
    public static short pendingSlot;
    public static short releaseChance;
    public static short lastChoice;
    /**
     * Chance out of 101 that advanceSpawn throws a decoy instead of the next slot.
     */
    public static short decoyChance;
    
    public static void addTicks(final int ticks) {
        tickTotal += ticks;
    }
    
    public static void loadLevel() throws IOException {
        // Skips a leading short that this method does not use.
        GameRuntime.readShort();
        short i = 0;
        // Entries 45 to 52 hold fixed values (free buffer position, table end, six limit totals),
        // so the variable tables start at 53.
        SpriteList.cursor = 53;
        rowCount = (short) GameRuntime.readUnsignedByte();
        baseOffset = 0;
        // readBytes returns the buffer position just past what it read, and each later block is
        // placed from there.
        short next = GameRuntime.readBytes(SpriteList.byteBuffer, (short) 0, rowCount * 2);
        pointCount = (short) GameRuntime.readUnsignedByte();
        pointsStart = next;
        next = GameRuntime.readBytes(SpriteList.byteBuffer, next, pointCount * 2);
        dataStart = next;
        short count = (short) GameRuntime.readUnsignedByte();
        tileStart = SpriteList.cursor;
        while (i < count) {
            // Stores the start of this group's records. The loop below adds one final end offset
            // so that sizes can be taken as differences.
            SpriteList.spriteTable[SpriteList.cursor++] = next;
            short recordCount = (short) GameRuntime.readUnsignedByte();
            // Each group holds recordCount records of 15 bytes each. For example, 3 records take
            // 45 bytes.
            next = GameRuntime.readBytes(SpriteList.byteBuffer, next, recordCount * 15);
            ++i;
        }
        short move = next;
        SpriteList.spriteTable[SpriteList.cursor++] = next;
        
        moveStart = SpriteList.cursor;
        i = 0;
        count = (short) GameRuntime.readUnsignedByte();
        // The number of turns is also saved to persistent data under key 178.
        SaveData.writeByte(SpriteList.mode, 178, count);
        
        while (i < count) {
            SpriteList.spriteTable[SpriteList.cursor++] = move;
            // Each turn block starts with its own length byte, followed by that many repeat-count
            // bytes, one per group.
            move = GameRuntime.readBytes(SpriteList.byteBuffer, move, GameRuntime.readUnsignedByte());
            ++i;
        }
        SpriteList.spriteTable[SpriteList.cursor++] = move;
        // Entry 45 marks the first free buffer byte after the level data, which is where playTurn
        // writes its stage list.
        SpriteList.spriteTable[45] = move;
        // Entry 46 marks the first free sprite-table slot. nextStep resets the cursor here before
        // each stage.
        SpriteList.spriteTable[46] = SpriteList.cursor;
    }
    
    public static boolean playTurn(final int turn) {
        SpriteList.level = (byte) turn;
        SpriteList.mode = 1;

        final short start = SpriteList.spriteTable[moveStart + turn];
        // The block length equals the number of groups this turn draws from, because there is one
        // repeat byte per group.
        int count = SpriteList.spriteTable[moveStart + turn + 1] - start;
        short writePos = SpriteList.spriteTable[45];
        
        // Guided mode is on while persistent key 176 is still 0. State 4 forces it on and state 2
        // forces it off.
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
            // Entries 47 to 52 accumulate the six grade limits across every chosen stage.
            SpriteList.spriteTable[47 + i] = 0;
        }
        stageListStart = writePos;
        stageCount = 0;
        if (SpriteList.running) {
            // Guided mode always uses groups 0 and 2 once each, because group 1 is skipped below.
            // That gives exactly two stages.
            count = 3;
        }
        for (int index = 0; index < count; ++index) {
            byte repeat;
            if (SpriteList.running) {
                if (index == 1) continue;
                repeat = 1;
            }
            else {
                repeat = SpriteList.byteBuffer[start + index];
            }
            stageCount += repeat;
            final short nodeStart = SpriteList.spriteTable[tileStart + index];
            final int nodeCount = (SpriteList.spriteTable[tileStart + index + 1] - nodeStart) / 15;
            // The group's first record index relative to dataStart. For example, a group starting
            // 30 bytes past dataStart begins at record 2.
            final int baseIndex = (nodeStart - dataStart) / 15;
            // The stage choice uses the seeded generator, and default randomness is restored after
            // each group.
            GameRuntime.useSeededRandom();
            for (int k = 0; k < repeat; ++k) {
                final int nodeIndex = baseIndex + Math.abs(GameRuntime.nextRandomIndex(nodeCount));
                // Only a byte is stored, so record indices above 127 read back as negative in
                // setupStage.
                SpriteList.byteBuffer[writePos++] = (byte) nodeIndex;
                final int recordOffset = dataStart + nodeIndex * 15;
                for (int l = 0; l < 6; ++l) {
                    SpriteList.spriteTable[47 + l] += SpriteList.byteBuffer[recordOffset + 1 + l];
                }
            }
            GameRuntime.useDefaultRandom();
        }
        // nextStep increments this first, so stage 0 is the first one set up.
        stepIndex = -1;
        boolean advanced;
        if (advanced = nextStep()) {
            // Stage setup only runs when a stage exists. A turn with zero stages returns false and
            // leaves the menu untouched.
            SpriteList.disableUpdates(SpriteList.introId);
            if (!SpriteList.running) {
                SpriteList.showSprite(SpriteList.menuId);
            }
            SpriteList.phase = 0;
            if (SpriteList.running) {
                ScriptRunner.seekSection(3);
            }
        }
        EffectPool.resetSlots();
        EffectPool.clearPool();
        return advanced;
    }
    
    public static boolean nextStep() {
        // Drops all tables from the previous stage by rewinding to the saved end of the level
        // tables. Sprites are cleared by zeroing the count.
        SpriteList.cursor = SpriteList.spriteTable[46];
        SpriteList.spriteCount = 0;
        // Returns false once every stage in the list has been played, leaving stepIndex equal to
        // stageCount.
        if (++stepIndex == stageCount) {
            return false;
        }
        clearScreen();
        return setupStage(SpriteList.byteBuffer[stageListStart + stepIndex]);
    }
    
    /**
     * True while at least one stage remains after the current one. For example, with stageCount 4
     * it is false once stepIndex is 3.
     */
    public static boolean hasNextStep() {
        if (stepIndex + 1 < stageCount) {
            return true;
        }
        return false;
    }
    
    public static void clearScreen() {
        // Draws into the screen buffer for this call only, then releases the graphics so that
        // later drawing does not land there.
        GameRuntime.graphics = SpriteList.screenGraphics;
        GameRuntime.graphics.setColor(0);
        // The whole 176 by 208 screen is filled, and a sequence is then drawn at its centre.
        GameRuntime.graphics.fillRect(0, 0, 176, 208);
        SpriteData.drawSequenceAt(0, 7, 88, 104);
        GameRuntime.graphics = null;
    }
    
    public static boolean setupStage(final int stageIndex) {
        // Record layout: byte 0 is the decoy count, bytes 1 to 6 are the grade limits, 7 to 8 the
        // slot range, 9 to 10 the enemy range, 11 to 12 the point-pick range, 13 the delay counter
        // and 14 the throw delay, with both delays in hundreds.
        final int entry = dataStart + stageIndex * 15;
        SpriteList.roundTime = 0;
        SpriteList.roundPenalty = 0;
        gradeLimits = SpriteList.cursor;
        for (int i = 0; i < 6; ++i) {
            SpriteList.spriteTable[SpriteList.cursor++] = SpriteList.byteBuffer[entry + 1 + i];
        }
        // The three loaders both consume seeded numbers and allocate sprite-table space in
        // sequence, so their order fixes both the random outcome and the table layout.
        GameRuntime.useSeededRandom();
        pickRandomTiles(entry);
        loadEnemyTable(entry);
        loadSlotCounts(entry);
        delayBase = (short) (SpriteList.byteBuffer[entry + 14] * 100);
        delayCounter = (short) (SpriteList.byteBuffer[entry + 13] * 100);
        // Table layout ends here. The cursor is put back to this value after the sprites are
        // created, so later allocations start right after the stage tables.
        final short savedCursor = SpriteList.cursor;
        SpriteList.createRoot();
        SpriteMover.placeSpriteFull(4, 2, 0, true, 26, 22);
        SpriteMover.placeSpriteFull(4, 0, 0, true, 108, 178);
        GameRuntime.usedMask = -1;
        GameRuntime.resetPool(spawnSlots);
        lastChoice = -1;
        for (int i = 0; i < slotCount; ++i) {
            final short pos = randomSpot();
            final short x = (short) (88 + SpriteList.byteBuffer[pos + 0]);
            final short y = (short) (104 + SpriteList.byteBuffer[pos + 1]);
            // Each slot sprite appears at a random picked point, receives its kind from nextKind,
            // and stays hidden until advanceSpawn shows it.
            SpriteList.spriteTable[slotStart + i] = SpriteList.hideSprite(Projectile.spawnProjectile(nextKind(), x, y));
        }
        SpriteMover.placeSpriteFull(4, 1, 0, true, 108, 178);
        int direction = 1;
        for (int i = 0; i < decoyCount; ++i) {
            final short pos = randomSpot();
            final short x = (short) (88 + SpriteList.byteBuffer[pos + 0]);
            final short y = (short) (104 + SpriteList.byteBuffer[pos + 1]);
            // alternate the target to either side of the centre
            direction = -direction;
            // The first decoy aims at x 65, the next at 165, and so on in turn, always at the
            // bottom edge y 208.
            final int spreadX = 115 + direction * 50;
            SpriteList.spriteTable[decoyStart + i] = SpriteList.hideSprite(Projectile.spawnProjectile(randomEnemyIndex(), x, y));
            Projectile.aimAt(SpriteList.spriteTable[decoyStart + i], spreadX, 208);
        }
        GameRuntime.useDefaultRandom();
        SpriteList.pending = DungeonLogic.createRecord();
        // These answer-line sprites sit on row 104, at x 68, 91, 111 and 118, and stay hidden
        // until phases 2 and 4 show them.
        askedIngredient = SpriteList.hideSprite(SpriteMover.placeSpriteFull(4, -32768, 0, false, 68, 104));
        menuY = SpriteList.hideSprite(SpriteMover.placeSpriteFull(4, -32768, 25, false, 91, 104));
        answerBlank = SpriteList.hideSprite(SpriteMover.placeSpriteFull(4, -32768, 36, false, 111, 104));
        answerDigit = SpriteList.hideSprite(SpriteMover.placeSpriteFull(4, -32768, 0, false, 118, 104));
        wandFlourish = SpriteList.hideSprite(SpriteMover.placeSpriteFull(8, 4, 0, false, 118, 104));
        menuAction = DungeonLogic.createDefault();
        SpriteList.initLayout(gradeLimit(0), gradeLimit(1), gradeLimit(2), gradeLimit(3), gradeLimit(4), gradeLimit(5), 52);
        if (SpriteList.running) {
            ScriptRunner.initialize();
        }
        SpriteList.cursor = savedCursor;
        SpriteList.hideSprite(SpriteList.introId);
        // Phase 15 moves to phase 1 on the next update, which then counts down these 2500 time
        // units.
        SpriteList.phaseTimer = 2500;
        SpriteList.phase = 15;
        decoyChance = 0;
        SpriteList.resetScreenClip();
        return true;
    }
    
    public static void pickRandomTiles(final int entry) {
        final byte low = SpriteList.byteBuffer[entry + 11];
        final byte high = SpriteList.byteBuffer[entry + 12];
        // The count is low plus a random index drawn with bound high - low + 1. For example, low 2
        // and high 4 draw with bound 3.
        pickCount = (short) (low + Math.abs(GameRuntime.nextRandomIndex(high - low + 1)));
        pickStart = SpriteList.cursor;
        for (int i = 0; i < pickCount; ++i) {
            short tile;
            int k;
            // draw again until the tile differs from all earlier picks
            do {
                tile = (short) Math.abs(GameRuntime.nextRandomIndex(pointCount));
                // The scan stops early at an earlier pick that equals tile. k then stays at 0 or
                // above, and the draw repeats.
                for (k = i - 1; k >= 0 && tile != SpriteList.spriteTable[pickStart + k]; k--) {}
            } while (k >= 0);
            SpriteList.spriteTable[SpriteList.cursor++] = tile;
        }
    }
    
    public static void loadEnemyTable(final int entry) {
        final byte low = SpriteList.byteBuffer[entry + 9];
        final byte high = SpriteList.byteBuffer[entry + 10];
        spawnSlots = (short) (low + Math.abs(GameRuntime.nextRandomIndex(high - low + 1)));
        // The free-index pool is reset to the level's row count, so the enemy entries are row
        // indices.
        GameRuntime.resetPool(rowCount);
        enemyStart = SpriteList.cursor;
        for (int i = 0; i < spawnSlots; ++i) {
            SpriteList.spriteTable[SpriteList.cursor++] = (short) GameRuntime.nextFreeIndex();
        }
    }
    
    public static void loadSlotCounts(final int entry) {
        final byte low = SpriteList.byteBuffer[entry + 7];
        final byte high = SpriteList.byteBuffer[entry + 8];
        slotCount = (short) (low + Math.abs(GameRuntime.nextRandomIndex(high - low + 1)));
        slotStart = SpriteList.cursor;
        // Reserves slotCount entries for the slot sprite ids, which setupStage fills later.
        SpriteList.cursor += slotCount;
        decoyCount = SpriteList.byteBuffer[entry + 0];
        decoyStart = SpriteList.cursor;
        SpriteList.cursor += decoyCount;
        short total = 0;
        for (int i = 0; i < spawnSlots; ++i) {
            int value;
            if (i == spawnSlots - 1) {
                // Every slot before the last leaves at least one unit for each slot after it, and
                // the last slot takes the remainder. For example, with slotCount 5 and 3 slots,
                // bounds 3 and 3 might give 0 (raised to 1) and 2, leaving 2 for the last.
                value = slotCount - (spawnSlots - i - 1) - total;
            }
            else {
                value = GameRuntime.nextRandomIndex(slotCount - (spawnSlots - i - 1) - total);
            }
            if (value == 0) {
                ++value;
            }
            else if (value > 9) {
                value = 9;
            }
            // Values are kept within 1 to 9 after the split.
            SpriteList.spriteTable[SpriteList.cursor++] = (short) value;
            total += (short) value;
        }
    }
    
    public static void updateFrame() {
        SpriteList.drawClipped();
        SpriteList.restoreClip();
        // The script's pending key is drawn only in guided mode, while a script section runs.
        if (SpriteList.running && ScriptRunner.sectionRunning) {
            ScriptRunner.drawPendingKey();
        }
    }
    
    public static void updateState() {
        // Exit key: guided mode is marked done in persistent key 176 so the next playTurn starts
        // unguided, and then this state is left at once.
        if (Flags.hasActiveFlag(65536) && DungeonLogic.currentRightKey() == 79) {
            if (SpriteList.running) {
                SpriteList.running = false;
                SaveData.writeByte(SpriteList.mode, 176, 1);
            }
            GameMain.popState();
            Flags.activeFlags = 0;
            return;
        }
        switch (SpriteList.phase) {
            case 0: {
                // Guided mode skips the wait for a confirm key.
                if (Flags.hasActiveFlag(49184) || SpriteList.running) {
                    SpriteList.phase = 1;
                    SpriteList.hideSprite(SpriteList.menuId);
                    SpriteList.phaseTimer = 2500;
                    SpriteList.showSprite(menuAction);
                    Flags.activeFlags = 0;
                    break;
                }
                break;
            }
            case 1: {
                SpriteList.phaseTimer -= GameMain.frameDelta;
                if (SpriteList.phaseTimer < 0) {
                    SpriteList.phase = 2;
                    SpriteList.hideSprite(menuAction);
                    waitTimer = 0;
                    slotsThrown = 0;
                    decoysThrown = 0;
                    break;
                }
                break;
            }
            case 2: {
                // Throwing continues until every slot and decoy has been shown and every
                // projectile reports done.
                if (allSlotsArrived()) {
                    spawnEnemy();
                    SpriteList.phase = 3;
                    SpriteList.phaseTimer = 3000;
                    SpriteList.showSprite(SpriteList.introId);
                    SpriteList.disableUpdates(SpriteList.introId);
                    break;
                }
                waitTimer -= GameMain.frameDelta;
                // waitTimer starts at 0, so the first throw happens as soon as some frame time
                // passes. After that, one throw happens every delayBase.
                if (waitTimer < 0) {
                    waitTimer = delayBase;
                    advanceSpawn();
                    break;
                }
                break;
            }
            case 3: {
                SpriteList.phase = 4;
                countMatching();
                SpriteList.enableUpdates(SpriteList.introId);
                break;
            }
            case 4: {
                // The mask 1023 covers bits 0 to 9, one for each digit key, and the lowest pressed
                // bit is taken as the answer.
                if (Flags.hasActiveFlag(1023)) {
                    final int index = Flags.lowestSetBitIndex();
                    SpriteList.phase = 5;
                    SpriteList.hideSprite(answerBlank);
                    SpriteList.showSprite(answerDigit);
                    // Digit frames start at 26, so pressing digit 3 sets frame 29.
                    SpriteList.spriteTable[answerDigit + 6] = (short) (26 + index);
                    GameRuntime.setRectFromBounds(SpriteList.spriteTable, answerDigit, 4, (short) (26 + index), SpriteList.spriteTable[answerDigit + 10], SpriteList.spriteTable[answerDigit + 11]);
                    SpriteList.expandBounds(answerDigit);
                    break;
                }
                break;
            }
            case 5: {
                // A wrong count always gets grade 5, unless the cheat is on. A right count is
                // graded by how long the round took.
                if (SpriteList.spriteTable[answerDigit + 6] - 26 != matchCount && !GameMain.cheatEnabled) {
                    SpriteList.phase = 7;
                    GameMain.soundPlayer.play(1, false);
                    grade = 5;
                    DungeonLogic.adjustWithinLimit(SpriteList.introId, -1);
                }
                else {
                    SpriteList.phase = 6;
                    GameMain.soundPlayer.play(8, false);
                    grade = rankFor(SpriteList.roundTime);
                    DungeonLogic.adjustWithinLimit(SpriteList.introId, 0);
                }
                // Clears every input flag, so that a key held from the answer does not trigger
                // later phases.
                Flags.activeFlags = 0;
                Flags.pressedFlags = 0;
                Flags.releasedFlags = 0;
                Flags.enabledFlags = 0;
                SpriteList.phaseTimer = 2000;
                SpriteList.expandBounds(answerDigit);
                break;
            }
            case 6:
            case 7: {
                SpriteList.phase = 8;
                SpriteList.showSprite(wandFlourish);
                break;
            }
            case 8: {
                // Waits until the flourish sprite's field 6 reaches 2 before the grade is shown.
                if (SpriteList.spriteTable[wandFlourish + 6] == 2) {
                    SpriteList.phase = 9;
                    DungeonLogic.setRightKey(SpriteList.pending, -32768);
                    pendingSlot = SpriteList.spawnGradeEffect(grade, 118, 104);
                    SpriteList.showGrade(grade);
                    break;
                }
                break;
            }
            case 9: {
                // Moves on only once both the message and the grade effect have expired. An
                // expired effect alone just clears pendingSlot.
                if (SpriteLogic.isExpired(SpriteList.messageId) && EffectPool.isExpired(pendingSlot)) {
                    SpriteList.phaseTimer = 500;
                    SpriteList.phase = 14;
                    pendingSlot = -1;
                    break;
                }
                if (EffectPool.isExpired(pendingSlot)) {
                    pendingSlot = -1;
                    break;
                }
                break;
            }
            case 10: {
                if (!SpriteList.running) {
                    SaveData.recordScore(grade);
                }
                if (!hasNextStep()) {
                    SpriteList.phase = 11;
                    DungeonLogic.setValues(SpriteList.hudId, SpriteList.lessonTime, SpriteList.lessonPenalty);
                    SpriteList.showSprite(SpriteList.hudId);
                    break;
                }
                // Halfway pause: with stageCount 6 it comes after stepIndex 2 and shows gradeTotal
                // / 3 as the average.
                if (!SpriteList.running && stepIndex == (stageCount >> 1) - 1) {
                    final short points = (short) (SaveData.gradeTotal / (stepIndex + 1));
                    SpriteList.phaseTimer = 1800;
                    SpriteList.phase = 13;
                    SpriteList.showStage(SpriteList.rootId, points);
                    break;
                }
                nextStep();
                break;
            }
            case 11: {
                if (Flags.hasActiveFlag(49184)) {
                    final int result = DungeonLogic.tryAdvance(SpriteList.hudId);
                    if (result == 1) {
                        if (SpriteList.state == 3) {
                            SpriteList.showSprite(SpriteList.exitId);
                        }
                        SpriteList.phase = 12;
                    }
                    else if (result == 2) {
                        // Replays the same level, which draws a new stage list.
                        playTurn(SpriteList.level);
                    }
                    Flags.activeFlags = 0;
                }
                if (Flags.hasActiveFlag(65536)) {
                    DungeonLogic.checkCollision(SpriteList.hudId);
                    Flags.activeFlags = 0;
                    break;
                }
                break;
            }
            case 12: {
                GameMain.popState();
                Flags.activeFlags = 0;
                // Returns before updateSprites, because the state has already been popped.
                return;
            }
            case 13: {
                SpriteList.phaseTimer -= GameMain.frameDelta;
                // The pause ends when the timer runs out or when the flag 16384 key is pressed.
                if (SpriteList.phaseTimer >= 0 && !Flags.hasActiveFlag(16384)) {
                    break;
                }
                nextStep();
                break;
            }
            case 14: {
                SpriteList.phaseTimer -= GameMain.frameDelta;
                if (SpriteList.phaseTimer < 0) {
                    SpriteList.phase = 10;
                    SpriteList.hideSprite(SpriteList.messageId);
                    break;
                }
                break;
            }
            case 15: {
                SpriteList.phase = 1;
                break;
            }
        }
        SpriteList.updateSprites();
    }
    
    public static boolean allSlotsArrived() {
        // The counts are checked first, because a sprite that has not been thrown yet may not
        // report done.
        if (slotsThrown < slotCount || decoysThrown < decoyCount) {
            return false;
        }
        for (int i = 0; i < slotCount; ++i) {
            if (!Projectile.isDone(SpriteList.spriteTable[slotStart + i])) {
                return false;
            }
        }
        for (int i = 0; i < decoyCount; ++i) {
            if (!Projectile.isDone(SpriteList.spriteTable[decoyStart + i])) {
                return false;
            }
        }
        return true;
    }
    
    public static short randomSpot() {
        // Returns the byte-buffer offset of a (dx, dy) pair. For example, picked point 4 lies at
        // pointsStart + 8.
        return (short) (pointsStart + SpriteList.spriteTable[pickStart + Math.abs(GameRuntime.nextRandomIndex(pickCount))] * 2);
    }
    
    public static int nextKind() {
        int kind;
        // When nextFreeIndex returns -1, the pool is refilled to spawnSlots entries and drawn
        // again.
        if ((kind = GameRuntime.nextFreeIndex()) == -1) {
            GameRuntime.resetPool(spawnSlots);
            kind = GameRuntime.nextFreeIndex();
        }
        // the chance of releasing a choice drops each time it repeats
        releaseChance = lastChoice != kind ? 50 : (short) (releaseChance >> 2);
        if (GameRuntime.nextRandomIndex(100) <= releaseChance) {
            // Clears this kind's bit in usedMask.
            GameRuntime.usedMask &= ~(1 << kind);
        }
        lastChoice = (short) kind;
        return kind;
    }
    
    public static int randomEnemyIndex() {
        // Picks a row from the stage's enemy table, so decoys use row indices rather than pool
        // positions.
        return SpriteList.spriteTable[enemyStart + Math.abs(GameRuntime.nextRandomIndex(spawnSlots))];
    }
    
    public static void spawnEnemy() {
        GameRuntime.useSeededRandom();
        // The asked slot is chosen with the seeded generator, and randomness then goes back to
        // default for other callers.
        targetIndex = (short) Math.abs(GameRuntime.nextRandomIndex(slotCount));
        GameRuntime.useDefaultRandom();
        final short slotIndex = SpriteList.spriteTable[slotStart + targetIndex];
        // Field 6 of the chosen slot sprite is copied onto askedIngredient, so the question shows
        // the same image.
        final short spriteId = SpriteList.spriteTable[slotIndex + 6];
        GameRuntime.setSpriteState(4, askedIngredient, -32768, spriteId);
        GameRuntime.setRectFromBounds(SpriteList.spriteTable, askedIngredient, 4, spriteId, SpriteList.spriteTable[askedIngredient + 10], SpriteList.spriteTable[askedIngredient + 11]);
        
        SpriteList.showSprite(askedIngredient);
        SpriteList.showSprite(answerBlank);
        SpriteList.showSprite(menuY);
    }
    
    public static void countMatching() {
        final short targetSlot = SpriteList.spriteTable[slotStart + targetIndex];
        // Matches are counted by field 5 of each slot sprite. The target slot is counted too, so
        // the result is at least 1.
        final short targetType = SpriteList.spriteTable[targetSlot + 5];
        int count = 0;
        for (int i = 0; i < slotCount; ++i) {
            if (SpriteList.spriteTable[SpriteList.spriteTable[slotStart + i] + 5] == targetType) {
                ++count;
            }
        }
        matchCount = (short) count;
    }
    
    public static void advanceSpawn() {
        GameRuntime.useSeededRandom();
        // The roll lies from 0 to 100 when the absolute value of the index stays below 101.
        final int roll = Math.abs(GameRuntime.nextRandomIndex(101));
        GameRuntime.useDefaultRandom();
        // Once every slot has been thrown, the remaining decoys are thrown whatever the roll.
        if (decoysThrown < decoyCount && (roll < decoyChance || slotsThrown == slotCount)) {
            SpriteList.showSprite(SpriteList.spriteTable[decoyStart + decoysThrown]);
            ++decoysThrown;
            // Each decoy halves the chance, for example 40 to 20 and then 10.
            decoyChance >>= 1;
        }
        else {
            if (slotsThrown >= slotCount) {
                return;
            }
            SpriteList.showSprite(SpriteList.spriteTable[slotStart + slotsThrown]);
            ++slotsThrown;
            // After a slot, the chance rises to at least 40 and then by 4 per slot, for example 0,
            // 40, 44 and 48.
            decoyChance = (short) ((decoyChance < 40) ? 40 : (decoyChance + 4));
        }
    }
    
    public static short rankFor(final int value) {
        short index = 0;
        while (index < 6) {
            // Limits are stored in hundreds. With limits 10 and 20, a time of 1500 fails 1000,
            // passes 2000, and gets rank 1.
            if (value <= SpriteList.spriteTable[gradeLimits + index] * 100) {
                return index;
            }
            ++index;
        }
        // Any time over every limit gets rank 5, the same grade as a wrong answer.
        return (short) (index - 1);
    }
    
    public static short gradeLimit(final int index) {
        // Returns the raw stored limit, in hundreds.
        return SpriteList.spriteTable[gradeLimits + index];
    }
}
