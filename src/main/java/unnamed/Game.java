/*
 * Drives one level as a chain of rounds. loadLevel copies a level file into byteBuffer and records
 * offset tables in spriteTable. startLevel chooses which 10-byte records the level plays and
 * stores them behind a count byte. beginRound takes the next record, draws its backdrop, builds
 * its objects and links, and flags a random set of links. updateState is a per-frame phase
 * machine: it reveals the board, waits until each link record has a nonzero state, grades the
 * round, then moves on to the next round, a midpoint stage screen or the result panel. All state
 * lives in shared static tables, so loadLevel must run before startLevel, and startLevel before
 * beginRound.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public class Game extends SpriteList {

    // one bit per link entry; a set bit marks the link as not drawn
    public static byte[] flagBits = new byte[32];
    /**
     * Global record indices picked from the last path by startLevel; lastRun says how many are
     * valid, and its starting value of -1 means nothing is excluded the first time a path is
     * processed.
     */
    public static short[] previousRuns = new short[10];
    public static int lastRun = -1;
    /**
     * Accumulated by addTicks; not read in this class.
     */
    public static int tickTotal;

    /**
     * Offset of the current record's six threshold bytes (record start + 4), set by beginRound and
     * read by rankFor and getScaledValue.
     */
    public static int levelDataPos;
    /**
     * spriteTable index where the path offset list begins; entry i is the byteBuffer start of path
     * i, and entry pathCount is the end of the last path, which is also the first slot of the
     * level list at spriteTable[61].
     */
    public static int pathBase;
    public static int pathCount;
    /**
     * Phase that case 5 switches to once phaseTimer drops below zero.
     */
    public static short timeoutState;
    /**
     * Rank from 0 to 5 computed for the last finished round.
     */
    public static short grade;
    /**
     * Root sprite returned by createRoot; case 2 stores flipMode in its slot 5.
     */
    public static short screenIndex;
    /**
     * spriteTable index of the first object record of the current round; objects run from here to
     * spriteTable[53] in 13-slot steps.
     */
    public static short objectStart;
    /**
     * Number of links to flag each round: level + 2, or 2 in running mode.
     */
    public static int bitCount;
    /**
     * Number of records the level plays, which is also the number of pick bytes after the header.
     */
    public static short itemCount;
    /**
     * Chosen at random each round and copied into the root sprite's slot 5 when the board is
     * revealed.
     */
    public static byte flipMode;
 
    public static void addTicks(int ticks) {
        tickTotal += ticks;
    }


    /**
     * Arms phase 5, which counts duration down by the frame delta and then jumps to the timeout
     * phase.
     */
    public static void setTimedState(int duration, int timeout) {
        phaseTimer = duration;
        timeoutState = (short) timeout;
        phase = 5;
    }


    /**
     * Returns the first of six thresholds (record bytes times 1000) that value does not exceed, or
     * 5 if it exceeds them all; for example, with thresholds 20 and 30 and a value of 25000, index
     * 0 fails and index 1 is returned.
     */
    public static short rankFor(int value) {
        short index = 0;
        while (index < 6) {
            if (value <= byteBuffer[levelDataPos + index] * 1000) {
                return index;
            }
            index++;
        }
        return (short) (index - 1);
    }

    /**
     * Threshold byte i of the current record times 10; beginRound passes the six of them to
     * initLayout.
     */
    public static int getScaledValue(int i) {
        return byteBuffer[levelDataPos + i] * 10;
    }



    /**
     * Reads the level file in order and copies variable-length blocks into byteBuffer from offset
     * 0, storing each block's start in spriteTable from slot 62 on; each list is followed by an
     * end offset, so block k spans entries k to k+1.
     */
    public static void loadLevel() throws IOException {
        // The leading short is read and discarded.
        SpriteHelper.readShort();


        cursor = 62;
        // Slot 59 points at the object-list offsets, reached in beginRound through record byte 2.
        spriteTable[59] = cursor;
        int i = SpriteHelper.readUnsignedByte();
        short p = 0;
        for (int j = 0; j < i; ++j) {
            spriteTable[cursor++] = p;
            p = SpriteHelper.readBytes(byteBuffer, p, SpriteHelper.readUnsignedByte());
        }
        spriteTable[cursor++] = p;


        // Slot 60 points at the link-list offsets, reached through record byte 3.
        spriteTable[60] = cursor;
        i = SpriteHelper.readUnsignedByte();

        for (int j = 0; j < i; ++j) {
            spriteTable[cursor++] = p;
            p = SpriteHelper.readBytes(byteBuffer, p, SpriteHelper.readUnsignedByte());
        }
        spriteTable[cursor++] = p;


        pathBase = cursor;
        pathCount = SpriteHelper.readUnsignedByte();
        for (i = 0; i < pathCount; ++i) {
            spriteTable[cursor++] = p;
            // A path holds a counted number of 10-byte records, so its length byte is multiplied
            // by 10; no end offset is written here because the next list's first entry serves as
            // one.
            p = SpriteHelper.readBytes(byteBuffer, p, SpriteHelper.readUnsignedByte() * 10);
        }
        // Slot 61 marks the per-level entries; the entry for level n is at spriteTable[61] + n.
        spriteTable[61] = cursor;


        short count = (short) SpriteHelper.readUnsignedByte();
        // Stores the level count in save byte 178 for the current mode.
        SaveData.writeByte(mode, 178, count);

        for (int j = 0; j < count; ++j) {
            spriteTable[cursor++] = p;
            // Each level entry is 4 bytes, one per path, giving how many records to pick from that
            // path.
            p = SpriteHelper.readBytes(byteBuffer, p, 4);
        }
        spriteTable[cursor++] = p;

        // Slot 45 is the first free byteBuffer offset and slot 46 the first free spriteTable slot;
        // startLevel and beginRound allocate from these.
        spriteTable[45] = p;

        spriteTable[46] = cursor;
    }



    /**
     * Writes at the free byteBuffer offset a count byte followed by itemCount record indices, then
     * builds the first round.
     */
    public static void startLevel(int level) {

        bitCount = level + 2;
        SpriteList.level = (byte) level;
        mode = 2;


        short position = spriteTable[45];
        int baseIndex = spriteTable[61] + level;

        short rangeStart = spriteTable[baseIndex];
        short rangeEnd = spriteTable[baseIndex + 1];
        // Width of the level's entry, 4 bytes as written by loadLevel; this also bounds the path
        // loop below.
        int count = rangeEnd - rangeStart;

        itemCount = 0;
        // itemCount is the sum of the per-path pick counts; for example, an entry of 2,1,1,0 gives
        // 4 rounds.
        for (int j = 0; j < count; ++j) {
            itemCount += byteBuffer[spriteTable[baseIndex] + j];
        }
        spriteTable[58] = position;


        // Running mode is on while save byte 176 is zero; leaving through the exit key in
        // updateState writes 1 there. State 4 forces running mode on and state 2 forces it off.
        running = SaveData.readUnsignedByte(mode, 176) == 0;
        if (state == 4)
            running = true;
        else if (state == 2)
            running = false;


        if (GameMain.cheatEnabled) {
            running = false;


            if (GameMain.cheatCode != 0) {
                itemCount = 1;
            }
        }

        if (running) {
            itemCount = 1;
        }
        // The header holds itemCount + 1 because beginRound decrements it before reading, so the
        // first call sees itemCount and the call after the last record sees zero and stops.
        byteBuffer[position++] = (byte) (itemCount + 1);


        lessonPenalty = 0;
        totalTime = 0;
        for (int j = 0; j < 6; ++j) {
            spriteTable[47 + j] = 0;
        }


        int entryBase = 0;
        // Picks are written downward from position + itemCount, so the first pick lands at header
        // + itemCount, the slot the first beginRound reads.
        short writePos = (short) (position + itemCount);


        // Reserves the pick bytes by moving the free offset past them.
        spriteTable[45] = writePos;


        short dataBase = spriteTable[pathBase];

        if (GameMain.cheatEnabled && GameMain.cheatCode > 0) {

            // Turns the level number into a global record index: the byte distance from the first
            // path to path number level, divided by 10; for example, level 2 with paths of 5 and 3
            // records starts at index 8.
            int firstEntry = baseIndex - spriteTable[61];
            if (firstEntry > 0)
                firstEntry = (spriteTable[pathBase + firstEntry] - spriteTable[pathBase]) / 10;
            else
                firstEntry = 0;

            for (int k = 0; k < itemCount; ++k) {
                byteBuffer[--writePos] = (byte) (firstEntry + k);

                for (int j = 0; j < 6; ++j) {
                    // Bytes 4 to 9 of each picked record, times 10, are added into the six totals
                    // at slots 47 to 52.
                    spriteTable[47 + j] += byteBuffer[dataBase + byteBuffer[writePos] * 10 + 4 + j] * 10;
                }
            }
        } else if (running) {

            // Running mode plays only record 0.
            byteBuffer[--writePos] = 0;
        } else {


            int path = 0;

            // Picks come from the seeded generator, and the default generator is restored after
            // the loop.
            SpriteHelper.useSeededRandom();

            short pathStart;
            short pathEnd;

            while (path < count) {
                pathStart = spriteTable[pathBase + path];
                pathEnd = spriteTable[pathBase + path + 1];

                // Records in this path; pool indices are local to the path and are offset by
                // entryBase to make them global.
                int pathSize = (pathEnd - pathStart) / 10;

                SpriteHelper.resetPool(pathSize);

                // keep the picks of the previous path out of this one
                for (int k = 0; k < lastRun; ++k) {
                    // Subtracting entryBase maps a stored global index into this path's local
                    // range; indices that land outside it are ignored.
                    int j = previousRuns[k] - entryBase;
                    if (j > 0 && j < pathSize) {
						SpriteHelper.markUsed(j);
                    }
                }

                // How many records to draw from this path, read from the level entry's byte for
                // the path.
                lastRun = byteBuffer[spriteTable[baseIndex] + path];
                int pick = 0;

                while (pick < lastRun) {
                    byteBuffer[--writePos] = (byte) (SpriteHelper.nextFreeIndex() + entryBase);
                    previousRuns[pick] = byteBuffer[writePos];
                    for (int j = 0; j < 6; ++j) {
                        spriteTable[47 + j] += byteBuffer[dataBase + byteBuffer[writePos] * 10 + 4 + j] * 10;
                    }
                    ++pick;
                }

                ++path;
                // entryBase advances by this path's size, so the next path's indices continue from
                // here.
                entryBase += pathSize;
            }

            SpriteHelper.useDefaultRandom();
        }

        // The menu sprite is shown unless running, and phase 4 waits on it before phase 0 arms the
        // round timer.
        beginRound();
        if (!running) {
            showSprite(menuId);
        }

        phase = 4;

        if (running) {
            ScriptRunner.seekSection(5);
        }

        EffectPool.resetSlots();

        EffectPool.clearPool();
    }



    /**
     * Takes the next picked record and returns false, building nothing, when none remain;
     * otherwise it draws the record's backdrop into screenGraphics and rebuilds the round's
     * sprites from the first free spriteTable slot.
     */
    public static boolean beginRound() {
        roundPenalty = 0;
        roundTime = 0;


        // Rewinding to the slot left by loadLevel reuses the previous round's sprite slots.
        cursor = spriteTable[46];
        spriteCount = 0;


        short headerIndex = spriteTable[58];
        // Each call writes back the decremented count, which is also the index of the pick used
        // for this round.
        byte entryIndex = (byte) (byteBuffer[headerIndex] - 1);
        byteBuffer[headerIndex] = entryIndex;
        if (entryIndex == 0) {
            return false;
        }
        // The index is read unsigned and scaled by the 10-byte record size; record byte 0 is the
        // time in seconds, byte 1 the backdrop image offset, byte 2 the object list, byte 3 the
        // link list, and bytes 4 to 9 the thresholds.
        roundRecord = spriteTable[pathBase] + (byteBuffer[headerIndex + entryIndex] & 255) * 10;
        levelDataPos = roundRecord + 4;


        SpriteHelper.graphics = screenGraphics;
        SpriteHelper.graphics.setColor(0);
        // Clears the 176 by 208 screen; both pictures are drawn centred on 88,104, where anchor 3
        // is HCENTER | VCENTER.
        SpriteHelper.graphics.fillRect(0, 0, 176, 208);
        SpriteData.drawSequenceAt(11, 0, 88, 104);
        ImageCache.unloadImage(11);
        int imageId = 17 + byteBuffer[roundRecord + 1];
        Image image = ImageCache.getImage(imageId);
        SpriteHelper.graphics.drawImage(image, 88, 104, 3);
        ImageCache.unloadImage(imageId);
        SpriteHelper.graphics = null;

        screenIndex = SpriteList.createRoot();


        // Object list for this record, as byte pairs passed to createSprite.
        int lookupBase = spriteTable[59] + byteBuffer[roundRecord + 2];

        short lookupEnd = spriteTable[lookupBase + 1];



        objectStart = cursor;
        int j = spriteTable[lookupBase];
        while (j < lookupEnd) {
            PanelSprite.createSprite(byteBuffer[j], byteBuffer[j + 1]);
            j += 2;
        }
        // Slot 53 ends the objects and starts the link records that updateState walks in 8-slot
        // steps.
        spriteTable[53] = cursor;


        int tableBase = spriteTable[60] + byteBuffer[roundRecord + 3];

        short tableEnd = spriteTable[tableBase + 1];

        SpriteHelper.useSeededRandom();

        flipMode = (byte) (1 + SpriteHelper.nextRandomIndex(3));

        SpriteHelper.fillBytes(flagBits, (byte) 0);



        // Running mode flags the first two links (bits 0 and 1); otherwise bitCount indices are
        // drawn from a pool the size of the link list.
        if (running) {
            flagBits[0] = 3;
            bitCount = 2;
        } else {
            int poolSize = tableEnd - spriteTable[tableBase];
            // Each link is a 2-byte pair, so half the byte length is the link count.
            poolSize >>= 1;

            SpriteHelper.resetPool(poolSize);

            for (int i = 0; i < bitCount; ++i) {
                int k = SpriteHelper.nextFreeIndex();
                // Sets bit k & 7 of byte k >> 3; for example, k = 10 sets bit 2 of byte 1.
                flagBits[k >> 3] = (byte) (flagBits[k >> 3] | (1 << (k & 7)));
            }
        }


        int flagIndex = 0;
        j = spriteTable[tableBase];
        while (j < tableEnd) {
            // flagIndex counts links in list order, so it matches the pool index drawn above.
            if ((flagBits[flagIndex >> 3] & (1 << (flagIndex & 7))) != 0) {
                EdgeRenderer.linkNodes(objectStart, byteBuffer[j], byteBuffer[j + 1], false);
            } else {
                EdgeRenderer.linkNodes(objectStart, byteBuffer[j], byteBuffer[j + 1], true);
            }
            j += 2;
            ++flagIndex;
        }

        SpriteHelper.useDefaultRandom();


        // Slot 54 takes the value from createLinks; updateState uses it as the end of the link
        // records and as the sprite to show and hide.
        spriteTable[54] = LinkSprite.createLinks(objectStart);


		pending = DungeonLogic.createRecord();


        SpriteList.initLayout(getScaledValue(0), getScaledValue(1), getScaledValue(2), getScaledValue(3), getScaledValue(4), getScaledValue(5), 53);


        CursorSelect.createGroupSprite(1);
        if (running) {
            ScriptRunner.initialize();
        }

        cursor = spriteTable[46];
        disableUpdates(introId);
        hideSprite(spriteTable[54]);
        // Phase 0 arms the round timer from record byte 0 on the next update.
        phase = 0;
        resetScreenClip();
        return true;
    }


    /**
     * In cheat mode, also prints the current round's record index, read through the header count
     * that beginRound left pointing at it.
     */
    public static void render() {
        SpriteList.drawClipped();
        SpriteList.restoreClip();

        if (running && ScriptRunner.sectionRunning) {
            ScriptRunner.drawPendingKey();
        }


        if (GameMain.cheatEnabled) {
            SpriteHelper.graphics.setColor(255, 0, 0);
            short headerPos = spriteTable[58];
            byte value = byteBuffer[headerPos + byteBuffer[headerPos]];
            SpriteHelper.graphics.drawString(new StringBuffer().append("Game:").append(value).toString(), 116, 10, 0);
        }
    }

    // sets the direction flags toward the given entry; true once it is within reach
    public static boolean computeDirection(int slot) {
        short spriteStart = spriteTable[53];
        short spriteEnd = spriteTable[54];



        short index = 0;
        // Walks 13-slot records from the start stored in slot 13 of the record at spriteTable[54],
        // stopping at the slot-th one or at spriteStart.
        short entry = spriteTable[spriteEnd + 13];
        for (; entry < spriteStart; entry += 13) {
            if (index == slot) {
                break;
            }
            ++index;
        }
        short entryX = spriteTable[entry + 8];
        short entryY = spriteTable[entry + 9];
        short originX = spriteTable[spriteEnd + 8];
        short originY = spriteTable[spriteEnd + 9];

        Flags.enabledFlags = 0;
        int distSq = (entryY - originY) * (entryY - originY) + (entryX - originX) * (entryX - originX);
        // 169 is 13 squared, so anything closer than 13 units returns true; otherwise each axis
        // sets a flag only if its offset exceeds 9; for example, dx 20 and dy 5 give a distSq of
        // 425 and set only flag 2048.
        if (distSq >= 169) {
            if (entryX - originX < -9) {
                Flags.enabledFlags |= 8192;
            } else if (entryX - originX > 9) {
                Flags.enabledFlags |= 2048;
            }
            if (entryY - originY < -9) {
                Flags.enabledFlags |= 1024;
            } else if (entryY - originY > 9) {
                Flags.enabledFlags |= 4096;
            }
            return false;
        }
        return true;
    }

    /**
     * Runs once per frame: exit key, then the current phase, then updateSprites, which the exit
     * path and phase 6 skip by returning.
     */
    public static void updateState() {
        // On exit, running mode is cleared and save byte 176 is set to 1, so later startLevel
        // calls stay out of running mode unless state 4 forces it.
        if (Flags.hasActiveFlag(65536)  && DungeonLogic.currentRightKey() == 79) {

            if (running) {
                running = false;
                SaveData.writeByte(mode, 176, 1);
            }

            GameMain.popState();
            Flags.activeFlags = 0;
            return;
        }


        if (GameMain.cheatEnabled && Flags.hasActiveFlag(262144)) {
            phase = 12;
            Flags.activeFlags = 0;
        }


        switch (phase) {
            case 0:
                // Record byte 0 is in seconds; phase 5 waits that long and then moves to phase 2.
                phaseTimer = (byteBuffer[roundRecord + 0] & 255) * 1000;
                setTimedState(phaseTimer, 2);
                break;
            case 1:
                // Phase 1 waits until every link record has a nonzero slot 5, then moves to phase
                // 12 to grade.
                int allDone = 1;
                short end = spriteTable[54];
                int j = spriteTable[53];
                while (j < end) {
                    if (spriteTable[j + 5] == 0) {
                        allDone = 0;
                        break;
                    }
                    j += 8;
                }
                if (allDone != 0) {
                    phase = 12;
                }
                break;
            case 2:
                end = spriteTable[53];
                j = objectStart;
                while (j < end) {
                    PanelSprite.flipSprite(j);
                    j += 13;
                }
                end = spriteTable[54];
                j = spriteTable[53];
                while (j < end) {
                    SpriteList.expandBounds(j);

                    // A link in state 2 is reset to 0; in any other state, both of its end objects
                    // (slots 6 and 7) get 3 in slot 10 and a sprite state change.
                    if (spriteTable[j + 5] == 2) {
                        spriteTable[j + 5] = 0;
                    } else {
                        spriteTable[spriteTable[j + 6] + 10] = 3;
                        spriteTable[spriteTable[j + 7] + 10] = 3;
                        SpriteHelper.setSpriteState(2, spriteTable[j + 6], 0, 4);
                        SpriteHelper.setSpriteState(2, spriteTable[j + 7], 0, 4);
                    }
                    EdgeRenderer.renderEdge(j);
                    j += 8;
                }
                LinkSprite.refreshLinks(spriteTable[54]);
                showSprite(spriteTable[54]);
                enableUpdates(introId);



                spriteTable[screenIndex + 5] = flipMode;

                resetScreenClip();
                phase = 1;
                break;
            case 4:
                // The menu waits for a confirm flag; running mode skips the wait.
                if (Flags.hasActiveFlag(49184) || running) {
                    phase = 0;
                    hideSprite(menuId);
                    Flags.activeFlags = 0;
                }
                break;
            case 5:
                // timedelay
                phaseTimer -= GameMain.frameDelta;
                if (phaseTimer < 0) {
                    phase = timeoutState;
                }
                break;
            case 6:
                GameMain.popState();
                return;
            case 7:
                if (Flags.hasActiveFlag(49184)) {

                    // A result of 1 ends the level, with phase 6 popping the state next frame; a
                    // result of 2 restarts it through startLevel.
                    int result = DungeonLogic.tryAdvance(hudId);
                    if (result == 1) {
                        if (state == 3) {
                            showSprite(exitId);
                        }
                        phase = 6;
                    } else if (result == 2) {
                        startLevel(level);
                    }

                    Flags.activeFlags = 0;
                }

                if (Flags.hasActiveFlag(65536)) {
                    DungeonLogic.checkCollision(hudId);
                    Flags.activeFlags = 0;
                }
                break;

            case 8:
                // The result panel gets the total time less the penalty, and the penalty itself.
                DungeonLogic.setValues(hudId, totalTime - lessonPenalty, lessonPenalty);
                hideSprite(messageId);
                showSprite(hudId);
                expandBounds(hudId);
                phase = 7;
                break;
            case 9:
                if (SpriteLogic.isExpired(messageId)) {


                    short headerPos = spriteTable[58];
                    // The header now holds the picks left including this round, so i counts the
                    // rounds still to play. When i is 0, the result panel follows. When i equals
                    // half of itemCount (never in running mode), the stage screen is shown once.
                    // Any other value moves on after 1000 ms. For example, with itemCount 6 the
                    // stage screen follows the third round, when i is 3.
                    int i = byteBuffer[headerPos] - 1;
                    short stageScore;
                    if (i == 0) {
                        setTimedState(1000, 8);
                    } else if (i == itemCount >> 1 && !running) {
                        stageScore = (short) (SaveData.gradeTotal / (i + 1));


                        Flags.activeFlags = 0;
                        phaseTimer = 1800;
                        phase = 10;
                        hideSprite(messageId);

                        SpriteList.showStage(rootId, stageScore);
                    } else {
                        setTimedState(1000, 11);
                    }
                }
                break;
            case 10:
                phaseTimer -= GameMain.frameDelta;

                // The stage screen lasts 1800 ms or until flag 16384 is set.
                if (phaseTimer < 0 || Flags.hasActiveFlag(16384)) {

                    beginRound();
                }
                break;
            case 11:
                beginRound();
                break;
            case 12:

                end = spriteTable[54];
                j = spriteTable[53];
                while (j < end) {
                    // Every link gets bit 0x4000 in slot 4 and state 1 before grading; the cheat
                    // key jumps straight here.
                    spriteTable[j + 4] |= 0x4000;
                    spriteTable[j + 5] = 1;
                    j += 8;
                }

                hideSprite(spriteTable[54]);

                // The grade comes from round time plus penalty, checked against the record's
                // thresholds.
                grade = rankFor(roundTime + roundPenalty);
                if (!running) {
                    // Scores are saved only outside running mode.
                    SaveData.recordScore(grade);
                }

                DungeonLogic.adjustWithinLimit(introId, 0);

                SpriteList.showGrade(grade);


                SpriteList.resetScreenClip();
                DungeonLogic.setRightKey(pending, -32768);
                DungeonLogic.setLeftKey(pending, -32768);
                phase = 9;

                SpriteList.playGradeSound(grade);
                break;
        }


        SpriteList.updateSprites();
    }

}
