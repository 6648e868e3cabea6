/*
 * Plays History of Magic by keys in two tests that share one MIDlet and one save directory. No run
 * order is fixed, so the practice test skips the tutorial if it appears. The practice test uses a
 * hint, answers both questions right, checks the save, then answers lesson 2 wrongly and quits.
 * The tutorial test polls for each event its script must show. Answers are chosen by pressing down
 * until Puzzle.selectedIndex matches the wanted index.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.MidletHarness.*;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** History of Magic (mode 5, state 11, Puzzle): the practice lesson and the tutorial, played through keys. */
public class HistoryTest {
    private static final int HISTORY = 5;

    @BeforeClass
    public static void toMainMenu() throws Exception {
        // Unlike the other classes, this one also passes SOFT_LEFT to toMainMenu.
        MidletHarness.toMainMenu(Files.createTempDirectory("history").toString(), SOFT_LEFT);
    }

    private static void choose(int index) throws Exception {
        // There is no cap on this loop: it ends only when the highlight reaches index.
        while (Puzzle.selectedIndex != index) {
            press(DOWN);
        }
    }

    @Test
    public void practiceLessonIsGradedSavedUnlocksLessonTwoAndQuitsOnRightSoftKey() throws Exception {
        // Offset 12 of the class record holds the play count; it is read first so that its rise by
        // one can be checked.
        final int plays = SaveData.readShort(HISTORY, 12);
        MidletHarness.choose(1, HISTORY, 0);
        assertTrue(waitForState(5000, 11));
        Thread.sleep(500);
        // The pause lets the tutorial's script start if it is going to; the right soft key and
        // fire then leave it.
        if (SpriteList.running) { // first play of the class runs the tutorial: skip it
            press(SOFT_RIGHT);
            press(FIRE);
        }
        assertTrue("intro panel", waitFor(5000, new Condition() {
            public boolean holds() {
                return !SpriteList.running && SpriteList.phase == 0;
            }
        }));
        press(FIRE);
        assertTrue("first question", waitFor(10000, 11, 2));
        assertTrue(Puzzle.itemCount >= 3);
        assertTrue("question and answers drawn", colours() > 4);

        // The first left soft key asks for a hint (phase 10), and the second takes it. Exactly one
        // answer is then marked done, never the target, and the hint cost is added to the round
        // penalty.
        press(SOFT_LEFT);
        assertEquals("hint asked", 10, SpriteList.phase);
        press(SOFT_LEFT);
        assertTrue(Integer.bitCount(Puzzle.doneMask) == 1 && (Puzzle.doneMask & 1 << Puzzle.targetIndex) == 0);
        assertEquals("hint costs its time", Puzzle.hintCost, SpriteList.roundPenalty);
        assertTrue(waitFor(10000, 11, 2));
        choose(Puzzle.targetIndex);
        press(FIRE);
        assertTrue("right", SpriteList.phase == 3 || SpriteList.phase == 6);

        assertTrue("half-way comment", waitFor(10000, 11, 7));
        // Fire is held for 300 ms, and after 600 ms the phase must still be 2, so the held key did
        // not answer the second question.
        press(FIRE, 300); // skips it, held as a thumb holds it
        assertTrue("second question", waitFor(10000, 11, 2, 3, 4));
        Thread.sleep(600);
        assertEquals("it waits for its answer", 2, SpriteList.phase);
        choose(Puzzle.targetIndex);
        press(FIRE);
        assertTrue("result panel", waitFor(10000, 11, 8));
        // The result panel is given 3 s before fire presses, 1.2 s apart, leave it.
        Thread.sleep(3000);
        for (int i = 0; i < 6 && topState() == 11; i++) {
            press(FIRE);
            Thread.sleep(1200);
        }
        assertTrue(waitForState(5000, 5));
        assertEquals("the session is saved", plays + 1, SaveData.readShort(HISTORY, 12));
        assertEquals("lesson 2 unlocked", 2, SaveData.readUnsignedByte(HISTORY, 179));

        MidletHarness.choose(1, HISTORY, 1);
        assertTrue(waitForState(5000, 11));
        press(FIRE);
        assertTrue(waitFor(10000, 11, 2));
        // The next index, wrapped by itemCount, is never the target, so this answer is wrong.
        choose((Puzzle.targetIndex + 1) % Puzzle.itemCount);
        press(FIRE);
        assertTrue("wrong", SpriteList.phase == 4 || SpriteList.phase == 6);
        assertEquals("worst grade", 5, Puzzle.grade);
        assertTrue(waitFor(10000, 11, 2));
        press(SOFT_RIGHT);
        assertTrue("right soft key quits", waitForState(3000, 5));
    }

    @Test
    public void tutorialPlaysARoundWithKeyHintsAndReturnsToTheMenu() throws Exception {
        MidletHarness.choose(2, HISTORY);
        assertTrue(waitForState(5000, 11));
        assertTrue(SpriteList.running && ScriptRunner.sectionRunning);
        boolean hinted = false, right = false, wrong = false, result = false;
        int texts = 0;
        // Polls up to 1500 times at 20 ms while state 11 is on top, latching each event seen: a
        // hint, a right answer, a wrong answer and the result panel. Every text is counted and
        // answered with fire.
        for (int i = 0; i < 1500 && topState() == 11; i++) {
            Thread.sleep(20);
            hinted |= Puzzle.doneMask == 1;
            right |= SpriteList.phase == 3;
            wrong |= SpriteList.phase == 4;
            result |= SpriteList.phase == 8;
            if (ScriptRunner.awaitingText) {
                texts++;
                Thread.sleep(300);
                press(FIRE);
            }
        }
        assertTrue(hinted && right && wrong && result);
        assertEquals("five tutorial texts", 5, texts);
        assertEquals("back in the menu", 5, topState());
        assertEquals("tutorial seen", 1, SaveData.readUnsignedByte(HISTORY, 176));
    }
}
