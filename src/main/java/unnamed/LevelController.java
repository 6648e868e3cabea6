package unnamed;

import java.io.IOException;

public final class LevelController extends GameBase2 {
    public static int levelHeight;
    public static int total;
    public static byte languageIndex;
    public static int optionButtonId;
    public static int levelWidth;
    public static int levelSpeed;
    public static int levelLimit;
    public static int levelStars;
    public static int levelRank;
    public static int previousLimit;
    public static int previousStars;
    public static int currentRank;
    public static int bestRank = -1;
    public static short titleSpriteId;
    public static short hintButtonId;
    public static short starsButtonId;
    public static short levelButtonId;
    public static short rankButtonId;
    public static int levelProgress;
    public static int timerLimit;
    public static int bonusIndex;
    public static int introPhase;
    public static int levelButtonHandle = -1;
    public static int submenuIndex = 0;
    public static int backButtonId = 0;
    public static int firstRowBase = 0;
    public static int secondRowBase = 0;
    public static int resultPanel;
    public static boolean levelStarted = false;
    public static byte pendingSound;
    public static int levelCount;
    public static int levelScore;
    public static int currentLevel;
    public static int bonusCount;
    public static int spareFlag;

    public static void addTicks(int n) {
        total += n;
    }

    static {
        // Days per month; the table is not used.
        byte[] array = new byte[12];
        array[0] = 31;
        array[1] = 28;
        array[2] = 31;
        array[3] = 30;
        array[4] = 31;
        array[5] = 30;
        array[6] = 31;
        array[7] = 31;
        array[8] = 30;
        array[9] = 31;
        array[10] = 30;
        array[11] = 31;
        pendingSound = 0;
    }

    public static void loadLevelData() throws IOException {
        Core.skipHeader();
        short n = 0;
        GameBase2.dataPos = 53;
        LevelController.levelCount = (short) Core.readByte();
        for (int i = 0; i < LevelController.levelCount; ++i) {
            GameBase2.offsets[GameBase2.dataPos++] = n;
            n = Core.readDelta(GameBase2.dataBuf, n, 5);
        }
        LevelController.bonusCount = (short) Core.readByte();
        for (int i = 0; i < LevelController.bonusCount; ++i) {
            GameBase2.offsets[GameBase2.dataPos++] = n;
            n = Core.readDelta(GameBase2.dataBuf, n, 2);
        }
        GameBase2.offsets[GameBase2.dataPos++] = n;
        GameBase2.offsets[45] = n;
        GameBase2.offsets[46] = GameBase2.dataPos;
    }

    private static void showLevelIntro(int introPhase) {
        GameBase2.dataPos = GameBase2.offsets[46];
        GameBase2.count = 0;
        Core.graphics = GameBase2.screen;
        Core.graphics.setColor(0);
        Core.graphics.fillRect(0, 0, 176, 208);
        GameBase2.clearBackground();
        Frames.drawBox(8, 46, 88, 104);
        Core.graphics = null;
        GameBase2.clearFrame();
        int msgId;
        if (introPhase == 0) {
            Text.clearText();
            if (LevelController.introPhase == 1) {
                msgId = 0xF4;
            } else {
                Text.appendTextId(162);
                Text.appendTextId(129 + LevelController.languageIndex);
                msgId = 163;
            }
        } else {
            Text.clearText();
            if (LevelController.introPhase == 1) {
                msgId = 0xF5;
            } else {
                Text.appendTextId(129 + LevelController.languageIndex);
                msgId = 164;
            }
        }
        Text.appendTextId(msgId);
        Text.setMode(0);
        Panels.createPanel(-32768, 32767, 78, 79);
        GameBase2.menuHandle = GameBase2.addSprite(Panels.createWith(255, 0, -32768, -32768));
        if (LevelController.introPhase == 0) {
            Sheets.drawSheet(8, -32768, (introPhase == 0) ? 59 : 60, 20, 34);
        }
        GameBase2.dataPos = GameBase2.offsets[46];
        GameBase2.endFrame();
        GameBase2.state = ((introPhase == 0) ? 4 : 5);
    }

    public static void resetLevel() {
        LevelController.currentLevel = -1;
        LevelController.bonusIndex = -1;
        Records.resetRecords();
        GameBase2.dataPos = GameBase2.offsets[46];
        GameBase2.count = 0;
        Tools.setMode(7, 135);
        GameBase2.dataPos = GameBase2.offsets[46];
        GameBase2.endFrame();
        GameBase2.state = 0;
    }

    private static void createLevelButton() {
        Core.graphics = GameBase2.screen;
        Frames.drawBox(0, (LevelController.currentRank == 3) ? 2 : LevelController.currentRank, 88, 124);
        Core.graphics = null;
        if (LevelController.levelButtonHandle != -1) {
            Layers.freeSlot(LevelController.levelButtonHandle);
        }
        switch (LevelController.currentRank) {
            case 0: {
                LevelController.levelButtonHandle = Layers.allocateSlot(2, -1024, 1236, 176, 84, 500, 800);
                break;
            }
            case 1: {
                LevelController.levelButtonHandle = Layers.allocateSlot(3, -1024, 1236, 176, 84, 1500, 800);
                LevelController.levelButtonHandle = Layers.allocateSlot(4, -1024, 1236, 176, 84, 1500, 1500);
                break;
            }
            case 3: {
                LevelController.levelButtonHandle = Layers.allocateSlot(1, -1024, 1236, 176, 84, 1100, 800);
                break;
            }
        }
    }

    public static void startLevel() {
        GameBase2.phase = 1;
        if (LevelController.currentLevel >= LevelController.levelCount) {
            Records.resetRecords();
            LevelController.introPhase = 0;
            showLevelIntro(1);
            return;
        }
        GameBase2.dataPos = GameBase2.offsets[46];
        GameBase2.count = 0;
        int n = GameBase2.offsets[53 + LevelController.currentLevel];
        LevelController.levelWidth = GameBase2.dataBuf[n];
        LevelController.levelSpeed = GameBase2.dataBuf[n + 2];
        LevelController.levelLimit = GameBase2.dataBuf[n + 3];
        LevelController.levelStars = GameBase2.dataBuf[n + 4];
        LevelController.levelRank = (LevelController.levelStars + 1) / 3;
        if (LevelController.levelRank == 4) {
            LevelController.levelRank = 0;
        }
        LevelController.levelHeight = GameBase2.dataBuf[n + 1];
        if (LevelController.previousLimit != 0 && LevelController.previousStars != 0) {
            GameBase2.state = 2;
            GameBase2.timer = 1500;
        } else {
            GameBase2.state = 1;
        }
        LevelController.previousStars = LevelController.levelStars;
        LevelController.previousLimit = LevelController.levelLimit;
        LevelController.currentRank = LevelController.levelRank;
        LevelController.levelButtonHandle = -1;
        createLevelButton();
        Core.graphics = GameBase2.screen;
        int computeRank = computeRank();
        Text.clearText();
        Text.appendTextId(88);
        Text.appendChar(':');
        Text.appendChar(' ');
        Text.appendInt(computeRank);
        Text.appendTextId(Ordinals.ordinalSuffix(computeRank));
        Frames.drawBox(8, 98, 88, 0);
        Text.drawTextId(32767, 88, 2, 1);
        Core.graphics = null;
        GameBase2.clearFrame();
        LevelController.levelButtonId = Widgets.createSprite(15, 63, 100, Text.cachedWidth, 1, 12, 4, 110 + LevelController.levelSpeed);
        LevelController.titleSpriteId = Widgets.initMenuItem(35, 78, 1);
        Widgets.setAlignedText(LevelController.titleSpriteId, LevelController.previousLimit, 4);
        LevelController.hintButtonId = GameBase2.addSprite(Widgets.initImage(GameBase2.offsets[LevelController.titleSpriteId + 2], GameBase2.offsets[LevelController.titleSpriteId + 1], 46, 1));
        if (Locales.codes[Main.localeIndex].equals("de")) {
            GameBase2.showSprite(LevelController.hintButtonId);
        }
        LevelController.starsButtonId = Widgets.createSprite(57, 78, 80, Text.cachedWidth, 1, 12, 4, 117 + LevelController.previousStars);
        LevelController.rankButtonId = Widgets.createSprite(13, 91, 110, 60, 1, 12, 4, 51 + LevelController.levelWidth);
        Text.clearText();
        Text.appendInt(LevelController.levelCount - LevelController.currentLevel);
        Text.appendChar(' ');
        Text.appendTextId((LevelController.levelCount - LevelController.currentLevel == 1) ? 171 : 172);
        Text.appendChar(' ');
        Text.appendTextId(170);
        Widgets.initSprite(15, 118, 115, 60, 1, 12, 4, 32767);
        final short record = Panels.createRecord();
        Panels.setAnchor(record, 78);
        Panels.drawAt(record, 79);
        GameBase2.menuHandle = GameBase2.addSprite(Panels.createWith(255, 0, -32768, -32768));
        Selector.selectItem(1236);
        if (GameBase2.state == 2) {
            Widgets.setTimer(LevelController.levelButtonId, 1000);
            Widgets.setTimer(LevelController.starsButtonId, 1400);
            Widgets.setTimer(LevelController.rankButtonId, 1100);
        }
        GameBase2.dataPos = GameBase2.offsets[46];
        GameBase2.endFrame();
    }

    public static void showMapSelect() {
        GameBase2.phase = 3;
        LevelController.timerLimit = 15;
        if (LevelController.bonusIndex < LevelController.bonusCount) {
            GameBase2.dataPos = GameBase2.offsets[46];
            GameBase2.count = 0;
            GameBase2.state = 3;
            final int n = GameBase2.offsets[65 + LevelController.bonusIndex];
            LevelController.levelWidth = GameBase2.dataBuf[n];
            LevelController.levelHeight = GameBase2.dataBuf[n + 1];
            LevelController.levelStarted = true;
            Main.openLevel(LevelController.levelWidth, LevelController.levelHeight);
            return;
        }
        LevelController.bonusIndex = -1;
        GameBase2.dataPos = GameBase2.offsets[46];
        GameBase2.count = 0;
        Core.graphics = GameBase2.screen;
        GameBase2.clearBackground();
        Frames.drawBox(8, 46, 88, 104);
        Frames.drawBoxBounds(8, 46, 88, 104, Core.rectBuffer);
        final short n2 = Core.rectBuffer[0];
        final short n3 = Core.rectBuffer[1];
        Text.drawTextId(2, 88, n3 + 10, 1);
        Text.drawScrolledText(165, 0, n3 + 22, 176, 1, 12);
        Core.graphics = null;
        GameBase2.clearFrame();
        GameBase2.headerSprite = Panels.createRecord();
        Panels.setAnchor(GameBase2.headerSprite, 78);
        Panels.drawAt(GameBase2.headerSprite, 76);
        LevelController.backButtonId = Widgets.initSprite(0, n3 + 50, 176, 20, 0, 20, 1, 129 + LevelController.languageIndex);
        LevelController.firstRowBase = LevelController.backButtonId + 14;
        LevelController.secondRowBase = LevelController.firstRowBase + 84;
        for (int i = 0; i < 6; ++i) {
            GameBase2.addSprite(Widgets.initSprite(n2 + 15, n3 + 70 + i * 17, 120, 34, 0, 12, 4, 51 + i));
        }
        for (int i = 0; i < 6; ++i) {
            final int recordValue = Records.getRecordValue(i, 174);
            char mark = Text.charAtIndex(74);
            switch (recordValue) {
                case 0: {
                    mark = Text.charAtIndex(79);
                    break;
                }
                case 1: {
                    mark = Text.charAtIndex(78);
                    break;
                }
                case 2: {
                    mark = Text.charAtIndex(77);
                    break;
                }
                case 3: {
                    mark = Text.charAtIndex(76);
                    break;
                }
                case 4: {
                    mark = Text.charAtIndex(75);
                    break;
                }
            }
            GameBase2.addSprite(Widgets.initImage(n2 + 150, n3 + 70 + i * 17, mark, 0));
        }
        LevelController.submenuIndex = 0;
        GameBase2.addSprite(LevelController.backButtonId);
        GameBase2.dataPos = GameBase2.offsets[46];
        GameBase2.endFrame();
        GameBase2.state = 6;
        GameBase2.timer = 500;
        LevelController.optionButtonId = 0;
    }

    public static int computeRank() {
        if (LevelController.levelScore > 400) {
            return 1;
        }
        if (LevelController.levelScore == 0) {
            return 20;
        }
        final int n = LevelController.levelScore >> 1;
        for (int i = 0; i < 40; ++i) {
            if (n >= (LevelController.levelProgress + 1) * (39 - i) / 40) {
                return i + 1;
            }
        }
        return 40;
    }

    private static void showResultScreen() {
        GameBase2.dataPos = GameBase2.offsets[46];
        GameBase2.count = 0;
        final int computeRank = computeRank();
        final boolean topRank = computeRank <= 1;
        if (LevelController.bestRank > computeRank || LevelController.bestRank == -1) {
            LevelController.bestRank = computeRank;
        }
        Records.resetRecords();
        Core.graphics = GameBase2.screen;
        Frames.drawBox(0, 5, 88, 104);
        Frames.drawBox(8, 67, 91, 64);
        if (topRank) {
            Frames.drawBox(8, 59, 37, 25);
            Frames.drawBox(8, 86, 105, 85);
            int spares = 0;
            Text.drawScrolledText(166, 55, 20, 100, 1, 10);
            Text.drawScrolledText(129 + LevelController.languageIndex, 55, 32, 100, 1, 10);
            Text.clearText();
            Text.appendTextId(167);
            Text.appendChar(' ');
            Text.appendTextId(1);
            spares = 55;
            Text.drawScrolledText(32767, spares, 117, 100, 1, 10);
        } else {
            Text.clearText();
            Text.appendTextId(173);
            Text.appendChar('|');
            Text.appendTextId(129 + LevelController.languageIndex);
            Text.appendChar('|');
            Text.appendTextId(174);
            Text.appendChar(' ');
            Text.appendInt(computeRank);
            Text.appendTextId(computeRank<4?90+computeRank:93);
            Text.appendChar(' ');
            Text.appendTextId(175);
            Text.appendChar(' ');
            Text.appendTextId(1);
            Text.drawScrolledText(32767, 55, 20, 100, 1, 12);
        }
        Core.graphics = null;
        GameBase2.clearFrame();
        Sheets.drawSheetFull(8, 6, 0, true, 27, 84);
        LevelController.resultPanel = Panels.createWith(topRank ? 177 : 176, 0, 78, -32768);
        GameBase2.addSprite(LevelController.resultPanel);
        final short record = Panels.createRecord();
        Panels.drawAt(record, -32768);
        Panels.setAnchor(record, 78);
        GameBase2.dataPos = GameBase2.offsets[46];
        GameBase2.endFrame();
        GameBase2.state = 7;
    }

    public static void resetGame() {
        GameBase2.releaseAll();
        GameBase2.resetAll();
    }

    public static void onTick() {
        switch (GameBase2.state) {
            case 0: {
                if (Input.hasActiveFlag(114720)) {
                    if (Input.hasActiveFlag(65536)) {
                        Input.activeFlags = 0;
                        Main.popState();
                        return;
                    }
                    LevelController.languageIndex = (byte)Tools.randomInt();
                    Records.resetRecords();
                    LevelController.levelScore = 0;
                    LevelController.introPhase = 0;
                    showLevelIntro(0);
                    Input.activeFlags = 0;
                    break;
                } else {
                    break;
                }
            }
            case 8: {
                if (Input.hasActiveFlag(49184)) {
                    Main.popState();
                    Input.activeFlags = 0;
                    return;
                }
                break;
            }
            case 7: {
                if (Input.hasActiveFlag(49184)) {
                    GameBase2.showSprite(LevelController.resultPanel);
                    Input.activeFlags = 0;
                    GameBase2.state = 8;
                    break;
                }
                break;
            }
            case 6: {
                if (Input.hasActiveFlag(65536) && LevelController.optionButtonId != 3) {
                    LevelController.optionButtonId = 4;
                }
                switch (LevelController.optionButtonId) {
                    case 0: {
                        GameBase2.timer -= Main.frameDelta;
                        if (GameBase2.timer < 0) {
                            LevelController.optionButtonId = 1;
                            GameBase2.timer = 500;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        GameBase2.timer -= Main.frameDelta;
                        if (GameBase2.timer < 0) {
                            GameBase2.showSprite(LevelController.backButtonId);
                            LevelController.optionButtonId = 2;
                            GameBase2.timer = 500;
                            LevelController.submenuIndex = -1;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        GameBase2.timer -= Main.frameDelta;
                        if (GameBase2.timer < 0) {
                            if (LevelController.submenuIndex == -1) {
                                for (int i = 0; i < 6; ++i) {
                                    GameBase2.showSprite(LevelController.firstRowBase + i * 14);
                                }
                            } else if (LevelController.submenuIndex < 6) {
                                GameBase2.showSprite(LevelController.secondRowBase + LevelController.submenuIndex * 7);
                            } else {
                                LevelController.optionButtonId = 3;
                            }
                            ++LevelController.submenuIndex;
                            GameBase2.timer = 500;
                            break;
                        }
                        break;
                    }
                    case 3: {
                        Panels.drawAt(GameBase2.headerSprite, -32768);
                        if (Input.hasActiveFlag(49184)) {
                            showResultScreen();
                            break;
                        }
                        break;
                    }
                    case 4: {
                        GameBase2.showSprite(LevelController.backButtonId);
                        for (int j = 0; j < 8; ++j) {
                            GameBase2.showSprite(LevelController.firstRowBase + j * 14);
                            GameBase2.showSprite(LevelController.secondRowBase + j * 7);
                        }
                        LevelController.optionButtonId = 3;
                        break;
                    }
                }
                break;
            }
            case 5:
            case 4: {
                if (Input.hasActiveFlag(49184)) {
                    if (LevelController.introPhase == 0) {
                        LevelController.introPhase = 1;
                        showLevelIntro((GameBase2.state == 4) ? 0 : 1);
                        Input.activeFlags = 0;
                        break;
                    }
                    if (GameBase2.state == 5) {
                        LevelController.currentLevel = (LevelController.bonusIndex = 0);
                        --LevelController.currentLevel;
                        Records.resetRecords();
                        GameBase2.showSprite(GameBase2.menuHandle);
                        GameBase2.state = 11;
                    } else {
                        LevelController.levelProgress = 0;
                        LevelController.pendingSound = 2;
                        LevelController.currentLevel = (0);
                        Records.resetRecords();
                        startLevel();
                    }
                    Input.activeFlags = 0;
                    break;
                } else if (Input.hasActiveFlag(65536)) {
                    if (LevelController.introPhase == 1) {
                        LevelController.introPhase = 0;
                        showLevelIntro((GameBase2.state == 4) ? 0 : 1);
                        Input.activeFlags = 0;
                        break;
                    }
                    Main.popState();
                    Input.activeFlags = 0;
                    return;
                } else {
                    break;
                }
                }
            case 2: {
                GameBase2.timer -= Main.frameDelta;
                if (GameBase2.timer < 0) {
                    GameBase2.state = 1;
                    LevelController.pendingSound = 2;
                    break;
                }
                break;
            }
            case 1: {
                if (Input.hasActiveFlag(65536)) {
                    Main.popState();
                    Input.activeFlags = 0;
                    return;
                }
                if (Input.hasActiveFlag(32768)) {
                    LevelController.timerLimit = ((LevelController.currentLevel > 7) ? 10 : 5);
                    GameBase2.state = 10;
                    GameBase2.showSprite(GameBase2.menuHandle);
                }
                break;
            }
            case 10: {
                Images.unloadImage(16);
                Main.openLevel(LevelController.levelWidth, LevelController.levelHeight);
                break;
            }
            case 11: {
                showMapSelect();
                break;
            }
        }
        GameBase2.flush();
    }
}
