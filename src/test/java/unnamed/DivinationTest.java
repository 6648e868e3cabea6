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
    static final int[] DIRECTION_KEYS = {MidletHarness.UP, MidletHarness.RIGHT, MidletHarness.DOWN, MidletHarness.LEFT};

    @BeforeClass
    public static void bootToMainMenu() throws Exception {
        File rms = new File(System.getProperty("java.io.tmpdir"), "divination-test-" + System.nanoTime());
        rms.mkdirs();
        MidletHarness.start(rms.getPath());
        assertTrue(MidletHarness.waitFor(30000, new MidletHarness.Condition() {
            public boolean holds() {
                int s = GameMain.stateStack == null ? -1 : MidletHarness.topState();
                return s == 3 || s == 4;
            }
        }));
        if (MidletHarness.topState() == 3) {
            MidletHarness.press(MidletHarness.FIRE);
            assertTrue(MidletHarness.waitForState(20000, 4));
        }
        MidletHarness.press(MidletHarness.SOFT_RIGHT);
        assertTrue(MidletHarness.waitForState(5000, 5));
        Thread.sleep(300);
    }

    /** From the root menu: per menu level, moves to the item of that index and selects it. */
    static void choose(int... items) throws InterruptedException {
        for (int item : items) {
            for (int tries = 0; MainMenu.menuState[MainMenu.stackTop + 2] != item; tries++) {
                assertTrue("menu item " + item + " reachable", tries < 12);
                MidletHarness.press(MainMenu.menuState[MainMenu.stackTop + 2] < item ? MidletHarness.DOWN : MidletHarness.UP);
            }
            MidletHarness.press(MidletHarness.FIRE);
            Thread.sleep(300);
        }
    }

    static boolean waitSpeed(long millis, final int... speeds) throws InterruptedException {
        return MidletHarness.waitFor(millis, new MidletHarness.Condition() {
            public boolean holds() {
                for (int s : speeds) {
                    if (MidletHarness.topState() == 6 && SpriteList.speed == s) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    static void backToRootMenu() throws InterruptedException {
        Thread.sleep(500);
        for (int tries = 0; MainMenu.menuState[MainMenu.stackTop] != 0; tries++) {
            assertTrue("back in the root menu", tries < 6);
            MidletHarness.press(MidletHarness.SOFT_RIGHT);
            Thread.sleep(300);
        }
    }

    @Test
    public void a_tutorialScriptAnswersARoundAndReturnsToTheMenu() throws Exception {
        choose(2, 0);
        assertTrue(MidletHarness.waitForState(5000, 6));
        assertTrue("the tutorial runs its script", SpriteList.running && ScriptRunner.fly);
        boolean answered = false;
        long end = System.currentTimeMillis() + 20000;
        while (MidletHarness.topState() == 6 && System.currentTimeMillis() < end) {
            if (SpriteList.speed >= 3 && !answered) {
                answered = true;
                assertTrue("op 11 pressed the direction of the picture in the ball", BaseEffect.grade < 5);
            }
            if (ScriptRunner.fly && ScriptRunner.controllable) {
                Thread.sleep(300);
                MidletHarness.press(MidletHarness.FIRE); // the player reads the text and goes on
            }
            Thread.sleep(20);
        }
        assertTrue("a round was played", answered);
        assertEquals("back in the menu", 5, MidletHarness.topState());
        assertEquals("the tutorial is marked as seen", 1, SaveData.readUnsignedByte(0, 176));
        backToRootMenu();
    }

    @Test
    public void b_practiceLessonIsGradedSavedAndUnlocksTheNext() throws Exception {
        choose(1, 0, 0);
        assertTrue(waitSpeed(5000, 0));
        assertTrue("practice, no script", !SpriteList.running);
        MidletHarness.press(MidletHarness.FIRE); // leaves the intro panel
        assertTrue(waitSpeed(3000, 2));
        Thread.sleep(300);
        BufferedImage screen = MidletHarness.screen();
        HashSet<Integer> colours = new HashSet<Integer>();
        for (int i = 0; i < 4; i++) {
            colours.add(screen.getRGB(BaseEffect.optionX[i] - 8, BaseEffect.optionY[i]));
        }
        assertEquals("four different pictures round the cross", 4, colours.size());
        int rounds = 0;
        while (SpriteList.speed != 5) {
            assertTrue(waitSpeed(8000, 2, 7, 5));
            if (SpriteList.speed == 7) {
                MidletHarness.press(MidletHarness.FIRE); // skips the half-way comment
                assertTrue(waitSpeed(3000, 2));
            }
            else if (SpriteList.speed == 2) {
                MidletHarness.press(DIRECTION_KEYS[SpriteList.spriteTable[57]]);
                assertTrue("a quick right answer gets a good grade", BaseEffect.grade <= 1);
                rounds++;
                assertTrue(waitSpeed(8000, 2, 5, 7));
            }
        }
        assertEquals("every round of lesson 1 played", BaseEffect.roundCount, rounds);
        for (int tries = 0; MidletHarness.topState() == 6; tries++) {
            assertTrue("the result panel is left", tries < 10);
            MidletHarness.press(MidletHarness.FIRE);
            Thread.sleep(300);
        }
        assertEquals(5, MidletHarness.topState());
        assertEquals("lesson 2 unlocked and saved", 2, SaveData.readUnsignedByte(0, 179));
        backToRootMenu();
    }

    @Test
    public void c_wrongAnswerGetsTheWorstGradeAndRightSoftKeyQuits() throws Exception {
        choose(1, 0, 0);
        assertTrue(waitSpeed(5000, 0));
        MidletHarness.press(MidletHarness.FIRE);
        assertTrue(waitSpeed(3000, 2));
        MidletHarness.press(DIRECTION_KEYS[(SpriteList.spriteTable[57] + 1) % 4]);
        assertEquals("a wrong picture is the worst grade", 5, BaseEffect.grade);
        assertTrue(waitSpeed(8000, 2));
        MidletHarness.press(MidletHarness.SOFT_RIGHT);
        assertTrue("the right soft key leaves the lesson", MidletHarness.waitForState(3000, 5));
    }
}
