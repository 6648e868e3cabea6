/*
 * Runs a lesson campaign as a per-frame state machine keyed on GameBase2.phase. loadLevelData
 * reads level and bonus records into GameBase2.byteBuffer and stores where each record starts in
 * spriteTable slots from 53. startLevel, showMapSelect, showLevelIntro, showResultScreen and
 * resetLevel each rebuild the screen from the sprite cursor saved in spriteTable[46] and pick the
 * next phase. onTick then reads the active input flags each frame to move between those phases and
 * updates sprites. All state is static, shared with GameBase2, and persisted through
 * SaveData.saveGlobals, so loadLevelData must run before any screen that reads record offsets.
 */
package unnamed;

import java.io.IOException;

public final class LevelController extends GameBase2 {
    public static int lessonLevel;
    public static int tickTotal;
    public static byte characterIndex;
    /**
     * Sub-step of phase 6 that reveals the map summary in stages: 0 and 1 are waits, 2 reveals
     * rows one by one, 3 waits for confirm, 4 reveals everything at once.
     */
    public static int mapSelectStep;
    public static int lessonMode;
    public static int lessonWeekday;
    public static int lessonDate;
    public static int lessonMonth;
    public static int lessonSeason;
    /**
     * Start of the previous lesson; startLevel compares these with zero to choose an animated
     * (phase 2) or direct (phase 1) entry.
     */
    public static int previousDate;
    public static int previousMonth;
    public static int currentSeason;
    /**
     * Lowest rank reached so far, where lower is better; -1 means none has been recorded yet.
     */
    public static int bestRank = -1;
    public static short dateSpriteId;
    public static short hintButtonId;
    public static short monthSpriteId;
    public static short weekdaySpriteId;
    public static short rankButtonId;
    public static int levelProgress;
    public static int timerLimit;
    public static int bonusIndex;
    public static int introPhase;
    /**
     * EffectPool handle of the season emitter, or -1 when none is active.
     */
    public static int levelButtonHandle = -1;
    /**
     * Next row to reveal in map-select step 2: -1 reveals the first column as a block, 0 to 5
     * reveal second-column entries, and 6 ends the reveal.
     */
    public static int submenuIndex = 0;
    public static int backButtonId = 0;
    /**
     * Sprite-table bases of the two summary columns; onTick steps through them in strides of 14
     * and 7.
     */
    public static int firstRowBase = 0;
    public static int secondRowBase = 0;
    public static int resultPanel;
    public static boolean levelStarted = false;
    public static byte retriesLeft;
    public static int levelCount;
    public static int levelScore;
    /**
     * Index of the level being played; -1 is used while the bonus stage runs, and a value at or
     * past levelCount means all levels are done.
     */
    public static int currentLevel;
    public static int bonusCount;
    public static int gradePoints;

    public static void addTicks(int ticks) {
        tickTotal += ticks;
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
        retriesLeft = 0;
    }

    /**
     * Reads the level table from the GameRuntime stream: a discarded short, a count of 5-byte
     * level records, then a count of 2-byte bonus records. The offset n starts at 0, and each
     * readBytes return value becomes the start of the next record. Slots 53 onward hold the start
     * of each record, followed by one end offset. For example, with 12 levels and 3 bonus records,
     * slots 53 to 64 hold level starts, 65 to 67 bonus starts and 68 the end. spriteTable[45] also
     * gets the end offset, and spriteTable[46] becomes 69, the first free slot that the screen
     * builders rewind to.
     */
    public static void loadLevelData() throws IOException {
        GameRuntime.readShort();
        short n = 0;
        GameBase2.cursor = 53;
        LevelController.levelCount = (short) GameRuntime.readUnsignedByte();
        for (int i = 0; i < LevelController.levelCount; ++i) {
            GameBase2.spriteTable[GameBase2.cursor++] = n;
            n = GameRuntime.readBytes(GameBase2.byteBuffer, n, 5);
        }
        LevelController.bonusCount = (short) GameRuntime.readUnsignedByte();
        for (int i = 0; i < LevelController.bonusCount; ++i) {
            GameBase2.spriteTable[GameBase2.cursor++] = n;
            n = GameRuntime.readBytes(GameBase2.byteBuffer, n, 2);
        }
        GameBase2.spriteTable[GameBase2.cursor++] = n;
        GameBase2.spriteTable[45] = n;
        GameBase2.spriteTable[46] = GameBase2.cursor;
    }

    /**
     * Builds one of two intro pages. Kind 0 leads into phase 4 and kind 1 into phase 5. introPhase
     * decides which page is shown: 1 gives a single message, while 0 prefixes the chosen
     * character's name text and places an extra sprite.
     */
    private static void showLevelIntro(int kind) {
        // Rewinds sprite allocation to just past the loaded record offsets so that the previous
        // screen's sprites are discarded.
        GameBase2.cursor = GameBase2.spriteTable[46];
        GameBase2.spriteCount = 0;
        // Static artwork is drawn straight into screenGraphics. graphics is cleared again before
        // createRoot so that later sprite calls do not draw into the screen buffer.
        GameRuntime.graphics = GameBase2.screenGraphics;
        GameRuntime.graphics.setColor(0);
        GameRuntime.graphics.fillRect(0, 0, 176, 208);
        GameBase2.clearScreen();
        SpriteData.drawSequenceAt(8, 46, 88, 104);
        GameRuntime.graphics = null;
        GameBase2.createRoot();
        int msgId;
        if (kind == 0) {
            HudText.clearText();
            if (LevelController.introPhase == 1) {
                msgId = 0xF4;
            } else {
                HudText.appendTextId(162);
                HudText.appendTextId(129 + LevelController.characterIndex);
                msgId = 163;
            }
        } else {
            HudText.clearText();
            if (LevelController.introPhase == 1) {
                msgId = 0xF5;
            } else {
                HudText.appendTextId(129 + LevelController.characterIndex);
                msgId = 164;
            }
        }
        HudText.appendTextId(msgId);
        HudText.setMode(0);
        DungeonLogic.createTextPanel(-32768, 32767, 78, 79);
        GameBase2.exitId = GameBase2.hideSprite(DungeonLogic.createWith(255, 0, -32768, -32768));
        if (LevelController.introPhase == 0) {
            SpriteMover.placeSprite(8, -32768, (kind == 0) ? 59 : 60, 20, 34);
        }
        // Rewinds the cursor again after building so that the next screen starts from the same
        // base.
        GameBase2.cursor = GameBase2.spriteTable[46];
        GameBase2.resetScreenClip();
        GameBase2.phase = ((kind == 0) ? 4 : 5);
    }

    /**
     * Clears the level and bonus position, saves it, and opens a character chooser. Phase 0 in
     * onTick waits for the choice to be confirmed.
     */
    public static void resetLevel() {
        LevelController.currentLevel = -1;
        LevelController.bonusIndex = -1;
        SaveData.saveGlobals();
        GameBase2.cursor = GameBase2.spriteTable[46];
        GameBase2.spriteCount = 0;
        HudSprite.showChooser(7, 135);
        GameBase2.cursor = GameBase2.spriteTable[46];
        GameBase2.resetScreenClip();
        GameBase2.phase = 0;
    }

    /**
     * Draws the season backdrop and starts that season's particle emitters. Seasons 2 and 3 share
     * backdrop 2.
     */
    private static void createLevelButton() {
        GameRuntime.graphics = GameBase2.screenGraphics;
        SpriteData.drawSequenceAt(0, (LevelController.currentSeason == 3) ? 2 : LevelController.currentSeason, 88, 124);
        GameRuntime.graphics = null;
        // Removes the old emitter first so that emitters do not pile up across levels.
        if (LevelController.levelButtonHandle != -1) {
            EffectPool.removeEmitter(LevelController.levelButtonHandle);
        }
        switch (LevelController.currentSeason) {
            case 0: {
                LevelController.levelButtonHandle = EffectPool.addEmitter(2, -1024, 1236, 176, 84, 500, 800);
                break;
            }
            case 1: {
                LevelController.levelButtonHandle = EffectPool.addEmitter(3, -1024, 1236, 176, 84, 1500, 800);
                // Season 1 adds two emitters, but only the second handle is kept. Season 2 adds
                // none, so the handle keeps its earlier value.
                LevelController.levelButtonHandle = EffectPool.addEmitter(4, -1024, 1236, 176, 84, 1500, 1500);
                break;
            }
            case 3: {
                LevelController.levelButtonHandle = EffectPool.addEmitter(1, -1024, 1236, 176, 84, 1100, 800);
                break;
            }
        }
    }

    /**
     * Shows the briefing for currentLevel, or the closing intro (kind 1) once every level has been
     * played.
     */
    public static void startLevel() {
        GameBase2.state = 1;
        if (LevelController.currentLevel >= LevelController.levelCount) {
            SaveData.saveGlobals();
            LevelController.introPhase = 0;
            showLevelIntro(1);
            return;
        }
        GameBase2.cursor = GameBase2.spriteTable[46];
        GameBase2.spriteCount = 0;
        // A level record is 5 bytes: mode, level, weekday, date, month. The record is located
        // through the offset saved by loadLevelData.
        int n = GameBase2.spriteTable[53 + LevelController.currentLevel];
        LevelController.lessonMode = GameBase2.byteBuffer[n];
        LevelController.lessonWeekday = GameBase2.byteBuffer[n + 2];
        LevelController.lessonDate = GameBase2.byteBuffer[n + 3];
        LevelController.lessonMonth = GameBase2.byteBuffer[n + 4];
        // Maps month to season in groups of three. Month 11 gives 12/3 = 4, which wraps to 0, so
        // months 11, 0 and 1 share season 0; month 2 gives 1, month 5 gives 2 and month 8 gives 3.
        LevelController.lessonSeason = (LevelController.lessonMonth + 1) / 3;
        if (LevelController.lessonSeason == 4) {
            LevelController.lessonSeason = 0;
        }
        LevelController.lessonLevel = GameBase2.byteBuffer[n + 1];
        // The previous date must be tested before it is overwritten below. The first lesson, or
        // any lesson after a zero date or month, skips the 1500 ms phase-2 pause.
        if (LevelController.previousDate != 0 && LevelController.previousMonth != 0) {
            GameBase2.phase = 2;
            GameBase2.phaseTimer = 1500;
        } else {
            GameBase2.phase = 1;
        }
        LevelController.previousMonth = LevelController.lessonMonth;
        LevelController.previousDate = LevelController.lessonDate;
        LevelController.currentSeason = LevelController.lessonSeason;
        LevelController.levelButtonHandle = -1;
        createLevelButton();
        GameRuntime.graphics = GameBase2.screenGraphics;
        // The header shows the rank that levelScore currently earns, followed by its ordinal
        // suffix text.
        int rank = computeRank();
        HudText.clearText();
        HudText.appendTextId(88);
        HudText.appendChar(':');
        HudText.appendChar(' ');
        HudText.appendInt(rank);
        HudText.appendTextId(MainMenu.ordinalSuffix(rank));
        SpriteData.drawSequenceAt(8, 98, 88, 0);
        HudText.drawTextId(32767, 88, 2, 1);
        GameRuntime.graphics = null;
        GameBase2.createRoot();
        LevelController.weekdaySpriteId = SpriteLogic.createSprite(15, 63, 100, HudText.fontHeight, 1, 12, 4, 110 + LevelController.lessonWeekday);
        LevelController.dateSpriteId = SpriteLogic.initNumber(35, 78, 1);
        // previousDate already holds the new lesson date at this point, so the date sprite shows
        // the current lesson.
        SpriteLogic.setAlignedText(LevelController.dateSpriteId, LevelController.previousDate, 4);
        LevelController.hintButtonId = GameBase2.hideSprite(SpriteLogic.initImage(GameBase2.spriteTable[LevelController.dateSpriteId + 2], GameBase2.spriteTable[LevelController.dateSpriteId + 1], 46, 1));
        // This sprite is only made visible when the selected locale name is "de"; otherwise it
        // stays hidden.
        if (DataLoader.localeNames[GameMain.selectedLanguage].equals("de")) {
            GameBase2.showSprite(LevelController.hintButtonId);
        }
        LevelController.monthSpriteId = SpriteLogic.createSprite(57, 78, 80, HudText.fontHeight, 1, 12, 4, 117 + LevelController.previousMonth);
        LevelController.rankButtonId = SpriteLogic.createSprite(13, 91, 110, 60, 1, 12, 4, 51 + LevelController.lessonMode);
        HudText.clearText();
        // Shows how many levels remain, counting the current one. A count of exactly 1 uses the
        // singular text id 171 instead of 172.
        HudText.appendInt(LevelController.levelCount - LevelController.currentLevel);
        HudText.appendChar(' ');
        HudText.appendTextId((LevelController.levelCount - LevelController.currentLevel == 1) ? 171 : 172);
        HudText.appendChar(' ');
        HudText.appendTextId(170);
        SpriteLogic.initSprite(15, 118, 115, 60, 1, 12, 4, 32767);
        final short record = DungeonLogic.createRecord();
        DungeonLogic.setLeftKey(record, 78);
        DungeonLogic.setRightKey(record, 79);
        GameBase2.exitId = GameBase2.hideSprite(DungeonLogic.createWith(255, 0, -32768, -32768));
        CursorSelect.createGroupSprite(1236);
        // In the animated entry, weekday, month and mode sprites get staggered timers of 1000,
        // 1400 and 1100 ms.
        if (GameBase2.phase == 2) {
            SpriteLogic.setTimer(LevelController.weekdaySpriteId, 1000);
            SpriteLogic.setTimer(LevelController.monthSpriteId, 1400);
            SpriteLogic.setTimer(LevelController.rankButtonId, 1100);
        }
        GameBase2.cursor = GameBase2.spriteTable[46];
        GameBase2.resetScreenClip();
    }

    /**
     * When bonus records remain, this jumps straight into the next bonus via handleMenuAction.
     * Otherwise it builds the summary screen of six recorded results, which phase 6 reveals step
     * by step.
     */
    public static void showMapSelect() {
        GameBase2.state = 3;
        LevelController.timerLimit = 15;
        if (LevelController.bonusIndex < LevelController.bonusCount) {
            GameBase2.cursor = GameBase2.spriteTable[46];
            GameBase2.spriteCount = 0;
            GameBase2.phase = 3;
            // Bonus record offsets begin at slot 53 + levelCount, so reading from 65 lines up with
            // them only when levelCount is 12.
            final int n = GameBase2.spriteTable[65 + LevelController.bonusIndex];
            LevelController.lessonMode = GameBase2.byteBuffer[n];
            LevelController.lessonLevel = GameBase2.byteBuffer[n + 1];
            LevelController.levelStarted = true;
            GameMain.handleMenuAction(LevelController.lessonMode, LevelController.lessonLevel);
            return;
        }
        // Once all bonus records are used, bonusIndex is set back to -1.
        LevelController.bonusIndex = -1;
        GameBase2.cursor = GameBase2.spriteTable[46];
        GameBase2.spriteCount = 0;
        GameRuntime.graphics = GameBase2.screenGraphics;
        GameBase2.clearScreen();
        SpriteData.drawSequenceAt(8, 46, 88, 104);
        SpriteData.sequenceBounds(8, 46, 88, 104, GameRuntime.rectBuffer);
        final short left = GameRuntime.rectBuffer[0];
        final short top = GameRuntime.rectBuffer[1];
        HudText.drawTextId(2, 88, top + 10, 1);
        HudText.drawScrolledText(165, 0, top + 22, 176, 1, 12);
        GameRuntime.graphics = null;
        GameBase2.createRoot();
        GameBase2.pending = DungeonLogic.createRecord();
        DungeonLogic.setLeftKey(GameBase2.pending, 78);
        DungeonLogic.setRightKey(GameBase2.pending, 76);
        LevelController.backButtonId = SpriteLogic.initSprite(0, top + 50, 176, 20, 0, 20, 1, 129 + LevelController.characterIndex);
        // The bases and the strides of 14 and 7 used in onTick must match the number of table
        // entries each initSprite and initImage call below takes. Otherwise the reveal would show
        // the wrong sprites.
        LevelController.firstRowBase = LevelController.backButtonId + 14;
        LevelController.secondRowBase = LevelController.firstRowBase + 84;
        // Six rows are spaced 17 pixels apart starting 70 below the panel top. Every row is
        // created hidden and revealed later by onTick.
        for (int i = 0; i < 6; ++i) {
            GameBase2.hideSprite(SpriteLogic.initSprite(left + 15, top + 70 + i * 17, 120, 34, 0, 12, 4, 51 + i));
        }
        for (int i = 0; i < 6; ++i) {
            // Each row's saved value 0 to 4 selects glyph 79 down to 75. Any other value keeps
            // glyph 74.
            final int recordValue = SaveData.readUnsignedByte(i, 174);
            char mark = HudText.charAtIndex(74);
            switch (recordValue) {
                case 0: {
                    mark = HudText.charAtIndex(79);
                    break;
                }
                case 1: {
                    mark = HudText.charAtIndex(78);
                    break;
                }
                case 2: {
                    mark = HudText.charAtIndex(77);
                    break;
                }
                case 3: {
                    mark = HudText.charAtIndex(76);
                    break;
                }
                case 4: {
                    mark = HudText.charAtIndex(75);
                    break;
                }
            }
            GameBase2.hideSprite(SpriteLogic.initImage(left + 150, top + 70 + i * 17, mark, 0));
        }
        LevelController.submenuIndex = 0;
        GameBase2.hideSprite(LevelController.backButtonId);
        GameBase2.cursor = GameBase2.spriteTable[46];
        GameBase2.resetScreenClip();
        // The reveal starts at step 0 with a 500 ms wait.
        GameBase2.phase = 6;
        GameBase2.phaseTimer = 500;
        LevelController.mapSelectStep = 0;
    }

    /**
     * Turns levelScore into a rank from 1 (best) to 40. A score above 400 always gives 1, and a
     * score of 0 gives 20. Otherwise half the score is compared against thresholds (levelProgress
     * + 1) * (39 - i) / 40 that fall as i rises, and the first one it meets is the rank. For
     * example, with levelProgress 199 and score 200, n is 100 and the threshold is 5 * (39 - i),
     * so the first i that fits is 19 and the rank is 20.
     */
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
        // At i = 39 the threshold is 0, so this return is reached only when n is negative.
        return 40;
    }

    /**
     * Shows the final rank page. It updates bestRank and saves before drawing, so the record
     * persists even if the player leaves at once.
     */
    private static void showResultScreen() {
        GameBase2.cursor = GameBase2.spriteTable[46];
        GameBase2.spriteCount = 0;
        final int rank = computeRank();
        // Rank 1 gets a different layout and a different panel text.
        final boolean topRank = rank <= 1;
        if (LevelController.bestRank > rank || LevelController.bestRank == -1) {
            LevelController.bestRank = rank;
        }
        SaveData.saveGlobals();
        GameRuntime.graphics = GameBase2.screenGraphics;
        SpriteData.drawSequenceAt(0, 5, 88, 104);
        SpriteData.drawSequenceAt(8, 67, 91, 64);
        if (topRank) {
            SpriteData.drawSequenceAt(8, 59, 37, 25);
            SpriteData.drawSequenceAt(8, 86, 105, 85);
            HudText.drawScrolledText(166, 55, 20, 100, 1, 10);
            HudText.drawScrolledText(129 + LevelController.characterIndex, 55, 32, 100, 1, 10);
            HudText.clearText();
            HudText.appendTextId(167);
            HudText.appendChar(' ');
            HudText.appendTextId(1);
            HudText.drawScrolledText(32767, 55, 117, 100, 1, 10);
        } else {
            HudText.clearText();
            HudText.appendTextId(173);
            HudText.appendChar('|');
            HudText.appendTextId(129 + LevelController.characterIndex);
            HudText.appendChar('|');
            HudText.appendTextId(174);
            HudText.appendChar(' ');
            HudText.appendInt(rank);
            HudText.appendTextId(MainMenu.ordinalSuffix(rank));
            HudText.appendChar(' ');
            HudText.appendTextId(175);
            HudText.appendChar(' ');
            HudText.appendTextId(1);
            HudText.drawScrolledText(32767, 55, 20, 100, 1, 12);
        }
        GameRuntime.graphics = null;
        GameBase2.createRoot();
        SpriteMover.placeSpriteFull(8, 6, 0, true, 27, 84);
        LevelController.resultPanel = DungeonLogic.createWith(topRank ? 177 : 176, 0, 78, -32768);
        // The panel stays hidden until phase 7 receives a confirm flag.
        GameBase2.hideSprite(LevelController.resultPanel);
        final short record = DungeonLogic.createRecord();
        DungeonLogic.setRightKey(record, -32768);
        DungeonLogic.setLeftKey(record, 78);
        GameBase2.cursor = GameBase2.spriteTable[46];
        GameBase2.resetScreenClip();
        GameBase2.phase = 7;
    }

    public static void resetGame() {
        GameBase2.drawClipped();
        GameBase2.restoreClip();
    }

    /**
     * Called each frame. Each phase reacts to Flags.activeFlags and clears them after handling, so
     * one key press is not seen by the next screen. Paths that pop the state return before
     * updateSprites.
     */
    public static void onTick() {
        switch (GameBase2.phase) {
            case 0: {
                // Mask 114720 is 65536 | 49184. Bit 65536 is checked first and leaves through
                // popState; any other bit in the mask accepts the chooser's selection and opens
                // intro page 0.
                if (Flags.hasActiveFlag(114720)) {
                    if (Flags.hasActiveFlag(65536)) {
                        Flags.activeFlags = 0;
                        GameMain.popState();
                        return;
                    }
                    LevelController.characterIndex = (byte)HudSprite.getChoice();
                    SaveData.saveGlobals();
                    LevelController.levelScore = 0;
                    LevelController.introPhase = 0;
                    showLevelIntro(0);
                    Flags.activeFlags = 0;
                    break;
                } else {
                    break;
                }
            }
            case 8: {
                if (Flags.hasActiveFlag(49184)) {
                    GameMain.popState();
                    Flags.activeFlags = 0;
                    return;
                }
                break;
            }
            case 7: {
                if (Flags.hasActiveFlag(49184)) {
                    GameBase2.showSprite(LevelController.resultPanel);
                    Flags.activeFlags = 0;
                    GameBase2.phase = 8;
                    break;
                }
                break;
            }
            case 6: {
                // Flag 65536 skips the staged reveal, except once step 3 is already reached.
                if (Flags.hasActiveFlag(65536) && LevelController.mapSelectStep != 3) {
                    LevelController.mapSelectStep = 4;
                }
                switch (LevelController.mapSelectStep) {
                    case 0: {
                        GameBase2.phaseTimer -= GameMain.frameDelta;
                        if (GameBase2.phaseTimer < 0) {
                            LevelController.mapSelectStep = 1;
                            GameBase2.phaseTimer = 500;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        GameBase2.phaseTimer -= GameMain.frameDelta;
                        if (GameBase2.phaseTimer < 0) {
                            GameBase2.showSprite(LevelController.backButtonId);
                            LevelController.mapSelectStep = 2;
                            GameBase2.phaseTimer = 500;
                            LevelController.submenuIndex = -1;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        GameBase2.phaseTimer -= GameMain.frameDelta;
                        if (GameBase2.phaseTimer < 0) {
                            // Each 500 ms this reveals the whole first column, then one
                            // second-column entry at a time, and after the sixth entry moves to
                            // step 3. submenuIndex still increments on that last pass.
                            if (LevelController.submenuIndex == -1) {
                                for (int i = 0; i < 6; ++i) {
                                    GameBase2.showSprite(LevelController.firstRowBase + i * 14);
                                }
                            } else if (LevelController.submenuIndex < 6) {
                                GameBase2.showSprite(LevelController.secondRowBase + LevelController.submenuIndex * 7);
                            } else {
                                LevelController.mapSelectStep = 3;
                            }
                            ++LevelController.submenuIndex;
                            GameBase2.phaseTimer = 500;
                            break;
                        }
                        break;
                    }
                    case 3: {
                        // Disables the right key while waiting for confirm.
                        DungeonLogic.setRightKey(GameBase2.pending, -32768);
                        if (Flags.hasActiveFlag(49184)) {
                            showResultScreen();
                            Flags.activeFlags = 0; // the rank page must not take the same key
                            break;
                        }
                        break;
                    }
                    case 4: {
                        // Reveals the back button and both columns at once, matching the end state
                        // of the staged reveal.
                        GameBase2.showSprite(LevelController.backButtonId);
                        for (int j = 0; j < 6; ++j) {
                            GameBase2.showSprite(LevelController.firstRowBase + j * 14);
                            GameBase2.showSprite(LevelController.secondRowBase + j * 7);
                        }
                        LevelController.mapSelectStep = 3;
                        break;
                    }
                }
                break;
            }
            case 5:
            case 4: {
                if (Flags.hasActiveFlag(49184)) {
                    // Confirm on intro page 0 first redraws the same intro kind as page 1.
                    if (LevelController.introPhase == 0) {
                        LevelController.introPhase = 1;
                        showLevelIntro((GameBase2.phase == 4) ? 0 : 1);
                        Flags.activeFlags = 0;
                        break;
                    }
                    if (GameBase2.phase == 5) {
                        // After the closing intro, currentLevel becomes -1 and bonusIndex 0. Phase
                        // 11 then calls showMapSelect on the next tick, which starts bonus record
                        // 0.
                        LevelController.currentLevel = (LevelController.bonusIndex = 0);
                        --LevelController.currentLevel;
                        SaveData.saveGlobals();
                        GameBase2.showSprite(GameBase2.exitId);
                        GameBase2.phase = 11;
                    } else {
                        // After the opening intro, level 0 starts with progress cleared and 2
                        // retries.
                        LevelController.levelProgress = 0;
                        LevelController.retriesLeft = 2;
                        LevelController.currentLevel = 0;
                        SaveData.saveGlobals();
                        startLevel();
                    }
                    Flags.activeFlags = 0;
                    break;
                } else if (Flags.hasActiveFlag(65536)) {
                    // Flag 65536 on page 1 goes back to page 0; on page 0 it leaves the
                    // controller.
                    if (LevelController.introPhase == 1) {
                        LevelController.introPhase = 0;
                        showLevelIntro((GameBase2.phase == 4) ? 0 : 1);
                        Flags.activeFlags = 0;
                        break;
                    }
                    GameMain.popState();
                    Flags.activeFlags = 0;
                    return;
                } else {
                    break;
                }
                }
            case 2: {
                // Counts down the 1500 ms set by startLevel, then waits in phase 1 with retries
                // reset to 2.
                GameBase2.phaseTimer -= GameMain.frameDelta;
                if (GameBase2.phaseTimer < 0) {
                    GameBase2.phase = 1;
                    LevelController.retriesLeft = 2;
                    break;
                }
                break;
            }
            case 1: {
                if (Flags.hasActiveFlag(65536)) {
                    GameMain.popState();
                    Flags.activeFlags = 0;
                    return;
                }
                if (Flags.hasActiveFlag(32768)) {
                    // Levels after index 7 get a time limit of 10 instead of 5.
                    LevelController.timerLimit = ((LevelController.currentLevel > 7) ? 10 : 5);
                    GameBase2.phase = 10;
                    GameBase2.showSprite(GameBase2.exitId);
                }
                break;
            }
            case 10: {
                // Phase 10 frees image 16 before handing control to the chosen mode.
                ImageCache.unloadImage(16);
                GameMain.handleMenuAction(LevelController.lessonMode, LevelController.lessonLevel);
                break;
            }
            case 11: {
                showMapSelect();
                break;
            }
        }
        GameBase2.updateSprites();
    }
}
