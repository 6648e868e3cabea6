/*
 * Drives the Charms game through key presses from the main menu and checks it through static
 * fields of the game classes. The tests run in name order on one MIDlet and one save directory,
 * and each test starts where the last one left off. The tutorial test returns to the menu. The
 * practice test spells lesson 1 and unlocks lesson 2. The dead-end test replays lesson 1 from the
 * lesson menu. The quit test first leaves the result panel that the dead end left open. Grid,
 * cursor and word counters are read straight from the sprite table through the offsets held in its
 * slots 53 to 55.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Charms (mode 3, state 9): the tutorial, then practice lesson 1, played through the real MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CharmsTest {
    /**
     * Class index used both as the menu item for this class and as its save-data record.
     */
    static final int CHARMS = 3;

    @BeforeClass
    public static void startToMainMenu() throws Exception {
        // A directory named by the nanosecond clock gives an empty record store, so the tutorial
        // starts unseen and lesson 2 starts locked.
        File rms = new File(System.getProperty("java.io.tmpdir"), "charms-test-" + System.nanoTime());
        rms.mkdirs();
        MidletHarness.toMainMenu(rms.getPath());
    }

    /** Moves the highlight of menu `menu` to item `index` and selects it. */
    static void choose(final int menu, final int index) throws Exception {
        // Presses are sent only once the top state is 5, the menu phase is 0 and the wanted menu
        // is on top of the stack, so no key is spent while the menu is still changing.
        assertTrue("menu " + menu, MidletHarness.waitFor(5000, new MidletHarness.Condition() {
            public boolean holds() {
                return MidletHarness.topState() == 5 && MainMenu.phase == 0 && MainMenu.menuState[MainMenu.stackTop] == menu;
            }
        }));
        // The highlighted item sits two slots above the stack top. The loop steps down when it is
        // below the target and up when it is above, at most 12 times, and the assertion below
        // fails if the target is still not reached.
        for (int i = 0; i < 12 && MainMenu.menuState[MainMenu.stackTop + 2] != index; i++) {
            MidletHarness.press(MainMenu.menuState[MainMenu.stackTop + 2] < index ? MidletHarness.DOWN : MidletHarness.UP);
        }
        assertEquals(index, MainMenu.menuState[MainMenu.stackTop + 2]);
        MidletHarness.press(MidletHarness.FIRE);
    }

    /** Leaves the result panel (two pages) for the lesson menu. */
    static void leaveResult() throws Exception {
        // Each fire press, 400 ms apart, turns a page of the result panel, for at most six presses
        // while state 9 stays on top.
        for (int i = 0; i < 6 && MidletHarness.topState() == 9; i++) {
            MidletHarness.press(MidletHarness.FIRE);
            Thread.sleep(400);
        }
        assertTrue("back in the menu", MidletHarness.waitForState(5000, 5));
    }

    static int cursorColumn() {
        // Slot 54 holds the start of the cursor's record, and the column is value 8 of that
        // record.
        return SpriteList.spriteTable[SpriteList.spriteTable[54] + 8];
    }

    static int wordsSpelt() {
        // Slot 55 holds the start of the record whose value 11 counts the words spelt.
        return SpriteList.spriteTable[SpriteList.spriteTable[55] + 11];
    }

    /** The letter shown in grid cell (col,row). */
    static char letter(int col, int row) {
        // Cells are stored row by row, 14 values each, from the offset in slot 53, and value 10 of
        // a cell is its letter. For example, cell (3,0) starts 3 * 14 = 42 values into the grid,
        // so its letter is at offset + 52.
        return (char) SpriteList.spriteTable[SpriteList.spriteTable[53] + (row * LevelScene.columns + col) * 14 + 10];
    }

    @Test
    public void a_tutorialPlaysAWordAndReturnsToTheMenu() throws Exception {
        // Menu 0 item 2, then menu 4 item 3, opens this class's tutorial.
        choose(0, 2);
        choose(4, CHARMS);
        assertTrue("charms started in tutorial mode", MidletHarness.waitForState(10000, 9));
        assertTrue(SpriteList.running && ScriptRunner.sectionRunning);
        // The tutorial shows three texts, and each one is waited for and then answered with fire.
        for (int text = 0; text < 3; text++) {
            assertTrue("tutorial text " + text, MidletHarness.waitFor(20000, new MidletHarness.Condition() {
                public boolean holds() {
                    return ScriptRunner.awaitingText;
                }
            }));
            if (text == 2) {
                // By the third text the script has moved the cursor from column 0 to column 3 and
                // counted one word.
                assertEquals("the script walked the cursor to the word's end", 3, cursorColumn());
                assertEquals(1, wordsSpelt());
            }
            MidletHarness.press(MidletHarness.FIRE);
            if (text == 1) { // the script waits before it walks the cursor
                // The right press is made only once the current script op is 0, while the script
                // is still waiting, before it walks the cursor itself.
                assertTrue(MidletHarness.waitFor(3000, new MidletHarness.Condition() {
                    public boolean holds() {
                        return ScriptRunner.script[ScriptRunner.curIndex] == 0;
                    }
                }));
                MidletHarness.pressEarly(MidletHarness.RIGHT);
            }
        }
        assertTrue("back in the menu", MidletHarness.waitForState(10000, 5));
        // Byte 176 of the class record is the tutorial-seen flag.
        assertEquals("tutorial marked as seen", 1, SaveData.readUnsignedByte(CHARMS, 176));
    }

    @Test
    public void b_practiceLessonOneIsSpeltGradedSavedAndUnlocksLessonTwo() throws Exception {
        MidletHarness.press(MidletHarness.SOFT_RIGHT);
        // The path menu 0 item 1, then menu 2 for the class, then menu 3 for the lesson, opens
        // practice; lesson index 0 is lesson 1.
        choose(0, 1);
        choose(2, CHARMS);
        choose(3, 0);
        // In state 9, phase 1 is the intro panel, phase 2 the word panel and phase 3 the grid.
        assertTrue("intro panel", MidletHarness.waitFor(15000, 9, 1));
        // Practice runs no script, unlike the tutorial.
        assertTrue(!SpriteList.running);
        MidletHarness.press(MidletHarness.FIRE);
        assertTrue("word panel", MidletHarness.waitFor(15000, 9, 2));
        MidletHarness.press(MidletHarness.FIRE);
        assertTrue("grid out", MidletHarness.waitFor(15000, 9, 3));
        assertEquals("the cursor is not stuck, and the sprite after it holds its own bounds", 0, SpriteList.spriteTable[SpriteList.spriteTable[54] + 12]);
        ByteText word = DataLoader.selectLineSlice(66, null);
        assertEquals("start cell holds the word's first letter", (char) word.charAt(0), letter(0, 0));
        assertEquals((char) word.charAt(3), letter(3, 0));
        // More than six distinct colours on screen show that the grid was painted.
        assertTrue("the grid is drawn", MidletHarness.colours() > 6);
        // Each right press moves the cursor one column (1, 2, 3), spelling the four-letter word
        // along row 0.
        for (int step = 1; step <= 3; step++) {
            MidletHarness.press(MidletHarness.RIGHT);
            assertEquals(step, cursorColumn());
        }
        assertEquals(1, wordsSpelt());
        assertTrue("result panel", MidletHarness.waitFor(15000, 9, 11));
        // Grade 0 is the best grade.
        assertEquals("graded excellent", 0, LevelScene.grade);
        MidletHarness.press(MidletHarness.FIRE);
        // Byte 179 holds the highest open lesson, and it reads 2 only after fire on the result
        // panel.
        assertTrue("lesson 2 unlocked and saved", MidletHarness.waitFor(3000, new MidletHarness.Condition() {
            public boolean holds() {
                return SaveData.readUnsignedByte(CHARMS, 179) == 2;
            }
        }));
        leaveResult();
    }

    @Test
    public void c_aDeadEndRevealsTheMissedLettersAtASecondEach() throws Exception {
        // leaveResult left the lesson menu on top, so lesson 1 is chosen again directly.
        choose(3, 0);
        assertTrue(MidletHarness.waitFor(15000, 9, 1));
        MidletHarness.press(MidletHarness.FIRE);
        assertTrue(MidletHarness.waitFor(15000, 9, 2));
        MidletHarness.press(MidletHarness.FIRE);
        assertTrue(MidletHarness.waitFor(15000, 9, 3));
        // A down press from the start cell leaves the word's row, a dead end that ends the round
        // with no word spelt.
        MidletHarness.press(MidletHarness.DOWN);
        assertTrue("graded", MidletHarness.waitFor(15000, new MidletHarness.Condition() {
            public boolean holds() {
                return SpriteList.phase == 16 || SpriteList.phase == 11;
            }
        }));
        // Each missed letter after the first costs 1000 ms, so three letters give 3000.
        assertEquals("three missed letters, a second each", 3000, SpriteList.roundPenalty);
        assertEquals(0, wordsSpelt());
    }

    @Test
    public void d_rightSoftKeyQuitsMidGame() throws Exception {
        // The dead end of test c ends on the result panel (phase 11), which has to be left first.
        assertTrue(MidletHarness.waitFor(15000, 9, 11));
        leaveResult();
        // Lesson 2 (index 1) is open because test b unlocked it.
        choose(3, 1);
        assertTrue(MidletHarness.waitFor(15000, 9, 1));
        MidletHarness.press(MidletHarness.FIRE);
        assertTrue(MidletHarness.waitFor(15000, 9, 2));
        MidletHarness.press(MidletHarness.FIRE);
        assertTrue(MidletHarness.waitFor(15000, 9, 3));
        MidletHarness.press(MidletHarness.SOFT_RIGHT);
        assertTrue("quit to the menu", MidletHarness.waitForState(5000, 5));
    }
}
