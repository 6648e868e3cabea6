/*
 * Checks that choices persist across two MIDlet starts sharing one file store folder. The first
 * start runs in a child JVM through main: it picks the second language, turns sound off and exits.
 * The test then starts the MIDlet in this JVM on the same folder, checks that both choices came
 * back, and checks that the recorded states skip the language screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** A second start finds the RMS store, keeps language and sound choice, skips the language screen. */
public class SavesTest {
    /** The first start, run in a child JVM: German, sound off, then Exit from the menu. */
    public static void main(String[] args) {
        try {
            // Any throwable becomes exit code 2, so the parent can tell a crash from a failed
            // check, which exits with 1.
            firstStart(args[0]);
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(2);
        }
    }

    static void firstStart(String rmsFolder) throws Exception {
        StartTest.start(rmsFolder);
        // ok collects every check with &=, so the remaining steps still run after one fails and
        // the exit code covers them all.
        boolean ok = MidletHarness.waitForState(10000, 3);
        // Down then fire picks the second locale on the language screen, state 3.
        MidletHarness.press(MidletHarness.DOWN);
        MidletHarness.press(MidletHarness.FIRE);
        ok &= MidletHarness.waitForState(10000, 4);
        MidletHarness.press(MidletHarness.SOFT_RIGHT);
        ok &= MidletHarness.waitForState(2000, 5) && !GameMain.soundPlayer.prepared && GameMain.selectedLanguage == 1;
        // Right soft key at the root opens the Exit prompt, and the left soft key confirms it.
        MidletHarness.press(MidletHarness.SOFT_RIGHT);
        StartTest.tap(MidletHarness.SOFT_LEFT);
        ok &= MidletHarness.waitFor(3000, new MidletHarness.Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletContext().isLauncher();
            }
        });
        System.exit(ok ? 0 : 1);
    }

    @Test
    public void secondStartKeepsLanguageAndSoundAndSkipsTheLanguageScreen() throws Exception {
        File rms = Files.createTempDirectory("hpmg-rms").toFile();
        // The child gets this JVM's java, classpath and jad path; its output goes to first.log in
        // the store folder, which the failure message names.
        Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Djava.awt.headless=true",
                "-Djad=" + System.getProperty("jad", "target/hpmg.jad"), SavesTest.class.getName(), rms.getPath())
                .redirectErrorStream(true).redirectOutput(new File(rms, "first.log")).start();
        boolean done = first.waitFor(60, TimeUnit.SECONDS);
        if (!done) {
            first.destroyForcibly().waitFor();
        }
        assertTrue("first start finished", done);
        assertEquals("first start: German, sound off (right soft key), Exit; see " + rms + "/first.log", 0, first.exitValue());

        StartTest.start(rms.getPath());
        // States of the second start as a list; [0, 2, 1, 4, 5] has no 3, the language screen the
        // first start passed through.
        List<Integer> seen = StartTest.watchStates();
        assertTrue(MidletHarness.waitForState(10000, 4));
        assertTrue("the store was found", SaveRecords.loaded);
        assertEquals("the language kept", 1, GameMain.selectedLanguage);
        assertEquals(StartTest.source(DataLoader.localeNames[1], 104), StartTest.text(104));
        assertFalse("the sound choice kept", GameMain.soundPlayer.prepared);
        MidletHarness.press(MidletHarness.SOFT_LEFT);
        assertTrue(MidletHarness.waitForState(2000, 5));
        synchronized (seen) {
            assertEquals("no language screen", "[0, 2, 1, 4, 5]", seen.toString());
        }
    }
}
