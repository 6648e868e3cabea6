/*
 * Runs a menu system for a MIDlet: buildTables reads item lists from SpriteHelper's stream into
 * byteBuffer and spriteTable, the show and draw methods build one screen at a time, and
 * handleInput advances whichever screen the phase field names on each call. Submenus form a stack
 * of five-short frames in menuState, topped at stackTop, which refreshItems and redrawSelection
 * read to fill four visible rows, scroll arrows, the moving highlight and a hint line. Every
 * screen builder resets cursor to spriteTable[46] and sets phase last, so buildTables must run
 * before any screen is shown. Confirmations and deferred work use hidden panels that handleInput
 * reveals and answers in later calls.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.midlet.MIDlet;

public class MainMenu extends SpriteList {

    /**
     * Running total that addTicks adds to; nothing in this class resets it.
     */
    public static int tickTotal;
    /**
     * Menu stack of frames, five shorts each: [0] menu level, [1] title text id, [2] selected item
     * index, [3] first visible item index, [4] highlight y. Frames start at 0, 5, 10 and so on, so
     * the 55 entries hold up to 11 nested levels.
     */
    public static short[] menuState = new short[55];
    /**
     * Offset in menuState of the current frame; pushLevel adds 5, the 65536 branch of handleInput
     * subtracts 5, and resetState sets it to 0.
     */
    public static int stackTop;
    /**
     * Which of the four record slices drawLevelGraph plots, 0 to 3; it also picks the heading text
     * 47 + selectedTab.
     */
    public static byte selectedTab = 0;
    /**
     * Sprite id of the row cursor created by showMainMenu and moved by redrawSelection.
     */
    public static int selectionMarker;
    /**
     * Index of the page being browsed: 0 to 6 on the stats pages, where 6 is the global summary,
     * and 0 to 5 on the level graph.
     */
    public static byte selectedItem;

    public static void addTicks(int ticks) {
        tickTotal += ticks;
    }

    /**
     * Reads only single-byte lengths from SpriteHelper's stream and skips that many bytes each
     * time, storing nothing, so its only effect is the stream position. Each block is therefore at
     * most 255 bytes long.
     */
    public static void loadState() throws IOException {
        // skip a leading block, then a counted list of blocks
        int skip = SpriteHelper.readUnsignedByte();
        SpriteHelper.skipBytes(skip);

        // The count is also one unsigned byte, so at most 255 further blocks follow, each with its
        // own one-byte length.
        int remaining = SpriteHelper.readUnsignedByte();
        for (int i = 0; i < remaining; i++) {
            SpriteHelper.skipBytes(SpriteHelper.readUnsignedByte());
        }
    }

    /**
     * Builds the menu tables: byteBuffer receives each level's item text ids back to back, and
     * spriteTable from slot 60 holds a start offset and a visibility mask per level, so level n's
     * items run from spriteTable[60 + 2n] up to the next level's start. A sentinel pair follows
     * the last level, then one extra level of language entries. Each readBytes result is used as
     * the next write offset in byteBuffer.
     */
    public static void buildTables() throws IOException {
        // The first block of bytes sits at offset 0 ahead of every level's items; only its end
        // offset is kept.
        short ptr = SpriteHelper.readBytes(byteBuffer, (short) 0, SpriteHelper.readUnsignedByte());
        // Level tables start at slot 60, matching the 60 + (level << 1) lookups used throughout
        // the class.
        cursor = 60;

        int count = SpriteHelper.readUnsignedByte();
        for (int i = 0; i < count; i++) {
            spriteTable[cursor++] = ptr;
            // A mask of -1 has all 16 bits set, so every item is visible; only items 0 to 15 can
            // be masked because the mask is a short.
            short flags = -1; // default: all items active

            // Level 6 holds two alternative rows whose visibility follows
            // GameMain.soundPlayer.prepared: when prepared is true bit 1 is cleared and row 0
            // shows, otherwise bit 0 is cleared and row 1 shows. handleInput later swaps them with
            // mask ^ 3.
            if (i == 6) {
                // only one of the two toggle entries is shown
                flags = (short) (0xFFFF & ~(1 << (GameMain.soundPlayer.prepared ? 1 : 0)));
                // Bit 2 of level 6 is the row that opens the language list through pushLevel(8) in
                // handleInput, so it is hidden when fewer than two locale labels exist.
                if (DataLoader.localeLabels.length < 2) {
                    flags = (short) (flags & ~4); // clear third option
                }
            } else if (i == 0) {
                // handleInput treats root row 8 as the more-games panel in mode 1 and as the info
                // screen otherwise; in mode 0 the row is not offered at all.
                if (GameMain.moreGamesMode == 0) {
                    flags = (short) 0xFEFF; // hide item 8
                }
            }

            spriteTable[cursor++] = flags;
            ptr = SpriteHelper.readBytes(byteBuffer, ptr, SpriteHelper.readUnsignedByte());
        }

        // After the last level, a start offset and an all-ones mask open one more level whose
        // items are written directly below rather than read from the stream.
        spriteTable[cursor++] = ptr;
        spriteTable[cursor++] = (short) 0xFFFF;

        // Language entries are stored as -1, -2, and so on, so locale i becomes byte -i-1; with
        // three labels the bytes are -1, -2, -3.
        for (int i = 0; i < DataLoader.localeLabels.length; i++) {
            byteBuffer[ptr++] = (byte) (-i - 1);
        }

        // This closing offset ends the language level; spriteTable[45] keeps the end of the
        // byteBuffer data and spriteTable[46] the first slot after the tables, which every screen
        // builder copies into cursor.
        spriteTable[cursor++] = ptr;
        spriteTable[45] = ptr;
        spriteTable[46] = cursor;
    }

    /**
     * Picks one of the text ids 90 to 93 for an ordinal number: values 4 to 20 always get 93,
     * others go by their last digit. For example 2 gives 91, 12 gives 93, 23 gives 92, 111 gives
     * 90 and 0 gives 93.
     */
    public static int ordinalSuffix(int value) {
        if (value > 3 && value < 21) {
            return 93;
        }

        switch (value % 10) {
            case 1:
                return 90;
            case 2:
                return 91;
            case 3:
                return 92;
            default:
                return 93;
        }
    }

    /**
     * Writes one stats page into HudText and wraps it in a text panel, then sets phase 1 so
     * handleInput pages through them. Index 0 to 5 reads that save record (counts, four best times
     * with dates, best bonus grade); index 6, or any value above 5, shows global play time, wins,
     * losses, the most picked record and the rank.
     */
    public static void drawStatsScreen(int index) {
        int textId = 0;
        int titleId;

        cursor = spriteTable[46];
        spriteCount = 0;
        // German uses a decimal comma and a dot after the day; any locale name starting with es
        // inserts de before the year.
        String locale = DataLoader.localeNames[GameMain.selectedLanguage];
        boolean isGerman = locale.equals("de");
        boolean isSpanish = locale.startsWith("es");
        HudText.clearText();
        int lineId;

        // Offsets 0x00 to 0x0A of the record are six shorts that are summed here and listed one by
        // one below; a zero total means the record holds no data yet.
        if (index < 6) {
            titleId = 51 + index;
            int playCount = 0;
            for (int i = 0; i < 6; i++) {
                playCount += SaveData.readShort(index, 0x0000 + (i << 1));
            }

            // An empty record shows only text 153, pushed down by three '|' marks, which this code
            // places between lines throughout.
            if (playCount == 0) {
                HudText.appendChar('|');
                HudText.appendChar('|');
                HudText.appendChar('|');
                HudText.appendTextId(153);
            } else {
                HudText.appendTextId(139);
                HudText.appendChar(' ');
                HudText.appendTextId(51 + index);

                // A count above one appends the number before text 140; exactly one uses text 141
                // with no number.
                if (playCount > 1) {
                    HudText.appendChar(' ');
                    HudText.appendInt(playCount);
                    lineId = 140;
                } else {
                    lineId = 141;
                }
                HudText.appendTextId(lineId);

                HudText.appendChar('|');
                HudText.appendChar('|');
                HudText.appendTextId(142);
                HudText.appendChar('|');

                for (int i = 0; i < 6; i++) {
                    int gradeCount = SaveData.readShort(index, 0x0000 + (i << 1));
                    // Only non-zero counts are listed, each under its own label 80 + i.
                    if (gradeCount > 0) {
                        HudText.appendTextId(80 + i);
                        HudText.appendChar(':');
                        HudText.appendChar(' ');
                        HudText.appendInt(gradeCount);
                        HudText.appendChar('|');
                    }
                }

                HudText.appendChar('|');
                HudText.appendTextId(143);
                HudText.appendChar('|');

                for (int i = 0; i < 4; i++) {
                    HudText.appendTextId(47 + i);
                    HudText.appendChar('|');
                    // Per slot i: best time as a short at 0x14 + 2i, then day, month and year
                    // bytes at 0x1C + i, 0x20 + i and 0x24 + i; slot labels are texts 47 to 50.
                    int bestTime = SaveData.readShort(index, 0x0014 + (i << 1));
                    int day = SaveData.readUnsignedByte(index, 0x001C + i);
                    int month = SaveData.readUnsignedByte(index, 0x0020 + i);
                    int year = SaveData.readUnsignedByte(index, 0x0024 + i);

                    if (i == 2) {
                        HudText.appendChar(' ');
                    }

                    // The time is in tenths: 123 prints as 12.3s, or 12,3s in German. Month m uses
                    // text 256 + m and the year byte is added to 2000. A zero time prints text 154
                    // instead.
                    if (bestTime > 0) {
                        HudText.appendInt(bestTime / 10);
                        HudText.appendChar(isGerman ? ',' : '.');
                        HudText.appendInt(bestTime % 10);
                        HudText.appendChar('s');
                        HudText.appendChar(' ');
                        HudText.appendChar('-');
                        HudText.appendChar(' ');
                        HudText.appendInt(day);

                        if (isGerman) {
                            HudText.appendChar('.');
                        }

                        HudText.appendChar(' ');
                        HudText.appendTextId(256 + month);
                        HudText.appendChar(' ');

                        if (isSpanish) {
                            HudText.appendText("de ");
                        }

                        HudText.appendInt(2000 + year);
                    } else {
                        HudText.appendTextId(154);
                    }

                    HudText.appendChar('|');
                }

                // A non-zero byte at 0xAF is a grade counted from 1; grade g reuses the count
                // label 80 + g - 1, so grade 1 shows text 80.
                int bestBonusGrade = SaveData.readUnsignedByte(index, 0x00AF);
                if (bestBonusGrade > 0) {
                    HudText.appendTextId(151);
                    HudText.appendChar('|');
                    textId = 80 + bestBonusGrade - 1;
                    HudText.appendTextId(textId);
                }
            }
        } else {
            titleId = 144;
            HudText.appendTextId(145);
            HudText.appendChar('|');

            // Play time is split into hours, minutes and seconds: 3725000 ms gives 3725 s, that is
            // 1 hour, 2 minutes and 5 seconds. Hours and minutes are skipped when zero; seconds
            // always print.
            int totalSeconds = (int) (SaveData.timeMillis / 1000L);
            int hours = totalSeconds / 3600;
            int minutes = (totalSeconds - hours * 3600) / 60;
            int seconds = totalSeconds - minutes * 60 - hours * 3600;

            if (hours > 0) {
                HudText.appendInt(hours);
                HudText.appendTextId(150);
                HudText.appendChar(' ');
            }

            if (minutes > 0) {
                HudText.appendInt(minutes);
                HudText.appendTextId(148);
                HudText.appendChar(' ');
            }

            HudText.appendInt(seconds);
            HudText.appendTextId(149);
            HudText.appendChar('|');
            HudText.appendChar('|');
            HudText.appendTextId(146);
            HudText.appendChar('|');
            HudText.appendInt(SaveData.wins);
            HudText.appendChar('|');
            HudText.appendTextId(147);
            HudText.appendChar('|');
            HudText.appendInt(SaveData.losses);
            HudText.appendChar('|');
            HudText.appendChar('|');

            // The short at offset 172 of each of records 0 to 5 is compared; >= lets a later
            // record win a tie, and the bestPicks check suppresses the line when every count is
            // zero, even though the loop then ends on record 5.
            int bestPicks = 0;
            int favouriteClass = -1;
            for (int i = 0; i < 6; i++) {
                int picks = SaveData.readShort(i, 172);
                if (picks >= bestPicks) {
                    bestPicks = picks;
                    favouriteClass = i;
                }
            }

            if (favouriteClass != -1 && bestPicks != 0) {
                HudText.appendTextId(155);
                HudText.appendTextId(51 + favouriteClass);
            }

            // The rank line appears only once LevelController.bestRank is positive; the number
            // comes from SaveData.globalData[9] and its suffix text from ordinalSuffix.
            if (LevelController.bestRank > 0) {
                HudText.appendChar('|');
                HudText.appendChar('|');
                HudText.appendTextId(152);
                HudText.appendChar(' ');
                HudText.appendInt(SaveData.globalData[9]);
                textId = ordinalSuffix(SaveData.globalData[9]);
                HudText.appendTextId(textId);
            }
        }

        // The panel takes titleId; phase 1 hands later input to the stats branch of handleInput,
        // which pages through indices 0 to 6.
        DungeonLogic.createTextPanel(titleId, 0x7FFF, -32768, 79);
        SpriteMover.placeSprite(8, -32768, 56, 8, 12);
        SpriteMover.placeSprite(8, -32768, 55, 168, 12);

        cursor = spriteTable[46];
        resetScreenClip();
        phase = 1;
    }

    /**
     * Clears the screen, then shows a panel built from text 42, the MIDlet-Version property of the
     * application and text 43; phase 4 makes the 65536 flag return to the main menu.
     */
    public static void showAboutScreen() {
        cursor = spriteTable[46];
        spriteCount = 0;
        // SpriteHelper.graphics points at screenGraphics only around the direct drawing and is set
        // to null afterwards, as in the other screen builders.
        SpriteHelper.graphics = screenGraphics;
        clearScreen();
        SpriteHelper.graphics = null;
        createRoot();
        HudText.clearText();
        HudText.appendTextId(42);
        HudText.appendText(((MIDlet) GameMain.midlet).getAppProperty("MIDlet-Version"));
        HudText.appendTextId(43);
        DungeonLogic.createTextPanel(9, 0x7FFF, -32768, 79);

        cursor = spriteTable[46];
        resetScreenClip();
        phase = 4;
    }

    /**
     * Same layout as the about screen but with fixed text 44 under title 10; phase 6 listens only
     * for the 65536 flag.
     */
    public static void showInfoScreen() {
        cursor = spriteTable[46];
        spriteCount = 0;
        SpriteHelper.graphics = screenGraphics;
        clearScreen();
        SpriteHelper.graphics = null;
        createRoot();
        DungeonLogic.createTextPanel(10, 44, -32768, 79);

        cursor = spriteTable[46];
        resetScreenClip();
        phase = 6;
    }

    /**
     * Shows a fixed title and text pair; menu level 7 passes 24 + row and 33 + row, so row 2 shows
     * title 26 with text 35. Phase 3 returns to the menu on the 65536 flag.
     */
    public static void showMessageScreen(int titleId, int textId) {
        cursor = spriteTable[46];
        spriteCount = 0;
        SpriteHelper.graphics = screenGraphics;
        clearScreen();
        SpriteHelper.graphics = null;
        createRoot();
        DungeonLogic.createTextPanel((short) titleId, (short) textId, -32768, 79);

        cursor = spriteTable[46];
        resetScreenClip();
        phase = 3;
    }

    /**
     * Paints a chart for record levelId directly onto screenGraphics: ten entries of the
     * selectedTab slice plotted as a line with point markers, a red line for that slice's personal
     * best, and up to six side labels for reference values. Values are scaled so the largest
     * plotted value lands 100 pixels below y 60, and larger values sit lower because screen y
     * grows downward.
     */
    public static void drawLevelGraph(int levelId) {
        cursor = spriteTable[46];
        spriteCount = 0;
        SpriteHelper.graphics = screenGraphics;
        clearScreen();

        SpriteData.drawSequenceAt(8, 46, 88, 104);
        SpriteData.drawSequenceAt(8, 56, 8, 15);
        SpriteData.drawSequenceAt(8, 55, 168, 15);
        SpriteData.drawSequenceAt(8, 19, 88, 26);
        // Headings are the record name 51 + levelId and the slice name 47 + selectedTab, the same
        // texts drawStatsScreen uses.
        HudText.drawScrolledText(51 + levelId, 0, 7, 176, 1, 14);
        HudText.drawTextId(47 + selectedTab, 88, 175, 1);
        SpriteData.drawSequenceAt(8, 18, 88, 193);
        SpriteData.drawSequenceAt(8, 17, 88, 173);
        SpriteData.drawSequenceAt(8, 79, 160, 198);

        // The same six counts as drawStatsScreen decide whether the record has any data; with
        // none, only text 153 is drawn.
        int totalCollected = 0;
        for (int i = 0; i < 6; i++) {
            totalCollected += SaveData.readShort(levelId, 0x0000 + (i << 1));
        }

        if (totalCollected == 0) {
            HudText.setMode(0);
            HudText.drawTextId(153, 88, 104, 1);
        } else {
            SpriteData.drawSequenceAt(8, 57, 96, 131);
            HudText.drawTextId(156, 88, 32, 1);

            int previousBar = 0;

            // The six reference values for slice t start at 0x7C + 12t and the ten plotted entries
            // at 0x28 + 20t, so tab 1 reads 0x88 to 0x92 and 0x3C to 0x4E.
            int statValue0 = SaveData.readShort(levelId, 0x007C + (selectedTab * 6) * 2);
            int statValue1 = SaveData.readShort(levelId, 0x007E + (selectedTab * 6) * 2);
            int statValue2 = SaveData.readShort(levelId, 0x0080 + (selectedTab * 6) * 2);
            int statValue3 = SaveData.readShort(levelId, 0x0082 + (selectedTab * 6) * 2);
            int statValue4 = SaveData.readShort(levelId, 0x0084 + (selectedTab * 6) * 2);
            int statValue5 = SaveData.readShort(levelId, 0x0086 + (selectedTab * 6) * 2);
            int entriesBase = 0x0028 + (selectedTab * 10) * 2;

            // The scale is the largest of the ten entries and statValue0; statValue1 to statValue5
            // are not included, so their scaled values can exceed 100, which the < 115 checks
            // below limit.
            int maxValue = 0;
            for (int i = 0; i < 10; i++) {
                int value = SaveData.readShort(levelId, entriesBase + (i << 1));
                if (value > maxValue) {
                    maxValue = value;
                }
            }

            if (maxValue < statValue0) {
                maxValue = statValue0;
            }

            // The personal best uses the best-time slot of the same slice, offset 0x14 + 2t.
            int personalBest = SaveData.readShort(levelId, 0x0014 + (selectedTab << 1));

            // A zero maximum leaves nothing to scale, so only the headings and frame sprites
            // remain. Scaling example: maximum 250 and value 125 give 125 * 100 / 250 = 50, drawn
            // at y 110.
            if (maxValue != 0) {
                int normalized0 = statValue0 * 100 / maxValue;
                int normalized1 = statValue1 * 100 / maxValue;
                int normalized2 = statValue2 * 100 / maxValue;
                int normalized3 = statValue3 * 100 / maxValue;
                int normalized4 = statValue4 * 100 / maxValue;
                int normalized5 = statValue5 * 100 / maxValue;
                int normalizedBest = personalBest * 100 / maxValue;

                SpriteHelper.graphics.setColor(0xFF0000);
                SpriteHelper.graphics.drawLine(32, 60 + normalizedBest, 152, 60 + normalizedBest);
                SpriteHelper.graphics.setColor(0x1F0000);

                // Each segment runs 12 pixels across, from the previous entry's point to this one;
                // previousBar starts at 0, so the first segment and any segment leaving a zero
                // entry are skipped. Each segment is drawn twice, one pixel apart, for a two-pixel
                // stroke.
                for (int i = 0; i < 10; i++) {
                    int barValue = SaveData.readShort(levelId, entriesBase + (i << 1));
                    int yPrev = previousBar * 100 / maxValue;
                    int yCurr = barValue * 100 / maxValue;
                    previousBar = barValue;

                    if (yPrev > 0) {
                        SpriteHelper.graphics.drawLine(32 + 12 * i, 60 + yPrev, 32 + 12 * (i + 1), 60 + yCurr);
                        SpriteHelper.graphics.drawLine(32 + 12 * i + 1, 60 + yPrev, 32 + 12 * (i + 1) + 1, 60 + yCurr);
                    }
                }

                // Markers sit at x 32 + 12(i + 1), so entry 0 is at x 44 and entry 9 at x 152,
                // matching the red line's span; only positive entries get one.
                for (int i = 0; i < 10; i++) {
                    int barValue = SaveData.readShort(levelId, entriesBase + (i << 1));
                    if (barValue > 0) {
                        SpriteData.drawSequenceAt(8, 58, 32 + 12 * (i + 1), 60 + barValue * 100 / maxValue);
                    }
                }

                // Labels 79 down to 74 are drawn at x 17, 5 pixels above their value's y, and are
                // dropped at 115 or more. Labels 78 and 77 are also dropped when not more than
                // fontHeight below the previous label: with fontHeight 10, values 40 and 48 are
                // only 8 apart, so 78 is skipped.
                if (normalized0 < 115) {
                    HudText.drawGlyph(79, 17, 60 + normalized0 - 5);
                }

                if (normalized1 < 115 && normalized1 - normalized0 > HudText.fontHeight) {
                    HudText.drawGlyph(78, 17, 60 + normalized1 - 5);
                }

                if (normalized2 < 115 && normalized2 - normalized1 > HudText.fontHeight) {
                    HudText.drawGlyph(77, 17, 60 + normalized2 - 5);
                }

                if (normalized3 < 115) {
                    HudText.drawGlyph(76, 17, 60 + normalized3 - 5);
                }

                if (normalized4 < 115) {
                    HudText.drawGlyph(75, 17, 60 + normalized4 - 5);
                }

                if (normalized5 < 115) {
                    HudText.drawGlyph(74, 17, 60 + normalized5 - 5);
                }
            }
        }

        // Graphics is released before createRoot builds the sprite layer; phase 2 routes input to
        // the graph branch of handleInput.
        SpriteHelper.graphics = null;
        createRoot();

        cursor = spriteTable[46];
        resetScreenClip();
        phase = 2;
    }

    /**
     * Rebuilds the whole main-menu screen from the current menu stack, and every secondary screen
     * returns through it: background, title sprite, four row bars, scroll arrows, row cursor,
     * animated highlight and hidden panels. The top frame's selection and window are kept, so
     * returning lands on the same row.
     */
    public static void showMainMenu() {
        // Slot 63 is level 1's mask; its bit 0 row, which handleInput uses to start the current
        // level or the map select, is hidden when there is neither a current level nor a bonus
        // index.
        if (LevelController.currentLevel == -1 && LevelController.bonusIndex == -1) {
            spriteTable[63] &= ~1;
        } else {
            spriteTable[63] |= 1;
        }

        cursor = spriteTable[46];
        spriteCount = 0;

        SpriteHelper.graphics = screenGraphics;
        SpriteData.drawSequenceAt(0, 5, 88, 104);
        SpriteData.drawSequenceAt(8, 15, 88, 104);
        SpriteHelper.graphics = null;

        createRoot();

        SpriteMover.placeSpriteFull(8, 6, 0, true, 27, 84);

        // The title sprite id goes to spriteTable[52], where refreshItems compares its field 12
        // with the frame's title id.
        spriteTable[52] = (short) SpriteLogic.initSprite(60, 8, 109, 37, 0, 10, 1, -32768);

        SpriteMover.placeSpriteFull(8, -32768, 19, false, 114, 50);

        // Four row bars at y 59, 84, 109 and 134 go to spriteTable[56] to [59]; refreshItems fills
        // them in order.
        short y = 59;
        for (int i = 0; i < 4; i++) {
            spriteTable[56 + i] = ScrollSprite.createBar((short) 68, y, (short) 90);
            y += 25;
        }

        // Scroll arrows go in spriteTable[53] and [54]; refreshItems shows or hides them.
        spriteTable[53] = SpriteMover.placeSpriteFull(8, -32768, 17, false, 159, 59);
        spriteTable[54] = SpriteMover.placeSpriteFull(8, -32768, 18, false, 159, 165);
        selectionMarker = SpriteMover.placeSpriteFull(8, 0, 0, false, 61, 57);

        // The record from createRecord gets key texts 76 on the right and 77 on the left;
        // refreshItems switches the right one to 79 below the root level.
        pending = DungeonLogic.setLeftKey(DungeonLogic.setRightKey(DungeonLogic.createRecord(), 76), 77);

        // animated highlight that follows the selected row
        spriteTable[55] = MoveAnimation.startMove((short) 0,
                (short) (spriteTable[60] - 0),
                61,
                Math.max(57 + (HudText.fontHeight >> 1), menuState[stackTop + 4]), (short) 8, (short) 82);

        // Hidden panels that handleInput reveals later: [47] is answered in phase 5, where 32768
        // makes handleInput return true, [49] in phase 8 leads to resetLevel, and [51] stays up
        // while phases 10 and 11 run their deferred work.
        spriteTable[47] = hideSprite(DungeonLogic.createWith(103, 0, 77, 76));
        spriteTable[49] = hideSprite(DungeonLogic.createWith(105, 0, 77, 76));
        spriteTable[51] = hideSprite(DungeonLogic.createWith(255, 0, -32768, -32768));

        // The panel for root row 8 exists only in moreGamesMode 1, the only mode in which
        // handleInput shows it.
        if (GameMain.moreGamesMode == 1) {
            spriteTable[48] = hideSprite(DungeonLogic.createWith(45, 0, 77, 76));
        }

        // The hint sprite in spriteTable[50] is shown by redrawSelection only for root rows that
        // have a hint text.
        spriteTable[50] = hideSprite(SpriteLogic.createTimedSprite(25, 189, 126, 28, 0, -32768));

        // cursor goes back to spriteTable[46] before the rows are filled and the cursor drawn, as
        // in every screen builder.
        cursor = spriteTable[46];
        refreshItems();
        redrawSelection(true);

        resetScreenClip();
        phase = 0;
    }

    /**
     * Fills the four row bars from the top frame: items whose mask bit is clear are skipped,
     * visible items before the first visible index only set the up arrow, the next four go into
     * the bars and a fifth visible one sets the down arrow. Unused bars get -32768. Example: seven
     * visible items with first visible index 2 put items 2 to 5 in the bars and show both arrows.
     */
    public static void refreshItems() {
        int menuLevel;
        int base;
        int start;
        int count;

        menuLevel = menuState[stackTop + 0];
        base = 60 + (menuLevel << 1);

        int startIndex = menuState[stackTop + 3];
        short mask = spriteTable[base + 1];
        start = spriteTable[base];
        // The item count is the distance to the next level's start offset, which is why
        // buildTables writes a closing start after the last level.
        count = spriteTable[base + 2] - start;

        // The title sprite is rebuilt only when its stored text, field 12, differs from the
        // frame's title id.
        if (spriteTable[spriteTable[52] + 12] != menuState[stackTop + 1]) {
            SpriteLogic.centerVertically(SpriteLogic.setBounds(spriteTable[52], menuState[stackTop + 1], 60, 8, 109, 37));
        }

        // Right key text is 76 at the root and 79 in submenus.
        DungeonLogic.setRightKey(pending, (short) (menuLevel == 0 ? 76 : 79));

        boolean moreAbove = false;
        boolean overflow = false;
        int visibleCount = 0;

        for (int i = 0; i < count; i++) {
            if ((mask & (1 << i)) == 0) {
                continue;
            }

            if (i < startIndex) {
                moreAbove = true;
                continue;
            }

            if (visibleCount == 4) {
                overflow = true;
                break;
            }

            ScrollSprite.setValue(spriteTable[56 + visibleCount++], byteBuffer[start + i]);
        }

        for (; visibleCount < 4; visibleCount++) {
            ScrollSprite.setValue(spriteTable[56 + visibleCount], -32768);
        }

        short scrollUp = spriteTable[53];
        short scrollDown = spriteTable[54];

        // The arrows count as visible while bit 0x2000 of field 4 is clear, and each one is shown
        // or hidden only when its state has to change.
        boolean upVisible = (spriteTable[scrollUp + 4] & 0x2000) == 0;
        boolean downVisible = (spriteTable[scrollDown + 4] & 0x2000) == 0;

        if (overflow && !downVisible) {
            showSprite(scrollDown);
        } else if (!overflow && downVisible) {
            hideSprite(scrollDown);
        }

        if (!moreAbove && upVisible) {
            hideSprite(scrollUp);
        } else if (moreAbove && !upVisible) {
            showSprite(scrollUp);
        }
    }

    /**
     * Moves the row cursor to the selected item's visible row, enables or disables that row's bar,
     * and at the root picks a hint text. The row is the number of visible items from the first
     * visible index through the selection, minus one; a selection above the window counts none and
     * falls back to row 0. Callers pass false before changing the selection and true afterwards.
     */
    public static void redrawSelection(boolean active) {
        int menuLevel = menuState[stackTop + 0];
        int offset = 60 + (menuLevel << 1);
        short mask = spriteTable[offset + 1];

        int selectedIndex = menuState[stackTop + 2];
        int startIndex = menuState[stackTop + 3];

        int visibleRow = -1;
        for (int i = startIndex; i <= selectedIndex; i++) {
            if ((mask & (1 << i)) != 0) {
                visibleRow++;
            }
        }

        if (visibleRow == -1) {
            visibleRow = 0;
        }

        // Rows are 25 pixels apart, so row 2 puts the cursor at y 107.
        SpriteMover.setPosition(selectionMarker, 61, 57 + visibleRow * 25);

        short scrollBarId = spriteTable[56 + visibleRow];
        // Field 5 of the row bar holds its text id, which is measured before the cursor sprite is
        // redrawn.
        HudText.measureTextId(spriteTable[scrollBarId + 5]);
        SpriteMover.moveSprite(selectionMarker, 8, 0, 0, false);
        ScrollSprite.setEnabled(scrollBarId, active);

        if (menuLevel == 0) {
            // The hint follows the item's text id byte, not its row index: ids 1 and 3 to 10 map
            // to texts 0xF6 and 0xF7 to 0xFE, and any other id, such as 2, hides the hint.
            byte itemTextId = byteBuffer[spriteTable[offset] + selectedIndex];
            int hintTextId;

            switch (itemTextId) {
                case 1:
                    hintTextId = 0x00F6;
                    break;
                case 3:
                    hintTextId = 0x00F7;
                    break;
                case 4:
                    hintTextId = 0x00F8;
                    break;
                case 5:
                    hintTextId = 0x00F9;
                    break;
                case 6:
                    hintTextId = 0x00FA;
                    break;
                case 7:
                    hintTextId = 0x00FB;
                    break;
                case 8:
                    hintTextId = 0x00FC;
                    break;
                case 9:
                    hintTextId = 0x00FD;
                    break;
                case 10:
                    hintTextId = 0x00FE;
                    break;
                default:
                    hintTextId = -32768;
                    break;
            }

            if (hintTextId != -32768) {
                showSprite(SpriteLogic.initFrame(spriteTable[50], hintTextId));
            } else {
                hideSprite(spriteTable[50]);
            }
        } else {
            hideSprite(spriteTable[50]);
        }
    }

    /**
     * Opens submenu targetLevel as a new frame five entries above the current one, titled with the
     * text id of the parent's selected item. Selection and window start at the first visible item
     * and the highlight target at y 69, the first row. The target level's mask needs at least one
     * set bit, or the scan for the first visible item does not stop.
     */
    public static void pushLevel(int targetLevel) {
        Flags.activeFlags = 0;

        // deselect the current row
        redrawSelection(false);

        int parentLevel = menuState[stackTop + 0];
        int offset = 60 + (parentLevel << 1);
        int titleId = byteBuffer[spriteTable[offset] + menuState[stackTop + 2]];

        // menuState holds 11 frames, so nesting can reach stackTop 50.
        stackTop += 5;

        menuState[stackTop + 0] = (short) targetLevel;
        menuState[stackTop + 1] = (short) titleId;

        int firstIndex = 0;
        int availableFlags = spriteTable[60 + (targetLevel << 1) + 1];
        // Finds the lowest set bit of the target mask: 0xFFFC gives firstIndex 2.
        while ((availableFlags & (1 << firstIndex)) == 0) {
            firstIndex++;
        }

        menuState[stackTop + 2] = (short) firstIndex;
        menuState[stackTop + 3] = (short) firstIndex;
        menuState[stackTop + 4] = 69;

        refreshItems();
        CurveTracker.retarget(spriteTable[55], 61, menuState[stackTop + 4], 300);
        redrawSelection(true);
    }

    /**
     * Restores the root frame: level 0, title 0, selection 0 and highlight y 69; entry 3, the
     * first visible index, keeps its value.
     */
    public static void resetState() {
        stackTop = 0;
        menuState[0] = 0;
        menuState[1] = 0;
        menuState[2] = 0;
        menuState[4] = 69;
    }

    public static void reloadResources() {
        drawClipped();
        restoreClip();
    }

    /**
     * Handles one call's worth of input for the current phase, then runs updateSprites and returns
     * true only when the exit prompt of phase 5 sees the 32768 flag. Some branches return false
     * early and skip updateSprites; most clear Flags.activeFlags once a press is handled. Phases
     * 10 and 11 do their work one call after the press that set them, so the spriteTable[51] panel
     * shown by that press has already been through updateSprites.
     */
    public static boolean handleInput() {
        short mask;
        boolean exit;

        exit = false;

        switch (phase) {
            case 0:
                DungeonLogic.markForRedraw(pending);

                int menuLevel = menuState[stackTop + 0];
                int offset = 60 + (menuLevel << 1);
                int itemsStart = spriteTable[offset];
                int itemCount = spriteTable[offset + 2] - itemsStart;
                int availableFlags = spriteTable[offset + 1];
                int selectedIdx = menuState[stackTop + 2];

                // 120100 equals 65536 + 49184 + 4352 + 1028, so the branches below take 65536
                // first, then 49184, then anything left from 4352 or 1028. A level with an
                // all-zero mask ignores input.
                if (availableFlags != 0 && Flags.hasActiveFlag(120100)) {
                    if (Flags.hasActiveFlag(65536)) {
                        // At the root this opens the spriteTable[47] prompt in phase 5; deeper it
                        // pops one frame and moves the highlight back to the y stored in the
                        // parent frame.
                        if (menuLevel == 0) {
                            phase = 5;
                            showSprite(spriteTable[47]);
                            DungeonLogic.markForRedraw(spriteTable[47]);
                        } else {
                            redrawSelection(false);
                            stackTop -= 5;
                            refreshItems();
                            CurveTracker.retarget(
                                    spriteTable[55],
                                    61,
                                    menuState[stackTop + 4],
                                    300
                            );
                            redrawSelection(true);
                        }
                    } else if (Flags.hasActiveFlag(49184)) {
                        switch (menuLevel) {
                            case 0: {
                                int subMenu = -1;

                                // In testMode the entry at GameMain.stateTop is overwritten with
                                // 122 before the row is acted on.
                                if (GameMain.testMode) {
                                    GameMain.stateStack[GameMain.stateTop] = 122;
                                }

                                // Root rows are matched by index: rows 0, 1, 2, 4, 5 and 6 open
                                // levels 1, 2, 4, 5, 6 and 7; row 3 pushes state 15 and returns at
                                // once, skipping the flag reset and updateSprites; rows 7 and 8
                                // open screens.
                                switch (selectedIdx) {
                                    case 0:
                                        subMenu = 1;
                                        break;

                                    case 1:
                                        subMenu = 2;
                                        break;

                                    case 2:
                                        subMenu = 4;
                                        break;

                                    case 3:
                                        GameMain.pushState((byte) 15);
                                        CardGameScreen.enterState(0);
                                        return false;

                                    case 4:
                                        subMenu = 5;
                                        break;

                                    case 5:
                                        subMenu = 6;
                                        break;

                                    case 6:
                                        subMenu = 7;
                                        break;

                                    case 7:
                                        showAboutScreen();
                                        break;

                                    case 8:
                                        if (GameMain.moreGamesMode == 1) {
                                            showSprite(spriteTable[48]);
                                            DungeonLogic.markForRedraw(spriteTable[48]);
                                            phase = 7;
                                        } else {
                                            showInfoScreen();
                                        }
                                        break;
                                }

                                if (subMenu != -1) {
                                    pushLevel(subMenu);
                                }
                                break;
                            }

                            case 1:
                                // Row 0 pushes state 14 and starts the current level, or the map
                                // select when only a bonus index exists; row 1 asks through the
                                // spriteTable[49] prompt when either exists, otherwise resets
                                // straight away.
                                switch (selectedIdx) {
                                    case 0:
                                        GameMain.pushState((byte) 14);

                                        if (LevelController.currentLevel != -1) {
                                            LevelController.startLevel();
                                        } else if (LevelController.bonusIndex != -1) {
                                            LevelController.showMapSelect();
                                        }
                                        break;

                                    case 1:
                                        if (LevelController.currentLevel != -1 || LevelController.bonusIndex != -1) {
                                            phase = 8;
                                            showSprite(spriteTable[49]);
                                            expandBounds(spriteTable[49]);
                                        } else {
                                            GameMain.pushState((byte) 14);
                                            LevelController.resetLevel();
                                        }
                                        break;
                                }
                                break;

                            case 2: {
                                // Choosing record r unlocks the first n rows of level 3 by writing
                                // (1 << n) - 1 into slot 67, its mask: n 2 gives 0b11, n 4 gives
                                // 0b1111. n is the record's byte 179, or 4 when everything is
                                // unlocked or the cheat is on.
                                int levelIdx = validateIndex(selectedIdx);
                                int unlockedCount = (!GameMain.allUnlocked && !GameMain.cheatEnabled) ? SaveData.readUnsignedByte(levelIdx, 179) : 4;

                                spriteTable[67] = (short) ((1 << unlockedCount) - 1);
                                pushLevel(3);
                                state = 0;
                                break;
                            }

                            case 3:
                                // Level 3 takes mode from the parent frame's selection, the record
                                // chosen in level 2, and level from this row; phase 10 hands both
                                // to GameMain.handleMenuAction on the next call.
                                showSprite(spriteTable[51]);
                                DungeonLogic.markForRedraw(spriteTable[51]);
                                phase = 10;
                                mode = (byte) validateIndex(menuState[stackTop - 5 + 2]);
                                level = (byte) selectedIdx;
                                break;

                            case 4:
                                // Level 4 uses its own row as mode with level 0, and sets state 4
                                // where level 2 sets 0.
                                state = 4;
                                showSprite(spriteTable[51]);
                                DungeonLogic.markForRedraw(spriteTable[51]);
                                phase = 10;
                                mode = (byte) validateIndex(selectedIdx);
                                level = 0;
                                break;

                            case 5:
                                // Row 0 opens the global stats page, index 6; row 1 opens the
                                // graph for record 0, slice 0.
                                switch (selectedIdx) {
                                    case 0:
                                        selectedItem = 6;
                                        drawStatsScreen(selectedItem);
                                        break;

                                    case 1:
                                        selectedItem = 0;
                                        selectedTab = 0;
                                        drawLevelGraph(selectedItem);
                                        break;
                                }
                                break;

                            case 6: {
                                // Rows 0 and 1 are the two faces of one toggle: flipping prepared
                                // moves the selection to the row that becomes visible, plays sound
                                // 5 or stops, and mask ^ 3 swaps which row is hidden. Slot 73 is
                                // level 6's mask, written back before saveGlobals runs. Row 2
                                // opens the language level and returns early.
                                mask = spriteTable[73];
                                switch (selectedIdx) {
                                    case 0:
                                    case 1: {
                                        GameMain.soundPlayer.prepared = !GameMain.soundPlayer.prepared;

                                        if (GameMain.soundPlayer.prepared) {
                                            menuState[stackTop + 2] = 0;
                                            menuState[stackTop + 3] = 0;
                                            GameMain.soundPlayer.play(5, true);
                                        } else {
                                            menuState[stackTop + 2] = 1;
                                            menuState[stackTop + 3] = 1;
                                            GameMain.soundPlayer.stop();
                                        }

                                        mask = (short) (mask ^ 0x0003);
                                        break;
                                    }
                                    case 2:
                                        pushLevel(8);
                                        return false;
                                }

                                spriteTable[73] = mask;
                                refreshItems();
                                SaveData.saveGlobals();
                                break;
                            }

                            case 7:
                                // Row r shows title 24 + r with text 33 + r.
                                showMessageScreen(24 + selectedIdx, 33 + selectedIdx);
                                break;

                            case 8:
                                // Picking the language already in use does nothing; otherwise
                                // phase 11 reloads strings on the next call behind the
                                // spriteTable[51] panel.
                                if (GameMain.selectedLanguage != selectedIdx) {
                                    GameMain.selectedLanguage = selectedIdx;
                                    phase = 11;
                                    resetScreenClip();
                                    showSprite(spriteTable[51]);
                                }
                                break;
                        }
                    } else {
                        // With a single item there is nothing to move to, so the press is dropped.
                        if (itemCount == 1) {
                            Flags.activeFlags = 0;
                            return false;
                        }

                        // Flags in 1028 step backwards, those in 4352 forwards. Adding itemCount
                        // keeps the modulo non-negative and the loop skips hidden items: with nine
                        // items and bit 8 hidden, moving forward from 7 lands on 0 and backward
                        // from 0 lands on 7.
                        int step = Flags.hasActiveFlag(1028) ? -1 : 1;
                        int firstVisibleIdx = menuState[stackTop + 3];

                        redrawSelection(false);

                        int highlightY;
                        do {
                            selectedIdx = (selectedIdx + itemCount + step) % itemCount;
                        } while ((availableFlags & (1 << selectedIdx)) == 0);

                        menuState[stackTop + 2] = (short) selectedIdx;

                        boolean shouldUpdateWindow = false;

                        // When the new selection is at or below the window top, visible items are
                        // counted back from it; a fifth one scrolls the window so the selection
                        // becomes row 4. Example: seven visible items, top 0, moving from 3 to 4
                        // counts 4, 3, 2, 1, then 0 as the fifth, so the top becomes 1.
                        if (selectedIdx >= firstVisibleIdx) {
                            int newFirstVisibleIdx = firstVisibleIdx;
                            int visibleCount = 0;

                            for (int i = selectedIdx; i >= firstVisibleIdx; i--) {
                                if ((availableFlags & (1 << i)) != 0) {
                                    if (++visibleCount > 4) {
                                        visibleCount--;
                                        shouldUpdateWindow = true;
                                        firstVisibleIdx = newFirstVisibleIdx;
                                        break;
                                    }

                                    newFirstVisibleIdx = i;
                                }
                            }

                            // The highlight y is 57 + (2k - 1) * 12 for visible row k: 69, 93, 117
                            // and 141 for rows 1 to 4.
                            highlightY = 57 + ((visibleCount << 1) - 1) * 12;
                        } else {
                            // A selection above the window, as when wrapping forward from the last
                            // item to the first, becomes the new top with the highlight at 57 +
                            // fontHeight / 2.
                            firstVisibleIdx = selectedIdx;
                            highlightY = 57 + (HudText.fontHeight >> 1);
                            shouldUpdateWindow = true;
                        }

                        menuState[stackTop + 4] = (short) highlightY;

                        CurveTracker.retarget(spriteTable[55], 61, menuState[stackTop + 4], 300);

                        // The bars are refilled only when the top moved; otherwise only the
                        // highlight and cursor change.
                        if (shouldUpdateWindow) {
                            menuState[stackTop + 3] = (short) firstVisibleIdx;
                            refreshItems();
                        }

                        redrawSelection(true);
                    }

                    Flags.activeFlags = 0;
                }
                break;

            case 1:
                // Stats pages cycle through indices 0 to 6: 2112 goes forward and wraps from 6 to
                // 0, 8208 backward and wraps from 0 to 6.
                if (Flags.hasActiveFlag(65536)) {
                    showMainMenu();
                    Flags.activeFlags = 0;
                }

                if (Flags.hasActiveFlag(2112)) {
                    selectedItem = (byte) (selectedItem < 6 ? selectedItem + 1 : 0);
                    drawStatsScreen(selectedItem);
                    Flags.activeFlags = 0;
                }

                if (Flags.hasActiveFlag(8208)) {
                    selectedItem = (byte) (selectedItem > 0 ? selectedItem - 1 : 6);
                    drawStatsScreen(selectedItem);
                    Flags.activeFlags = 0;
                }
                break;

            case 2:
                // The graph cycles records 0 to 5 on 2112 and 8208, resetting the slice to 0, and
                // slices 0 to 3 on 4352 and 1028. Flags are cleared whether or not any of them
                // matched.
                if (Flags.hasActiveFlag(65536)) {
                    showMainMenu();
                } else {
                    if (Flags.hasActiveFlag(2112)) {
                        selectedItem = (byte) (selectedItem < 5 ? selectedItem + 1 : 0);
                        selectedTab = 0;
                        drawLevelGraph(selectedItem);
                    } else if (Flags.hasActiveFlag(8208)) {
                        selectedItem = (byte) (selectedItem > 0 ? selectedItem - 1 : 5);
                        selectedTab = 0;
                        drawLevelGraph(selectedItem);
                    } else if (Flags.hasActiveFlag(4352)) {
                        selectedTab = (byte) (selectedTab < 3 ? selectedTab + 1 : 0);
                        drawLevelGraph(selectedItem);
                    } else if (Flags.hasActiveFlag(1028)) {
                        selectedTab = (byte) (selectedTab > 0 ? selectedTab - 1 : 3);
                        drawLevelGraph(selectedItem);
                    }
                }

                Flags.activeFlags = 0;
                break;

            case 3:
            case 4:
                // About and message screens return on 65536; otherwise frameInterval is set to 128
                // on every call.
                if (Flags.hasActiveFlag(65536)) {
                    Flags.activeFlags = 0;
                    showMainMenu();
                    return false;
                }

                GameMain.frameInterval = 128;
                break;

            case 5:
                // Exit prompt: 65536 hides it and returns to phase 0; 32768 makes this call return
                // true.
                DungeonLogic.markForRedraw(pending);

                if (Flags.hasActiveFlag(65536)) {
                    phase = 0;
                    hideSprite(spriteTable[47]);
                    resetScreenClip();
                } else if (Flags.hasActiveFlag(32768)) {
                    exit = true;
                }

                Flags.activeFlags = 0;
                break;

            case 6:
                if (Flags.hasActiveFlag(65536)) {
                    Flags.activeFlags = 0;
                    showMainMenu();
                    return false;
                }
                break;

            case 7:
                // The 32768 flag hands GameMain.moreGamesUri to platformRequest, waits 500 ms,
                // yields and destroys the MIDlet; any exception along the way hides the panel and
                // goes back to phase 0 instead.
                DungeonLogic.markForRedraw(pending);

                if (Flags.hasActiveFlag(65536)) {
                    hideSprite(spriteTable[48]);
                    phase = 0;
                    resetScreenClip();
                } else if (Flags.hasActiveFlag(32768)) {
                    try {
                        ((MIDlet) GameMain.midlet).platformRequest(GameMain.moreGamesUri);
                        Thread.sleep(500L);
                        Thread.yield();
                        GameMain.midlet.destroyApp(true);
                    } catch (Exception e) {
                        hideSprite(spriteTable[48]);
                        phase = 0;
                    }
                }

                Flags.activeFlags = 0;
                break;

            case 8:
                // Restart prompt: 32768 pushes state 14 and resets the level; 65536 closes the
                // prompt.
                if (Flags.hasActiveFlag(65536)) {
                    phase = 0;
                    hideSprite(spriteTable[49]);
                    resetScreenClip();
                } else if (Flags.hasActiveFlag(32768)) {
                    GameMain.pushState((byte) 14);
                    LevelController.resetLevel();
                }

                Flags.activeFlags = 0;
                break;

            case 9:
                // Phase 9 returns to the menu on any 49184 flag, otherwise sets frameInterval to
                // 128 like phases 3 and 4.
                if (Flags.hasActiveFlag(49184)) {
                    Flags.activeFlags = 0;
                    showMainMenu();
                    return false;
                }

                GameMain.frameInterval = 128;
                break;

            case 10:
                // Runs the action chosen at level 3 or 4 with the mode and level stored at that
                // time.
                GameMain.handleMenuAction(mode, level);
                break;

            case 11:
                // Loads strings for the newly selected language and saves it, then hides the
                // spriteTable[51] panel and goes back to phase 0.
                GameMain.loadLanguageStrings();
                SaveData.saveGlobals();
                resetScreenClip();
                phase = 0;
                hideSprite(spriteTable[51]);
                break;
        }

        // Reached by every branch that does not return early.
        updateSprites();
        return exit;
    }

    /**
     * Maps 0 to 5 to themselves and anything else, negative or above 5, to -1; it is used for
     * record indices taken from menu rows.
     */
    public static int validateIndex(int index) {
        switch (index) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            default:
                return -1;
        }
    }
}
