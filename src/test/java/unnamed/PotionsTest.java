/*
 * Plays the Potions lesson from the Practice menu in one MIDlet session started on a fresh memory
 * store, checking grading, saved progress, the tutorial script and pausing through fields of the
 * running game. The tests depend on name order: test1 passes the tutorial, which marks it as seen,
 * so the lesson in test3 starts without it. Each test reaches the game through choose, which first
 * backs out to the root menu, and each ends back in the menu, state 5.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Potions (mode 1, state 12) practice lesson, tutorial, and pause. One start, English, fresh store. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PotionsTest {
    static final int FIRE = MidletHarness.FIRE, LSK = MidletHarness.SOFT_LEFT, RSK = MidletHarness.SOFT_RIGHT;

    @BeforeClass
    public static void toMainMenu() throws Exception {
        MidletHarness.toMainMenu(null, LSK);
    }

    /**
     * True once the tutorial script is waiting for the player to read a text page.
     */
    static boolean waitText(long ms) throws Exception {
        return MidletHarness.waitFor(ms, new MidletHarness.Condition() {
            public boolean holds() {
                return ScriptRunner.awaitingText;
            }
        });
    }

    /**
     * The whole 176 by 208 screen as one int array, so two moments can be compared with
     * Arrays.equals.
     */
    static int[] pixels() throws Exception {
        return MidletHarness.screen().getRGB(0, 0, 176, 208, null, 0, 176);
    }

    /** Main menu, Practice, Potions, lesson 1. */
    static void startLessonOne() throws Exception {
        // Item index per menu level: root item 1 (Practice), class 1, lesson 0.
        MidletHarness.choose(1, 1, 0);
        assertTrue("Potions runs", MidletHarness.waitForState(2000, 12));
        assertEquals(1, SpriteList.mode);
    }

    @Test
    public void test1PracticeLessonIsGradedSavedAndUnlocksLessonTwo() throws Exception {
        startLessonOne();
        assertTrue("the first play runs the tutorial", SpriteList.running);
        assertTrue(waitText(3000));
        MidletHarness.press(RSK);
        assertTrue("the right soft key skips to the tutorial's last page", waitText(2000));
        MidletHarness.press(FIRE);
        // After the tutorial's last page, the lesson's intro panel is phase 0 with the script
        // stopped, and byte 176 of record 1 holds the seen flag.
        assertTrue("then the lesson's intro panel", MidletHarness.waitFor(2000, 12, 0));
        assertFalse(SpriteList.running);
        assertEquals("tutorial marked as seen", 1, SaveData.readUnsignedByte(1, 176));
        Thread.sleep(300);
        MidletHarness.press(FIRE);
        int[] question = null;
        for (int stage = 0; stage < Level.stageCount; stage++) {
            assertTrue("stage " + stage + " asks for a count", MidletHarness.waitFor(20000, 12, 4));
            // The count for this stage, kept as the upper bound for the asked match count.
            int thrown = Level.slotCount;
            Thread.sleep(100);
            question = pixels();
            assertTrue("the asked ingredient's box is where it is drawn", SpriteList.spriteTable[Level.askedIngredient + 1] < 104 && SpriteList.spriteTable[Level.askedIngredient + 3] > 104);
            assertTrue(Level.matchCount >= 1 && Level.matchCount <= thrown);
            // 48 is the key code of '0', so a count of 3 presses key 51, and the digit sprite then
            // shows 26 + 3 = 29.
            MidletHarness.press(48 + Level.matchCount);
            assertEquals("the typed digit is shown", 26 + Level.matchCount, SpriteList.spriteTable[Level.answerDigit + 6]);
            assertTrue("a quick right answer gets a good grade", Level.grade <= 1);
        }
        assertTrue("the result panel", MidletHarness.waitFor(20000, 12, 11));
        Thread.sleep(300);
        assertFalse("the result panel is drawn", java.util.Arrays.equals(question, pixels()));
        // Fire steps through the result panel; the 40-press cap stops a stuck panel from looping
        // forever.
        for (int n = 0; n < 40 && MidletHarness.topState() == 12; n++) {
            MidletHarness.press(FIRE);
        }
        assertEquals("back in the menu", 5, MidletHarness.topState());
        // Record 1 keeps the lesson's play count at offset 12, its time at 20, and the number of
        // open lessons at byte 179, now 2.
        assertEquals("the lesson's play is saved", 1, SaveData.readShort(1, 12));
        assertTrue("its time is saved", SaveData.readShort(1, 20) > 0);
        assertEquals("lesson 2 is open", 2, SaveData.readUnsignedByte(1, 179));
    }

    @Test
    public void test2TutorialPlaysToTheEndAndReturnsToTheMenu() throws Exception {
        // Root item 2, then item 1, runs the Potions tutorial alone as script state 4.
        MidletHarness.choose(2, 1);
        assertTrue(MidletHarness.waitForState(2000, 12));
        assertEquals(4, SpriteList.state);
        int[] grades = new int[4];
        int[] phases = new int[4];
        // Grade and phase are stored on each of the four text pages and checked after the loop:
        // the question on page 2, a right count, then a wrong one (grade 5) ending on the result
        // panel.
        for (int page = 0; page < 4; page++) {
            assertTrue("tutorial page " + page, waitText(25000));
            grades[page] = Level.grade;
            assertTrue("the time never runs backwards", SpriteList.roundTime >= 0);
            phases[page] = SpriteList.phase;
            Thread.sleep(200);
            MidletHarness.press(FIRE);
        }
        assertTrue("the script ends in the menu", MidletHarness.waitForState(2000, 5));
        assertEquals("the question is up on page 2", 4, phases[1]);
        assertTrue("the script typed the right count", grades[2] < 5);
        assertEquals("then a wrong one", 5, grades[3]);
        assertEquals("and ended on the result panel", 11, phases[3]);
    }

    @Test
    public void test3PauseShowsThePauseScreenAndLeftSoftKeyResumes() throws Exception {
        startLessonOne();
        assertFalse("the tutorial was seen", SpriteList.running);
        MidletHarness.press(FIRE);
        assertTrue(MidletHarness.waitFor(20000, 12, 4));
        int answer = Level.matchCount;

        // pauseApp pushes the pause screen, state 16; startApp leaves it up, and only the left
        // soft key resumes.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals("pauseApp opens the pause screen", 16, MidletHarness.topState());
        MIDletBridge.getMIDletAccess().startApp();
        Thread.sleep(200);
        assertTrue("drawn", MidletHarness.colours(MidletHarness.drawnScreen()) > 1);
        MidletHarness.press(FIRE);
        assertEquals("only the left soft key resumes", 16, MidletHarness.topState());
        MidletHarness.press(LSK);
        assertEquals(12, MidletHarness.topState());

        // Showing another Displayable and then the game canvas again also brings back the pause
        // screen.
        MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent(new javax.microedition.lcdui.Form("call"));
        Thread.sleep(200);
        MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent((javax.microedition.lcdui.Displayable) GameMain.mainScreen);
        Thread.sleep(200);
        assertEquals("shown again: the pause screen", 16, MidletHarness.topState());
        MidletHarness.press(LSK);
        assertEquals(12, MidletHarness.topState());
        // Resuming keeps the round: the same question is waiting with the same answer.
        assertEquals("the question is still waiting", 4, SpriteList.phase);
        assertEquals(answer, Level.matchCount);

        MidletHarness.press(RSK);
        assertEquals("the right soft key quits the lesson", 5, MidletHarness.topState());
    }
}
