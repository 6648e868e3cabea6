/*
 * Runs a multiple-choice quiz round on the shared sprite heap in SpriteList.spriteTable and the
 * byte store SpriteList.byteBuffer. loadLevel must run first: it reads segments of five-byte
 * question records, each segment with its own row of six grade thresholds, plus per-round entries
 * saying how many questions to draw from each segment. playRound then writes the chosen record
 * indices after the loaded data, and loadNextLevel builds the sprites for one question at a time.
 * update is a per-frame state machine on SpriteList.phase that handles browsing, answering, hints,
 * the halfway average and the closing score screen.
 */
package unnamed;

import java.io.IOException;

public final class Puzzle extends SpriteList {
    /**
     * Running sum fed only through addTicks.
     */
    public static int tickTotal;
    public static short totalLength;
    public static byte hintAvailable;
    /**
     * Number of questions picked by playRound; loadNextLevel stops once currentLevel reaches it.
     */
    public static short entryCount;
    /**
     * byteBuffer offset of the picked record indices, one byte per question in play order.
     */
    public static short commandStart;
    public static short currentLevel;
    public static short levelDataStart;
    public static short segmentCount;
    /**
     * byteBuffer offset of record 0; a stored record index i points at recordBase + 5 * i.
     */
    public static short recordBase;
    /**
     * spriteTable index of segmentCount + 1 byteBuffer offsets, where segment s spans entries s
     * and s + 1.
     */
    public static short segmentTable;
    /**
     * spriteTable index of the start offsets of the round entries, followed by one end offset.
     */
    public static short offsetTable;
    /**
     * spriteTable index of the current question's six thresholds, copied there by loadNextLevel.
     */
    public static short gradeLimits;
    public static short cursorSprite;
    public static short backSprite;
    public static short listSprite;
    /**
     * First item text sprite; items follow at a stride of 14 shorts in display order.
     */
    public static short itemTable;
    /**
     * First slot sprite; each item owns a pair of 12-short sprites, a plain one and a selection
     * marker.
     */
    public static short slotTable;
    public static short optionSprite;
    /**
     * First icon sprite, 12 shorts per item, shown for a wrong pick or an item removed by a hint.
     */
    public static short iconTable;
    public static short actionSprite;
    /**
     * Display index of the highlighted item, always a bit that is clear in doneMask when chosen by
     * prevItem or nextItem.
     */
    public static short selectedIndex;
    public static short itemCount;
    /**
     * Display index of the right answer after setupItems has shuffled the items.
     */
    public static short targetIndex;
    /**
     * Time charged through DungeonLogic.advanceTime for each hint.
     */
    public static short hintCost;
    /**
     * Bit i is set once display item i has been removed by a hint.
     */
    public static short doneMask;
    public static short activeSlot;
    public static short grade;

    public static void addTicks(final int ticks) {
        tickTotal += ticks;
    }

    public static void loadLevel() throws IOException {
        // The leading short is read and dropped so the stream sits on the first length byte.
        GameRuntime.readShort();
        // The heap starts at 53, above fixed slots 45 and 46 (end marks) and 47 to 52 (threshold
        // accumulators).
        SpriteList.cursor = 53;
        // A length-prefixed block goes to byteBuffer from offset 0; its end is where the six-byte
        // threshold rows begin.
        Puzzle.recordBase = (Puzzle.levelDataStart = GameRuntime.readBytes(SpriteList.byteBuffer, (short)0, GameRuntime.readUnsignedByte()));
        Puzzle.totalLength = 0;
        Puzzle.segmentCount = (short)GameRuntime.readUnsignedByte();
        // Six threshold bytes per segment; the returned end offset is where the first segment's
        // records start.
        short position = GameRuntime.readBytes(SpriteList.byteBuffer, Puzzle.levelDataStart, Puzzle.segmentCount * 6);
        Puzzle.recordBase = position;
        Puzzle.totalLength = 0;
        Puzzle.segmentTable = SpriteList.cursor;
        int i = 0;
        // Each segment is a count byte followed by five bytes per record, e.g. four records read
        // at offset 100 fill 100 to 119 and the next segment starts at 120.
        while (i < Puzzle.segmentCount) {
            SpriteList.spriteTable[SpriteList.cursor++] = position;
            final short recordCount = (short)GameRuntime.readUnsignedByte();
            Puzzle.totalLength += recordCount;
            position = GameRuntime.readBytes(SpriteList.byteBuffer, position, recordCount * 5);
            ++i;
        }
        // End sentinel, so the last segment's size can be computed like any other and the search
        // in loadNextLevel stops.
        SpriteList.spriteTable[SpriteList.cursor++] = position;
        Puzzle.offsetTable = SpriteList.cursor;
        final short offsetCount = (short)GameRuntime.readUnsignedByte();
        // The number of round entries is kept in save data under key 178 of the current mode.
        SaveData.writeByte(SpriteList.mode, 178, offsetCount);
        // Each round entry is length-prefixed; its bytes are per-segment question counts in
        // segment order.
        for (int k = 0; k < offsetCount; ++k) {
            SpriteList.spriteTable[SpriteList.cursor++] = position;
            position = GameRuntime.readBytes(SpriteList.byteBuffer, position, GameRuntime.readUnsignedByte());
        }
        SpriteList.spriteTable[SpriteList.cursor++] = position;
        // slot 45 keeps the end of the loaded data, slot 46 the heap top after loading
        SpriteList.spriteTable[45] = position;
        SpriteList.spriteTable[46] = SpriteList.cursor;
    }

    public static boolean playRound(final int n) {
        SpriteList.level = (byte)n;
        SpriteList.mode = 5;
        // The byte length of entry n is the number of segments it draws from, since it holds one
        // count byte per segment.
        final short start = SpriteList.spriteTable[Puzzle.offsetTable + n];
        int remaining = SpriteList.spriteTable[Puzzle.offsetTable + n + 1] - start;
        // Picks are written just past the loaded data, at the end offset kept in slot 45.
        short writePos = SpriteList.spriteTable[45];
        SpriteList.lessonPenalty = 0;
        SpriteList.totalTime = 0;
        SpriteList.lessonTime = 0;
        int slot = 0;
        // Slots 47 to 52 will add up count times threshold per column, e.g. three questions from a
        // segment whose first threshold is 20 add 60 to slot 47.
        while (slot < 6) {
            SpriteList.spriteTable[47 + slot] = 0;
            ++slot;
        }
        // running is on when save key 176 for mode 5 is zero; state 4 forces it on and state 2
        // forces it off.
        SpriteList.running = (SaveData.readUnsignedByte(SpriteList.mode, 176) == 0);
        if (SpriteList.state == 4) {
            SpriteList.running = true;
        }
        else if (SpriteList.state == 2) {
            SpriteList.running = false;
        }
        Puzzle.commandStart = writePos;
        Puzzle.entryCount = 0;
        int segment = 0;
        while (remaining > 0) {
            final byte count = SpriteList.byteBuffer[start + segment];
            final short segmentStart = SpriteList.spriteTable[Puzzle.segmentTable + segment];
            // Segment size in records, and the index of its first record relative to recordBase.
            int segmentSize = (SpriteList.spriteTable[Puzzle.segmentTable + segment + 1] - segmentStart) / 5;
            final int firstRecord = (segmentStart - Puzzle.recordBase) / 5;
            Puzzle.entryCount += count;
            GameRuntime.useSeededRandom();
            int picked = 0;
            // A fresh pool per segment, so no record is drawn twice within a segment while not
            // running.
            GameRuntime.resetPool(segmentSize);
            while (picked < count) {
                final short target = writePos++;
                int recordIndex;
                // While running, every question of a segment uses its first record instead of a
                // random one.
                if (SpriteList.running) {
                    recordIndex = firstRecord;
                }
                else {
                    recordIndex = GameRuntime.nextFreeIndex();
                    recordIndex += firstRecord;
                }
                // Stored as one byte; loadNextLevel reads it back with & 0xFF, so indices up to
                // 255 survive.
                SpriteList.byteBuffer[target] = (byte)recordIndex;
                ++picked;
            }
            final int frameStart = Puzzle.levelDataStart + segment * 6;
            for (int index = 0; index < 6; ++index) {
                SpriteList.spriteTable[47 + index] += (short)(count * (SpriteList.byteBuffer[frameStart + index] & 0xFF));
            }
            GameRuntime.useDefaultRandom();
            --remaining;
            ++segment;
        }
        // Starts at -1 so the pre-increment in loadNextLevel lands on question 0.
        Puzzle.currentLevel = -1;
        // false when entryCount is zero, which happens if the round entry is empty or all its
        // counts are zero.
        final boolean loaded = Puzzle.loadNextLevel();
        if (loaded) {
            SpriteList.disableUpdates(SpriteList.introId);
            if (!SpriteList.running) {
                SpriteList.showSprite(SpriteList.menuId);
            }
            SpriteList.phase = 0;
            // The question text, items and slots stay hidden until phase 1 times out and shows
            // them.
            SpriteList.hideSprite(Puzzle.listSprite);
            int item = Puzzle.itemTable;
            for (int k = 0; k < Puzzle.itemCount; ++k, item += 14) {
                SpriteList.hideSprite(item);
            }
            int slotEntry = Puzzle.slotTable;
            for (int l = 0; l < Puzzle.itemCount; ++l, slotEntry += 24) {
                SpriteList.hideSprite(slotEntry);
            }
            // The marker is the second sprite of a slot pair: slotTable + (2i + 1) * 12, e.g.
            // index 2 gives slotTable + 60.
            final int selectedSlot = Puzzle.slotTable + ((Puzzle.selectedIndex << 1) + 1) * 12;
            SpriteList.hideSprite(selectedSlot);
            if (SpriteList.running) {
                ScriptRunner.seekSection(2);
            }
        }
        EffectPool.resetSlots();
        EffectPool.clearPool();
        return loaded;
    }

    private static boolean loadNextLevel() {
        // Rewinds the heap to the top saved by loadLevel, dropping the previous question's
        // sprites.
        SpriteList.cursor = SpriteList.spriteTable[46];
        SpriteList.spriteCount = 0;
        if (++Puzzle.currentLevel == Puzzle.entryCount) {
            return false;
        }
        // Record layout: bytes 0 and 1 text id, byte 2 item count, byte 3 one-based right answer,
        // byte 4 hint cost in hundreds.
        final int record = Puzzle.recordBase + (SpriteList.byteBuffer[Puzzle.commandStart + Puzzle.currentLevel] & 0xFF) * 5;
        Puzzle.selectedIndex = 0;
        Puzzle.itemCount = SpriteList.byteBuffer[record + 2];
        Puzzle.targetIndex = (short)(SpriteList.byteBuffer[record + 3] - 1);
        // A cost byte of 3 gives 300.
        Puzzle.hintCost = (short)(SpriteList.byteBuffer[record + 4] * 100);
        SpriteList.roundTime = 0;
        SpriteList.roundPenalty = 0;
        Puzzle.doneMask = 0;
        // find the segment the record belongs to
        int segment = 0;
        // Scans the segment start table; the end sentinel guarantees the loop stops for any record
        // inside the data.
        while (record >= SpriteList.spriteTable[Puzzle.segmentTable + segment + 1]) {
            ++segment;
        }
        Puzzle.gradeLimits = SpriteList.cursor;
        for (int m = Puzzle.levelDataStart + segment * 6, i = 0; i < 6; ++i, ++m) {
            SpriteList.spriteTable[SpriteList.cursor++] = (short)(SpriteList.byteBuffer[m] & 0xFF);
        }
        final short savedTop = SpriteList.cursor;
        SpriteList.createRoot();
        clearToBackground();
        SpriteMover.placeSpriteFull(5, 2, 0, true, 18, 164);
        setupItems(record);
        Puzzle.cursorSprite = (short)SpriteList.disableUpdates(SpriteMover.placeSpriteFull(5, 0, 0, true, 138, 192));
        Puzzle.optionSprite = SpriteList.hideSprite(SpriteMover.placeSpriteFull(5, 3, 0, false, 0, 0));
        SpriteList.pending = DungeonLogic.setLeftKey(DungeonLogic.createRecord(), 80);
        Puzzle.backSprite = DungeonLogic.createDefault();
        Puzzle.actionSprite = SpriteList.hideSprite(DungeonLogic.createWith(102, 0, 77, 76));
        // The six thresholds of this question's segment go to the layout.
        SpriteList.initLayout(gradeLimit(0), gradeLimit(1), gradeLimit(2), gradeLimit(3), gradeLimit(4), gradeLimit(5), 56);
        SpriteList.disableUpdates(SpriteList.introId);
        if (SpriteList.running) {
            ScriptRunner.initialize();
        }
        SpriteList.cursor = savedTop;
        SpriteList.hideSprite(Puzzle.backSprite);
        // Highlights item 0 before phase 11 hands control to phase 2.
        SpriteList.showSprite(Puzzle.slotTable + ((Puzzle.selectedIndex << 1) + 1) * 12);
        SpriteList.phase = 11;
        Puzzle.hintAvailable = 1;
        SpriteList.resetScreenClip();
        return true;
    }

    private static boolean hasMoreLevels() {
        return Puzzle.currentLevel + 1 < Puzzle.entryCount;
    }

    private static void clearToBackground() {
        // Only these draw calls go to screen graphics; the shared handle is cleared afterwards.
        GameRuntime.graphics = SpriteList.screenGraphics;
        GameRuntime.graphics.setColor(0);
        GameRuntime.graphics.fillRect(0, 0, 176, 208);
        SpriteData.drawSequenceAt(0, 6, 88, 104);
        GameRuntime.graphics = null;
    }

    private static void setupItems(final int record) {
        // Little-endian text id; item i of the record uses text textId + 1 + i.
        final int textId = (SpriteList.byteBuffer[record] & 0xFF) | (SpriteList.byteBuffer[record + 1] & 0xFF) << 8;
        Puzzle.listSprite = (short)SpriteLogic.initSprite(28, 14, 140, 208, 0, 12, 1, textId);
        // The first item starts six units below field 3 of the question sprite, the field treated
        // as its bottom.
        int top = SpriteList.spriteTable[Puzzle.listSprite + 3] + 6;
        SpriteMover.placeSprite(5, -32768, 43, 98, top);
        top += 0;
        GameRuntime.useSeededRandom();
        Puzzle.itemTable = SpriteList.cursor;
        final byte itemTotal = SpriteList.byteBuffer[record + 2];
        GameRuntime.resetPool(itemTotal);
        GameRuntime.resetPool(itemTotal);
        short index = 0;
        int found = 0;
        int sourceIndex;
        // items are shown in shuffled order; the target index follows its item
        while (index < itemTotal) {
            sourceIndex = GameRuntime.nextFreeIndex();
            if (SpriteList.running) {
                sourceIndex = index;
            }
            // found keeps a later match from remapping again, e.g. with target 2, display 0
            // showing source 2 sets targetIndex 0, and then source 0 at display 1 must not move it
            // to 1.
            if (sourceIndex == Puzzle.targetIndex && found == 0) {
                found = 1;
                Puzzle.targetIndex = index;
            }
            final int itemSprite = SpriteLogic.initSprite(36, top, 132, 208, 0, 12, 4, textId + 1 + sourceIndex);
            // Each item is placed directly below the previous one.
            top = SpriteList.spriteTable[itemSprite + 3] + 0;
            ++index;
        }
        Puzzle.slotTable = SpriteList.cursor;
        // Each item gets a visible slot and a hidden marker, both at y = field 7 of the item
        // sprite plus 7.
        for (short slot = 0; slot < itemTotal; ++slot) {
            final int entry = Puzzle.itemTable + 14 * slot;
            final short entryTop = SpriteList.spriteTable[entry + 7];
            final int slotY = entryTop + 7;
            SpriteMover.placeSprite(5, -32768, 41, 30, slotY);
            SpriteList.hideSprite(SpriteMover.placeSprite(5, -32768, 42, 30, slotY));
        }
        HudText.setMode(0);
        Puzzle.iconTable = SpriteList.cursor;
        for (short icon = 0; icon < itemTotal; ++icon) {
            final int entry = Puzzle.itemTable + 14 * icon;
            final int middle = SpriteList.spriteTable[entry + 1] + (SpriteList.spriteTable[entry + 3] - SpriteList.spriteTable[entry + 1] >> 1);
            int sequence;
            int iconY;
            // Taller than 12 gets sequence 6 near the top; otherwise wider than 85 gets sequence
            // 5, else sequence 4, both centred vertically.
            if (SpriteList.spriteTable[entry + 3] - SpriteList.spriteTable[entry + 1] > 12) {
                sequence = 6;
                iconY = SpriteList.spriteTable[entry + 1] + 6;
            }
            else if (SpriteList.spriteTable[entry + 2] - SpriteList.spriteTable[entry + 0] > 85) {
                sequence = 5;
                iconY = middle;
            }
            else {
                sequence = 4;
                iconY = middle;
            }
            SpriteList.hideSprite(SpriteMover.placeSpriteFull(5, sequence, 0, false, 36, iconY));
        }
        GameRuntime.useDefaultRandom();
    }

    public static void refresh() {
        SpriteList.drawClipped();
        SpriteList.restoreClip();
        if (SpriteList.running && ScriptRunner.sectionRunning) {
            ScriptRunner.drawPendingKey();
        }
    }

    public static void update() {
        // Leaving the round; saving 1 under key 176 means the next playRound starts with running
        // off unless state is 4.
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
                // While running, phase 0 advances without a key.
                if (Flags.hasActiveFlag(49184) || SpriteList.running) {
                    SpriteList.phase = 1;
                    SpriteList.hideSprite(SpriteList.menuId);
                    SpriteList.phaseTimer = 2500;
                    SpriteList.showSprite(Puzzle.backSprite);
                    Flags.activeFlags = 0;
                    break;
                }
                break;
            }
            case 1: {
                // phaseTimer starts at 2500 and drops by each frame's frameDelta until it goes
                // negative.
                SpriteList.phaseTimer -= GameMain.frameDelta;
                if (SpriteList.phaseTimer < 0) {
                    SpriteList.enableUpdates(SpriteList.introId);
                    SpriteList.hideSprite(Puzzle.backSprite);
                    SpriteList.phase = 2;
                    DungeonLogic.setLeftKey(SpriteList.pending, 80);
                    SpriteList.showSprite(Puzzle.listSprite);
                    int item = Puzzle.itemTable;
                    for (int k = 0; k < Puzzle.itemCount; ++k, item += 14) {
                        SpriteList.showSprite(item);
                    }
                    int slotEntry = Puzzle.slotTable;
                    for (int l = 0; l < Puzzle.itemCount; ++l, slotEntry += 24) {
                        SpriteList.showSprite(slotEntry);
                    }
                    SpriteList.showSprite(Puzzle.slotTable + ((Puzzle.selectedIndex << 1) + 1) * 12);
                    break;
                }
                break;
            }
            case 2: {
                if (Flags.hasActiveFlag(1028)) {
                    Flags.activeFlags = 0;
                    Puzzle.selectedIndex = prevItem();
                    break;
                }
                if (Flags.hasActiveFlag(4352)) {
                    Flags.activeFlags = 0;
                    Puzzle.selectedIndex = nextItem();
                    break;
                }
                // A hint only opens while hintAvailable is 1; it is set to 0 once only the answer
                // is left.
                if (Flags.hasActiveFlag(32768) && Puzzle.hintAvailable == 1) {
                    Flags.activeFlags = 0;
                    SpriteList.phase = 10;
                    SpriteList.showSprite(Puzzle.actionSprite);
                    SpriteList.expandBounds(Puzzle.actionSprite);
                    DungeonLogic.adjustWithinLimit(SpriteList.introId, 0);
                    break;
                }
                if (Flags.hasActiveFlag(16416)) {
                    Flags.activeFlags = 0;
                    // Items removed by a hint ignore the select key.
                    if ((Puzzle.doneMask & 1 << Puzzle.selectedIndex) == 0x0) {
                        if (Puzzle.selectedIndex == Puzzle.targetIndex || GameMain.cheatEnabled) {
                            SpriteList.phase = 3;
                            GameMain.soundPlayer.play(8, false);
                            // The option sprite is placed at fields 10 and 11 of the item's plain
                            // slot sprite.
                            final int slotEntry = Puzzle.slotTable + (Puzzle.selectedIndex << 1) * 12;
                            SpriteMover.setPosition(Puzzle.optionSprite, SpriteList.spriteTable[slotEntry + 10], SpriteList.spriteTable[slotEntry + 11]);
                            SpriteMover.moveSprite(Puzzle.optionSprite, 5, 3, 0, false);
                            SpriteList.showSprite(Puzzle.optionSprite);
                            // The grade comes from rankFor on the round's time plus penalty.
                            Puzzle.grade = rankFor(SpriteList.roundTime + SpriteList.roundPenalty);
                            DungeonLogic.adjustWithinLimit(SpriteList.introId, 0);
                        }
                        else {
                            SpriteList.phase = 4;
                            GameMain.soundPlayer.play(1, false);
                            SpriteList.showSprite(Puzzle.iconTable + Puzzle.selectedIndex * 12);
                            // A wrong answer always scores 5, the same value rankFor gives past
                            // the last threshold.
                            Puzzle.grade = 5;
                            DungeonLogic.adjustWithinLimit(SpriteList.introId, -1);
                        }
                        SpriteList.showGrade(Puzzle.grade);
                        SpriteMover.moveSprite(Puzzle.cursorSprite, 5, 1, 0, true);
                        // Both keys are cleared so nothing acts until phase 6.
                        DungeonLogic.setLeftKey(SpriteList.pending, -32768);
                        DungeonLogic.setRightKey(SpriteList.pending, -32768);
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 3:
            case 4: {
                // Phase 3 waits on the option sprite and phase 4 on the wrong item's icon; field 5
                // equal to -32768 marks an ended animation.
                final int icon = Puzzle.iconTable + Puzzle.selectedIndex * 12;
                // go on once one of the animations ended and the feedback has expired
                if ((SpriteList.spriteTable[Puzzle.optionSprite + 5] == -32768 || SpriteList.spriteTable[icon + 5] == -32768) && SpriteLogic.isExpired(SpriteList.messageId)) {
                    SpriteList.expandBounds(Puzzle.optionSprite);
                    SpriteList.expandBounds(icon);
                    SpriteList.phase = 6;
                    SpriteList.hideSprite(SpriteList.messageId);
                    SpriteList.expandBounds(Puzzle.cursorSprite);
                    SpriteMover.moveSprite(Puzzle.cursorSprite, 5, 0, 0, false);
                    SpriteList.disableUpdates(Puzzle.cursorSprite);
                    break;
                }
                break;
            }
            case 5: {
                // Waits for the icon of the item just removed by a hint.
                if (SpriteList.spriteTable[Puzzle.activeSlot + 5] == -32768) {
                    SpriteList.phase = 2;
                    SpriteList.enableUpdates(SpriteList.introId);
                    Puzzle.activeSlot = -1;
                    SpriteList.expandBounds(Puzzle.cursorSprite);
                    SpriteMover.moveSprite(Puzzle.cursorSprite, 5, 0, 0, false);
                    break;
                }
                break;
            }
            case 6: {
                if (!SpriteList.running) {
                    // Scores are recorded only outside running mode.
                    SaveData.recordScore(Puzzle.grade);
                }
                if (!hasMoreLevels()) {
                    SpriteList.phase = 8;
                    DungeonLogic.setValues(SpriteList.hudId, SpriteList.lessonTime, SpriteList.lessonPenalty);
                    SpriteList.showSprite(SpriteList.hudId);
                    SpriteList.hideSprite(Puzzle.listSprite);
                    int item = Puzzle.itemTable;
                    for (int k = 0; k < Puzzle.itemCount; ++k, item += 14) {
                        SpriteList.hideSprite(item);
                    }
                    int slotEntry = Puzzle.slotTable;
                    for (int l = 0; l < Puzzle.itemCount; ++l, slotEntry += 24) {
                        SpriteList.hideSprite(slotEntry);
                    }
                    int icon = Puzzle.iconTable;
                    for (int l = 0; l < Puzzle.itemCount; ++l, icon += 12) {
                        SpriteList.hideSprite(icon);
                    }
                    SpriteList.hideSprite(SpriteList.introId);
                    break;
                }
                // halfway through, show the average so far
                if (Puzzle.currentLevel == (Puzzle.entryCount >> 1) - 1 && !SpriteList.running) {
                    // For example, with ten questions this runs after the fifth, dividing
                    // gradeTotal by 5.
                    final short average = (short)(SaveData.gradeTotal / (Puzzle.currentLevel + 1));
                    SpriteList.phaseTimer = 1800;
                    SpriteList.phase = 7;
                    SpriteList.showStage(SpriteList.rootId, average);
                    break;
                }
                // loadNextLevel sets phase 11, which returns to phase 2 on the next frame.
                loadNextLevel();
                break;
            }
            case 7: {
                SpriteList.phaseTimer -= GameMain.frameDelta;
                // Stays until the 1800 countdown goes negative or key 16384 is pressed.
                if (SpriteList.phaseTimer >= 0 && !Flags.hasActiveFlag(16384)) {
                    break;
                }
                Flags.activeFlags = 0; // the key that skips the comment must not answer the next question
                loadNextLevel();
                break;
            }
            case 8: {
                if (Flags.hasActiveFlag(49184)) {
                    // Result 1 leaves through phase 9; result 2 replays the same round, drawing
                    // new picks through playRound.
                    final int result = DungeonLogic.tryAdvance(SpriteList.hudId);
                    if (result == 1) {
                        if (SpriteList.state == 3) {
                            SpriteList.showSprite(SpriteList.exitId);
                        }
                        SpriteList.phase = 9;
                    }
                    else if (result == 2) {
                        playRound(SpriteList.level);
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
            case 9: {
                // Returns before updateSprites, unlike every other phase.
                GameMain.popState();
                Flags.activeFlags = 0;
                return;
            }
            case 10: {
                if (Flags.hasActiveFlag(32768)) {
                    Flags.activeFlags = 0;
                    // remove one random wrong item that is still open
                    GameRuntime.resetPool(Puzzle.itemCount);
                    // Removed items and the right answer are marked used, so only open wrong items
                    // can be drawn.
                    GameRuntime.usedMask = Puzzle.doneMask;
                    GameRuntime.markUsed(Puzzle.targetIndex);
                    int removed = GameRuntime.nextFreeIndex();
                    if (SpriteList.running) {
                        removed = 0;
                    }
                    SpriteList.phase = 2;
                    // nextFreeIndex gives -1 when no wrong item is left.
                    if (removed != -1) {
                        Puzzle.doneMask = (short)(Puzzle.doneMask | 1 << removed);
                        // The highlight moves off the removed item, trying the previous open one
                        // and then the next.
                        if (removed == Puzzle.selectedIndex) {
                            final short previousIndex = Puzzle.selectedIndex;
                            if ((Puzzle.selectedIndex = prevItem()) == previousIndex) {
                                Puzzle.selectedIndex = nextItem();
                            }
                        }
                        Puzzle.activeSlot = (short)(Puzzle.iconTable + removed * 12);
                        SpriteList.showSprite(Puzzle.activeSlot);
                        DungeonLogic.advanceTime(SpriteList.introId, Puzzle.hintCost);
                        SpriteList.disableUpdates(SpriteList.introId);
                        SpriteList.phase = 5;
                        SpriteMover.moveSprite(Puzzle.cursorSprite, 5, 1, 0, false);
                    }
                    // Once every wrong item is removed the hint is disabled, e.g. four items with
                    // target 1 give 15 - 2 = 13, binary 1101.
                    if (Puzzle.doneMask == ((1 << Puzzle.itemCount) - 1 - (1 << Puzzle.targetIndex))) {
                        DungeonLogic.setLeftKey(SpriteList.pending, -32768);
                        Puzzle.hintAvailable = 0;
                    }
                    SpriteList.hideSprite(Puzzle.actionSprite);
                }
                // Key 65536 cancels the hint prompt without removing anything.
                if (Flags.hasActiveFlag(65536)) {
                    SpriteList.phase = 2;
                    DungeonLogic.clearPending(SpriteList.introId);
                    SpriteList.hideSprite(Puzzle.actionSprite);
                    Flags.activeFlags = 0;
                    break;
                }
                break;
            }
            case 11: {
                // Entry phase set by loadNextLevel; it enables intro updates and then hands over
                // to browsing.
                SpriteList.enableUpdates(SpriteList.introId);
                SpriteList.phase = 2;
                break;
            }
            default:
                break;
        }
        SpriteList.updateSprites();
    }

    // first of the six thresholds (in hundreds) the points do not exceed, else the last one
    private static short rankFor(final int points) {
        // Example: with a first threshold of 5 and a second of 10, 730 points fail 500, pass 1000
        // and give 1.
        for (int i = 0; i < 6; ++i) {
            if (points <= SpriteList.spriteTable[Puzzle.gradeLimits + i] * 100) {
                return (short)i;
            }
        }
        return 5;
    }

    private static short gradeLimit(final int n) {
        return SpriteList.spriteTable[Puzzle.gradeLimits + n];
    }

    /**
     * Steps backwards with wrap-around past removed items; if it comes back to the current item,
     * it returns it and no sprite changes, e.g. four items, selected 0 and item 3 removed gives 2.
     */
    private static short prevItem() {
        int candidate = Puzzle.selectedIndex;
        do {
            --candidate;
            if (candidate < 0) {
                candidate = Puzzle.itemCount - 1;
            }
            if (candidate == Puzzle.selectedIndex) {
                return Puzzle.selectedIndex;
            }
        } while ((Puzzle.doneMask & 1 << candidate) != 0x0);
        // Moves the marker: expandBounds on the old and new marker sprites, then the old one is
        // hidden and the new one shown.
        final int oldSlot = Puzzle.slotTable + ((Puzzle.selectedIndex << 1) + 1) * 12;
        SpriteList.expandBounds(oldSlot);
        SpriteList.hideSprite(oldSlot);
        final int newSlot = Puzzle.slotTable + ((candidate << 1) + 1) * 12;
        SpriteList.expandBounds(newSlot);
        SpriteList.showSprite(newSlot);
        return (short)candidate;
    }

    /**
     * Mirror of prevItem stepping forwards, e.g. four items, selected 3 and item 0 removed wraps
     * to 1.
     */
    private static short nextItem() {
        int candidate = Puzzle.selectedIndex;
        do {
            ++candidate;
            if (candidate >= Puzzle.itemCount) {
                candidate = 0;
            }
            if (candidate == Puzzle.selectedIndex) {
                return Puzzle.selectedIndex;
            }
        } while ((Puzzle.doneMask & 1 << candidate) != 0x0);
        final int oldSlot = Puzzle.slotTable + ((Puzzle.selectedIndex << 1) + 1) * 12;
        SpriteList.expandBounds(oldSlot);
        SpriteList.hideSprite(oldSlot);
        final int newSlot = Puzzle.slotTable + ((candidate << 1) + 1) * 12;
        SpriteList.expandBounds(newSlot);
        SpriteList.showSprite(newSlot);
        return (short)candidate;
    }
}
