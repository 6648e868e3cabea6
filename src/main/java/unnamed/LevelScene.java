package unnamed;

import java.io.IOException;

public final class LevelScene extends SpriteList {

    public static short nextState;
    public static int tickCount2;
    public static short selectedLevel;
    public static int cellTypeCount;
    public static int recentCount = -1;
    public static int levelIndex;
    public static int columns;
    public static int rows;
    public static int stateBase;
    public static int pendingCount;

    public static void addTicks(int delta) {
        tickCount2 += delta;
    }

    public static short exitSprite;
    public static int cursorSprite;
    public static int mapBase;

    public static boolean redrawNeeded;
    public static short currentCell;
    public static short[] recentCells = new short[10];
    public static short pathLength;

    private static void loadGrid() {
        cellTypeCount = (byte) HudText.getScratchLength(byteBuffer[score + 1]);
        short gridOffset = spriteTable[62 + byteBuffer[score + 0]];
        columns = byteBuffer[gridOffset + 0];
        rows = byteBuffer[gridOffset + 1];
        levelIndex = byteBuffer[gridOffset + 2];
        spriteTable[53] = cursor;
        byte startRow = 0;
        byte startCol = 0;

        for (byte row = 0; row < rows; ++row) {
            for (byte col = 0; col < columns; ++col) {
                byte cellType;
                placeSprite(cellType = byteBuffer[gridOffset + 3 + row * columns + col], (short) col, (short) row);
                if (cellType == 0) {
                    startRow = row;
                    startCol = col;
                }
            }
        }

        spriteTable[54] = spawnBar((short) startCol, (short) startRow, (short) columns, (short) rows);
        spriteTable[59] = spawnUnit((int) byteBuffer[score + 1], (short) 88, (short) 28);
    }

    public static void loadLevelData() throws IOException {
        Engine.openData();
        short offset = 0;
        cursor = 62;
        int count1 = Engine.readByte();

        int i;
        for (i = 0; i < count1; ++i) {
            spriteTable[cursor++] = offset;
            byte[] data1 = byteBuffer;
            short next1 = (short) (offset + 1);
            data1[offset] = (byte) Engine.readByte();
            byte[] data2 = byteBuffer;
            short next2 = (short) (next1 + 1);
            data2[next1] = (byte) Engine.readByte();
            byte[] data3 = byteBuffer;
            short next3 = (short) (next2 + 1);
            data3[next2] = (byte) Engine.readByte();

            offset = Engine.readBytes(byteBuffer, next3, byteBuffer[next3 - 3] * byteBuffer[next3 - 2]);
        }

        spriteTable[cursor++] = offset;
        stateBase = cursor;
        pendingCount = Engine.readByte();

        int entry;
        for (entry = 0; entry < pendingCount; ++entry) {
            spriteTable[cursor++] = offset;
            offset = Engine.readBytes(byteBuffer, offset, Engine.readByte() * 8);
        }

        spriteTable[cursor++] = offset;
        spriteTable[61] = cursor;
        short count2;
        Settings.store(mode, 178, count2 = (short) Engine.readByte());

        for (entry = 0; entry < count2; ++entry) {
            spriteTable[cursor++] = offset;
            offset = Engine.readBytes(byteBuffer, offset, 4);
        }

        spriteTable[cursor++] = offset;
        spriteTable[45] = offset;
        spriteTable[46] = cursor;
    }

    private static short spawnUnit(int textId, short x, short y) {
        short handle = cursor;
        spriteTable[29] = 14;
        spriteTable[cursor + 4] = -32739;
        spriteTable[cursor + 8] = x;
        spriteTable[cursor + 9] = y;
        spriteTable[cursor + 10] = (short) textId;
        spriteTable[cursor + 11] = (short) HudText.getScratchLength(textId);
        Engine.setAnimation(8, cursor, -32768, 70);
        Engine.positionSprite(spriteTable, cursor, 8, 70, x, y);
        HudText.setMode(0);
        int textWidth = HudText.measureTextId(spriteTable[cursor + 10]);
        spriteTable[cursor + 12] = (short) (spriteTable[cursor + 0] + spriteTable[cursor + 2] - textWidth >> 1);
        spriteTable[cursor + 13] = (short) ((spriteTable[cursor + 1] + spriteTable[cursor + 3] - HudText.lineHeight >> 1) + 2);
        cursor += 14;
        ++spriteCount;
        return handle;
    }

    private static short spawnButton() {
        short handle = cursor;
        spriteTable[30] = 12;
        spriteTable[cursor + 4] = -32738;
        spriteTable[cursor + 8] = (short) costFor();
        spriteTable[cursor + 9] = 164;
        Engine.setAnimation(7, cursor, typeIndex(), 0);
        Engine.positionSprite(spriteTable, cursor, 7, Renderer.frameIndex(7, spriteTable[cursor + 5], spriteTable[cursor + 6]), spriteTable[cursor + 8], spriteTable[cursor + 9]);
        spriteTable[cursor + 10] = 0;
        cursor += 12;
        ++spriteCount;
        return handle;
    }

    private static int drawCounter(int value) {
        HudText.clearText();
        HudText.appendChar(' ');
        HudText.appendInt(value);
        HudText.appendChar('/');
        HudText.appendInt(levelIndex);
        int padding = 0;
        int measuredWidth;
        return measuredWidth = HudText.measureTextId(32767);
    }

    private static short spawnLabel(int textId) {
        short handle = cursor;
        spriteTable[31] = 13;
        spriteTable[cursor + 4] = -32737;
        spriteTable[cursor + 8] = 10;
        spriteTable[cursor + 9] = (short) (208 - (24 + HudText.lineHeight >> 1) + 2);
        spriteTable[cursor + 10] = (short) textId;
        spriteTable[cursor + 11] = 0;
        spriteTable[cursor + 12] = (short) HudText.measureTextId(textId);
        int counterWidth = drawCounter(spriteTable[cursor + 11]);
        Engine.setRect(spriteTable, cursor, spriteTable[cursor + 8], spriteTable[cursor + 9], spriteTable[cursor + 12] + counterWidth, HudText.lineHeight);
        cursor += 13;
        ++spriteCount;
        return handle;
    }

    private static void placeSprite(short type, short col, short row) {
        spriteTable[32] = 14;
        int x = 0 + (176 - columns * 16 >> 1) + col * 16;
        int y = 0 + (208 - rows * 16 >> 1) + 4 + row * 16;
        Engine.positionSprite(spriteTable, cursor, 9, 27, x, y);
        spriteTable[cursor + 4] = -32736;
        spriteTable[cursor + 8] = (short) x;
        spriteTable[cursor + 9] = (short) y;
        if (type == 0) {
            spriteTable[cursor + 12] = 0;
            Engine.setAnimation(9, cursor, -32768, 28);
        } else {
            spriteTable[cursor + 12] = (short) -1;
            Engine.setAnimation(9, cursor, -32768, 27);
        }

        if (type >= 0) {
            spriteTable[cursor + 10] = DataLoader.selectLineSlice((int) byteBuffer[score + 1], (ResourceContext) null).glyphAt(type % cellTypeCount);
            spriteTable[cursor + 11] = type;
        } else if (type != -1) {
            spriteTable[cursor + 10] = DataLoader.selectLineSlice((int) byteBuffer[score + 1], (ResourceContext) null).glyphAt(-(1 + type) % cellTypeCount);
            spriteTable[cursor + 11] = -1;
        } else {
            spriteTable[cursor + 10] = -1;
            spriteTable[cursor + 11] = -1;
        }

        spriteTable[cursor + 13] = 0;
        cursor += 14;
        ++spriteCount;
    }

    private static short spawnBar(short startCol, short startRow, short colSpan, short rowSpan) {
        short handle = cursor;
        spriteTable[33] = 12;
        spriteTable[cursor + 8] = startCol;
        spriteTable[cursor + 9] = startRow;
        int x = 0 + (176 - colSpan * 16 >> 1) + spriteTable[cursor + 8] * 16;
        int y = 0 + (208 - rowSpan * 16 >> 1) + 4 + spriteTable[cursor + 9] * 16;
        Engine.positionSprite(spriteTable, cursor, 9, 27, x, y);
        spriteTable[cursor + 4] = -32735;
        spriteTable[cursor + 11] = 3000;
        spriteTable[cursor + 10] = 1;
        spriteTable[cursor + 12] = 0;
        Engine.setAnimation(9, cursor, 4, 0);
        cursor += 12;
        ++spriteCount;
        return handle;
    }

    private static short findLevelIndex(int targetId) {
        short index = 0;

        while (index < 6) {
            if (targetId <= (byteBuffer[mapBase + index] & 255) * 1000) {
                return index;
            }

            ++index;
        }

        return (short) (index - 1);
    }

    private static int tableValue(int index) {
        return (byteBuffer[mapBase + index] & 255) * 10;
    }

    public static void startLevel(int seed) {
        short start = spriteTable[45];
        level = (byte) seed;
        mode = 3;
        running = Settings.load(mode, 176) == 0;
        if (state == 4) {
            running = true;
        } else if (state == 2) {
            running = false;
        }

        int poolBase = 0;
        int rangeIndex = spriteTable[61] + seed;
        short rangeStart = spriteTable[rangeIndex];
        int count = (spriteTable[rangeIndex + 1]) - rangeStart;

        pathLength = 0;
        for (int i = 0; i < count; i++) {
            pathLength = (short) (pathLength + (byteBuffer[(spriteTable[rangeIndex + 0]) + i]));
        }
        spriteTable[60] = start;
        if (running) {
            pathLength = 2;
        }

        if (GameMain.cheatEnabled) {
            running = false;
            if (GameMain.cheatCode != 0) {
                pathLength = 1;
            }
        }

        byteBuffer[start++] = (byte) (pathLength + 1);
        coinsCollected = livesLeft = 0;

        int stat;
        for (stat = 0; stat < 6; ++stat) {
            spriteTable[47 + stat] = 0;
        }

        short end = (short) (start + pathLength);
        spriteTable[45] = end;
        short mapTable = spriteTable[stateBase];
        if (running) {
            byteBuffer[--end] = 0;
            byteBuffer[--end] = 1;
        } else {
            Engine.beginPicking();
            for (int g = 0; g < count; g++) {
                short gStart = spriteTable[stateBase + g];
                short gEnd = spriteTable[stateBase + (g + 1)];
                int gWeight = (gEnd - gStart) / 8;
                Engine.initPool(gWeight);

                // Exclude the cells picked for the previous section from this section's pool
                for (int i = 0; i < recentCount; i++) {
                    int bit = recentCells[i] - poolBase;
                    if (bit > 0 && bit < gWeight) Engine.removeFromPool(bit);
                }

                recentCount = byteBuffer[spriteTable[rangeIndex] + g];

                for (int i = 0; i < recentCount; i++) {
                    byteBuffer[--end] = (byte) (poolBase + Engine.pickFromPool());
                    recentCells[i] = (short) byteBuffer[end];
                    for (int k = 0; k < 6; k++) {
                        int cost = ((byteBuffer[mapTable + byteBuffer[end] * 8 + 2 + k]) & 0xFF) * 10;
                        spriteTable[47 + k] += (short) cost;
                    }
                }
                poolBase += gWeight;
            }
            Engine.endPicking();
        }

        Engine.graphics = screenGraphics;
        Renderer.drawPanel(0, 5, 88, 104);
        Engine.graphics = null;
        resetLevel();
        if (!running) {
            requestRedraw(menuId);
        }

        stage = 1;
        if (running) ScriptRunner.seekSection(4);

        EffectPool.clear();
        EffectPool.init();
    }

    private static boolean resetLevel() {
        stateCounter = 0;
        progressValue = 0;
        level = level;
        mode = 3;
        cursor = spriteTable[46];
        spriteCount = 0;
        short counterIndex = spriteTable[60];
        byte remaining = --byteBuffer[counterIndex];
        if (remaining == 0) {
            return false;
        } else {
            score = spriteTable[stateBase] + (byteBuffer[counterIndex + remaining] & 255) * 8;
            mapBase = score + 2;
            resetFrameState();
            spriteTable[58] = spawnButton();
            loadGrid();
            ResourceCache.prepare(1);
            pending = Packer.createSlot();
            spriteTable[55] = spawnLabel(71);
            spriteTable[56] = (short) SpriteLogic.initSprite(5, 188, 171, 20, 0, 25, 1, 68);
            cursorSprite = SpriteMover.placeSpriteFull(8, 4, 0, false, 136, 138);
            HudText.clearText();
            HudText.appendTextId(63);
            HudText.appendChar(' ');
            HudText.appendTextId(spriteTable[spriteTable[59] + 10]);
            HudText.appendChar(' ');
            HudText.appendTextId(64);
            exitSprite = Packer.createItem((short) 3, (short) 32767, 0, 78, -32768);
            initLayout(tableValue(0), tableValue(1), tableValue(2), tableValue(3), tableValue(4), tableValue(5), 54);
            if (running) ScriptRunner.drawPendingKey();

            cursor = spriteTable[46];
            clearTrigger(spriteTable[59]);
            clearTrigger(introId);
            deactivateSprite(spriteTable[54]);
            deactivateSprite(spriteTable[55]);
            deactivateSprite(cursorSprite);
            deactivateSprite(spriteTable[56]);
            deactivateSprite(exitSprite);
            short cellsEnd = spriteTable[54];

            for (int cell = spriteTable[53]; cell < cellsEnd; cell += 14) {
                deactivateSprite((short) cell);
            }

            stage = 0;
            flushSprites();
            return true;
        }
    }

    public static void drawSprite(int key) {
        short x;
        short y;
        int cell;
        switch (key & 8191) {
            case 29:
                Engine.drawFrame(8, cursor, spriteTable[cursor + 8], spriteTable[cursor + 9]);
                HudText.setMode(0);
                HudText.drawTextId(spriteTable[cursor + 10], spriteTable[cursor + 12], spriteTable[cursor + 13], 4);
                break;
            case 30:
                Engine.drawFrame(7, cursor, spriteTable[cursor + 8], spriteTable[cursor + 9]);
                break;
            case 31:
                HudText.drawTextId(spriteTable[cursor + 10], spriteTable[cursor + 8], spriteTable[cursor + 9], 4);
                HudText.drawTextId(32767, spriteTable[cursor + 12] + spriteTable[cursor + 8], spriteTable[cursor + 9], 4);
                break;
            case 32:
                x = spriteTable[cursor + 8];
                y = spriteTable[cursor + 9];
                char glyph;
                if ((glyph = (char) spriteTable[cursor + 10]) != '\uffff') {
                    Engine.drawFrame(9, cursor, x, y);
                    HudText.setMode(0);
                    HudText.drawChar(glyph, x + (16 - HudText.measureChar(glyph) >> 1), y + (16 - HudText.lineHeight >> 1));
                }
                break;
            case 33:
                cell = cellIndex((int) spriteTable[cursor + 8], (int) spriteTable[cursor + 9]);
                Engine.drawFrame(9, cursor, spriteTable[cell + 8], spriteTable[cell + 9]);
        }

    }

    public static void render() {
        renderBackground();
        drawClipped();
        if (running && ScriptRunner.running) {
            ScriptRunner.drawHint();
        }
        if (GameMain.cheatEnabled) {
            Engine.graphics.setColor(0xFF, 0x00, 0x00);
            short counterIndex = spriteTable[60];
            short remaining = (short) byteBuffer[counterIndex];
            short mapEntry = (short) (spriteTable[stateBase] + (byteBuffer[counterIndex + remaining] & 0xFF) * 8);
            short mapId = (short) byteBuffer[mapEntry + 0];
            Engine.graphics.drawString(new StringBuffer().append("Map:").append(mapId).toString(), 106, 10, 0);
        }
    }

    private static boolean checkAdjacent() {
        int cell = cellIndex((int) spriteTable[cursor + 8], (int) spriteTable[cursor + 9]);
        short col = spriteTable[cursor + 8];
        short row = spriteTable[cursor + 9];
        if (row > 0 && spriteTable[cell - columns * 14 + 12] == -1 && spriteTable[cell - columns * 14 + 10] == DataLoader.selectLineSlice((int) byteBuffer[score + 1], (ResourceContext) null).glyphAt(spriteTable[cursor + 10] % cellTypeCount)) {
            return false;
        } else if (row < rows - 1 && spriteTable[cell + columns * 14 + 12] == -1 && spriteTable[cell + columns * 14 + 10] == DataLoader.selectLineSlice((int) byteBuffer[score + 1], (ResourceContext) null).glyphAt(spriteTable[cursor + 10] % cellTypeCount)) {
            return false;
        } else if (col > 0 && spriteTable[cell - 14 + 12] == -1 && spriteTable[cell - 14 + 10] == DataLoader.selectLineSlice((int) byteBuffer[score + 1], (ResourceContext) null).glyphAt(spriteTable[cursor + 10] % cellTypeCount)) {
            return false;
        } else if (col < columns - 1 && spriteTable[cell + 14 + 12] == -1 && spriteTable[cell + 14 + 10] == DataLoader.selectLineSlice((int) byteBuffer[score + 1], (ResourceContext) null).glyphAt(spriteTable[cursor + 10] % cellTypeCount)) {
            return false;
        } else {
            int cellCount = rows * columns;
            int scan = spriteTable[53];

            for (int n = 0; n < cellCount; ++n) {
                if ((spriteTable[cell + 12] - spriteTable[scan + 12]) < cellTypeCount && spriteTable[scan + 12] >= 0 && spriteTable[scan + 13] == 0) {
                    Engine.setAnimation(9, scan, 17, 0);
                    spriteTable[scan + 13] = 1;
                }

                scan += 14;
            }

            return true;
        }
    }

    private static int cellIndex(int col, int row) {
        return spriteTable[53] + (row * columns + col) * 14;
    }

    public static void updateSprite(int id) {
        if (stage == 11) return;
        switch (id & 8191) {
            case 30:
                switch (spriteTable[cursor + 10]) {
                    case 0:
                        return;
                    case 1:
                        switch (byteBuffer[score + 1]) {
                            case 65:
                                spriteTable[cursor + 8] += 5;
                                break;
                            case 72:
                                spriteTable[cursor + 8] -= 5;
                        }

                        activateSprite(cursor);
                        Engine.positionSprite(spriteTable, cursor, 7, Renderer.frameIndex(7, spriteTable[cursor + 5], spriteTable[cursor + 6]), spriteTable[cursor + 8], spriteTable[cursor + 9]);
                        activateSprite(cursor);
                        if (176 >= spriteTable[cursor + 0] && 0 <= spriteTable[cursor + 2] && 208 >= spriteTable[cursor + 1] && 0 <= spriteTable[cursor + 3]) {
                            return;
                        }

                        spriteTable[cursor + 10] = 0;
                        redrawNeeded = true;
                        return;
                    case 2:
                        activateSprite(cursor);
                        if (!Engine.advanceAnimation(7, cursor, false)) {
                            redrawNeeded = true;
                            return;
                        }

                        Engine.positionSprite(spriteTable, cursor, 7, Renderer.frameIndex(7, spriteTable[cursor + 5], spriteTable[cursor + 6]), spriteTable[cursor + 8], spriteTable[cursor + 9]);
                        activateSprite(cursor);
                        return;
                    case 3:
                        --spriteTable[cursor + 9];
                        if (spriteTable[cursor + 9] < 144) {
                            spriteTable[cursor + 10] = 1;
                        }

                        activateSprite(cursor);
                        Engine.positionSprite(spriteTable, cursor, 7, Renderer.frameIndex(7, spriteTable[cursor + 5], spriteTable[cursor + 6]), spriteTable[cursor + 8], spriteTable[cursor + 9]);

                }
                break;
            case 32:
                if (!Engine.advanceAnimation(9, cursor, false)) {
                    if (spriteTable[cursor + 13] != 0) {
                        spriteTable[cursor + 11] = -1;
                        spriteTable[cursor + 10] = -1;
                        deactivateSprite(cursor);
                        return;
                    }

                    Engine.setAnimation(9, cursor, -32768, spriteTable[cursor + 12] == -1 ? 27 : 28);
                    return;
                }

                if (spriteTable[cursor + 13] == 0) return;
                activateSprite(cursor);
                break;
            case 33:
                boolean moved = false;
                int nc = spriteTable[cursor + 8];
                int nr = spriteTable[cursor + 9];
                if (!GameMain.cheatEnabled) {
                    if (Input.isPressed(1028) && nr > 0 && (spriteTable[cellIndex(nc, nr - 1) + 10] != 65535)) {
                        --nr;
                        moved = moveTo(nc, nr);
                    } else if (Input.isPressed(4352) && nr < rows - 1 && (spriteTable[cellIndex(nc, nr + 1) + 10] != 65535)) {
                        ++nr;
                        moved = moveTo(nc, nr);
                    } else if (Input.isPressed(8208) && nc > 0 && (spriteTable[cellIndex(nc - 1, nr) + 10] != 65535)) {
                        --nc;
                        moved = moveTo(nc, nr);
                    } else if (Input.isPressed(2112) && nc < columns - 1 && (spriteTable[cellIndex(nc + 1, nr) + 10] != 65535)) {
                        ++nc;
                        moved = moveTo(nc, nr);
                    }
                } else if (Input.isPressed(32)) {
                    // Debug helper: step onto the neighbour that holds the next cell of the solution
                    short order = spriteTable[cellIndex(nc, nr) + 11];
                    if (spriteTable[cellIndex(nc + 1, nr) + 11] == order + 1) {
                        moved = moveTo(nc + 1, nr);
                    } else if (spriteTable[cellIndex(nc - 1, nr) + 11] == order + 1) {
                        moved = moveTo(nc - 1, nr);
                    } else if (spriteTable[cellIndex(nc, nr + 1) + 11] == order + 1) {
                        moved = moveTo(nc, nr + 1);
                    } else if (spriteTable[cellIndex(nc, nr - 1) + 11] == order + 1) {
                        moved = moveTo(nc, nr - 1);
                    }
                }

                if (moved) {
                    spriteTable[cursor + 11] = 3000;
                    int x = 0 + (176 - columns * 16 >> 1) + spriteTable[cursor + 8] * 16;
                    int y = 0 + (208 - rows * 16 >> 1) + 4 + spriteTable[cursor + 9] * 16;
                    Engine.positionSprite(spriteTable, cursor, 9, 27, x, y);
                } else {
                    if (spriteTable[cursor + 11] < 0) {
                        refreshNeighbors(cursor);
                        spriteTable[cursor + 11] = 3000;
                    } else {
                        spriteTable[cursor + 11] -= (short) GameMain.frameDelta;
                    }

                    if (checkAdjacent()) spriteTable[cursor + 12] = 1;
                }

                activateSprite(cursor);
                Engine.advanceAnimation(9, cursor, true);
        }

    }

    private static void refreshNeighbors(int sprite) {
        short glyph = DataLoader.selectLineSlice((int) byteBuffer[score + 1], (ResourceContext) null).glyphAt(spriteTable[sprite + 10]);
        short col = spriteTable[sprite + 8];
        short row = spriteTable[sprite + 9];
        int unused = 0;
        short neighbour;
        if (spriteTable[sprite + 8] > 0 && spriteTable[(neighbour = (short) cellIndex(col - 1, row)) + 12] == -1 && spriteTable[cellIndex(col - 1, row) + 10] == glyph) {
            Engine.setAnimation(9, neighbour, 1, 0);
        }

        if (spriteTable[sprite + 8] < columns - 1 && spriteTable[(neighbour = (short) cellIndex(col + 1, row)) + 12] == -1 && spriteTable[neighbour + 10] == glyph) {
            Engine.setAnimation(9, neighbour, 1, 0);
        }

        if (spriteTable[sprite + 9] > 0 && spriteTable[(neighbour = (short) cellIndex((int) col, row - 1)) + 12] == -1 && spriteTable[neighbour + 10] == glyph) {
            Engine.setAnimation(9, neighbour, 1, 0);
        }

        if (spriteTable[sprite + 9] < rows - 1 && spriteTable[(neighbour = (short) cellIndex((int) col, row + 1)) + 12] == -1 && spriteTable[neighbour + 10] == glyph) {
            Engine.setAnimation(9, neighbour, 1, 0);
        }

    }

    private static boolean moveTo(int col, int row) {
        short firstCell = spriteTable[53];
        int fromCell = cellIndex((int) spriteTable[cursor + 8], (int) spriteTable[cursor + 9]);
        int toCell = cellIndex(col, row);
        if (spriteTable[toCell + 12] >= 0) {
            if (spriteTable[toCell + 13] != 0) return false;
            GameMain.gameView.play(1, false);
            Engine.setAnimation(9, toCell, 7, 0);
            return false;
        } else if (HudText.getGlyphAt(byteBuffer[score + 1], spriteTable[cursor + 10]) != spriteTable[toCell + 10]) {
            if (spriteTable[toCell + 13] != 1) {
                Engine.setAnimation(9, toCell, 7, 0);
            }
            return false;
        } else {
            spriteTable[toCell + 12] = (short) (spriteTable[fromCell + 12] + 1);
            spriteTable[cursor + 10] = (short) ((spriteTable[cursor + 10] + 1) % cellTypeCount);
            Engine.setAnimation(9, fromCell, -32768, 28);
            Engine.setAnimation(9, toCell, -32768, 28);
            int cellCount = rows * columns;
            int scan = firstCell;
            if (spriteTable[cursor + 10] == 1 || spriteTable[toCell + 12] == cellTypeCount * levelIndex - 1) {
                GameMain.gameView.play(8, false);
                activateSprite(spriteTable[55]);
                int counterWidth = drawCounter(++spriteTable[spriteTable[55] + 11]);
                Engine.setRect(spriteTable, cursor, spriteTable[cursor + 8], spriteTable[cursor + 9], spriteTable[cursor + 12] + counterWidth, HudText.lineHeight);
                short step = spriteTable[cursor + 10];

                for (int n = 0; n < cellCount; ++n) {
                    if ((spriteTable[toCell + 12] - 1 - spriteTable[scan + 12]) < cellTypeCount && spriteTable[scan + 12] >= 0 && (toCell != scan || step == 0)) {
                        Engine.setAnimation(9, scan, 17, 0);
                        spriteTable[scan + 13] = 1;
                    }

                    scan += 14;
                }
            }

            spriteTable[cursor + 8] = (short) (byte) col;
            spriteTable[cursor + 9] = (short) (byte) row;
            Input.keyState = 0;
            return true;
        }
    }

    private static int costFor() {
        switch (byteBuffer[score + 1]) {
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

    private static int typeIndex() {
        switch (byteBuffer[score + 1]) {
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

    private static void assignPlayerSlot() {
        switch (byteBuffer[score + 1]) {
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

    private static void setNextState(int duration, int nextState) {
        timerValue = duration;
        LevelScene.nextState = (short) nextState;
        stage = 5;
    }

    public static void updateState() {
        if (Input.isPressed(0x10000) && Packer.findFirstValue() == 79) {
            if (running) {
                running = false;
                Settings.store(mode, 176, 1);
            }

            GameMain.popState();
            Input.keyState = 0;
        } else {
            if (GameMain.cheatEnabled && Input.isPressed(262144)) {
                stage = 4;
                Input.keyState = 0;
            }
            short slot;
            int result;
            switch (stage) {
                case 0:
                    Input.keyState = 0;
                    Packer.drawAtOffset(pending, 78);
                    Packer.drawAt(pending, -32768);
                    deactivateSprite(menuId);
                    stage = 17;
                    break;
                case 1:
                    if (!Input.isPressed(49184) && !running) break;
                    stage = 0;
                    Input.keyState = 0;
                    break;
                case 2:
                    if (!Input.isPressed(49184)) break;
                    deactivateSprite(exitSprite);
                    Packer.drawAtOffset(pending, -32768);
                    Packer.drawAt(pending, 79);
                    Input.keyState = 0;
                    drawCounter((int) spriteTable[spriteTable[55] + 11]);
                    requestRedraw(spriteTable[55]);
                    setTrigger(spriteTable[59]);
                    setNextState(1000, 8);
                    if (GameMain.cheatEnabled) {
                        livesLeft = 0;
                        coinsCollected = 0;
                    }
                    break;
                case 3:
                    if (spriteTable[spriteTable[54] + 12] == 1) {
                        deactivateSprite(spriteTable[55]);
                        requestRedraw(spriteTable[56]);
                        Packer.drawAt(pending, -32768);
                        Packer.adjustWithinLimit(introId, 0);
                        setNextState(2000, 9);
                        deactivateSprite(spriteTable[54]);

                        // Find the first cell left unvisited on the path
                        for (currentCell = spriteTable[53]; currentCell <= spriteTable[54] && (spriteTable[currentCell + 12] != -1 || spriteTable[currentCell + 11] == -1); currentCell += 14) {
                            ;
                        }

                        if (currentCell >= spriteTable[54]) {
                            deactivateSprite(spriteTable[56]);
                            setNextState(2000, 4);
                        }
                    }
                    break;
                case 4:
                    selectedLevel = findLevelIndex(progressValue + stateCounter);
                    if (!running) {
                        Settings.saveRank(selectedLevel);
                    }

                    refreshGroup(selectedLevel);
                    slot = spriteTable[54];
                    deactivateSprite(spriteTable[54]);

                    for (int cell = spriteTable[53]; cell < slot; cell += 14) {
                        deactivateSprite((short) cell);
                    }

                    stage = 16;
                    selectMenuItem(selectedLevel);
                    break;
                case 5:
                    timerValue -= GameMain.frameDelta;
                    if (timerValue < 0) {
                        stage = nextState;
                    }

                    break;
                case 6:
                    resetLevel();
                    break;
                case 7:
                    GameMain.popState();
                    return;
                case 8:
                    setTrigger(introId);
                    requestRedraw(spriteTable[54]);
                    slot = spriteTable[54];

                    for (int cell = spriteTable[53]; cell < slot; cell += 14) {
                        requestRedraw((short) cell);
                    }
                    stage = 3;
                    break;
                case 9:
                    if (currentCell >= spriteTable[54]) {
                        deactivateSprite(spriteTable[56]);
                        stage = 4;
                        break;
                    }

                    slot = spriteTable[currentCell + 8];
                    short cellY = spriteTable[currentCell + 9];
                    if (spriteTable[currentCell + 12] == -1 && spriteTable[currentCell + 11] != -1 && spriteTable[currentCell + 13] == 0) {
                        Engine.setAnimation(9, currentCell, 7, 0);
                        spriteTable[currentCell + 13] = 2;
                        EffectPool.spawnBurst(1, 1, slot, cellY, 1, 1000);
                        Packer.adjustWithinLimit(introId, 1000);
                    }

                    short previousCell = currentCell;
                    while (true) {
                        currentCell = (short) (previousCell + 14);
                        if (currentCell > spriteTable[54] || spriteTable[currentCell + 12] == -1 && spriteTable[currentCell + 11] != -1) {
                            break;
                        }
                        previousCell = currentCell;
                    }

                    resetScreenClip();
                    return;
                case 10:
                    if (redrawNeeded) {
                        slot = spriteTable[60];
                        if ((result = byteBuffer[slot] - 1) == 0) {
                            setNextState(1000, 12);
                            break;
                        } else if (result == (pathLength >> 1) && !running) {
                            short share = (short) (Settings.sessionPoints / (result + 1));
                            Input.keyState = 0;
                            timerValue = 1800;
                            stage = 15;
                            deactivateSprite(lastId);
                            showValue(rootId, share);
                            break;
                        } else {
                            setNextState(1000, 6);
                        }
                        break;
                    }
                    break;
                case 11:
                    if (Input.isPressed(49184)) {
                        if ((result = Packer.tryAdvance(hudId)) == 1) {
                            if (state == 3) requestRedraw(exitId);
                            stage = 7;
                        } else if (result == 2) {
                            startLevel(level);
                        }
                        Input.keyState = 0;
                    }

                    if (Input.isPressed(0x10000)) {
                        Packer.checkCollision(hudId);
                        Input.keyState = 0;
                    }
                    break;
                case 12:
                    Packer.setValues((int) hudId, coinsCollected - livesLeft, livesLeft);
                    deactivateSprite(lastId);
                    requestRedraw(hudId);
                    activateSprite(hudId);
                    stage = 11;
                    break;
                case 13:
                    if (spriteTable[cursorSprite + 6] == 2) {
                        GameMain.gameView.play(8, false);
                        setNextState(1000, 10);
                        assignPlayerSlot();
                        EffectPool.spawnBurst(0, 1235, spriteTable[cursorSprite + 10], spriteTable[cursorSprite + 11], 20, 800);
                        redrawNeeded = false;
                    }
                    break;
                case 14:
                    SpriteLogic.setFrame((int) lastId, (int) spriteTable[spriteTable[59] + 10]);
                    setTrigger((short) cursorSprite);
                    stage = 13;
                    break;
                case 15:
                    timerValue -= GameMain.frameDelta;
                    if (timerValue < 0 || Input.isPressed(16384)) {
                        resetLevel();
                    }
                    break;
                case 16:
                    if (SpriteLogic.isExpired(lastId)) {
                        setNextState(1000, 14);
                        requestRedraw(cursorSprite);
                        clearTrigger((short) cursorSprite);
                        break;
                    }
                    break;
                case 17:
                    requestRedraw(exitSprite);
                    stage = 2;
            }

            resetScreenClip();
        }
    }
}
