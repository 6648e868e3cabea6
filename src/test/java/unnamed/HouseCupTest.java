/*
 * Tests the House Cup across two JVMs that share one save directory. Test a starts main in a child
 * JVM, which plays lesson 1 of a new cup, exits the MIDlet and returns its score as the exit code,
 * or 255 when a check fails. This JVM then resumes the cup with Continue, retries a lesson from
 * its result, and plays on to the rank; these tests run in name order and depend on each other.
 * playLesson, which DuelTest also uses, is an autoplayer: it polls the top state and phase and
 * presses the key each game needs, reading the answers from the games' static fields.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.DisplayAccess;

/**
 * The House Cup (state 14). A child JVM starts a new cup (rules panel, character, intro
 * pages, first lesson) and leaves it; this JVM is the second start: Continue, a retry, then the
 * rest of the cup to the final rank. The player has seen the tutorials (save byte 176 of each
 * class; the tutorials are tested with their games), so each lesson is the lesson itself.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HouseCupTest {
    /**
     * Maps slot 57's values 0 to 3 to up, right, down and left.
     */
    static final int[] DIRECTION = {MidletHarness.UP, MidletHarness.RIGHT, MidletHarness.DOWN, MidletHarness.LEFT};
    /**
     * The child JVM's exit code, which is its score after lesson 1, checked against the resumed
     * cup.
     */
    static int scoreAfterFirstLesson;

    /** Boots to the main menu; the player has seen every tutorial. */
    static void toMenu(String rms) throws Exception {
        MidletHarness.toMainMenu(rms);
        // Sets byte 176 of each of the six class records to 1, so no lesson starts its tutorial.
        for (int mode = 0; mode < 6; mode++) {
            SaveData.writeByte((byte) mode, 176, 1);
        }
        Thread.sleep(300);
    }

    static boolean at(int state, int phase) throws Exception {
        return MidletHarness.topState() == state && SpriteList.phase == phase;
    }

    /** Holds a key until the Astronomy wand is near (x, y) on that axis. */
    static void steer(int wand, int axis, int target) throws Exception {
        // Press and release are sent straight to the display so the key stays held while the wand
        // moves.
        DisplayAccess keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Values 8 and 9 of a sprite record are x and y, and axis picks one; a gap of 4 or less
        // counts as arrived, so no key is held.
        int d = target - SpriteList.spriteTable[wand + 8 + axis];
        if (Math.abs(d) <= 4) {
            return;
        }
        // Axis 0 moves left or right and axis 1 moves up or down, by the sign of the gap.
        int key = axis == 0 ? (d < 0 ? MidletHarness.LEFT : MidletHarness.RIGHT) : (d < 0 ? MidletHarness.UP : MidletHarness.DOWN);
        keys.keyPressed(key);
        long end = System.currentTimeMillis() + 5000;
        // The key is held for at most 5 s, polling every 5 ms.
        while (Math.abs(target - SpriteList.spriteTable[wand + 8 + axis]) > 4 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        keys.keyReleased(key);
        Thread.sleep(100);
    }

    /** Astronomy: the wand draws every missing link, star to star. */
    static void linkStars() throws Exception {
        // Edge records of 8 values run from the offset in slot 53 up to the wand's record, whose
        // offset is in slot 54.
        int wand = SpriteList.spriteTable[54];
        for (int edge = SpriteList.spriteTable[53]; edge < wand; edge += 8) {
            // An edge whose value 5 is 0 is not drawn yet. Values 6 and 7 are its two star
            // records, and the wand is steered to each star in turn with fire pressed there.
            if (SpriteList.spriteTable[edge + 5] == 0) {
                for (int end = 6; end < 8; end++) {
                    int star = SpriteList.spriteTable[edge + end];
                    steer(wand, 0, SpriteList.spriteTable[star + 8]);
                    steer(wand, 1, SpriteList.spriteTable[star + 9]);
                    MidletHarness.press(MidletHarness.FIRE);
                }
            }
        }
    }

    /** Plays the running lesson(s) well, as a player who knows the answers, until the top state is back. */
    static void playLesson(final int back, boolean stopAtResult) throws Exception {
        // Gives the lesson up to 3 s to take over from state back; if state back stays on top, the
        // loop below never runs.
        MidletHarness.waitFor(3000, new MidletHarness.Condition() {
            public boolean holds() {
                return MidletHarness.topState() != back;
            }
        });
        long end = 0;
        long fired = 0;
        // turn counts passes in state 9, and playing is the state being timed; starting it at -1
        // makes the first pass start a clock.
        int turn = 0, playing = -1;
        while (MidletHarness.topState() != back) {
            int top = MidletHarness.topState(), phase = SpriteList.phase;
            if (top != playing) { // bonus lessons follow each other without the cup's state in between
                playing = top;
                // Each new top state gets 60 s to finish.
                end = System.currentTimeMillis() + 60000;
            }
            assertTrue("the lesson ends", System.currentTimeMillis() < end);
            // With stopAtResult, a clear 0x2000 bit in value 4 of the HUD record means the result
            // panel is up.
            if (stopAtResult && top != back && (SpriteList.spriteTable[SpriteList.hudId + 4] & 0x2000) == 0) {
                // the result panel is up: no more keys (fire in the frame it reaches state 6 takes the
                // cup on past it); it plays on by itself to its last state
                if (SpriteList.spriteTable[SpriteList.hudId + 7] == 8) {
                    return;
                }
                Thread.sleep(30);
                continue;
            }
            // Divination: presses the direction that slot 57 names.
            if (top == 6 && phase == 2) {
                MidletHarness.press(DIRECTION[SpriteList.spriteTable[57]]);
            } else if (top == 12 && phase == 4) {
                // 48 plus the match count is the key code of that digit; for example, 3 gives 51,
                // the '3' key.
                MidletHarness.press(48 + Level.matchCount);
            } else if (top == 8 && phase == 2) {
                // Herbology: each pass moves the counter one step toward the plant count, and fire
                // is pressed once they match.
                int count = SpriteList.spriteTable[GameBase.counter + 10], plants = GameBase.plantCount();
                MidletHarness.press(count < plants ? MidletHarness.UP : count > plants ? MidletHarness.DOWN : MidletHarness.FIRE);
            } else if (top == 11 && phase == 2) {
                // History: presses down until the target answer is highlighted, then fire.
                MidletHarness.press(Puzzle.selectedIndex == Puzzle.targetIndex ? MidletHarness.FIRE : MidletHarness.DOWN);
            } else if (top == 11 && phase != 0 && phase != 8 && !SpriteList.running) {
                Thread.sleep(30); // no key asks for fire here: held on into the next question, it would answer it
            } else if (top == 7 && phase == 1) {
                // Astronomy: draws every missing link.
                linkStars();
            } else if (top == 9 && turn++ % 2 == 0) {
                // turn is incremented only in state 9, and only passes where it was even send a
                // key, so that key uses the odd values 1, 3, 5, 7; turn / 2 then gives 0 to 3,
                // which is up, right, down, left. The other passes fall through to fire or a
                // pause.
                MidletHarness.press(DIRECTION[turn / 2 % 4]);
            } else if (System.currentTimeMillis() - fired > 300) {
                // Any other screen gets fire at most every 300 ms, which turns pages and starts
                // lessons.
                MidletHarness.press(MidletHarness.FIRE);
                fired = System.currentTimeMillis();
            } else {
                Thread.sleep(30);
            }
        }
    }

    /** The first start, run in a child JVM: a new cup with Clara, its first lesson, then back to the menu and Exit. */
    public static void main(String[] args) throws Exception {
        // args[0] is the save directory that test a passes in.
        toMenu(args[0]);
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.press(MidletHarness.DOWN);
        MidletHarness.press(MidletHarness.FIRE);
        assertTrue("state 14 phase 0", MidletHarness.waitFor(8000, 14, 0));
        check(MidletHarness.colours() > 3, "rules panel with the three characters");
        // Two right presses choose character 2.
        MidletHarness.press(MidletHarness.RIGHT);
        MidletHarness.press(MidletHarness.RIGHT);
        MidletHarness.press(MidletHarness.FIRE);
        assertTrue("state 14 phase 4", MidletHarness.waitFor(8000, 14, 4));
        check(LevelController.characterIndex == 2 && LevelController.introPhase == 0, "intro page 1 for Clara");
        MidletHarness.press(MidletHarness.FIRE);
        check(LevelController.introPhase == 1, "intro page 2");
        MidletHarness.press(MidletHarness.FIRE);
        assertTrue("state 14 phase 1", MidletHarness.waitFor(8000, 14, 1));
        check(LevelController.currentLevel == 0 && LevelController.levelCount == 12, "card of lesson 1 of 12");
        // The left soft key on the lesson card starts the lesson.
        MidletHarness.press(MidletHarness.SOFT_LEFT);
        playLesson(14, false);
        check(LevelController.currentLevel == 1 && LevelController.levelScore > 0, "lesson 1 scored");
        System.out.println("score " + LevelController.levelScore);
        MidletHarness.waitFor(3000, new MidletHarness.Condition() {
            public boolean holds() {
                return SpriteList.phase == 1;
            }
        });
        MidletHarness.press(MidletHarness.SOFT_RIGHT);
        check(MidletHarness.waitForState(3000, 5), "back to the menu");
        Thread.sleep(500);
        // From the menu, the right soft key twice and then the left soft key exit; the launcher
        // taking over shows that the MIDlet has ended.
        MidletHarness.press(MidletHarness.SOFT_RIGHT);
        MidletHarness.press(MidletHarness.SOFT_RIGHT);
        MidletHarness.press(MidletHarness.SOFT_LEFT);
        check(MidletHarness.waitFor(3000, new MidletHarness.Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletContext().isLauncher();
            }
        }), "exit");
        // The score becomes the exit code, which test a reads; it must stay between 1 and 254 to
        // be told apart from the 255 used by check.
        System.exit(LevelController.levelScore);
    }

    static void check(boolean ok, String what) {
        if (!ok) {
            System.out.println("first start failed: " + what);
            // Exit code 255 marks a failed check to the parent test.
            System.exit(255);
        }
    }

    @Test
    public void aContinueResumesAtTheNextLessonWithItsScore() throws Exception {
        File rms = Files.createTempDirectory("hpmg-cup").toFile();
        // Runs this class's main in a new JVM with the same class path, headless AWT and the jad
        // property passed on, sharing its output with this JVM.
        Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Djava.awt.headless=true",
                "-Djad=" + System.getProperty("jad", "target/hpmg.jad"), HouseCupTest.class.getName(), rms.getPath())
                .inheritIO().start();
        // The child is given 80 s.
        assertTrue("first start finished", first.waitFor(80, TimeUnit.SECONDS));
        scoreAfterFirstLesson = first.exitValue();
        assertTrue("first start: new cup, lesson 1 played, left, Exit", scoreAfterFirstLesson > 0 && scoreAfterFirstLesson < 255);

        toMenu(rms.getPath());
        // Bit 0 of slot 63 offers Continue, and test c checks that it is cleared once the cup
        // ends.
        assertEquals("Continue is offered", 1, SpriteList.spriteTable[63] & 1);
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.press(MidletHarness.FIRE);
        assertTrue("state 14 phase 1", MidletHarness.waitFor(8000, 14, 1));
        assertEquals("the card of lesson 2", 1, LevelController.currentLevel);
        // The resumed cup must show lesson 2 with the score that the child saved.
        assertEquals("its score", scoreAfterFirstLesson, LevelController.levelScore);
        assertEquals("Clara", 2, LevelController.characterIndex);
    }

    @Test
    public void bRetryOnTheResultPlaysTheLessonAgain() throws Exception {
        MidletHarness.press(MidletHarness.SOFT_LEFT);
        // Stops at lesson 2's result panel so the retry can be reached.
        playLesson(14, true);
        // read while the game thread may be inside a sprite group (cursor swapped), so read until it settles
        assertTrue("the right soft key offers a retry", MidletHarness.waitFor(1000, new MidletHarness.Condition() {
            public boolean holds() {
                return DungeonLogic.currentRightKey() == 81;
            }
        }));
        // Remembered so the restarted lesson can be checked as the same lesson of the same class.
        int lesson = SpriteList.level, mode = SpriteList.mode;
        MidletHarness.press(MidletHarness.SOFT_RIGHT);
        // The right soft key sets value 7 of the HUD record to 9, the retry question, and the left
        // soft key accepts it.
        assertEquals("the retry question", 9, SpriteList.spriteTable[SpriteList.hudId + 7]);
        MidletHarness.press(MidletHarness.SOFT_LEFT);
        assertTrue("the lesson starts again", MidletHarness.topState() != 14 && SpriteList.phase == 0
                && SpriteList.level == lesson && SpriteList.mode == mode);
        playLesson(14, false);
        // After the retried lesson the cup goes on to its third lesson.
        assertEquals("then the cup goes on", 2, LevelController.currentLevel);
    }

    @Test
    public void cTheCupEndsWithBonusLessonsResultsAndTheRankSaved() throws Exception {
        // Starts each lesson card (phase 1) with the left soft key until 12 lessons are done or
        // phase 5 appears.
        while (LevelController.currentLevel < 12) {
            assertTrue(MidletHarness.waitFor(5000, new MidletHarness.Condition() {
                public boolean holds() {
                    return SpriteList.phase == 1 || SpriteList.phase == 5;
                }
            }));
            if (SpriteList.phase == 5) {
                break;
            }
            MidletHarness.press(MidletHarness.SOFT_LEFT);
            assertTrue(MidletHarness.waitFor(3000, new MidletHarness.Condition() {
                public boolean holds() {
                    return MidletHarness.topState() != 14;
                }
            }));
            Thread.sleep(500); // the lesson's class data is loaded, its lesson count written (save byte 178)
            // Byte 178 of the class record, read after loading, must not be changed by playing the
            // lesson in the cup.
            int mode = SpriteList.mode, lessons = SaveData.readUnsignedByte(mode, 178);
            playLesson(14, false);
            assertEquals("the cup lesson keeps its class's lesson count", lessons, SaveData.readUnsignedByte(mode, 178));
        }
        assertTrue("state 14 phase 5", MidletHarness.waitFor(8000, 14, 5));
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.press(MidletHarness.FIRE);
        // Bonus lessons (state 3) are played one after another until state 14 phase 6.
        while (SpriteList.phase != 6 || MidletHarness.topState() != 14) {
            assertEquals("bonus lessons", 3, SpriteList.state);
            playLesson(14, false);
        }
        // Byte 175 of each of the six classes must be non-zero once its bonus lesson is graded.
        for (int mode = 0; mode < 6; mode++) {
            assertTrue("the bonus lesson of class " + mode + " graded and saved", SaveData.readUnsignedByte(mode, 175) > 0);
        }
        MidletHarness.press(MidletHarness.SOFT_RIGHT);
        assertTrue("the right soft key shows every mark at once", MidletHarness.waitFor(3000, new MidletHarness.Condition() {
            public boolean holds() {
                return LevelController.mapSelectStep == 3;
            }
        }));
        MidletHarness.press(MidletHarness.FIRE);
        Thread.sleep(500);
        assertTrue("the rank page waits for its own key", at(14, 7));
        // The rank must lie between 1 and 40, and the same value is expected as the saved best
        // rank.
        int rank = LevelController.computeRank();
        assertTrue("a rank out of 40", rank >= 1 && rank <= 40);
        MidletHarness.press(MidletHarness.FIRE);
        assertTrue("state 14 phase 8", MidletHarness.waitFor(8000, 14, 8));
        MidletHarness.press(MidletHarness.FIRE);
        assertTrue(MidletHarness.waitForState(3000, 5));
        // globalData[9] holds the best rank, and a cleared bit 0 in slot 63 means there is no cup
        // to continue.
        assertEquals("best rank saved", rank, SaveData.globalData[9]);
        assertEquals("no cup under way", 0, SpriteList.spriteTable[63] & 1);
    }
}
