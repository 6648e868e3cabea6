/*
 * Boots the game under an emulator harness and drives it from splash to main menu, failing at the
 * first state that doesn't arrive in time. A daemon watcher thread polls the top state into a
 * shared list while the test waits for each state, presses keys and samples the drawn screen. At
 * the menu the recorded state sequence is checked, then the ticker's scroll offset is sampled for
 * a second to measure its speed. Two helpers read a text id from the loaded locale and from its
 * source file so the two can be compared.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Boot splash, logo, legal, language choice, loading, sound prompt, main menu with its ticker. */
public class StartTest {
    /** Text id of the locale now loaded, as the game reads it. */
    static String text(int id) throws Exception {
        ByteText t = DataLoader.selectLineSlice(id, null);
        // Each byte becomes exactly one char, so the slice's offset and length map straight onto
        // the returned string.
        return new String(t.data, t.offset, t.length, "ISO-8859-1");
    }

    /** Text id as written in res/text/<code>/menu.txt. */
    static String source(String code, int id) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream("res/text/" + code + "/menu.txt"), "UTF-8"));
        try {
            for (String line; (line = in.readLine()) != null;) {
                // The space is part of the prefix, so id 10 does not match a line that starts with
                // "104 ".
                if (line.startsWith(id + " ")) {
                    // Everything after the first space is kept, including any later spaces; the
                    // method returns null if no line carries the id.
                    return line.substring(line.indexOf(' ') + 1);
                }
            }
            return null;
        } finally {
            in.close();
        }
    }

    /** Starts the MIDlet and waits until the game has its state stack. */
    static void start(String rmsFolder) throws Exception {
        MidletHarness.start(rmsFolder);
        // Fails the test if the state stack is still null after 5000 ms.
        assertTrue(MidletHarness.waitFor(5000, new MidletHarness.Condition() {
            public boolean holds() {
                return GameMain.stateStack != null;
            }
        }));
    }

    /** Presses and releases a key within one frame: for the key that ends the MIDlet. */
    static void tap(int keyCode) {
        org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Press and release are sent back to back with no wait, so the game sees both within one
        // frame.
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
    }

    /** Records every top-level state the game passes through. */
    static List<Integer> watchStates() {
        final List<Integer> seen = new ArrayList<Integer>();
        // Polls every 2 ms and never returns; exceptions thrown before the stack exists are
        // swallowed so polling goes on.
        Thread t = new Thread() {
            public void run() {
                while (true) {
                    try {
                        int s = MidletHarness.topState();
                        // Locked because the test reads the same list under this lock once the
                        // main menu is reached.
                        synchronized (seen) {
                            // Only changes are recorded, so a state held for many polls appears
                            // once, but one entered again later appears again.
                            if (seen.isEmpty() || seen.get(seen.size() - 1) != s) {
                                seen.add(s);
                            }
                        }
                        Thread.sleep(2);
                    } catch (Exception e) {
                        // the state stack is not there yet
                    }
                }
            }
        };
        // As a daemon, this endless thread does not keep the JVM alive once the tests end.
        t.setDaemon(true);
        t.start();
        return seen;
    }

    @Test
    public void startRunsFromSplashThroughLanguageAndSoundToTheMainMenu() throws Exception {
        start(null);
        List<Integer> seen = watchStates();
        assertTrue("the splash handed the game canvas over", MidletHarness.waitFor(1000, new MidletHarness.Condition() {
            public boolean holds() {
                return org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == GameMain.mainScreen;
            }
        }));
        assertTrue("logo", MidletHarness.waitForState(3000, 0) && MidletHarness.waitFor(1000, new MidletHarness.Condition() {
            public boolean holds() {
                // A few frames must pass before the logo screen is sampled.
                return GameMain.frameCounter > 3;
            }
        }));
        // More than one colour means something was drawn over a blank screen.
        assertTrue("logo drawn", MidletHarness.colours(MidletHarness.drawnScreen()) > 1);
        assertTrue("legal", MidletHarness.waitForState(4000, 2));
        Thread.sleep(300);
        assertTrue("legal drawn", MidletHarness.colours(MidletHarness.drawnScreen()) > 1);

        assertTrue("language choice on the first run", MidletHarness.waitForState(4000, 3));
        Thread.sleep(300);
        BufferedImage first = MidletHarness.drawnScreen();
        assertEquals(2, DataLoader.localeLabels.length);
        MidletHarness.press(MidletHarness.DOWN);
        assertEquals("Down marks the second locale", 1, GameMain.selectedLanguage);
        Thread.sleep(200);
        BufferedImage second = MidletHarness.drawnScreen();
        assertTrue("the marks moved", differ(first, second, 0, 208));
        MidletHarness.press(MidletHarness.FIRE);

        assertTrue("sound prompt after loading", MidletHarness.waitForState(10000, 4));
        assertEquals("all eight loading steps ran", 8, GameMain.initStep);
        assertEquals("the chosen locale's texts", source(DataLoader.localeNames[1], 104), text(104));
        Thread.sleep(300);
        assertTrue("prompt drawn", MidletHarness.colours(MidletHarness.drawnScreen()) > 1);
        MidletHarness.press(MidletHarness.SOFT_LEFT);

        assertTrue("main menu", MidletHarness.waitForState(2000, 5));
        assertTrue("left soft key turns the sound on", GameMain.soundPlayer.prepared);
        assertEquals("Options shows the 'sound on' item", 1, GameBase2.spriteTable[73] & 3);
        synchronized (seen) {
            // State 1 between the language choice and the sound prompt is the loading state that
            // the choice starts.
            assertEquals("states in order", "[0, 2, 3, 1, 4, 5]", seen.toString());
        }
        Thread.sleep(500);
        BufferedImage before = MidletHarness.copy(MidletHarness.screen());
        Thread.sleep(700);
        assertTrue("the ticker scrolls", differ(before, MidletHarness.screen(), 189, 208));
        // Slot 50 holds the ticker's index in the table, and its scroll offset sits ten entries
        // further on.
        int ticker = SpriteList.spriteTable[50], moved = 0;
        long start = System.currentTimeMillis(), time;
        for (int last = SpriteList.spriteTable[ticker + 10]; (time = System.currentTimeMillis() - start) < 1000; Thread.sleep(10)) {
            int offset = SpriteList.spriteTable[ticker + 10];
            moved += offset < last ? last - offset : 0; // it jumps back once the text has left the box
            last = offset;
        }
        // With 10% slack, for example after 1000 ms: 3*1000/64 is 46 in integer division, then
        // 46*9/10 gives a minimum of 41 px.
        assertTrue("the ticker moves 3 px in 64 ms, fractions kept: " + moved + " px in " + time + " ms", moved >= 3 * time / 64 * 9 / 10);
    }

    /** Whether two screens differ between rows y0 and y1. */
    static boolean differ(BufferedImage a, BufferedImage b, int y0, int y1) {
        for (int y = y0; y < y1; y++) {
            // Compares the 176 pixel columns in rows y0 up to, but not including, y1, and stops at
            // the first pixel that differs.
            for (int x = 0; x < 176; x++) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) {
                    return true;
                }
            }
        }
        return false;
    }
}
