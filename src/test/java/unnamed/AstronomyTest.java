/*
 * Drives the Astronomy game end to end through the MIDlet, then checks its sprite tables, screen
 * pixels and save data. Stars, links and wand are read straight from SpriteList.spriteTable in
 * LinkSprite's layout. Stars sit 13 shorts apart from Game.objectStart up to spriteTable[53], and
 * links 8 shorts apart up to spriteTable[54]. In a link, [5] marks it as drawn and [6], [7] are
 * its ends. The helpers hold direction keys until the wand sits on a star, fire on pairs of stars
 * and find the next undrawn link, so the practice test can redraw the hidden links as a player
 * would.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Astronomy (mode 2, state 7): a practice lesson and the tutorial, played through the real MIDlet. */
public class AstronomyTest {
    /**
     * The RGB the screen should show at the wand's position; the pixel is masked to 24 bits before
     * it is compared.
     */
    static final int WAND_COLOUR = 0xFF2080;

    /**
     * Runs once for both tests, which share a MIDlet booted to the main menu; its record store
     * gets a new temp folder whose name carries nanoTime.
     */
    @BeforeClass
    public static void bootToMainMenu() throws Exception {
        File rms = new File(System.getProperty("java.io.tmpdir"), "astronomy-test-" + System.nanoTime());
        rms.mkdirs();
        MidletHarness.toMainMenu(rms.getPath());
    }

    /** Waits for the condition, turning the pages of the tutorial's texts with fire as they come up. */
    static boolean readingTutorialTexts(long millis, MidletHarness.Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Fire is pressed only while a script section waits on a text, after a 300 ms pause;
            // otherwise the loop polls every 20 ms until the condition holds, or returns false
            // once the deadline passes.
            if (ScriptRunner.sectionRunning && ScriptRunner.awaitingText) {
                Thread.sleep(300);
                MidletHarness.press(MidletHarness.FIRE);
            }
            Thread.sleep(20);
        }
        return true;
    }

    /**
     * Stars are 13-short records from Game.objectStart, the same stride LinkSprite.findStar walks.
     */
    static int star(int i) {
        return Game.objectStart + i * 13;
    }

    /** Holds the direction keys until the wand is on the star, as a player would. */
    static void moveWandTo(int star) throws InterruptedException {
        // The test takes spriteTable[54], the end of the link records, as the wand's handle.
        int wand = SpriteList.spriteTable[54];
        long end = System.currentTimeMillis() + 10000;
        int held = 0;
        while (System.currentTimeMillis() < end) {
            int dx = SpriteList.spriteTable[star + 8] - SpriteList.spriteTable[wand + 8];
            int dy = SpriteList.spriteTable[star + 9] - SpriteList.spriteTable[wand + 9];
            // The wand moves 4 per update, so offsets of 3 or less count as arrived; with dx = 2,
            // pressing right would give -2, then 2, and the wand would never settle.
            int key = dx > 3 ? MidletHarness.RIGHT : dx < -3 ? MidletHarness.LEFT : dy > 3 ? MidletHarness.DOWN : dy < -3 ? MidletHarness.UP : 0;
            // A key is pressed or released only when the wanted direction changes, so it stays
            // held across passes while the wand travels.
            if (key != held) {
                if (held != 0) {
                    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(held);
                }
                if (key != 0) {
                    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
                }
                held = key;
            }
            // Zero means both offsets are within 3, which lies inside findStar's radius (3²+3² =
            // 18 < 169); no key is held on return.
            if (key == 0) {
                return;
            }
            Thread.sleep(5);
        }
    }

    /** Fire on star a (unless it is the chosen one), then on star b. */
    static void link(int a, int b) throws InterruptedException {
        // The wand's [10] is the chosen star; when it is already a, only b is fired on and the
        // link is still drawn from a.
        if (SpriteList.spriteTable[SpriteList.spriteTable[54] + 10] != a) {
            moveWandTo(a);
            MidletHarness.press(MidletHarness.FIRE);
        }
        moveWandTo(b);
        MidletHarness.press(MidletHarness.FIRE);
    }

    /** A missing link at the wand's chosen star, else the first missing link, else -1. */
    static int nextMissingLink(int wand) {
        int first = -1;
        for (int e = SpriteList.spriteTable[53]; e < SpriteList.spriteTable[54]; e += 8) {
            // A zero at [5] marks an undrawn link; one touching the chosen star is returned first,
            // so link() can skip firing on its start.
            if (SpriteList.spriteTable[e + 5] == 0) {
                if (SpriteList.spriteTable[e + 6] == SpriteList.spriteTable[wand + 10] || SpriteList.spriteTable[e + 7] == SpriteList.spriteTable[wand + 10]) {
                    return e;
                }
                first = first == -1 ? e : first;
            }
        }
        return first;
    }

    @Test
    public void practiceLessonOneIsPlayedGradedSavedAndUnlocksLessonTwo() throws Exception {
        MidletHarness.choose(1, 2, 0); // Practice, Astronomy, lesson 1 (a first play runs the tutorial before it)
        assertTrue("intro panel of lesson 1", readingTutorialTexts(60000, new MidletHarness.Condition() {
            public boolean holds() {
                // Outside the tutorial, phase 4 is taken as the intro panel; the star positions
                // are read there, before they are mirrored.
                return MidletHarness.topState() == 7 && !SpriteList.running && SpriteList.phase == 4;
            }
        }));
        assertEquals(2, SpriteList.mode);
        assertEquals(0, SpriteList.level);
        int stars = (SpriteList.spriteTable[53] - Game.objectStart) / 13;
        int[] x = new int[stars], y = new int[stars];
        for (int i = 0; i < stars; i++) {
            x[i] = SpriteList.spriteTable[star(i) + 8];
            y[i] = SpriteList.spriteTable[star(i) + 9];
        }
        MidletHarness.press(MidletHarness.FIRE);
        assertTrue("the picture is shown, then the test runs", MidletHarness.waitFor(10000, 7, 1));

        // the stars mirrored, lesson 1 hides 2 links
        int flag = Game.flipMode;
        // Bit 1 of flipMode mirrors x about 176 and bit 2 mirrors y about 208: with flag 3, a star
        // read at (50, 60) must now be at (126, 148).
        assertTrue("mirrored", flag >= 1 && flag <= 3);
        for (int i = 0; i < stars; i++) {
            assertEquals((flag & 1) != 0 ? 176 - x[i] : x[i], SpriteList.spriteTable[star(i) + 8]);
            assertEquals((flag & 2) != 0 ? 208 - y[i] : y[i], SpriteList.spriteTable[star(i) + 9]);
        }
        int hidden = 0;
        for (int e = SpriteList.spriteTable[53]; e < SpriteList.spriteTable[54]; e += 8) {
            hidden += SpriteList.spriteTable[e + 5] == 0 ? 1 : 0;
        }
        assertEquals(2, hidden);

        // the wand moves with the keys and is drawn where it is
        moveWandTo(star(0));
        int wand = SpriteList.spriteTable[54];
        // A pause so that a frame is drawn with the wand at its new place before the pixel is
        // read.
        Thread.sleep(200);
        assertEquals(WAND_COLOUR, MidletHarness.screen().getRGB(SpriteList.spriteTable[wand + 8], SpriteList.spriteTable[wand + 9]) & 0xFFFFFF);

        // firing along a link that is shown costs nothing: it moves the choice
        int before = SpriteList.roundPenalty;
        // Steps to the first drawn link; its [5] is already 1, so firing along it neither draws
        // nor costs and only moves the choice to its [7] end.
        int shown = SpriteList.spriteTable[53];
        while (SpriteList.spriteTable[shown + 5] == 0) {
            shown += 8;
        }
        int chosen = SpriteList.spriteTable[shown + 7];
        link(SpriteList.spriteTable[shown + 6], chosen);
        assertEquals(before, SpriteList.roundPenalty);
        assertEquals(chosen, SpriteList.spriteTable[wand + 10]);

        // a pair that no link joins (three stars apart on the chain of layout 0) costs a second
        link(chosen, star(((chosen - Game.objectStart) / 13 + 3) % stars));
        assertEquals(before + 1000, SpriteList.roundPenalty);

        // redraw the missing links, each from the chosen star where one starts there
        for (int e = nextMissingLink(wand); e != -1; e = nextMissingLink(wand)) {
            // Each pass draws one link and sets its [5] to 1, so the loop ends when none is left;
            // turn reverses the ends when the chosen star is the link's [7] end, so no extra fire
            // is needed.
            boolean turn = SpriteList.spriteTable[e + 7] == SpriteList.spriteTable[wand + 10];
            link(SpriteList.spriteTable[e + (turn ? 7 : 6)], SpriteList.spriteTable[e + (turn ? 6 : 7)]);
        }
        // State 7, phase 7 is awaited as the graded result panel; even with the penalty second, a
        // grade of 0 or 1 is expected.
        assertTrue("graded, the result panel is up", MidletHarness.waitFor(10000, 7, 7));
        assertTrue("a good grade", Game.grade <= 1);
        assertTrue("lesson 2 unlocked and saved", MidletHarness.waitFor(10000, new MidletHarness.Condition() {
            public boolean holds() {
                // Byte 179 of mode 2 reaching 2 is read as lesson 2 being open; readShort(2, 12)
                // then counts one play.
                return SaveData.readUnsignedByte(2, 179) == 2;
            }
        }));
        assertEquals("one play of lesson 1 saved", 1, SaveData.readShort(2, 12));
        MidletHarness.press(MidletHarness.FIRE);
        assertTrue("back to the menu", MidletHarness.waitForState(5000, 5));

        // lesson 2 can be chosen now; the right soft key quits it mid-game
        Thread.sleep(300);
        // Menu path 1, 2, 1 picks the second lesson, which the unlock made choosable.
        MidletHarness.choose(1, 2, 1);
        assertTrue("lesson 2", MidletHarness.waitFor(10000, 7, 4));
        assertEquals(1, SpriteList.level);
        MidletHarness.press(MidletHarness.FIRE);
        assertTrue(MidletHarness.waitFor(10000, 7, 1));
        // The right soft key, pressed during the round, must pop back to state 5.
        MidletHarness.press(MidletHarness.SOFT_RIGHT);
        assertTrue("quit to the menu", MidletHarness.waitForState(5000, 5));
    }

    @Test
    public void tutorialScriptPlaysARoundAndReturnsToTheMenu() throws Exception {
        MidletHarness.choose(2, 2); // Tutorial, Astronomy
        assertTrue("the tutorial runs", MidletHarness.waitFor(5000, new MidletHarness.Condition() {
            public boolean holds() {
                return MidletHarness.topState() == 7 && SpriteList.running && ScriptRunner.sectionRunning;
            }
        }));
        // A one-element array lets the anonymous Condition pass the count out; -1 remains if phase
        // 9 is never reached.
        final int[] missingAtResult = {-1};
        assertTrue("the script drew the links; the round is graded", readingTutorialTexts(60000, new MidletHarness.Condition() {
            public boolean holds() {
                if (MidletHarness.topState() == 7 && SpriteList.phase == 9) {
                    missingAtResult[0] = 0;
                    for (int e = SpriteList.spriteTable[53]; e < SpriteList.spriteTable[54]; e += 8) {
                        missingAtResult[0] += SpriteList.spriteTable[e + 5] == 0 ? 1 : 0;
                    }
                    return true;
                }
                return false;
            }
        }));
        assertEquals(0, missingAtResult[0]);
        assertTrue("back to the menu", readingTutorialTexts(20000, new MidletHarness.Condition() {
            public boolean holds() {
                return MidletHarness.topState() == 5;
            }
        }));
        // Byte 176 of the mode set to 1 marks the tutorial as seen; BaseEffect.startRounds reads
        // the same offset to decide whether a lesson runs as the tutorial.
        assertEquals("tutorial seen", 1, SaveData.readUnsignedByte(2, 176));
    }
}
