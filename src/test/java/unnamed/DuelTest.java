/*
 * Plays one whole duel from a fresh save: entering it from the menu, both players choosing
 * characters, choosing a class, each player's turn at the class's first lesson, the time
 * comparison, the scoreboard and quitting. It reuses HouseCupTest to reach the menu with every
 * tutorial seen and to play a lesson well. The chosen characters, class, times and points are read
 * from CardGameScreen.cardSlots.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The duel (state 15): characters, a class, both players play its first lesson, times, scoreboard, quit. */
public class DuelTest {
    @Test
    public void twoPlayersPlayTheSameLessonAndTheFasterScores() throws Exception {
        File rms = Files.createTempDirectory("hpmg-duel").toFile();
        // toMenu also marks every tutorial as seen, so the lessons start without scripts.
        HouseCupTest.toMenu(rms.getPath());
        // Three down presses and then fire open the fourth menu entry, which enters state 15.
        MidletHarness.press(MidletHarness.DOWN);
        MidletHarness.press(MidletHarness.DOWN);
        MidletHarness.press(MidletHarness.DOWN);
        MidletHarness.press(MidletHarness.FIRE);
        assertTrue("state 15 phase 0", MidletHarness.waitFor(8000, 15, 0));
        assertTrue("three portraits on the panel", MidletHarness.colours() > 4);
        MidletHarness.press(MidletHarness.RIGHT);
        MidletHarness.press(MidletHarness.FIRE);
        assertTrue("state 15 phase 1", MidletHarness.waitFor(8000, 15, 1));
        // A mask of 5 is binary 101: characters 0 and 2 may be taken, and character 1, chosen by
        // player 1, may not.
        assertEquals("player 2 may not take Ben", 5, HudSprite.allowedMask);
        // The right soft key goes back to player 1's choice, which is then made again.
        MidletHarness.press(MidletHarness.SOFT_RIGHT);
        assertTrue("state 15 phase 0", MidletHarness.waitFor(8000, 15, 0));
        MidletHarness.press(MidletHarness.RIGHT);
        MidletHarness.press(MidletHarness.FIRE);
        assertTrue("state 15 phase 1", MidletHarness.waitFor(8000, 15, 1));
        MidletHarness.press(MidletHarness.RIGHT);
        MidletHarness.press(MidletHarness.FIRE);
        assertTrue("state 15 phase 2", MidletHarness.waitFor(8000, 15, 2));
        // Slots 0 and 1 hold the two players' characters.
        assertEquals("Ben against Clara", "1 2", CardGameScreen.cardSlots[0] + " " + CardGameScreen.cardSlots[1]);
        // Five down presses move the class choice to index 5, which is stored in slot 2.
        for (int i = 0; i < 5; i++) {
            MidletHarness.press(MidletHarness.DOWN);
        }
        MidletHarness.press(MidletHarness.FIRE);
        assertTrue("state 15 phase 3", MidletHarness.waitFor(8000, 15, 3));
        assertEquals("History of Magic", 5, CardGameScreen.cardSlots[2]);

        MidletHarness.press(MidletHarness.FIRE);
        // Player 1 plays, and playLesson returns once state 15 is back on top.
        HouseCupTest.playLesson(15, false);
        assertTrue("state 15 phase 5", MidletHarness.waitFor(8000, 15, 5));
        assertEquals("lesson 1 of the class, in duel mode", "0 2", SpriteList.level + " " + SpriteList.state);
        MidletHarness.press(MidletHarness.FIRE);
        // player 2 takes a second and a half longer over the first question, so that the times differ
        for (long end = System.currentTimeMillis() + 20000; !(MidletHarness.topState() == 11 && SpriteList.phase == 2); ) {
            assertTrue("player 2's question", System.currentTimeMillis() < end);
            if (MidletHarness.topState() == 11 && SpriteList.phase == 0) {
                MidletHarness.press(MidletHarness.FIRE);
            }
            Thread.sleep(30);
        }
        // Waiting 1.5 s before answering makes player 2's time the longer one.
        Thread.sleep(1500);
        HouseCupTest.playLesson(15, false);
        assertTrue("state 15 phase 7", MidletHarness.waitFor(8000, 15, 7));
        // Slots 4 and 5 hold the two players' times.
        short one = CardGameScreen.cardSlots[4], two = CardGameScreen.cardSlots[5];
        assertTrue("both times taken", one > 0 && two > 0);
        assertTrue("player 2 was slower", two > one);
        // Points per class start at slot 6, so slot 11 belongs to class 5.
        assertEquals("the faster scores in History of Magic", 1, CardGameScreen.cardSlots[6 + 5]);

        MidletHarness.press(MidletHarness.FIRE);
        assertTrue("state 15 phase 8", MidletHarness.waitFor(8000, 15, 8));
        // From the scoreboard, the right soft key opens phase 9 and a second right soft key comes
        // back. Fire then opens phase 2, and right, right, left soft keys quit.
        MidletHarness.press(MidletHarness.SOFT_RIGHT);
        assertTrue("state 15 phase 9", MidletHarness.waitFor(8000, 15, 9));
        MidletHarness.press(MidletHarness.SOFT_RIGHT);
        assertTrue("state 15 phase 8", MidletHarness.waitFor(8000, 15, 8));
        MidletHarness.press(MidletHarness.FIRE);
        assertTrue("state 15 phase 2", MidletHarness.waitFor(8000, 15, 2));
        MidletHarness.press(MidletHarness.SOFT_RIGHT);
        assertTrue("state 15 phase 8", MidletHarness.waitFor(8000, 15, 8));
        MidletHarness.press(MidletHarness.SOFT_RIGHT);
        assertTrue("state 15 phase 9", MidletHarness.waitFor(8000, 15, 9));
        MidletHarness.press(MidletHarness.SOFT_LEFT);
        assertTrue("quit to the menu", MidletHarness.waitForState(3000, 5));
    }
}
