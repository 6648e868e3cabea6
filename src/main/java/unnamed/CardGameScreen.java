/*
 * Runs a two-player head-to-head screen as a state machine. enterState builds each phase's sprites
 * and static artwork and records the phase, and handleInput reads Flags.activeFlags to move
 * between phases. The flow goes from picking two cards (phases 0–1), to choosing one of six events
 * (2), to a pre-round screen for each player that seeds the shared random generator and hands off
 * through phase 10. It then records each player's result (4, 6), shows a per-round result (7) and
 * ends on a running tally summary (8–9). All match progress lives in the static cardSlots array,
 * which both methods read and write.
 */
package unnamed;

public final class CardGameScreen extends SpriteList {
    /**
     * Set when the event list is built and used as the seed for both players' rounds, so the two
     * rounds of one event draw the same random sequence.
     */
    public static long startTime;
    /**
     * Set when a round is launched; while it is true, phases 4 and 6 return to the event list
     * without recording a score.
     */
    public static boolean seeded;
    /**
     * Accumulated only by addTicks; no method in this class resets it.
     */
    public static int tickTotal;
    // Two six-entry tally tables start at indices 6 and 12.
    public static short[] cardSlots = new short[18];

    /**
     * Plain int addition, so a negative argument lowers the total and a very large sum wraps.
     */
    public static void addTicks(int ticks) {
        tickTotal += ticks;
    }

    /**
     * Every case starts from an empty sprite list and a cursor of 45. The phase is recorded and
     * the input flags are cleared only after the case has built its content.
     */
    public static void enterState(int newState) {
        cursor = 45;
        spriteCount = 0;
        state = 2;
        switch (newState) {
            case 0:
                // Clears both tally tables so a new match starts from zero wins.
                for (int i = 0; i < 6; ++i) {
                    cardSlots[6 + i] = 0;
                    cardSlots[12 + i] = 0;
                }
                HudSprite.showChooser(7, 159);
                break;
            case 1:
                // Removes the first player's card from the chooser. With cardSlots[0] = 1 the mask
                // is ~2, and 7 & ~2 = 5 leaves only options 0 and 2.
                int lockMask = ~(1 << cardSlots[0]);
                HudSprite.showChooser(7 & lockMask, 160);
                break;
            case 2:
                // The time captured here becomes the random seed for both rounds launched from
                // this list.
                startTime = System.currentTimeMillis();
                HudSprite.drawBackdrop(161, 78, 79);
                createRoot();
                int ly = 50;
                for (int i = 0; i < 6; ++i) {
                    // Each event row uses text 51+i at x 35 and width 106. The next row starts 7
                    // below the bottom edge the previous row ended with (entry offset 3), so rows
                    // of different heights stack without overlapping.
                    ly = spriteTable[SpriteLogic.initSprite(35, ly, 106, 40, 0, 10, 1, 51 + i) + 3] + 7;
                }
                // (52 + 54) >> 1 is the vertical midpoint of the first row's bounds, since + binds
                // tighter than >>. The markers sit 2 below it, 3 left of the row's x and 3 right
                // of its far edge.
                ly = spriteTable[52] + spriteTable[54] >> 1;
                SpriteMover.placeSpriteFull(8, 1, 0, false, spriteTable[51] - 3, ly += 2);
                SpriteMover.placeSpriteFull(8, 2, 0, false, spriteTable[53] + 3, ly);
                // Selection starts at event 0 to match the markers just placed on the first row.
                cardSlots[2] = 0;
                break;
            case 3:
            case 5:
                // Phases 3 and 5 share this layout. Only the backdrop id, the card shown
                // (cardSlots[0] or [1]) and the closing text (183 or 184) differ.
                HudSprite.drawBackdrop(-32768, 77, newState == 3 ? 79 : 76);
                // Static artwork is drawn into screenGraphics while GameRuntime.graphics points at
                // it. The pointer is cleared again before sprites are created.
                GameRuntime.graphics = screenGraphics;
                int portrait = 48 + cardSlots[newState == 3 ? 0 : 1];
                SpriteData.sequenceBounds(8, portrait, 0, 0, GameRuntime.rectBuffer);
                // Centres the portrait on (88, 104) using the midpoint of its bounds. With
                // horizontal bounds 10..50, rx is 30 and the sequence is drawn at x 58.
                int rx = GameRuntime.rectBuffer[0] + GameRuntime.rectBuffer[2] >> 1;
                SpriteData.drawSequenceAt(8, portrait, 88 - rx, 104 - (GameRuntime.rectBuffer[1] + GameRuntime.rectBuffer[3] >> 1));
                HudText.setMode(0);
                HudText.drawScrolledText(179, 20, 104 - rx + -70, 136, 1, 20);
                HudText.drawScrolledText(51 + cardSlots[2], 20, 104 - rx + -40, 136, 1, 20);
                HudText.drawScrolledText(newState == 3 ? 183 : 184, 20, 104 + rx + 10, 136, 1, 20);
                GameRuntime.graphics = null;
                createRoot();
                // The launch sprite's id is kept in exitId so handleInput can show it when the
                // round is confirmed.
                exitId = hideSprite(DungeonLogic.createWith(255, 0, -32768, -32768));
                break;
            case 7:
                HudSprite.drawBackdrop(51 + cardSlots[2], 78, 76);
                GameRuntime.graphics = screenGraphics;
                short score1 = cardSlots[4];
                short score2 = cardSlots[5];
                HudText.setMode(0);
                // With equal scores no tally changes, and the else branch shows both cards side by
                // side under one shared score.
                if (score1 != score2) {
                    int card1 = cardSlots[0];
                    int card2 = cardSlots[1];
                    int tallyBase;
                    // A lower score wins. When the first score is larger, the scores and cards are
                    // swapped and the second player's tally is chosen. For example, scores 120 and
                    // 95 at event 3 become 95 first, and cardSlots[15] is incremented.
                    if (score1 > score2) {
                        score1 = cardSlots[5];
                        score2 = cardSlots[4];
                        card1 = cardSlots[1];
                        card2 = cardSlots[0];
                        tallyBase = 12;
                    } else {
                        tallyBase = 6;
                    }
                    int tallyIndex = tallyBase + cardSlots[2];
                    cardSlots[tallyIndex] = (short) (cardSlots[tallyIndex] + 1);
                    int portrait1 = 48 + card1;
                    SpriteData.sequenceBounds(8, portrait1, 0, 0, GameRuntime.rectBuffer);
                    int rx1 = GameRuntime.rectBuffer[0] + GameRuntime.rectBuffer[2] >> 1;
                    int ry1 = GameRuntime.rectBuffer[1] + GameRuntime.rectBuffer[3] >> 1;
                    int drawnRy = 104 - ry1;
                    // The winner's portrait goes above the centre line with its score and text 132
                    // plus its card. The loser's portrait goes below with only its score.
                    SpriteData.drawSequenceAt(8, portrait1, 88 - rx1 - 30, drawnRy - 40 + 10);
                    HudText.drawTime(score1, 138, 64 - (HudText.fontHeight >> 1) + 10, 8);
                    HudText.drawScrolledText(132 + card1, 0, 104 - (HudText.fontHeight >> 1) + 10, 176, 1, HudText.fontHeight);
                    int portrait2 = 48 + card2;
                    SpriteData.sequenceBounds(8, portrait2, 0, 0, GameRuntime.rectBuffer);
                    int rx2 = GameRuntime.rectBuffer[0] + GameRuntime.rectBuffer[2] >> 1;
                    int ry2 = GameRuntime.rectBuffer[1] + GameRuntime.rectBuffer[3] >> 1;
                    int drawnRy2 = 104 - ry2;
                    SpriteData.drawSequenceAt(8, portrait2, 88 - rx2 - 30, drawnRy2 + 40 + 10);
                    HudText.drawTime(score2, 138, 144 - (HudText.fontHeight >> 1) + 10, 8);
                } else {
                    HudText.drawScrolledText(181, 0, 104 - (HudText.fontHeight >> 1) + -40, 176, 1, HudText.fontHeight);
                    int portrait3 = 48 + cardSlots[0];
                    SpriteData.sequenceBounds(8, portrait3, 0, 0, GameRuntime.rectBuffer);
                    int rx3 = GameRuntime.rectBuffer[0] + GameRuntime.rectBuffer[2] >> 1;
                    int ry3 = GameRuntime.rectBuffer[1] + GameRuntime.rectBuffer[3] >> 1;
                    int drawnRy3 = 104 - ry3;
                    SpriteData.drawSequenceAt(8, portrait3, 88 - rx3 - 50, drawnRy3 + 10);
                    int portrait4 = 48 + cardSlots[1];
                    SpriteData.sequenceBounds(8, portrait4, 0, 0, GameRuntime.rectBuffer);
                    int rx4 = GameRuntime.rectBuffer[0] + GameRuntime.rectBuffer[2] >> 1;
                    int ry4 = GameRuntime.rectBuffer[1] + GameRuntime.rectBuffer[3] >> 1;
                    int drawnRy4 = 104 - ry4;
                    SpriteData.drawSequenceAt(8, portrait4, 88 - rx4 + 50, drawnRy4 + 10);
                    HudText.drawTime(score1, 88, 104 - (HudText.fontHeight >> 1) + 10, 1);
                }
                GameRuntime.graphics = null;
                createRoot();
                break;
            case 8:
                HudSprite.drawBackdrop(-32768, 77, 76);
                GameRuntime.graphics = screenGraphics;
                // The totals decide which side gets sequence 87, drawn 18 right and 17 up from
                // that portrait's corner; on equal totals neither side gets it.
                int total1 = 0;
                int total2 = 0;
                for (int i = 0; i < 6; ++i) {
                    total1 += cardSlots[6 + i];
                    total2 += cardSlots[12 + i];
                }
                int portrait1 = 48 + cardSlots[0];
                SpriteData.sequenceBounds(8, portrait1, 0, 0, GameRuntime.rectBuffer);
                int centerX1 = GameRuntime.rectBuffer[0] + GameRuntime.rectBuffer[2] >> 1;
                int centerY1 = GameRuntime.rectBuffer[1] + GameRuntime.rectBuffer[3] >> 1;
                SpriteData.drawSequenceAt(8, portrait1, 30 - centerX1, 31 - centerY1);
                if (total1 > total2) {
                    SpriteData.drawSequenceAt(8, 87, 30 - centerX1 + 18, 31 - centerY1 - 17);
                }
                int portrait2 = 48 + cardSlots[1];
                SpriteData.sequenceBounds(8, portrait2, 0, 0, GameRuntime.rectBuffer);
                int centerX2 = GameRuntime.rectBuffer[0] + GameRuntime.rectBuffer[2] >> 1;
                int centerY2 = GameRuntime.rectBuffer[1] + GameRuntime.rectBuffer[3] >> 1;
                int top2 = 31 - centerY2;
                SpriteData.drawSequenceAt(8, portrait2, 146 - centerX2, top2);
                if (total2 > total1) {
                    SpriteData.drawSequenceAt(8, 87, 146 - centerX2 + 18, top2 - 17);
                }
                HudText.setMode(0);
                HudText.drawScrolledText(182, 0, 31 - (HudText.fontHeight >> 1), 176, 1, HudText.fontHeight);
                HudText.setMode(0);
                ly = 57;
                int sum1 = 0;
                int sum2 = 0;
                for (int i = 0; i < 6; ++i) {
                    HudText.drawScrolledText(51 + i, 35, ly, 106, 1, 10);
                    int height = HudText.measureScaledText(51 + i, 106, -32768);
                    // Centres the count within a row of measured height. With ly 57, height 20 and
                    // fontHeight 10, rowMid is (57 + 57 + 20 - 10) >> 1 = 62.
                    int rowMid = ly + ly + height - HudText.fontHeight >> 1;
                    ly += height;
                    sum1 += cardSlots[6 + i];
                    HudText.drawIntAt(cardSlots[6 + i], 30, rowMid, 1);
                    sum2 += cardSlots[12 + i];
                    HudText.drawIntAt(cardSlots[12 + i], 146, rowMid, 1);
                }
                // After the six rows, text 169 and each player's summed wins go on the line below
                // the last row.
                HudText.drawScrolledText(169, 35, ly, 106, 1, 10);
                HudText.drawIntAt(sum1, 30, ly, 1);
                HudText.drawIntAt(sum2, 146, ly, 1);
                GameRuntime.graphics = null;
                createRoot();
                hideSprite(DungeonLogic.createWith(185, 0, 77, 76));
        }
        cursor = 45;
        resetScreenClip();
        phase = newState;
        // Clearing the flags keeps the press that caused the transition from being handled again
        // by the new phase.
        Flags.activeFlags = 0;
    }

    /**
     * Phases 4 and 6 skip drawing entirely. Every other phase draws the clipped sprite list and
     * then restores the clip.
     */
    public static void drawScreen() {
        if (phase == 4 || phase == 6) {
            return;
        }
        SpriteList.drawClipped();
        SpriteList.restoreClip();
    }

    /**
     * Dispatches on the current phase, testing masks of Flags.activeFlags. Each phase either
     * stays, changes phase through enterState or by setting phase directly, or leaves via
     * GameMain.popState and returns before the sprite update.
     */
    public static void handleInput() {
        switch (phase) {
            case 0: {
                // 114720 is 65536 + 49184, so nothing happens until either the back bit (65536) or
                // a bit of the 49184 mask is active.
                if (!Flags.hasActiveFlag(114720)) break;
                if (Flags.hasActiveFlag(65536)) {
                    GameMain.popState();
                    return;
                }
                cardSlots[0] = (short) HudSprite.getChoice();
                CardGameScreen.enterState(1);
                break;
            }
            case 1: {
                if (!Flags.hasActiveFlag(114720)) break;
                if (Flags.hasActiveFlag(65536)) {
                    CardGameScreen.enterState(0);
                    break;
                }
                cardSlots[1] = (short) HudSprite.getChoice();
                int total = 0;
                for (int i = 0; i < 6; ++i) {
                    total += cardSlots[6 + i];
                    total += cardSlots[12 + i];
                }
                CardGameScreen.enterState(total != 0 ? 8 : 2);
                break;
            }
            case 2: {
                // Backing out of the list opens the summary if any tally is non-zero; otherwise it
                // leaves the screen.
                if (Flags.hasActiveFlag(65536)) {
                    int total = 0;
                    for (int i = 0; i < 6; ++i) {
                        total += cardSlots[6 + i];
                        total += cardSlots[12 + i];
                    }
                    if (total > 0) {
                        CardGameScreen.enterState(8);
                    } else {
                        GameMain.popState();
                    }
                    Flags.activeFlags = 0;
                    break;
                }
                if (Flags.hasActiveFlag(49184)) {
                    CardGameScreen.enterState(3);
                    break;
                }
                // 5120 is 4096 + 1024. Bit 1024 steps the selection back by adding 5 modulo 6, and
                // the other bit steps it forward, so from event 0 the selection wraps to 5 or
                // moves to 1.
                if (!Flags.hasActiveFlag(5120)) break;
                int nextEvent = (cardSlots[2] + (Flags.hasActiveFlag(1024) ? 5 : 1)) % 6;
                int entry = 51 + nextEvent * 14;
                // Row entries are 14 apart starting at 51, with offsets 0–3 holding the row's
                // bounds. The markers go to the new row's vertical centre plus 2, as enterState
                // placed them on row 0.
                int markerY = (spriteTable[entry + 1] + spriteTable[entry + 3] >> 1) + 2;
                SpriteList.expandBounds(135);
                // Marker positions are written at offsets 10 and 11 of entries 135 and 147 before
                // moveSprite is called on them.
                spriteTable[145] = (short) (spriteTable[entry + 0] - 3);
                spriteTable[146] = (short) markerY;
                SpriteMover.moveSprite(135, 8, 1, 0, false);
                SpriteList.expandBounds(147);
                spriteTable[157] = (short) (spriteTable[entry + 2] + 3);
                spriteTable[158] = (short) markerY;
                SpriteMover.moveSprite(147, 8, 2, 0, false);
                // Stored only after the markers move, because nextEvent was computed from the old
                // value.
                cardSlots[2] = (short) nextEvent;
                Flags.activeFlags = 0;
                break;
            }
            case 3: {
                if (Flags.hasActiveFlag(65536)) {
                    CardGameScreen.enterState(2);
                    break;
                }
                if (!Flags.hasActiveFlag(49184)) break;
                // Launching a round sets seeded and resets the generator to startTime, so both
                // players face the same sequence. It then shows the launch sprite, and phase 10
                // passes the event to GameMain.handleMenuAction.
                seeded = true;
                // Set to 4 for the first player's round; phase 5 sets 6 for the second.
                cardSlots[3] = 4;
                GameRuntime.seededRandom.setSeed(startTime);
                SpriteList.showSprite(exitId);
                phase = 10;
                break;
            }
            case 4: {
                // Phase 4 follows the first player's round. While seeded is set, nothing is
                // recorded and the list is rebuilt. Otherwise totalTime / 100 is kept as the first
                // score, so 12345 becomes 123.
                if (seeded) {
                    CardGameScreen.enterState(2);
                    break;
                }
                cardSlots[4] = (short) (totalTime / 100);
                cardSlots[3] = 6;
                CardGameScreen.enterState(5);
                break;
            }
            case 5: {
                if (Flags.hasActiveFlag(65536)) {
                    GameMain.popState();
                    return;
                }
                if (!Flags.hasActiveFlag(49184)) break;
                seeded = true;
                cardSlots[3] = 6;
                GameRuntime.seededRandom.setSeed(startTime);
                SpriteList.showSprite(exitId);
                phase = 10;
                break;
            }
            case 6: {
                if (seeded) {
                    CardGameScreen.enterState(2);
                    break;
                }
                // The second score is recorded the same way, then the round result is shown.
                cardSlots[5] = (short) (totalTime / 100);
                CardGameScreen.enterState(7);
                break;
            }
            case 7: {
                if (Flags.hasActiveFlag(65536)) {
                    GameMain.popState();
                    return;
                }
                if (!Flags.hasActiveFlag(49184)) break;
                CardGameScreen.enterState(8);
                break;
            }
            case 8: {
                if (Flags.hasActiveFlag(65536)) {
                    // Back on the summary shows and expands sprite 51 and waits in phase 9 instead
                    // of leaving at once.
                    SpriteList.showSprite(51);
                    SpriteList.expandBounds(51);
                    phase = 9;
                    Flags.activeFlags = 0;
                    break;
                }
                if (!Flags.hasActiveFlag(49184)) break;
                CardGameScreen.enterState(2);
                break;
            }
            case 9: {
                // 98304 is 65536 + 32768. Back hides sprite 51 and returns to the summary, while
                // 32768 alone leaves the screen.
                if (!Flags.hasActiveFlag(98304)) break;
                boolean backPressed = Flags.hasActiveFlag(65536);
                Flags.activeFlags = 0;
                if (!backPressed) {
                    GameMain.popState();
                    return;
                }
                SpriteList.hideSprite(51);
                phase = 8;
                break;
            }
            case 10: {
                // Phase 10 passes the selected event each time input is handled, then reaches the
                // sprite update like the other phases.
                GameMain.handleMenuAction(cardSlots[2], 0);
            }
        }
        // Reached on every path except those that call GameMain.popState and return.
        SpriteList.updateSprites();
    }
}
