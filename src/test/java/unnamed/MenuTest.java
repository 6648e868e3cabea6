/*
 * Drives the main menu of one running MIDlet and checks each screen by reading the menu stack, the
 * sprite table and the save data directly. A single @BeforeClass start reaches the root menu with
 * the left soft key at the sound prompt, and all tests share that session. Each test must
 * therefore end at the root (menu() == 0) for the next one to start there. Name-ascending order
 * makes test4, which confirms Exit and ends the MIDlet, run last. The helpers move with Down,
 * select with fire, and prove a redraw by comparing a screen snapshot with the live screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The main menu and Exit, Options, Help / About / More Games, Statistics. One start, English, sound on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * H is the Down key, the only key moveTo presses; BACK is the right soft key, which leaves a
     * submenu or page and, at the root, opens the Exit prompt.
     */
    static final int H = MidletHarness.DOWN, FIRE = MidletHarness.FIRE, BACK = MidletHarness.SOFT_RIGHT;

    @BeforeClass
    public static void toMainMenu() throws Exception {
        MidletHarness.toMainMenu(null, MidletHarness.SOFT_LEFT);
    }

    static int menu() {
        return MainMenu.menuState[MainMenu.stackTop];
    }

    static int item() {
        return MainMenu.menuState[MainMenu.stackTop + 2];
    }

    /** Text id shown in visible row r of the current menu. */
    static int row(int r) {
        // Two lookups: slot 56 + r holds the base index of that row's entry, and the entry's field
        // at +5 is its text id.
        return SpriteList.spriteTable[SpriteList.spriteTable[56 + r] + 5];
    }

    static void moveTo(int i) throws Exception {
        // Down wraps from the last root item (8) to the first, so ten presses reach any of the
        // nine items; the cap stops an unreachable index from looping forever, and the assert
        // below then fails.
        for (int n = 0; item() != i && n < 10; n++) {
            MidletHarness.press(H);
        }
        assertEquals(i, item());
    }

    /** Moves down to item i of the current menu and selects it; returns the screen before. */
    static BufferedImage open(int i) throws Exception {
        moveTo(i);
        // Copied before fire because screen() returns the image the host keeps drawing into;
        // without the copy, before and after would be the same pixels.
        BufferedImage before = MidletHarness.copy(MidletHarness.screen());
        MidletHarness.press(FIRE);
        Thread.sleep(100);
        return before;
    }

    static void assertRedrawn(String what, BufferedImage before) throws Exception {
        assertTrue(what + " drawn", StartTest.differ(before, MidletHarness.screen(), 0, 208));
    }

    @Test
    public void test1HelpTopicsAboutAndMoreGames() throws Exception {
        open(6);
        assertEquals("Help opens its topic list", 7, menu());
        for (int topic = 0; topic < 9; topic++) {
            assertRedrawn("help topic " + topic, open(topic));
            assertEquals(3, MainMenu.phase);
            MidletHarness.press(BACK);
            assertEquals("back to the topics", 0, MainMenu.phase);
            assertEquals(7, menu());
        }
        MidletHarness.press(BACK);
        assertEquals(0, menu());

        assertRedrawn("About", open(7));
        assertEquals(4, MainMenu.phase);
        // Reads the same JAD path the harness hands to the host, so the version on the About page
        // is checked against the build's own descriptor.
        Properties jad = new Properties();
        jad.load(new FileInputStream(System.getProperty("jad", "target/hpmg.jad")));
        // The buffer holds single bytes, decoded as ISO-8859-1 so each byte becomes one char; the
        // page must contain text 42 followed directly by the version.
        String shown = new String(HudText.textBuffer.data, 0, HudText.textBuffer.length, "ISO-8859-1");
        assertTrue("About shows the JAD's MIDlet-Version: " + shown, shown.contains(StartTest.text(42) + jad.getProperty("MIDlet-Version")));
        MidletHarness.press(BACK);
        assertEquals(0, MainMenu.phase);

        assertEquals("MoreGames_Impl: static", 2, GameMain.moreGamesMode);
        assertRedrawn("More Games page", open(8));
        assertEquals("the static page", 6, MainMenu.phase);
        MidletHarness.press(BACK);
        assertEquals(0, MainMenu.phase);
        assertEquals(0, menu());
    }

    @Test
    public void test2OptionsFlipSoundAndChangeLanguage() throws Exception {
        open(5);
        assertEquals(6, menu());
        assertEquals("sound on shown", 15, row(0));
        // Each fire toggles the sound player, swaps row 0 between texts 15 and 16 and writes the
        // choice to globalData[11] (0 off, 1 on).
        MidletHarness.press(FIRE);
        assertFalse("sound off", GameMain.soundPlayer.prepared);
        assertEquals("the item flips", 16, row(0));
        assertEquals("saved", 0, SaveData.globalData[11]);
        MidletHarness.press(FIRE);
        assertTrue("sound on again", GameMain.soundPlayer.prepared);
        assertEquals(15, row(0));
        assertEquals("saved", 1, SaveData.globalData[11]);

        open(2);
        assertEquals("the locale list", 8, menu());
        assertEquals(-1, row(0));
        assertEquals(-2, row(1));
        BufferedImage english = open(1);
        MidletHarness.waitFor(2000, new MidletHarness.Condition() {
            public boolean holds() {
                return MainMenu.phase == 0;
            }
        });
        assertEquals(1, GameMain.selectedLanguage);
        assertEquals("texts of the other locale", StartTest.source(DataLoader.localeNames[1], 0), StartTest.text(0));
        assertEquals("saved", 1, SaveData.globalData[10]);
        Thread.sleep(200);
        assertRedrawn("the menu in the other language", english);
        // Up moves the locale cursor back toward item 0 before open(0) picks the first locale; the
        // two BACKs then leave the locale list and Options.
        MidletHarness.press(MidletHarness.UP);
        open(0);
        assertEquals(0, GameMain.selectedLanguage);
        assertEquals(StartTest.source(DataLoader.localeNames[0], 0), StartTest.text(0));
        MidletHarness.press(BACK);
        MidletHarness.press(BACK);
        assertEquals(0, menu());
    }

    @Test
    public void test3StatisticsPagesAndGraphs() throws Exception {
        open(4);
        assertEquals(5, menu());
        assertRedrawn("overall page", open(0));
        assertEquals(1, MainMenu.phase);
        assertEquals(6, MainMenu.selectedItem);
        for (int page = 0; page < 7; page++) {
            BufferedImage before = MidletHarness.copy(MidletHarness.screen());
            MidletHarness.press(MidletHarness.RIGHT);
            // Right wraps: from page 6 the first press gives (0 + 7) % 7 = 0, then 1 to 6, so
            // after seven presses the page is 6 again and Left gives 5.
            assertEquals((page + 7) % 7, MainMenu.selectedItem);
            assertRedrawn("page " + MainMenu.selectedItem, before);
        }
        MidletHarness.press(MidletHarness.LEFT);
        assertEquals("Left goes back", 5, MainMenu.selectedItem);
        MidletHarness.press(BACK);
        assertEquals(0, MainMenu.phase);

        assertRedrawn("graph", open(1));
        assertEquals(2, MainMenu.phase);
        int[] keys = {MidletHarness.RIGHT, H, MidletHarness.UP, MidletHarness.LEFT};
        // Right and Left step the class in selectedItem, Down and Up the lesson tab in
        // selectedTab: Right gives class 1 tab 0, Down tab 1, Up tab 0, Left class 0.
        int[][] expect = {{1, 0}, {1, 1}, {1, 0}, {0, 0}};
        for (int k = 0; k < keys.length; k++) {
            BufferedImage before = MidletHarness.copy(MidletHarness.screen());
            MidletHarness.press(keys[k]);
            assertEquals("class", expect[k][0], MainMenu.selectedItem);
            assertEquals("lesson tab", expect[k][1], MainMenu.selectedTab);
            assertRedrawn("graph " + k, before);
        }
        MidletHarness.press(BACK);
        assertEquals(0, MainMenu.phase);
        assertEquals(5, menu());
        MidletHarness.press(BACK);
        assertEquals(0, menu());
    }

    @Test
    public void test4MenuNavigationAndExit() throws Exception {
        moveTo(0);
        MidletHarness.press(MidletHarness.UP);
        assertEquals("Up wraps to the last item", 8, item());
        MidletHarness.press(H);
        assertEquals("Down wraps to the first", 0, item());
        open(1);
        assertEquals("Practice: classes", 2, menu());
        open(0);
        assertEquals("lessons", 3, menu());
        assertEquals("only the first lesson is open", 1, SpriteList.spriteTable[67]);
        MidletHarness.press(BACK);
        assertEquals(2, menu());
        MidletHarness.press(BACK);
        assertEquals(0, menu());
        open(0);
        assertEquals("House Cup", 1, menu());
        assertEquals("no cup to continue", 12, row(0));
        MidletHarness.press(BACK);

        // At the root BACK opens the Exit prompt in phase 5; BACK there returns to phase 0, so the
        // third BACK reopens it and the left soft key confirms.
        MidletHarness.press(BACK);
        assertEquals("Exit asks", 5, MainMenu.phase);
        MidletHarness.press(BACK);
        assertEquals("right soft key stays", 0, MainMenu.phase);
        MidletHarness.press(BACK);
        StartTest.tap(MidletHarness.SOFT_LEFT);
        assertTrue("the MIDlet ended", MidletHarness.waitFor(3000, new MidletHarness.Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletContext().isLauncher();
            }
        }));
        assertTrue(GameMain.mainScreen.stopped);
        // Only the low byte is compared: at 300 seconds, 300 & 0xFF = 44 must equal globalData[6]
        // & 0xFF.
        int seconds = (int) (SaveData.timeMillis / 1000L);
        assertEquals("time played saved on exit", seconds & 0xFF, SaveData.globalData[6] & 0xFF);
    }
}
