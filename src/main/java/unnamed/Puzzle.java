package unnamed;

import java.io.IOException;

public final class Puzzle extends SpriteList {
    public static int score2;
    public static short totalLength;
    public static byte solvedFlag;
    public static short entryCount;
    public static short commandStart;
    public static short currentLevel;
    public static short levelDataStart;
    public static short segmentCount;
    public static short recordBase;
    public static short segmentTable;
    public static short offsetTable;
    public static short frameTable;
    public static short cursorSprite;
    public static short backSprite;
    public static short listSprite;
    public static short itemTable;
    public static short slotTable;
    public static short optionSprite;
    public static short iconTable;
    public static short actionSprite;
    public static short selectedIndex;
    public static short itemCount;
    public static short targetIndex;
    public static short reward;
    public static short doneMask;
    public static short activeSlot;
    public static short pendingSound;

    public static void addTicks(final int ticks) {
        Puzzle.score2 += ticks;
    }

    public static void loadLevel() throws IOException {
        Util.readShort();
        SpriteList.heapTop = 53;
        Puzzle.recordBase = (Puzzle.levelDataStart = Util.readBytes(SpriteList.bytes, (short)0, Util.readUnsignedByte()));
        Puzzle.totalLength = 0;
        Puzzle.segmentCount = (short)Util.readUnsignedByte();
        short position = Util.readBytes(SpriteList.bytes, Puzzle.levelDataStart, Puzzle.segmentCount * 6);
        Puzzle.recordBase = position;
        Puzzle.totalLength = 0;
        Puzzle.segmentTable = SpriteList.heapTop;
        int i = 0;
        while (i < Puzzle.segmentCount) {
            SpriteList.shorts[SpriteList.heapTop++] = position;
            final short recordCount = (short)Util.readUnsignedByte();
            Puzzle.totalLength += recordCount;
            position = Util.readBytes(SpriteList.bytes, position, recordCount * 5);
            ++i;
        }
        SpriteList.shorts[SpriteList.heapTop++] = position;
        final short offsetTable = SpriteList.heapTop;
        Puzzle.offsetTable = offsetTable;
        final short offsetCount = (short)Util.readUnsignedByte();
        SaveData.writeByte(SpriteList.recordId, 178, offsetCount);
        for (int k = 0; k < offsetCount; ++k) {
            SpriteList.shorts[SpriteList.heapTop++] = position;
            position = Util.readBytes(SpriteList.bytes, position, Util.readUnsignedByte());
        }
        SpriteList.shorts[SpriteList.heapTop++] = position;
        // slot 45 keeps the end of the loaded data, slot 46 the heap top after loading
        SpriteList.shorts[45] = position;
        SpriteList.shorts[46] = SpriteList.heapTop;
    }

    public static boolean playRound(final int n) {
        SpriteList.roundIndex = (byte)n;
        SpriteList.recordId = 5;
        final short start = SpriteList.shorts[Puzzle.offsetTable + n];
        int remaining = SpriteList.shorts[Puzzle.offsetTable + n + 1] - start;
        short value = SpriteList.shorts[45];
        SpriteList.resultSecond = 0;
        SpriteList.resultExtra = 0;
        SpriteList.resultFirst = 0;
        int slot = 0;
        while (slot < 6) {
            SpriteList.shorts[47 + slot] = 0;
            ++slot;
        }
        SpriteList.demoMode = (SaveData.readUnsignedByte(SpriteList.recordId, 176) == 0);
        if (SpriteList.gameMode == 4) {
            SpriteList.demoMode = true;
        }
        else if (SpriteList.gameMode == 2) {
            SpriteList.demoMode = false;
        }
        Puzzle.commandStart = value;
        Puzzle.entryCount = 0;
        int segment = 0;
        while (remaining > 0) {
            final byte count = SpriteList.bytes[start + segment];
            final short segmentStart = SpriteList.shorts[Puzzle.segmentTable + segment];
            int segmentSize = (SpriteList.shorts[Puzzle.segmentTable + segment + 1] - segmentStart) / 5;
            final int firstRecord = (segmentStart - Puzzle.recordBase) / 5;
            Puzzle.entryCount += (short)count;
            Util.useSeededRandom();
            int picked = 0;
            Util.resetPool(segmentSize);
            while (picked < count) {
                final byte[] b = SpriteList.bytes;
                final short target = value++;
                int recordIndex;
                if (SpriteList.demoMode) {
                    recordIndex = firstRecord;
                }
                else {
                    recordIndex = Util.nextFreeIndex();
                    recordIndex += firstRecord;
                }
                b[target] = (byte)recordIndex;
                ++picked;
            }
            final int frameStart = Puzzle.levelDataStart + segment * 6;
            for (int index = 0; index < 6; ++index) {
                final short[] shorts = SpriteList.shorts;
                shorts[47 + index] += (short)(count * (SpriteList.bytes[frameStart + index] & 0xFF));
            }
            Util.useDefaultRandom();
            --remaining;
            ++segment;
        }
        Puzzle.currentLevel = -1;
        final boolean loadNextLevel = Puzzle.loadNextLevel();
        if (loadNextLevel) {
            SpriteList.raise(SpriteList.scorePanel);
            if (!SpriteList.demoMode) {
                SpriteList.show(SpriteList.introPanel);
            }
            SpriteList.state = 0;
            SpriteList.hide(Puzzle.listSprite);
            int item = Puzzle.itemTable;
            for (int k = 0; k < Puzzle.itemCount; ++k, item += 14) {
                SpriteList.hide(item);
            }
            int slotEntry = Puzzle.slotTable;
            for (int l = 0; l < Puzzle.itemCount; ++l, slotEntry += 24) {
                SpriteList.hide(slotEntry);
            }
            final int selectedSlot = Puzzle.slotTable + ((Puzzle.selectedIndex << 1) + 1) * 12;
            SpriteList.hide(selectedSlot);
            if (SpriteList.demoMode) {
                Demo.seekSection(2);
            }
        }
        SlotPool.resetSlots();
        SlotPool.clearPool();
        return loadNextLevel;
    }

    private static boolean loadNextLevel() {
        SpriteList.heapTop = SpriteList.shorts[46];
        SpriteList.activeCount = 0;
        if (++Puzzle.currentLevel == Puzzle.entryCount) {
            return false;
        }
        final int record = Puzzle.recordBase + SpriteList.bytes[Puzzle.commandStart + Puzzle.currentLevel] * 5;
        Puzzle.selectedIndex = 0;
        Puzzle.itemCount = (short)SpriteList.bytes[record + 2];
        Puzzle.targetIndex = (short)(SpriteList.bytes[record + 3] - 1);
        Puzzle.reward = (short)(SpriteList.bytes[record + 4] * 100);
        SpriteList.points = 0;
        SpriteList.bonusPoints = 0;
        Puzzle.doneMask = 0;
        // find the segment the record belongs to
        int segment = 0;
        while (record >= SpriteList.shorts[Puzzle.segmentTable + segment + 1]) {
            ++segment;
        }
        Puzzle.frameTable = SpriteList.heapTop;
        for (int m = Puzzle.levelDataStart + segment * 6, i = 0; i < 6; ++i, ++m) {
            SpriteList.shorts[SpriteList.heapTop++] = (short)(SpriteList.bytes[m] & 0xFF);
        }
        final short savedTop = SpriteList.heapTop;
        SpriteList.resetSprites();
        clearScreen2();
        SpriteFactory.placeSpriteFull(5, 2, 0, true, 18, 164);
        setupItems(record);
        Puzzle.cursorSprite = (short)SpriteList.raise(SpriteFactory.placeSpriteFull(5, 0, 0, true, 138, 192));
        Puzzle.optionSprite = SpriteList.hide(SpriteFactory.placeSpriteFull(5, 3, 0, false, 0, 0));
        SpriteList.hintPanel = Panels.drawAtOffset(Panels.createRecord(), 80);
        Puzzle.backSprite = Panels.createDefault();
        Puzzle.actionSprite = SpriteList.hide(Panels.createWith(102, 0, 77, 76));
        SpriteList.setupMeter(getFrameValue(0), getFrameValue(1), getFrameValue(2), getFrameValue(3), getFrameValue(4), getFrameValue(5), 56);
        SpriteList.raise(SpriteList.scorePanel);
        if (SpriteList.demoMode) {
            Demo.initialize();
        }
        SpriteList.heapTop = savedTop;
        SpriteList.hide(Puzzle.backSprite);
        SpriteList.show(Puzzle.slotTable + ((Puzzle.selectedIndex << 1) + 1) * 12);
        SpriteList.state = 11;
        Puzzle.solvedFlag = 1;
        SpriteList.finishSetup();
        return true;
    }

    private static boolean hasMoreLevels() {
        return Puzzle.currentLevel + 1 < Puzzle.entryCount;
    }

    private static void clearScreen2() {
        Util.graphics = SpriteList.bufferGraphics;
        Util.graphics.setColor(0);
        Util.graphics.fillRect(0, 0, 176, 208);
        Animations.drawSequenceAt(0, 6, 88, 104);
        Util.graphics = null;
    }

    private static void setupItems(final int record) {
        final int textId = (SpriteList.bytes[record] & 0xFF) | (SpriteList.bytes[record + 1] & 0xFF) << 8;
        final short listSprite = (short)TextBoxes.initSprite(28, 14, 140, 208, 0, 12, 1, textId);
        Puzzle.listSprite = listSprite;
        int top = SpriteList.shorts[listSprite + 3] + 6;
        SpriteFactory.placeSprite(5, -32768, 43, 98, top);
        top += 0;
        Util.useSeededRandom();
        Puzzle.itemTable = SpriteList.heapTop;
        final byte itemTotal = SpriteList.bytes[record + 2];
        Util.resetPool(itemTotal);
        Util.resetPool(itemTotal);
        short index = 0;
        int found = 0;
        int nextFreeIndex;
        // items are shown in shuffled order; the target index follows its item
        while (index < itemTotal) {
            nextFreeIndex = Util.nextFreeIndex();
            if (SpriteList.demoMode) {
                nextFreeIndex = index;
            }
            if (nextFreeIndex == Puzzle.targetIndex && found == 0) {
                found = 1;
                Puzzle.targetIndex = index;
            }
            final int initSprite = TextBoxes.initSprite(36, top, 132, 208, 0, 12, 4, textId + 1 + nextFreeIndex);
            top = SpriteList.shorts[initSprite + 3] + 0;
            ++index;
        }
        Puzzle.slotTable = SpriteList.heapTop;
        for (short slot = 0; slot < itemTotal; ++slot) {
            final int entry = Puzzle.itemTable + 14 * slot;
            final short entryTop = SpriteList.shorts[entry + 7];
            final int slotY = entryTop + 7;
            SpriteFactory.placeSprite(5, -32768, 41, 30, slotY);
            SpriteList.hide(SpriteFactory.placeSprite(5, -32768, 42, 30, slotY));
        }
        TextLayout.setMode(0);
        Puzzle.iconTable = SpriteList.heapTop;
        for (short icon = 0; icon < itemTotal; ++icon) {
            final int entry = Puzzle.itemTable + 14 * icon;
            final int middle = SpriteList.shorts[entry + 1] + (SpriteList.shorts[entry + 3] - SpriteList.shorts[entry + 1] >> 1);
            int nType;
            int iconY;
            if (SpriteList.shorts[entry + 3] - SpriteList.shorts[entry + 1] > 12) {
                nType = 6;
                iconY = SpriteList.shorts[entry + 1] + 6;
            }
            else if (SpriteList.shorts[entry + 2] - SpriteList.shorts[entry + 0] > 85) {
                nType = 5;
                iconY = middle;
            }
            else {
                nType = 4;
                iconY = middle;
            }
            SpriteList.hide(SpriteFactory.placeSpriteFull(5, nType, 0, false, 36, iconY));
        }
        Util.useDefaultRandom();
    }

    public static void refresh() {
        SpriteList.drawBackground();
        SpriteList.drawSprites();
        if (SpriteList.demoMode && Demo.running) {
            Demo.drawPendingKey();
        }
    }

    public static void update() {
        if (Input.hasActiveFlag(65536) && Panels.findFirstValue() == 79) {
            if (SpriteList.demoMode) {
                SpriteList.demoMode = false;
                SaveData.writeByte(SpriteList.recordId, 176, 1);
            }
            Game.popState();
            Input.pressedKeys = 0;
            return;
        }
        switch (SpriteList.state) {
            case 0: {
                if (Input.hasActiveFlag(49184) || SpriteList.demoMode) {
                    SpriteList.state = 1;
                    SpriteList.hide(SpriteList.introPanel);
                    SpriteList.timer = 2500;
                    SpriteList.show(Puzzle.backSprite);
                    Input.pressedKeys = 0;
                    break;
                }
                break;
            }
            case 1: {
                SpriteList.timer -= Game.frameDelta;
                if (SpriteList.timer < 0) {
                    SpriteList.resume(SpriteList.scorePanel);
                    SpriteList.hide(Puzzle.backSprite);
                    SpriteList.state = 2;
                    Panels.drawAtOffset(SpriteList.hintPanel, 80);
                    SpriteList.show(Puzzle.listSprite);
                    int item = Puzzle.itemTable;
                    for (int k = 0; k < Puzzle.itemCount; ++k, item += 14) {
                        SpriteList.show(item);
                    }
                    int slotEntry = Puzzle.slotTable;
                    for (int l = 0; l < Puzzle.itemCount; ++l, slotEntry += 24) {
                        SpriteList.show(slotEntry);
                    }
                    SpriteList.show(Puzzle.slotTable + ((Puzzle.selectedIndex << 1) + 1) * 12);
                    break;
                }
                break;
            }
            case 2: {
                if (Input.hasActiveFlag(1028)) {
                    Input.pressedKeys = 0;
                    Puzzle.selectedIndex = prevItem();
                    break;
                }
                if (Input.hasActiveFlag(4352)) {
                    Input.pressedKeys = 0;
                    Puzzle.selectedIndex = nextItem();
                    break;
                }
                if (Input.hasActiveFlag(32768) && Puzzle.solvedFlag == 1) {
                    Input.pressedKeys = 0;
                    SpriteList.state = 10;
                    SpriteList.show(Puzzle.actionSprite);
                    SpriteList.rewind(Puzzle.actionSprite);
                    Panels.adjustWithinLimit(SpriteList.scorePanel, 0);
                    break;
                }
                if (Input.hasActiveFlag(16416)) {
                    Input.pressedKeys = 0;
                    if ((Puzzle.doneMask & 1 << Puzzle.selectedIndex) == 0x0) {
                        if (Puzzle.selectedIndex == Puzzle.targetIndex || Game.cheatEnabled) {
                            SpriteList.state = 3;
                            Game.gameView.playSound(8, false);
                            final int slotEntry = Puzzle.slotTable + (Puzzle.selectedIndex << 1) * 12;
                            SpriteFactory.setPosition(Puzzle.optionSprite, SpriteList.shorts[slotEntry + 10], SpriteList.shorts[slotEntry + 11]);
                            SpriteFactory.moveSprite(Puzzle.optionSprite, 5, 3, 0, false);
                            SpriteList.show(Puzzle.optionSprite);
                            Puzzle.pendingSound = rankFor(SpriteList.points + SpriteList.bonusPoints);
                            Panels.adjustWithinLimit(SpriteList.scorePanel, 0);
                        }
                        else {
                            SpriteList.state = 4;
                            Game.gameView.playSound(1, false);
                            SpriteList.show(Puzzle.iconTable + Puzzle.selectedIndex * 12);
                            Puzzle.pendingSound = 5;
                            Panels.adjustWithinLimit(SpriteList.scorePanel, -1);
                        }
                        SpriteList.showRank(Puzzle.pendingSound);
                        SpriteFactory.moveSprite(Puzzle.cursorSprite, 5, 1, 0, true);
                        Panels.drawAtOffset(SpriteList.hintPanel, -32768);
                        Panels.drawAt(SpriteList.hintPanel, -32768);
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
                final int icon = Puzzle.iconTable + Puzzle.selectedIndex * 12;
                // go on once one of the animations ended and the feedback has expired
                if ((SpriteList.shorts[Puzzle.optionSprite + 5] == -32768 || SpriteList.shorts[icon + 5] == -32768) && TextBoxes.isExpired(SpriteList.feedbackSprite)) {
                    SpriteList.rewind(Puzzle.optionSprite);
                    SpriteList.rewind(icon);
                    SpriteList.state = 6;
                    SpriteList.hide(SpriteList.feedbackSprite);
                    SpriteList.rewind(Puzzle.cursorSprite);
                    SpriteFactory.moveSprite(Puzzle.cursorSprite, 5, 0, 0, false);
                    SpriteList.raise(Puzzle.cursorSprite);
                    break;
                }
                break;
            }
            case 5: {
                if (SpriteList.shorts[Puzzle.activeSlot + 5] == -32768) {
                    SpriteList.state = 2;
                    SpriteList.resume(SpriteList.scorePanel);
                    Puzzle.activeSlot = -1;
                    SpriteList.rewind(Puzzle.cursorSprite);
                    SpriteFactory.moveSprite(Puzzle.cursorSprite, 5, 0, 0, false);
                    break;
                }
                break;
            }
            case 6: {
                if (!SpriteList.demoMode) {
                    SaveData.recordScore(Puzzle.pendingSound);
                }
                if (!hasMoreLevels()) {
                    SpriteList.state = 8;
                    Panels.setValues(SpriteList.resultPanel, SpriteList.resultFirst, SpriteList.resultSecond);
                    SpriteList.show(SpriteList.resultPanel);
                    SpriteList.hide(Puzzle.listSprite);
                    int item = Puzzle.itemTable;
                    for (int k = 0; k < Puzzle.itemCount; ++k, item += 14) {
                        SpriteList.hide(item);
                    }
                    int slotEntry = Puzzle.slotTable;
                    for (int l = 0; l < Puzzle.itemCount; ++l, slotEntry += 24) {
                        SpriteList.hide(slotEntry);
                    }
                    int icon = Puzzle.iconTable;
                    for (int l = 0; l < Puzzle.itemCount; ++l, icon += 12) {
                        SpriteList.hide(icon);
                    }
                    SpriteList.hide(SpriteList.scorePanel);
                    break;
                }
                // halfway through, show the average so far
                if (Puzzle.currentLevel == (Puzzle.entryCount >> 1) - 1 && !SpriteList.demoMode) {
                    final short average = (short)(SaveData.sessionPoints / (Puzzle.currentLevel + 1));
                    SpriteList.timer = 1800;
                    SpriteList.state = 7;
                    SpriteList.showAverage(SpriteList.midPanel, average);
                    break;
                }
                loadNextLevel();
                break;
            }
            case 7: {
                SpriteList.timer -= Game.frameDelta;
                if (SpriteList.timer >= 0 && !Input.hasActiveFlag(16384)) {
                    break;
                }
                loadNextLevel();
                break;
            }
            case 8: {
                if (Input.hasActiveFlag(49184)) {
                    final int tryAdvance = Panels.tryAdvance(SpriteList.resultPanel);
                    if (tryAdvance == 1) {
                        if (SpriteList.gameMode == 3) {
                            SpriteList.show(SpriteList.endPanel);
                        }
                        SpriteList.state = 9;
                    }
                    else if (tryAdvance == 2) {
                        playRound(SpriteList.roundIndex);
                    }
                    Input.pressedKeys = 0;
                }
                if (Input.hasActiveFlag(65536)) {
                    Panels.checkCollision(SpriteList.resultPanel);
                    Input.pressedKeys = 0;
                    break;
                }
                break;
            }
            case 9: {
                Game.popState();
                Input.pressedKeys = 0;
                return;
            }
            case 10: {
                if (Input.hasActiveFlag(32768)) {
                    Input.pressedKeys = 0;
                    // remove one random wrong item that is still open
                    Util.resetPool(Puzzle.itemCount);
                    Util.usedMask = Puzzle.doneMask;
                    Util.markUsed(Puzzle.targetIndex);
                    int nextFreeIndex = Util.nextFreeIndex();
                    if (SpriteList.demoMode) {
                        nextFreeIndex = 0;
                    }
                    SpriteList.state = 2;
                    if (nextFreeIndex != -1) {
                        final short doneMask = Puzzle.doneMask;
                        Puzzle.doneMask = (short)(doneMask | 1 << nextFreeIndex);
                        if (nextFreeIndex == Puzzle.selectedIndex) {
                            final short previousIndex = Puzzle.selectedIndex;
                            if ((Puzzle.selectedIndex = prevItem()) == previousIndex) {
                                Puzzle.selectedIndex = nextItem();
                            }
                        }
                        Puzzle.activeSlot = (short)(Puzzle.iconTable + nextFreeIndex * 12);
                        SpriteList.show(Puzzle.activeSlot);
                        Panels.setValue(SpriteList.scorePanel, Puzzle.reward);
                        SpriteList.raise(SpriteList.scorePanel);
                        SpriteList.state = 5;
                        SpriteFactory.moveSprite(Puzzle.cursorSprite, 5, 1, 0, false);
                    }
                    if (Puzzle.doneMask == ((1 << Puzzle.itemCount) - 1 - (1 << Puzzle.targetIndex))) {
                        Panels.drawAtOffset(SpriteList.hintPanel, -32768);
                        Puzzle.solvedFlag = 0;
                    }
                    SpriteList.hide(Puzzle.actionSprite);
                }
                if (Input.hasActiveFlag(65536)) {
                    SpriteList.state = 2;
                    Panels.clearPending(SpriteList.scorePanel);
                    SpriteList.hide(Puzzle.actionSprite);
                    Input.pressedKeys = 0;
                    break;
                }
                break;
            }
            case 11: {
                SpriteList.resume(SpriteList.scorePanel);
                SpriteList.state = 2;
                break;
            }
            default:
                break;
        }
        SpriteList.updateSprites();
    }

    // first of the six thresholds (in hundreds) the points do not exceed, else the last one
    private static short rankFor(final int points) {
        for (int i = 0; i < 6; ++i) {
            if (points <= SpriteList.shorts[Puzzle.frameTable + i] * 100) {
                return (short)i;
            }
        }
        return 5;
    }

    private static short getFrameValue(final int n) {
        return SpriteList.shorts[Puzzle.frameTable + n];
    }

    private static short prevItem() {
        int selectedIndex = Puzzle.selectedIndex;
        do {
            --selectedIndex;
            if (selectedIndex < 0) {
                selectedIndex = Puzzle.itemCount - 1;
            }
            if (selectedIndex == Puzzle.selectedIndex) {
                return Puzzle.selectedIndex;
            }
        } while ((Puzzle.doneMask & 1 << selectedIndex) != 0x0);
        final int oldSlot = Puzzle.slotTable + ((Puzzle.selectedIndex << 1) + 1) * 12;
        SpriteList.rewind(oldSlot);
        SpriteList.hide(oldSlot);
        final int newSlot = Puzzle.slotTable + ((selectedIndex << 1) + 1) * 12;
        SpriteList.rewind(newSlot);
        SpriteList.show(newSlot);
        return (short)selectedIndex;
    }

    private static short nextItem() {
        int selectedIndex = Puzzle.selectedIndex;
        do {
            ++selectedIndex;
            if (selectedIndex >= Puzzle.itemCount) {
                selectedIndex = 0;
            }
            if (selectedIndex == Puzzle.selectedIndex) {
                return Puzzle.selectedIndex;
            }
        } while ((Puzzle.doneMask & 1 << selectedIndex) != 0x0);
        final int oldSlot = Puzzle.slotTable + ((Puzzle.selectedIndex << 1) + 1) * 12;
        SpriteList.rewind(oldSlot);
        SpriteList.hide(oldSlot);
        final int newSlot = Puzzle.slotTable + ((selectedIndex << 1) + 1) * 12;
        SpriteList.rewind(newSlot);
        SpriteList.show(newSlot);
        return (short)selectedIndex;
    }
}
