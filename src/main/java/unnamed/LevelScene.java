/*
 * Runs one word-path puzzle lesson: it unpacks level data into shared tables, picks the rounds for
 * a lesson, builds each round's sprites, and steps the round through its phases. loadLevelData
 * fills byteBuffer with grids, 8-byte round records and 4-byte lesson entries, and stores their
 * offsets in spriteTable. startLevel then writes a countdown of chosen records, and each
 * resetLevel call takes the next record and rebuilds the round's sprites. updateState advances the
 * phase number each frame, drawSprite and updateSprite act on the record at cursor, and moveTo and
 * checkAdjacent let the walker step along cells whose letters spell the round's word.
 */
package unnamed;

import java.io.IOException;

/**
 * Sprite records live in spriteTable: a kind tag at +4 (0x8000 plus the kind, 29 to 33), fields
 * treated as left, top, right and bottom at +0 to +3, and kind fields from +8 up. spriteTable[29]
 * to [33] hold each kind's record length, and cursor is both the next free slot and the record
 * being drawn or updated.
 */
public final class LevelScene extends SpriteList {

    /**
     * Phase that case 5 of updateState switches to once phaseTimer drops below zero; set only
     * through setNextState.
     */
    public static short nextState;
    public static int tickTotal;
    public static short grade;
    public static int wordLength;
    /**
     * Starts at -1 so that the first startLevel skips the loop that marks earlier picks as used.
     */
    public static int recentCount = -1;
    public static int repeatCount;
    public static int columns;
    public static int rows;
    /**
     * Index in spriteTable of the first group's byte offset; the next slot holds the next group's
     * start, so a group's size is the gap between them.
     */
    public static int groupTable;
    public static int groupCount;

    public static void addTicks(int ticks) {
        tickTotal += ticks;
    }

    public static short exitSprite;
    public static int cursorSprite;
    /**
     * Byte offset of the six grade limits, which sit right after the grid index and text id of the
     * current round record.
     */
    public static int gradeLimits;

    /**
     * Set when the button sprite leaves the screen or its animation ends; phase 10 waits on it.
     */
    public static boolean charmFinished;
    /**
     * Byte-independent spriteTable index of the cell being checked while missed cells are flagged
     * in phases 3 and 9.
     */
    public static short currentCell;
    /**
     * Absolute record indices picked for the last group; a group count above ten would run past
     * this array.
     */
    public static short[] recentPuzzles = new short[10];
    /**
     * Number of rounds in the lesson: the sum of the lesson's four group counts, or 2 when
     * running, or 1 with a nonzero cheat code.
     */
    public static short puzzleCount;

    private static void loadGrid() {
        // The round record's second byte is a text id; its length is the word length, which must
        // be nonzero because cell letters are chosen modulo it.
        wordLength = (byte) HudText.getScratchLength(byteBuffer[roundRecord + 1]);
        // Byte 0 of the round record selects a grid through the offsets stored from
        // spriteTable[62].
        short gridOffset = spriteTable[62 + byteBuffer[roundRecord + 0]];
        columns = byteBuffer[gridOffset + 0];
        rows = byteBuffer[gridOffset + 1];
        repeatCount = byteBuffer[gridOffset + 2];
        // Cells are placed in row-major order from here on, so cellIndex can find any cell from
        // this slot.
        spriteTable[53] = cursor;
        byte startRow = 0;
        byte startCol = 0;

        for (byte row = 0; row < rows; ++row) {
            for (byte col = 0; col < columns; ++col) {
                byte cellType;
                // Each grid byte is a cell type: 0 marks the start cell, -1 an empty cell, and
                // other values pick a letter (see placeCell).
                placeCell(cellType = byteBuffer[gridOffset + 3 + row * columns + col], col, row);
                // If several cells have type 0, the last one in row-major order becomes the start.
                if (cellType == 0) {
                    startRow = row;
                    startCol = col;
                }
            }
        }

        // The walker is placed right after the last cell, so its slot also marks the end of the
        // cell range that other loops scan.
        spriteTable[54] = spawnWalker(startCol, startRow, (short) columns, (short) rows);
        spriteTable[59] = spawnWord(byteBuffer[roundRecord + 1], (short) 88, (short) 28);
    }

    /**
     * Reads, in order: a skipped short, the grids, the groups of round records, and the lesson
     * entries. Each section stores one byteBuffer offset per entry plus a closing offset, so entry
     * i's size is offset[i+1] minus offset[i].
     */
    public static void loadLevelData() throws IOException {
        GameRuntime.readShort();
        short offset = 0;
        cursor = 62;
        int gridCount = GameRuntime.readUnsignedByte();

        int i;
        for (i = 0; i < gridCount; ++i) {
            // Grid i's byte offset goes into spriteTable[62 + i], the slot loadGrid reads for grid
            // index i.
            spriteTable[cursor++] = offset;
            short next1 = (short) (offset + 1);
            byteBuffer[offset] = (byte) GameRuntime.readUnsignedByte();
            short next2 = (short) (next1 + 1);
            byteBuffer[next1] = (byte) GameRuntime.readUnsignedByte();
            short next3 = (short) (next2 + 1);
            byteBuffer[next2] = (byte) GameRuntime.readUnsignedByte();

            // Reads columns times rows cell bytes after the three header bytes; readBytes returns
            // the offset just past what it read, e.g. a 5 by 4 grid at offset 0 ends at 3 + 20 =
            // 23.
            offset = GameRuntime.readBytes(byteBuffer, next3, byteBuffer[next3 - 3] * byteBuffer[next3 - 2]);
        }

        // Closing offset for the grid section, also where the group data starts.
        spriteTable[cursor++] = offset;
        groupTable = cursor;
        groupCount = GameRuntime.readUnsignedByte();

        int entry;
        for (entry = 0; entry < groupCount; ++entry) {
            spriteTable[cursor++] = offset;
            // Each group is a count byte followed by that many 8-byte round records, laid out back
            // to back across all groups.
            offset = GameRuntime.readBytes(byteBuffer, offset, GameRuntime.readUnsignedByte() * 8);
        }

        spriteTable[cursor++] = offset;
        // Lesson entries are indexed from spriteTable[61]; startLevel adds the lesson number to
        // it.
        spriteTable[61] = cursor;
        short lessonCount;
        // The lesson count is written to save data under mode 3 (set by startLevel) at index 178.
        SaveData.writeByte(mode, 178, lessonCount = (short) GameRuntime.readUnsignedByte());

        for (entry = 0; entry < lessonCount; ++entry) {
            spriteTable[cursor++] = offset;
            // Each lesson entry is four bytes, one pick count for each of the first four groups.
            offset = GameRuntime.readBytes(byteBuffer, offset, 4);
        }

        spriteTable[cursor++] = offset;
        // spriteTable[45] is the first free byteBuffer offset and spriteTable[46] the first free
        // sprite slot; startLevel and resetLevel allocate from these.
        spriteTable[45] = offset;
        spriteTable[46] = cursor;
    }

    /**
     * Builds a 14-slot word sprite: +8 and +9 position, +10 text id, +11 word length, and +12 and
     * +13 the point that centres the text inside the sprite's rect.
     */
    private static short spawnWord(int textId, short x, short y) {
        short handle = cursor;
        spriteTable[29] = 14;
        spriteTable[cursor + 4] = -32739;
        spriteTable[cursor + 8] = x;
        spriteTable[cursor + 9] = y;
        spriteTable[cursor + 10] = (short) textId;
        spriteTable[cursor + 11] = (short) HudText.getScratchLength(textId);
        GameRuntime.setSpriteState(8, cursor, -32768, 70);
        GameRuntime.setRectFromBounds(spriteTable, cursor, 8, 70, x, y);
        HudText.setMode(0);
        int textWidth = HudText.measureTextId(spriteTable[cursor + 10]);
        // Centres horizontally: (left + right - width) >> 1, e.g. left 60, right 116 and text
        // width 30 give 73.
        spriteTable[cursor + 12] = (short) (spriteTable[cursor + 0] + spriteTable[cursor + 2] - textWidth >> 1);
        spriteTable[cursor + 13] = (short) ((spriteTable[cursor + 1] + spriteTable[cursor + 3] - HudText.fontHeight >> 1) + 2);
        cursor += 14;
        ++spriteCount;
        return handle;
    }

    /**
     * Builds a 12-slot button sprite at y 164, with x and starting state chosen by the word's text
     * id; +10 is its motion state, starting idle at 0.
     */
    private static short spawnButton() {
        short handle = cursor;
        spriteTable[30] = 12;
        spriteTable[cursor + 4] = -32738;
        spriteTable[cursor + 8] = (short) startX();
        spriteTable[cursor + 9] = 164;
        GameRuntime.setSpriteState(7, cursor, typeIndex(), 0);
        GameRuntime.setRectFromBounds(spriteTable, cursor, 7, SpriteData.getFrameValue(7, spriteTable[cursor + 5], spriteTable[cursor + 6]), spriteTable[cursor + 8], spriteTable[cursor + 9]);
        spriteTable[cursor + 10] = 0;
        cursor += 12;
        ++spriteCount;
        return handle;
    }

    /**
     * Fills the scratch text with " value/repeatCount" (e.g. " 2/3") and returns the width of that
     * scratch text, which has id 32767.
     */
    private static int drawCounter(int value) {
        HudText.clearText();
        HudText.appendChar(' ');
        HudText.appendInt(value);
        HudText.appendChar('/');
        HudText.appendInt(repeatCount);
        return HudText.measureTextId(32767);
    }

    /**
     * Builds a 13-slot label: +10 text id, +11 the count shown after it, and +12 the label's
     * width, so the count can be drawn right after the label.
     */
    private static short spawnLabel(int textId) {
        short handle = cursor;
        spriteTable[31] = 13;
        spriteTable[cursor + 4] = -32737;
        spriteTable[cursor + 8] = 10;
        // Puts the text near the bottom of the 208-pixel screen; with fontHeight 12 it gives 208 -
        // 18 + 2 = 192.
        spriteTable[cursor + 9] = (short) (208 - (24 + HudText.fontHeight >> 1) + 2);
        spriteTable[cursor + 10] = (short) textId;
        spriteTable[cursor + 11] = 0;
        spriteTable[cursor + 12] = (short) HudText.measureTextId(textId);
        int counterWidth = drawCounter(spriteTable[cursor + 11]);
        // The rect width is the label plus the counter, so it has to be set again whenever the
        // counter changes (as moveTo does).
        GameRuntime.setRectFields(spriteTable, cursor, spriteTable[cursor + 8], spriteTable[cursor + 9], spriteTable[cursor + 12] + counterWidth, HudText.fontHeight);
        cursor += 13;
        ++spriteCount;
        return handle;
    }

    /**
     * Builds a 14-slot cell: +8 and +9 pixel position, +10 letter (-1 for none), +11 path order
     * (-1 when not on the path), +12 visit step (0 for start, -1 unvisited) and +13 a removal flag
     * (0 none, 1 being removed, 2 marked as missed).
     */
    private static void placeCell(short type, short col, short row) {
        spriteTable[32] = 14;
        // Centres the grid in a 176 by 208 area in 16-pixel squares; 5 columns give (176 - 80) >>
        // 1 = 48, so column 2 starts at x 80.
        int x = 0 + (176 - columns * 16 >> 1) + col * 16;
        int y = 0 + (208 - rows * 16 >> 1) + 4 + row * 16;
        GameRuntime.setRectFromBounds(spriteTable, cursor, 9, 27, x, y);
        spriteTable[cursor + 4] = -32736;
        spriteTable[cursor + 8] = (short) x;
        spriteTable[cursor + 9] = (short) y;
        if (type == 0) {
            spriteTable[cursor + 12] = 0;
            GameRuntime.setSpriteState(9, cursor, -32768, 28);
        } else {
            spriteTable[cursor + 12] = -1;
            GameRuntime.setSpriteState(9, cursor, -32768, 27);
        }

        // A non-negative type is both the path order and, modulo the word length, the letter
        // index: with a 3-letter word, type 4 shows letter 1.
        if (type >= 0) {
            spriteTable[cursor + 10] = DataLoader.selectLineSlice(byteBuffer[roundRecord + 1], null).charAt(type % wordLength);
            spriteTable[cursor + 11] = type;
        } else if (type != -1) {
            spriteTable[cursor + 10] = DataLoader.selectLineSlice(byteBuffer[roundRecord + 1], null).charAt(-(1 + type) % wordLength);
            spriteTable[cursor + 11] = -1;
        } else {
            spriteTable[cursor + 10] = -1;
            spriteTable[cursor + 11] = -1;
        }

        spriteTable[cursor + 13] = 0;
        cursor += 14;
        ++spriteCount;
    }

    /**
     * Builds a 13-slot walker that holds grid coordinates at +8 and +9 (not pixels), the index of
     * the next letter to take at +10, an idle timer at +11 and a finished flag at +12.
     */
    private static short spawnWalker(short startCol, short startRow, short colSpan, short rowSpan) {
        short handle = cursor;
        spriteTable[33] = 13;
        spriteTable[cursor + 8] = startCol;
        spriteTable[cursor + 9] = startRow;
        int x = 0 + (176 - colSpan * 16 >> 1) + spriteTable[cursor + 8] * 16;
        int y = 0 + (208 - rowSpan * 16 >> 1) + 4 + spriteTable[cursor + 9] * 16;
        GameRuntime.setRectFromBounds(spriteTable, cursor, 9, 27, x, y);
        spriteTable[cursor + 4] = -32735;
        // Milliseconds of idling before refreshNeighbors hints at the next cells.
        spriteTable[cursor + 11] = 3000;
        // Starts at letter 1 because the start cell already counts as letter 0.
        spriteTable[cursor + 10] = 1;
        spriteTable[cursor + 12] = 0;
        GameRuntime.setSpriteState(9, cursor, 4, 0);
        cursor += 13;
        ++spriteCount;
        return handle;
    }

    /**
     * Returns the first of the six grade bytes whose value times 1000 is at least time. With
     * limits 30 and 45, a time of 40000 fails 30000, passes 45000, and gives 1. A time above every
     * limit gives 5.
     */
    private static short rankFor(int time) {
        short index = 0;

        while (index < 6) {
            if (time <= (byteBuffer[gradeLimits + index] & 255) * 1000) {
                return index;
            }

            ++index;
        }

        return (short) (index - 1);
    }

    /**
     * Grade byte times 10, read as unsigned, so byte 200 gives 2000 rather than a negative value.
     */
    private static int gradeLimit(int index) {
        return (byteBuffer[gradeLimits + index] & 255) * 10;
    }

    /**
     * Prepares a lesson: sets the running flag, works out how many rounds to play, writes a
     * countdown byte and the chosen round records into free byteBuffer space, then builds the
     * first round.
     */
    public static void startLevel(int lesson) {
        short start = spriteTable[45];
        level = (byte) lesson;
        mode = 3;
        // Running is on while save byte 176 of mode 3 is still zero; state 4 forces it on and
        // state 2 forces it off.
        running = SaveData.readUnsignedByte(mode, 176) == 0;
        if (state == 4) {
            running = true;
        } else if (state == 2) {
            running = false;
        }

        int poolBase = 0;
        int rangeIndex = spriteTable[61] + lesson;
        short rangeStart = spriteTable[rangeIndex];
        // Because the lesson section stores a closing offset, the gap to the next entry is the
        // entry size, which is four.
        int count = (spriteTable[rangeIndex + 1]) - rangeStart;

        puzzleCount = 0;
        for (int i = 0; i < count; i++) {
            // Adds up the lesson's per-group counts, e.g. bytes 2, 1, 1, 0 give 4 rounds.
            puzzleCount = (short) (puzzleCount + (byteBuffer[(spriteTable[rangeIndex + 0]) + i]));
        }
        spriteTable[60] = start;
        if (running) {
            puzzleCount = 2;
        }

        if (GameMain.cheatEnabled) {
            running = false;
            if (GameMain.cheatCode != 0) {
                puzzleCount = 1;
            }
        }

        // The countdown starts one above the round count because resetLevel decrements it before
        // reading a round.
        byteBuffer[start++] = (byte) (puzzleCount + 1);
        totalTime = lessonPenalty = 0;

        int stat;
        // spriteTable[47] to [52] add up, for each of the six grades, the chosen rounds' limits
        // times 10.
        for (stat = 0; stat < 6; ++stat) {
            spriteTable[47 + stat] = 0;
        }

        // Reserves puzzleCount bytes after the countdown; picks are written backwards from the end
        // so that the first pick is read first, as resetLevel reads the slot at countdown +
        // remaining.
        short end = (short) (start + puzzleCount);
        spriteTable[45] = end;
        short recordTable = spriteTable[groupTable];
        if (running) {
            // Fixed rounds while running: the first round played is record 0 and the second is
            // record 1.
            byteBuffer[--end] = 0;
            byteBuffer[--end] = 1;
        } else {
            // The pool picks come from the seeded generator, which is switched back to the default
            // one once all groups are done.
            GameRuntime.useSeededRandom();
            for (int g = 0; g < count; g++) {
                short gStart = spriteTable[groupTable + g];
                short gEnd = spriteTable[groupTable + (g + 1)];
                // Records are 8 bytes, so a 40-byte group holds 5 rounds.
                int groupSize = (gEnd - gStart) / 8;
                GameRuntime.resetPool(groupSize);

                // Exclude the puzzles picked for the previous group from this group's pool
                for (int i = 0; i < recentCount; i++) {
                    // Picks are stored as absolute record indices, so they are made relative to
                    // this group's first record before being marked.
                    int bit = recentPuzzles[i] - poolBase;
                    if (bit > 0 && bit < groupSize) GameRuntime.markUsed(bit);
                }

                // The lesson byte for group g says how many rounds to pick from it; the count is
                // kept so the next group's pass can see these picks.
                recentCount = byteBuffer[spriteTable[rangeIndex] + g];

                for (int i = 0; i < recentCount; i++) {
                    // poolBase turns the index within the group into an index over all records,
                    // which resetLevel multiplies by 8 to find the record.
                    byteBuffer[--end] = (byte) (poolBase + GameRuntime.nextFreeIndex());
                    recentPuzzles[i] = byteBuffer[end];
                    for (int k = 0; k < 6; k++) {
                        // Bytes 2 to 7 of each chosen record are its grade limits.
                        int threshold = ((byteBuffer[recordTable + byteBuffer[end] * 8 + 2 + k]) & 0xFF) * 10;
                        spriteTable[47 + k] += (short) threshold;
                    }
                }
                poolBase += groupSize;
            }
            GameRuntime.useDefaultRandom();
        }

        GameRuntime.graphics = screenGraphics;
        SpriteData.drawSequenceAt(0, 5, 88, 104);
        GameRuntime.graphics = null;
        // Builds the first round; the later rounds are built from phases 6 and 15.
        resetLevel();
        if (!running) {
            showSprite(menuId);
        }

        phase = 1;
        // When running, section 4 of the script is selected after phase 1 has been set.
        if (running) ScriptRunner.seekSection(4);

        EffectPool.resetSlots();
        EffectPool.clearPool();
    }

    /**
     * Starts the next round, or returns false when the countdown reaches zero. It discards earlier
     * round sprites by moving cursor back to the first free slot, then builds the round's sprites
     * and hides most of them until phase 8 shows them.
     */
    private static boolean resetLevel() {
        roundPenalty = 0;
        roundTime = 0;
        mode = 3;
        cursor = spriteTable[46];
        spriteCount = 0;
        short counterIndex = spriteTable[60];
        // With a countdown of 3 at the start, the first call leaves 2 and reads slot counter + 2,
        // which is the first pick.
        byte remaining = --byteBuffer[counterIndex];
        if (remaining == 0) {
            return false;
        } else {
            // Turns the stored record index into a byte offset: record 5 sits 40 bytes past the
            // first group's start.
            roundRecord = spriteTable[groupTable] + (byteBuffer[counterIndex + remaining] & 255) * 8;
            gradeLimits = roundRecord + 2;
            createRoot();
            spriteTable[58] = spawnButton();
            loadGrid();
            CursorSelect.createGroupSprite(1);
            pending = DungeonLogic.createRecord();
            spriteTable[55] = spawnLabel(71);
            spriteTable[56] = (short) SpriteLogic.initSprite(5, 188, 171, 20, 0, 25, 1, 68);
            cursorSprite = SpriteMover.placeSpriteFull(8, 4, 0, false, 136, 138);
            HudText.clearText();
            HudText.appendTextId(63);
            HudText.appendChar(' ');
            HudText.appendTextId(spriteTable[spriteTable[59] + 10]);
            HudText.appendChar(' ');
            HudText.appendTextId(64);
            exitSprite = DungeonLogic.createItem((short) 3, (short) 32767, 0, 78, -32768);
            // Passes each of the round's six grade limits times 10.
            initLayout(gradeLimit(0), gradeLimit(1), gradeLimit(2), gradeLimit(3), gradeLimit(4), gradeLimit(5), 54);
            if (running) ScriptRunner.initialize();

            // cursor goes back to the first sprite of the round before any update or draw runs.
            cursor = spriteTable[46];
            disableUpdates(spriteTable[59]);
            disableUpdates(introId);
            hideSprite(spriteTable[54]);
            hideSprite(spriteTable[55]);
            hideSprite(cursorSprite);
            hideSprite(spriteTable[56]);
            hideSprite(exitSprite);
            short cellsEnd = spriteTable[54];

            // Cells are the 14-slot records from spriteTable[53] up to the walker.
            for (int cell = spriteTable[53]; cell < cellsEnd; cell += 14) {
                hideSprite((short) cell);
            }

            phase = 0;
            resetScreenClip();
            return true;
        }
    }

    /**
     * Draws the record at cursor according to its kind; the low 13 bits of key select the kind.
     */
    public static void drawSprite(int key) {
        short x;
        short y;
        int cell;
        switch (key & 8191) {
            case 29:
                GameRuntime.drawSpriteAt(8, cursor, spriteTable[cursor + 8], spriteTable[cursor + 9]);
                HudText.setMode(0);
                HudText.drawTextId(spriteTable[cursor + 10], spriteTable[cursor + 12], spriteTable[cursor + 13], 4);
                break;
            case 30:
                GameRuntime.drawSpriteAt(7, cursor, spriteTable[cursor + 8], spriteTable[cursor + 9]);
                break;
            case 31:
                HudText.drawTextId(spriteTable[cursor + 10], spriteTable[cursor + 8], spriteTable[cursor + 9], 4);
                HudText.drawTextId(32767, spriteTable[cursor + 12] + spriteTable[cursor + 8], spriteTable[cursor + 9], 4);
                break;
            case 32:
                x = spriteTable[cursor + 8];
                y = spriteTable[cursor + 9];
                char glyph;
                // Cells whose letter is -1 (empty or removed) draw nothing; the letter is centred
                // in the 16-pixel square.
                if ((glyph = (char) spriteTable[cursor + 10]) != '\uffff') {
                    GameRuntime.drawSpriteAt(9, cursor, x, y);
                    HudText.setMode(0);
                    HudText.drawChar(glyph, x + (16 - HudText.measureChar(glyph) >> 1), y + (16 - HudText.fontHeight >> 1));
                }
                break;
            case 33:
                // The walker stores grid coordinates, so it is drawn at the pixel position of the
                // cell it stands on.
                cell = cellIndex(spriteTable[cursor + 8], spriteTable[cursor + 9]);
                GameRuntime.drawSpriteAt(9, cursor, spriteTable[cell + 8], spriteTable[cell + 9]);
        }

    }

    /**
     * Draws the clipped sprites, then any script key hint while running, then in cheat mode the
     * current round's grid index in red.
     */
    public static void render() {
        drawClipped();
        restoreClip();
        if (running && ScriptRunner.sectionRunning) {
            ScriptRunner.drawPendingKey();
        }
        if (GameMain.cheatEnabled) {
            GameRuntime.graphics.setColor(0xFF, 0x00, 0x00);
            short counterIndex = spriteTable[60];
            short remaining = byteBuffer[counterIndex];
            // The countdown was already decremented for this round, so countdown + remaining is
            // the current round's slot.
            short mapEntry = (short) (spriteTable[groupTable] + (byteBuffer[counterIndex + remaining] & 0xFF) * 8);
            short mapId = byteBuffer[mapEntry + 0];
            GameRuntime.graphics.drawString(new StringBuffer().append("Map:").append(mapId).toString(), 106, 10, 0);
        }
    }

    /**
     * Returns false while an unvisited neighbour of the walker's cell holds the next letter.
     * Otherwise the walker is stuck: the cells of the current partial word are marked for removal
     * and it returns true.
     */
    private static boolean checkAdjacent() {
        int cell = cellIndex(spriteTable[cursor + 8], spriteTable[cursor + 9]);
        short col = spriteTable[cursor + 8];
        short row = spriteTable[cursor + 9];
        // The next letter is the word's letter at the walker's index; a neighbour counts only if
        // it is unvisited (+12 == -1).
        if (row > 0 && spriteTable[cell - columns * 14 + 12] == -1 && spriteTable[cell - columns * 14 + 10] == DataLoader.selectLineSlice(byteBuffer[roundRecord + 1], null).charAt(spriteTable[cursor + 10] % wordLength)) {
            return false;
        } else if (row < rows - 1 && spriteTable[cell + columns * 14 + 12] == -1 && spriteTable[cell + columns * 14 + 10] == DataLoader.selectLineSlice(byteBuffer[roundRecord + 1], null).charAt(spriteTable[cursor + 10] % wordLength)) {
            return false;
        } else if (col > 0 && spriteTable[cell - 14 + 12] == -1 && spriteTable[cell - 14 + 10] == DataLoader.selectLineSlice(byteBuffer[roundRecord + 1], null).charAt(spriteTable[cursor + 10] % wordLength)) {
            return false;
        } else if (col < columns - 1 && spriteTable[cell + 14 + 12] == -1 && spriteTable[cell + 14 + 10] == DataLoader.selectLineSlice(byteBuffer[roundRecord + 1], null).charAt(spriteTable[cursor + 10] % wordLength)) {
            return false;
        } else {
            int cellCount = rows * columns;
            int scan = spriteTable[53];

            for (int n = 0; n < cellCount; ++n) {
                // Marks visited cells that are less than one word length behind the walker's step
                // and not yet marked, e.g. at step 7 with 3-letter words, steps 5 to 7.
                if ((spriteTable[cell + 12] - spriteTable[scan + 12]) < wordLength && spriteTable[scan + 12] >= 0 && spriteTable[scan + 13] == 0) {
                    GameRuntime.setSpriteState(9, scan, 17, 0);
                    spriteTable[scan + 13] = 1;
                }

                scan += 14;
            }

            return true;
        }
    }

    /**
     * Row-major slot of a cell; with 5 columns, column 2 of row 1 is 7 records (98 slots) after
     * the first cell.
     */
    private static int cellIndex(int col, int row) {
        return spriteTable[53] + (row * columns + col) * 14;
    }

    /**
     * Advances the record at cursor by one frame according to its kind; nothing runs while phase
     * is 11.
     */
    public static void updateSprite(int id) {
        if (phase == 11) return;
        switch (id & 8191) {
            case 30:
                // Button motion: 0 idle, 1 sliding sideways, 2 playing its animation, 3 rising
                // before it slides.
                switch (spriteTable[cursor + 10]) {
                    case 0:
                        return;
                    case 1:
                        // Text id 65 slides right and 72 slides left; other ids keep the same x.
                        switch (byteBuffer[roundRecord + 1]) {
                            case 65:
                                spriteTable[cursor + 8] += 5;
                                break;
                            case 72:
                                spriteTable[cursor + 8] -= 5;
                        }

                        expandBounds(cursor);
                        GameRuntime.setRectFromBounds(spriteTable, cursor, 7, SpriteData.getFrameValue(7, spriteTable[cursor + 5], spriteTable[cursor + 6]), spriteTable[cursor + 8], spriteTable[cursor + 9]);
                        expandBounds(cursor);
                        // The motion stops once the rect no longer overlaps the 176 by 208 screen.
                        if (176 >= spriteTable[cursor + 0] && 0 <= spriteTable[cursor + 2] && 208 >= spriteTable[cursor + 1] && 0 <= spriteTable[cursor + 3]) {
                            return;
                        }

                        spriteTable[cursor + 10] = 0;
                        charmFinished = true;
                        return;
                    case 2:
                        expandBounds(cursor);
                        if (!GameRuntime.tickSprite(7, cursor, false)) {
                            charmFinished = true;
                            return;
                        }

                        GameRuntime.setRectFromBounds(spriteTable, cursor, 7, SpriteData.getFrameValue(7, spriteTable[cursor + 5], spriteTable[cursor + 6]), spriteTable[cursor + 8], spriteTable[cursor + 9]);
                        expandBounds(cursor);
                        return;
                    // Moves up one pixel each update, then switches to sliding once y drops below
                    // 144.
                    case 3:
                        --spriteTable[cursor + 9];
                        if (spriteTable[cursor + 9] < 144) {
                            spriteTable[cursor + 10] = 1;
                        }

                        expandBounds(cursor);
                        GameRuntime.setRectFromBounds(spriteTable, cursor, 7, SpriteData.getFrameValue(7, spriteTable[cursor + 5], spriteTable[cursor + 6]), spriteTable[cursor + 8], spriteTable[cursor + 9]);

                }
                break;
            case 32:
                // When a cell's animation ends, a cell marked for removal loses its letter and
                // order and is hidden, and any other cell goes back to its still frame: 27 if
                // unvisited, 28 if visited.
                if (!GameRuntime.tickSprite(9, cursor, false)) {
                    if (spriteTable[cursor + 13] != 0) {
                        spriteTable[cursor + 11] = -1;
                        spriteTable[cursor + 10] = -1;
                        hideSprite(cursor);
                        return;
                    }

                    GameRuntime.setSpriteState(9, cursor, -32768, spriteTable[cursor + 12] == -1 ? 27 : 28);
                    return;
                }

                // While the animation still runs, only cells being removed need their area
                // refreshed.
                if (spriteTable[cursor + 13] == 0) return;
                expandBounds(cursor);
                break;
            case 33:
                boolean moved = false;
                int col = spriteTable[cursor + 8];
                int row = spriteTable[cursor + 9];
                if (!GameMain.cheatEnabled) {
                    // Each direction tests one pair of input flags, and only moves toward a
                    // neighbour that holds a letter; moveTo decides whether the letter fits.
                    if (Flags.hasActiveFlag(1028) && row > 0 && (spriteTable[cellIndex(col, row - 1) + 10] != -1)) {
                        --row;
                        moved = moveTo(col, row);
                    } else if (Flags.hasActiveFlag(4352) && row < rows - 1 && (spriteTable[cellIndex(col, row + 1) + 10] != -1)) {
                        ++row;
                        moved = moveTo(col, row);
                    } else if (Flags.hasActiveFlag(8208) && col > 0 && (spriteTable[cellIndex(col - 1, row) + 10] != -1)) {
                        --col;
                        moved = moveTo(col, row);
                    } else if (Flags.hasActiveFlag(2112) && col < columns - 1 && (spriteTable[cellIndex(col + 1, row) + 10] != -1)) {
                        ++col;
                        moved = moveTo(col, row);
                    }
                } else if (Flags.hasActiveFlag(32)) {
                    // Debug helper: step onto the neighbour that holds the next cell of the solution
                    short order = spriteTable[cellIndex(col, row) + 11];
                    // These neighbour lookups do not check the grid edges.
                    if (spriteTable[cellIndex(col + 1, row) + 11] == order + 1) {
                        moved = moveTo(col + 1, row);
                    } else if (spriteTable[cellIndex(col - 1, row) + 11] == order + 1) {
                        moved = moveTo(col - 1, row);
                    } else if (spriteTable[cellIndex(col, row + 1) + 11] == order + 1) {
                        moved = moveTo(col, row + 1);
                    } else if (spriteTable[cellIndex(col, row - 1) + 11] == order + 1) {
                        moved = moveTo(col, row - 1);
                    }
                }

                // A step resets the idle timer and moves the walker's rect to the new cell.
                if (moved) {
                    spriteTable[cursor + 11] = 3000;
                    int x = 0 + (176 - columns * 16 >> 1) + spriteTable[cursor + 8] * 16;
                    int y = 0 + (208 - rows * 16 >> 1) + 4 + spriteTable[cursor + 9] * 16;
                    GameRuntime.setRectFromBounds(spriteTable, cursor, 9, 27, x, y);
                } else {
                    // Once the idle timer runs out, matching neighbours are hinted and the timer
                    // restarts at 3000.
                    if (spriteTable[cursor + 11] < 0) {
                        refreshNeighbors(cursor);
                        spriteTable[cursor + 11] = 3000;
                    } else {
                        spriteTable[cursor + 11] -= (short) GameMain.frameDelta;
                    }

                    // checkAdjacent is tested only on frames without a step; a stuck walker sets
                    // +12 to 1, which phase 3 waits for.
                    if (checkAdjacent()) spriteTable[cursor + 12] = 1;
                }

                expandBounds(cursor);
                GameRuntime.tickSprite(9, cursor, true);
        }

    }

    /**
     * Plays animation 1 on each unvisited neighbour holding the walker's next letter.
     */
    private static void refreshNeighbors(int sprite) {
        // No modulo is needed here because moveTo keeps the walker's index within the word length.
        short glyph = DataLoader.selectLineSlice(byteBuffer[roundRecord + 1], null).charAt(spriteTable[sprite + 10]);
        short col = spriteTable[sprite + 8];
        short row = spriteTable[sprite + 9];
        short neighbour;
        if (spriteTable[sprite + 8] > 0 && spriteTable[(neighbour = (short) cellIndex(col - 1, row)) + 12] == -1 && spriteTable[cellIndex(col - 1, row) + 10] == glyph) {
            GameRuntime.setSpriteState(9, neighbour, 1, 0);
        }

        if (spriteTable[sprite + 8] < columns - 1 && spriteTable[(neighbour = (short) cellIndex(col + 1, row)) + 12] == -1 && spriteTable[neighbour + 10] == glyph) {
            GameRuntime.setSpriteState(9, neighbour, 1, 0);
        }

        if (spriteTable[sprite + 9] > 0 && spriteTable[(neighbour = (short) cellIndex(col, row - 1)) + 12] == -1 && spriteTable[neighbour + 10] == glyph) {
            GameRuntime.setSpriteState(9, neighbour, 1, 0);
        }

        if (spriteTable[sprite + 9] < rows - 1 && spriteTable[(neighbour = (short) cellIndex(col, row + 1)) + 12] == -1 && spriteTable[neighbour + 10] == glyph) {
            GameRuntime.setSpriteState(9, neighbour, 1, 0);
        }

    }

    /**
     * Tries to step the walker to a neighbour cell. The step is refused when that cell was already
     * visited or holds the wrong letter, or taken when it holds the next letter, after which the
     * step is recorded and finished words are counted and removed. Returns whether the walker
     * moved, and clears the input flags when it did.
     */
    private static boolean moveTo(int col, int row) {
        short firstCell = spriteTable[53];
        int fromCell = cellIndex(spriteTable[cursor + 8], spriteTable[cursor + 9]);
        int toCell = cellIndex(col, row);
        // A visited cell that is not being removed plays sound 1 and animation 7.
        if (spriteTable[toCell + 12] >= 0) {
            if (spriteTable[toCell + 13] != 0) return false;
            GameMain.soundPlayer.play(1, false);
            GameRuntime.setSpriteState(9, toCell, 7, 0);
            return false;
        } else if (HudText.getGlyphAt(byteBuffer[roundRecord + 1], spriteTable[cursor + 10]) != spriteTable[toCell + 10]) {
            if (spriteTable[toCell + 13] != 1) {
                GameRuntime.setSpriteState(9, toCell, 7, 0);
            }
            return false;
        } else {
            // The visit step grows by one along the path, so steps give the order in which the
            // cells were walked.
            spriteTable[toCell + 12] = (short) (spriteTable[fromCell + 12] + 1);
            // The index wraps: with 3 letters it goes 1, 2, 0, 1, ..., so 1 means the walker has
            // just taken the first letter of a new word.
            spriteTable[cursor + 10] = (short) ((spriteTable[cursor + 10] + 1) % wordLength);
            GameRuntime.setSpriteState(9, fromCell, -32768, 28);
            GameRuntime.setSpriteState(9, toCell, -32768, 28);
            int cellCount = rows * columns;
            int scan = firstCell;
            // A word is counted when the next word begins, or when the step reaches the path's
            // last step, wordLength times repeatCount minus 1 (5 for two 3-letter words).
            if (spriteTable[cursor + 10] == 1 || spriteTable[toCell + 12] == wordLength * repeatCount - 1) {
                GameMain.soundPlayer.play(8, false);
                expandBounds(spriteTable[55]);
                // Adds one to the label's count and resizes its rect for the new counter width.
                int counterWidth = drawCounter(++spriteTable[spriteTable[55] + 11]);
                GameRuntime.setRectFields(spriteTable, spriteTable[55], spriteTable[spriteTable[55] + 8], spriteTable[spriteTable[55] + 9], spriteTable[spriteTable[55] + 12] + counterWidth, HudText.fontHeight);
                short step = spriteTable[cursor + 10];

                for (int n = 0; n < cellCount; ++n) {
                    // At step 3 with 3-letter words, steps 0 to 2 are marked. The target cell
                    // itself is marked only when the index wrapped to 0, as at the final step.
                    if ((spriteTable[toCell + 12] - 1 - spriteTable[scan + 12]) < wordLength && spriteTable[scan + 12] >= 0 && (toCell != scan || step == 0)) {
                        GameRuntime.setSpriteState(9, scan, 17, 0);
                        spriteTable[scan + 13] = 1;
                    }

                    scan += 14;
                }
            }

            spriteTable[cursor + 8] = (byte) col;
            spriteTable[cursor + 9] = (byte) row;
            Flags.activeFlags = 0;
            return true;
        }
    }

    /**
     * Button x for each word text id.
     */
    private static int startX() {
        switch (byteBuffer[roundRecord + 1]) {
            case 65:
                return 40;
            case 66:
            case 67:
            case 70:
                return 80;
            case 72:
                return 136;
            default:
                return 0;
        }
    }

    /**
     * Button starting state for each word text id.
     */
    private static int typeIndex() {
        switch (byteBuffer[roundRecord + 1]) {
            case 65:
            case 67:
            case 72:
                return 1;
            case 66:
                return 2;
            case 70:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Sets the button's motion: state 3 (rise, then slide) for ids 65 and 72, state 2 (animate)
     * for 66, 67 and 70; other ids leave it idle, so charmFinished is not set by the button.
     */
    private static void startCharmMotion() {
        switch (byteBuffer[roundRecord + 1]) {
            case 65:
            case 72:
                spriteTable[spriteTable[58] + 10] = 3;
                break;
            case 66:
            case 67:
            case 70:
                spriteTable[spriteTable[58] + 10] = 2;
        }

    }

    /**
     * Waits duration milliseconds in phase 5, then moves to nextState.
     */
    private static void setNextState(int duration, int nextState) {
        phaseTimer = duration;
        LevelScene.nextState = (short) nextState;
        phase = 5;
    }

    /**
     * Runs one frame of the round's phase machine, then updates the sprites. Phase 7 returns
     * before updating, and phase 9 updates and returns early. The order of a normal round is 0,
     * 17, 2, 8, 3, (9), 4, 16, 14, 13, 10, then 6 or 15 for the next round or 12 and 11 at the
     * end.
     */
    public static void updateState() {
        // Leaving with right key 79: a running session stores save byte 176 as 1, so later lessons
        // start with running off.
        if (Flags.hasActiveFlag(0x10000) && DungeonLogic.currentRightKey() == 79) {
            if (running) {
                running = false;
                SaveData.writeByte(mode, 176, 1);
            }

            GameMain.popState();
            Flags.activeFlags = 0;
        } else {
            // The cheat flag jumps straight to grading.
            if (GameMain.cheatEnabled && Flags.hasActiveFlag(262144)) {
                phase = 4;
                Flags.activeFlags = 0;
            }
            short slot;
            int result;
            switch (phase) {
                case 0:
                    Flags.activeFlags = 0;
                    DungeonLogic.setLeftKey(pending, 78);
                    DungeonLogic.setRightKey(pending, -32768);
                    hideSprite(menuId);
                    phase = 17;
                    break;
                case 1:
                    // While running, phase 1 goes on without waiting for input.
                    if (!Flags.hasActiveFlag(49184) && !running) break;
                    phase = 0;
                    Flags.activeFlags = 0;
                    break;
                case 2:
                    if (!Flags.hasActiveFlag(49184)) break;
                    hideSprite(exitSprite);
                    DungeonLogic.setLeftKey(pending, -32768);
                    DungeonLogic.setRightKey(pending, 79);
                    Flags.activeFlags = 0;
                    drawCounter(spriteTable[spriteTable[55] + 11]);
                    showSprite(spriteTable[55]);
                    enableUpdates(spriteTable[59]);
                    // After 1000 ms, phase 8 shows the walker and the grid.
                    setNextState(1000, 8);
                    if (GameMain.cheatEnabled) {
                        lessonPenalty = 0;
                        totalTime = 0;
                    }
                    break;
                case 3:
                    // Waits for the walker to be stuck or finished, then looks for path cells that
                    // were never visited.
                    if (spriteTable[spriteTable[54] + 12] == 1) {
                        hideSprite(spriteTable[55]);
                        showSprite(spriteTable[56]);
                        DungeonLogic.setRightKey(pending, -32768);
                        DungeonLogic.adjustWithinLimit(introId, 0);
                        setNextState(2000, 9);
                        hideSprite(spriteTable[54]);

                        // Find the first cell left unvisited on the path
                        for (currentCell = spriteTable[53]; currentCell <= spriteTable[54] && (spriteTable[currentCell + 12] != -1 || spriteTable[currentCell + 11] == -1); currentCell += 14) {
                            ;
                        }

                        // With no missed cells the round is graded after 2000 ms; otherwise phase
                        // 9 marks the missed cells, starting from currentCell.
                        if (currentCell >= spriteTable[54]) {
                            hideSprite(spriteTable[56]);
                            setNextState(2000, 4);
                        }
                    }
                    break;
                case 4:
                    // The grade comes from the round's time plus its penalty; it is saved only
                    // when not running.
                    grade = rankFor(roundTime + roundPenalty);
                    if (!running) {
                        SaveData.recordScore(grade);
                    }

                    showGrade(grade);
                    slot = spriteTable[54];
                    hideSprite(spriteTable[54]);

                    for (int cell = spriteTable[53]; cell < slot; cell += 14) {
                        hideSprite((short) cell);
                    }

                    phase = 16;
                    playGradeSound(grade);
                    break;
                case 5:
                    // Shared wait used by setNextState.
                    phaseTimer -= GameMain.frameDelta;
                    if (phaseTimer < 0) {
                        phase = nextState;
                    }

                    break;
                case 6:
                    // Builds the next round; a successful reset sets the phase back to 0.
                    resetLevel();
                    break;
                case 7:
                    // Returns before updating sprites so the popped state's sprites are not
                    // touched.
                    GameMain.popState();
                    return;
                case 8:
                    enableUpdates(introId);
                    showSprite(spriteTable[54]);
                    slot = spriteTable[54];

                    for (int cell = spriteTable[53]; cell < slot; cell += 14) {
                        showSprite((short) cell);
                    }
                    phase = 3;
                    break;
                case 9:
                    // Marks one missed cell per frame and moves to grading once the scan passes
                    // the walker's slot.
                    if (currentCell >= spriteTable[54]) {
                        hideSprite(spriteTable[56]);
                        phase = 4;
                        break;
                    }

                    slot = spriteTable[currentCell + 8];
                    short cellY = spriteTable[currentCell + 9];
                    // A missed cell plays animation 7, is flagged with 2, and releases a burst,
                    // and adjustWithinLimit is called on introId with 1000.
                    if (spriteTable[currentCell + 12] == -1 && spriteTable[currentCell + 11] != -1 && spriteTable[currentCell + 13] == 0) {
                        GameRuntime.setSpriteState(9, currentCell, 7, 0);
                        spriteTable[currentCell + 13] = 2;
                        EffectPool.spawnBurst(1, 1, slot, cellY, 1, 1000);
                        DungeonLogic.adjustWithinLimit(introId, 1000);
                    }

                    // Moves currentCell to the next unvisited path cell, or past the walker's slot
                    // if there are none.
                    short previousCell = currentCell;
                    while (true) {
                        currentCell = (short) (previousCell + 14);
                        if (currentCell > spriteTable[54] || spriteTable[currentCell + 12] == -1 && spriteTable[currentCell + 11] != -1) {
                            break;
                        }
                        previousCell = currentCell;
                    }

                    updateSprites();
                    return;
                case 10:
                    if (charmFinished) {
                        slot = spriteTable[60];
                        // result is the count of rounds left after this one; zero ends the lesson
                        // through phase 12.
                        if ((result = byteBuffer[slot] - 1) == 0) {
                            setNextState(1000, 12);
                            break;
                        } else if (result == (puzzleCount >> 1) && !running) {
                            // share is gradeTotal split over result + 1, e.g. 12 / (3 + 1) = 3.
                            short share = (short) (SaveData.gradeTotal / (result + 1));
                            Flags.activeFlags = 0;
                            phaseTimer = 1800;
                            phase = 15;
                            hideSprite(messageId);
                            showStage(rootId, share);
                            break;
                        } else {
                            setNextState(1000, 6);
                        }
                        break;
                    }
                    break;
                case 11:
                    if (Flags.hasActiveFlag(49184)) {
                        // tryAdvance result 1 leaves the scene and 2 replays the same lesson.
                        if ((result = DungeonLogic.tryAdvance(hudId)) == 1) {
                            if (state == 3) showSprite(exitId);
                            phase = 7;
                        } else if (result == 2) {
                            startLevel(level);
                        }
                        Flags.activeFlags = 0;
                    }

                    // The 0x10000 flag is passed to checkCollision on the HUD sprite and then
                    // cleared.
                    if (Flags.hasActiveFlag(0x10000)) {
                        DungeonLogic.checkCollision(hudId);
                        Flags.activeFlags = 0;
                    }
                    break;
                case 12:
                    // The HUD gets the total time less the penalty, and the penalty.
                    DungeonLogic.setValues(hudId, totalTime - lessonPenalty, lessonPenalty);
                    hideSprite(messageId);
                    showSprite(hudId);
                    expandBounds(hudId);
                    phase = 11;
                    break;
                case 13:
                    // Waits until slot 6 of the cursor sprite reaches 2, then starts the button
                    // motion and waits 1000 ms before phase 10.
                    if (spriteTable[cursorSprite + 6] == 2) {
                        GameMain.soundPlayer.play(8, false);
                        setNextState(1000, 10);
                        startCharmMotion();
                        EffectPool.spawnBurst(0, 1235, spriteTable[cursorSprite + 10], spriteTable[cursorSprite + 11], 20, 800);
                        charmFinished = false;
                    }
                    break;
                case 14:
                    // Shows the round's word text, then lets the cursor sprite update.
                    SpriteLogic.setText(messageId, spriteTable[spriteTable[59] + 10]);
                    enableUpdates((short) cursorSprite);
                    phase = 13;
                    break;
                case 15:
                    phaseTimer -= GameMain.frameDelta;
                    // The pause ends when its 1800 ms run out or when flag 16384 is set.
                    if (phaseTimer < 0 || Flags.hasActiveFlag(16384)) {
                        resetLevel();
                    }
                    break;
                case 16:
                    // Once the grade message has expired, the cursor sprite is shown but does not
                    // update until phase 14.
                    if (SpriteLogic.isExpired(messageId)) {
                        setNextState(1000, 14);
                        showSprite(cursorSprite);
                        disableUpdates((short) cursorSprite);
                        break;
                    }
                    break;
                case 17:
                    // Reached from phase 0; shows the exit sprite, then waits for confirm in phase
                    // 2.
                    showSprite(exitSprite);
                    phase = 2;
            }

            updateSprites();
        }
    }
}
