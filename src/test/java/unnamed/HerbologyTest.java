/*
 * Plays Herbology by keys from the main menu, in name order, on one MIDlet and one save directory:
 * the tutorial, a practice lesson counted correctly, then a wrong count and quit. Each round the
 * plants drawn in the bed are counted from screen pixels and checked against GameBase.plantCount.
 * That same number is then entered on the counter with up presses and fire. The counter's value is
 * read from the sprite record at GameBase.counter.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Herbology (mode 4, state 8): the tutorial and a practice lesson, played through the real MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HerbologyTest {
    /**
     * The exact RGB value that counts as a plant pixel.
     */
    static final int PLANT_COLOUR = 0x40f040;

    @BeforeClass
    public static void bootToMainMenu() throws Exception {
        // A directory named by the nanosecond clock gives an empty record store, so the tutorial
        // starts unseen and lesson 2 starts locked.
        File rms = new File(System.getProperty("java.io.tmpdir"), "herbology-test-" + System.nanoTime());
        rms.mkdirs();
        MidletHarness.toMainMenu(rms.getPath());
    }

    /** Sets the counter with up presses and answers with fire. */
    static void answer(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            MidletHarness.press(MidletHarness.UP);
        }
        // Fire submits whatever value the counter holds after the up presses.
        MidletHarness.press(MidletHarness.FIRE);
    }

    /** Plant tiles drawn in the bed: each shows 5x6 pixels of the plant colour. */
    static int plantsOnScreen() throws Exception {
        BufferedImage screen = MidletHarness.screen();
        int pixels = 0;
        // Scans the window x 40 to 135, y 40 to 99, masking off the alpha byte of each pixel
        // before comparing.
        for (int y = 40; y < 100; y++) {
            for (int x = 40; x < 136; x++) {
                if ((screen.getRGB(x, y) & 0xFFFFFF) == PLANT_COLOUR) {
                    pixels++;
                }
            }
        }
        // Each tile shows 30 plant pixels (5 x 6), so 90 matching pixels make 3 plants; integer
        // division drops a partly drawn tile.
        return pixels / 30;
    }

    @Test
    public void a_tutorialScriptCountsThePlantsAndReturnsToTheMenu() throws Exception {
        MidletHarness.choose(2, 4);
        assertTrue(MidletHarness.waitForState(5000, 8));
        assertTrue("the tutorial runs its script", SpriteList.running && ScriptRunner.sectionRunning);
        boolean answered = false, early = false;
        long end = System.currentTimeMillis() + 20000;
        // Polls every 20 ms, for at most 20 s, while state 8 stays on top; the tutorial ends by
        // returning to menu state 5.
        while (MidletHarness.topState() == 8 && System.currentTimeMillis() < end) {
            // Phase 3 or higher means the round was answered, and it is checked once, at the first
            // such frame.
            if (SpriteList.phase >= 3 && !answered) {
                answered = true;
                // Value 10 of the counter record is the count that the script entered.
                assertEquals("the script set the counter to the plants in the bed", GameBase.plantCount(), SpriteList.spriteTable[GameBase.counter + 10]);
                assertTrue("and its answer was right", BaseEffect.grade < 5);
            }
            // Once only, in phase 2 while the current script op is 0, an up press is sent with
            // pressEarly to check that the round still plays on.
            if (!early && SpriteList.phase == 2 && ScriptRunner.script[ScriptRunner.curIndex] == 0) {
                early = true;
                MidletHarness.pressEarly(MidletHarness.UP);
            }
            if (ScriptRunner.sectionRunning && ScriptRunner.awaitingText) {
                Thread.sleep(300);
                MidletHarness.press(MidletHarness.FIRE); // the player reads the text and goes on
            }
            Thread.sleep(20);
        }
        assertTrue("a round was played", answered && early);
        assertEquals("back in the menu", 5, MidletHarness.topState());
        assertEquals("the tutorial is marked as seen", 1, SaveData.readUnsignedByte(4, 176));
        // Returns to the root menu so the next test starts from there.
        MidletHarness.backToRootMenu();
    }

    @Test
    public void b_practiceLessonIsGradedSavedAndUnlocksTheNext() throws Exception {
        // The path menu 1, class 4, lesson 0 opens practice lesson 1.
        MidletHarness.choose(1, 4, 0);
        assertTrue(MidletHarness.waitFor(5000, 8, 0));
        assertTrue("practice, no script", !SpriteList.running);
        MidletHarness.press(MidletHarness.FIRE); // leaves the intro panel
        int rounds = 0;
        while (SpriteList.phase != 5) {
            // Each pass waits for phase 2 (a question), 7 (the half-way comment) or 5 (the end).
            assertTrue(MidletHarness.waitFor(8000, 8, 2, 7, 5));
            if (SpriteList.phase == 7) {
                // The round index expected once the comment is skipped.
                int next = BaseEffect.roundIndex + 1;
                MidletHarness.press(MidletHarness.FIRE); // skips the half-way comment
                assertTrue(MidletHarness.waitFor(3000, 8, 2));
                // After 300 ms the phase must still be 2 and the round index must have grown by
                // exactly one, so the fire that skipped the comment did not also answer.
                Thread.sleep(300);
                assertEquals("the skipping key does not answer the next round", 2, SpriteList.phase);
                assertEquals(next, BaseEffect.roundIndex);
            }
            else if (SpriteList.phase == 2) {
                // The pause lets the bed be drawn before its pixels are counted.
                Thread.sleep(200);
                assertEquals("the bed shows its plants", GameBase.plantCount(), plantsOnScreen());
                // Answering at once with the right count must earn grade 0 or 1.
                answer(GameBase.plantCount());
                assertTrue("a quick right count gets a good grade", BaseEffect.grade <= 1);
                rounds++;
                assertTrue(MidletHarness.waitFor(8000, 8, 2, 5, 7));
            }
        }
        // The count of answered rounds must equal roundCount, so no round was missed.
        assertEquals("every round of lesson 1 played", BaseEffect.roundCount, rounds);
        // Up to ten fire presses, 300 ms apart, leave the result panel.
        for (int tries = 0; MidletHarness.topState() == 8; tries++) {
            assertTrue("the result panel is left", tries < 10);
            MidletHarness.press(MidletHarness.FIRE);
            Thread.sleep(300);
        }
        assertEquals(5, MidletHarness.topState());
        // Byte 179 of class 4 must show lesson 2 unlocked.
        assertEquals("lesson 2 unlocked and saved", 2, SaveData.readUnsignedByte(4, 179));
        MidletHarness.backToRootMenu();
    }

    @Test
    public void c_wrongCountGetsTheWorstGradeAndRightSoftKeyQuits() throws Exception {
        MidletHarness.choose(1, 4, 0);
        assertTrue(MidletHarness.waitFor(5000, 8, 0));
        MidletHarness.press(MidletHarness.FIRE);
        assertTrue(MidletHarness.waitFor(3000, 8, 2));
        // One more than the plant count is a wrong count, which must get grade 5.
        answer(GameBase.plantCount() + 1);
        assertEquals("a wrong count is the worst grade", 5, BaseEffect.grade);
        assertTrue(MidletHarness.waitFor(8000, 8, 2));
        MidletHarness.press(MidletHarness.SOFT_RIGHT);
        assertTrue("the right soft key leaves the lesson", MidletHarness.waitForState(3000, 5));
    }
}
