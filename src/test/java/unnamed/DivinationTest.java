/*
 * Plays Divination by keys from the main menu, in name order, on one MIDlet and one save
 * directory: the tutorial, a practice lesson answered correctly, then a lesson answered wrongly
 * and quit. Sprite table slot 57 holds the index of the right direction for the round.
 * DIRECTION_KEYS turns that index into a key, so each round can be answered without looking at the
 * screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Divination (mode 0, state 6): the tutorial and a practice lesson, played through the real MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DivinationTest {
    /**
     * Maps slot 57's values 0 to 3 to up, right, down and left.
     */
    static final int[] DIRECTION_KEYS = {MidletHarness.UP, MidletHarness.RIGHT, MidletHarness.DOWN, MidletHarness.LEFT};

    @BeforeClass
    public static void bootToMainMenu() throws Exception {
        // A directory named by the nanosecond clock gives an empty record store, so the tutorial
        // starts unseen and lesson 2 starts locked.
        File rms = new File(System.getProperty("java.io.tmpdir"), "divination-test-" + System.nanoTime());
        rms.mkdirs();
        MidletHarness.toMainMenu(rms.getPath());
    }

    @Test
    public void a_tutorialScriptAnswersARoundAndReturnsToTheMenu() throws Exception {
        MidletHarness.choose(2, 0);
        assertTrue(MidletHarness.waitForState(5000, 6));
        assertTrue("the tutorial runs its script", SpriteList.running && ScriptRunner.sectionRunning);
        boolean answered = false, early = false;
        long end = System.currentTimeMillis() + 20000;
        // Polls every 20 ms, for at most 20 s, while state 6 stays on top; the tutorial ends by
        // returning to menu state 5.
        while (MidletHarness.topState() == 6 && System.currentTimeMillis() < end) {
            // Phase 3 or higher means the round was answered, and the grade is checked once, at
            // the first such frame. Grade 5 is the worst grade, as test c shows.
            if (SpriteList.phase >= 3 && !answered) {
                answered = true;
                assertTrue("op 11 pressed the direction of the picture in the ball", BaseEffect.grade < 5);
            }
            // Once only, in phase 2 while the current script op is 0, a left press is sent with
            // pressEarly to check that the round still plays on.
            if (!early && SpriteList.phase == 2 && ScriptRunner.script[ScriptRunner.curIndex] == 0) {
                early = true;
                MidletHarness.pressEarly(MidletHarness.LEFT);
            }
            if (ScriptRunner.sectionRunning && ScriptRunner.awaitingText) {
                Thread.sleep(300);
                MidletHarness.press(MidletHarness.FIRE); // the player reads the text and goes on
            }
            Thread.sleep(20);
        }
        assertTrue("a round was played", answered && early);
        assertEquals("back in the menu", 5, MidletHarness.topState());
        assertEquals("the tutorial is marked as seen", 1, SaveData.readUnsignedByte(0, 176));
        // Returns to the root menu so the next test starts from there.
        MidletHarness.backToRootMenu();
    }

    @Test
    public void b_practiceLessonIsGradedSavedAndUnlocksTheNext() throws Exception {
        // The path menu 1, class 0, lesson 0 opens practice lesson 1.
        MidletHarness.choose(1, 0, 0);
        assertTrue(MidletHarness.waitFor(5000, 6, 0));
        assertTrue("practice, no script", !SpriteList.running);
        MidletHarness.press(MidletHarness.FIRE); // leaves the intro panel
        assertTrue(MidletHarness.waitFor(3000, 6, 2));
        // The pause lets the pictures be drawn before the screen is sampled.
        Thread.sleep(300);
        BufferedImage screen = MidletHarness.screen();
        HashSet<Integer> colours = new HashSet<Integer>();
        // Samples one pixel 8 to the left of each of the four option positions; four distinct
        // colours mean four distinct pictures.
        for (int i = 0; i < 4; i++) {
            colours.add(screen.getRGB(BaseEffect.optionX[i] - 8, BaseEffect.optionY[i]));
        }
        assertEquals("four different pictures round the cross", 4, colours.size());
        int rounds = 0;
        while (SpriteList.phase != 5) {
            // Each pass waits for phase 2 (a question), 7 (the half-way comment) or 5 (the end).
            assertTrue(MidletHarness.waitFor(8000, 6, 2, 7, 5));
            if (SpriteList.phase == 7) {
                MidletHarness.press(MidletHarness.FIRE); // skips the half-way comment
                assertTrue(MidletHarness.waitFor(3000, 6, 2));
            }
            else if (SpriteList.phase == 2) {
                // The answer comes at once with the key that slot 57 names, so the grade must be 0
                // or 1.
                MidletHarness.press(DIRECTION_KEYS[SpriteList.spriteTable[57]]);
                assertTrue("a quick right answer gets a good grade", BaseEffect.grade <= 1);
                rounds++;
                assertTrue(MidletHarness.waitFor(8000, 6, 2, 5, 7));
            }
        }
        // The count of answered rounds must equal roundCount, so no question was missed.
        assertEquals("every round of lesson 1 played", BaseEffect.roundCount, rounds);
        // Up to ten fire presses, 300 ms apart, leave the result panel.
        for (int tries = 0; MidletHarness.topState() == 6; tries++) {
            assertTrue("the result panel is left", tries < 10);
            MidletHarness.press(MidletHarness.FIRE);
            Thread.sleep(300);
        }
        assertEquals(5, MidletHarness.topState());
        assertEquals("lesson 2 unlocked and saved", 2, SaveData.readUnsignedByte(0, 179));
        MidletHarness.backToRootMenu();
    }

    @Test
    public void c_wrongAnswerGetsTheWorstGradeAndRightSoftKeyQuits() throws Exception {
        MidletHarness.choose(1, 0, 0);
        assertTrue(MidletHarness.waitFor(5000, 6, 0));
        MidletHarness.press(MidletHarness.FIRE);
        assertTrue(MidletHarness.waitFor(3000, 6, 2));
        // Adding 1 mod 4 always gives a different direction. For example, right index 3 (left)
        // becomes 0 (up).
        MidletHarness.press(DIRECTION_KEYS[(SpriteList.spriteTable[57] + 1) % 4]);
        assertEquals("a wrong picture is the worst grade", 5, BaseEffect.grade);
        assertTrue(MidletHarness.waitFor(8000, 6, 2));
        MidletHarness.press(MidletHarness.SOFT_RIGHT);
        assertTrue("the right soft key leaves the lesson", MidletHarness.waitForState(3000, 5));
    }
}
