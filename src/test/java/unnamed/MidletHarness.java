package unnamed;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEMutableImage;

/** Runs the real MIDlet in-process under MicroEmulator's Headless host and drives it with keys. */
public final class MidletHarness {
    /**
     * Key codes passed to keyPressed as they stand. Digit keys use their character codes instead
     * (48 + n).
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet once in this JVM (file RMS in the given folder) and waits for the game canvas. */
    public static void start(String rmsFolder) throws Exception {
        if (rmsFolder != null) {
            // The file store lives under user.home, so the folder given becomes it. Without a
            // folder the store is in memory and new on each start.
            System.setProperty("user.home", rmsFolder);
        }
        // The 176 x 208 screen is the size the tests read pixels and rows from.
        final String[] args = {"--appclassloader", "system", "--rms", rmsFolder != null ? "file" : "memory",
                "--resizableDevice", "176", "208", "com.ea.hpc.HPMGMidlet", "--propertiesjad", System.getProperty("jad", "target/hpmg.jad")};
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(args);
            }
        });
        // Daemon, so the host thread, whose main need not return, never keeps the JVM alive after
        // the tests.
        host.setDaemon(true);
        host.start();
        // Not asserted here; callers go on to wait for a state and fail there.
        waitFor(30000, new Condition() {
            public boolean holds() {
                return GameMain.midlet != null && GameMain.mainScreen != null;
            }
        });
    }

    public static boolean waitFor(long millis, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms. On timeout it returns false instead of failing, so callers can assert
        // or combine results.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    public static boolean waitForState(long millis, final int state) throws InterruptedException {
        return waitFor(millis, new Condition() {
            public boolean holds() {
                return topState() == state;
            }
        });
    }

    /** Starts the MIDlet and goes to the main menu: fire on the language screen if it shows, sound off at the prompt. */
    public static void toMainMenu(String rmsFolder) throws Exception {
        toMainMenu(rmsFolder, SOFT_RIGHT);
    }

    /**
     * Starts the MIDlet and goes to the main menu: fire on the language screen if it shows (a memory
     * store is new, so then it must show), soundKey at the sound prompt.
     */
    public static void toMainMenu(final String rmsFolder, int soundKey) throws Exception {
        start(rmsFolder);
        assertTrue(waitFor(30000, new Condition() {
            public boolean holds() {
                // The state stack is null until the game builds it.
                int s = GameMain.stateStack == null ? -1 : topState();
                // With a file store, a saved language can skip state 3 and go straight to 4. A
                // memory store must show 3.
                return s == 3 || (s == 4 && rmsFolder != null);
            }
        }));
        if (topState() == 3) {
            press(FIRE);
        }
        assertTrue(waitForState(20000, 4));
        press(soundKey);
        assertTrue(waitForState(5000, 5));
        // Lets the menu settle before the first key.
        Thread.sleep(300);
    }

    /** Backs out to the root of the main menu. */
    public static void backToRootMenu() throws InterruptedException {
        Thread.sleep(500);
        // At most five backs before failing.
        for (int tries = 0; MainMenu.menuState[MainMenu.stackTop] != 0; tries++) {
            assertTrue("back in the root menu", tries < 5);
            press(SOFT_RIGHT);
            Thread.sleep(300);
        }
    }

    /** Backs out to the root menu, then per menu level moves to the item of that index and selects it. */
    public static void choose(int... items) throws InterruptedException {
        backToRootMenu();
        for (int item : items) {
            for (int tries = 0; MainMenu.menuState[MainMenu.stackTop + 2] != item; tries++) {
                assertTrue("menu item " + item + " reachable", tries < 10);
                // Steps toward the wanted index from the current one, at most ten presses.
                press(MainMenu.menuState[MainMenu.stackTop + 2] < item ? DOWN : UP);
            }
            press(FIRE);
            Thread.sleep(300);
        }
    }

    /** Waits until the game of the top state, out of its tutorial, is at one of the phases. */
    public static boolean waitFor(long millis, final int state, final int... phases) throws InterruptedException {
        return waitFor(millis, new Condition() {
            public boolean holds() {
                for (int phase : phases) {
                    if (topState() == state && !SpriteList.running && SpriteList.phase == phase) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public static int topState() {
        // An empty stack (stateTop below 0) reads as -1.
        return GameMain.stateTop < 0 ? -1 : GameMain.stateStack[GameMain.stateTop];
    }

    /** Presses and releases a key, holding it for two frames. */
    public static void press(int keyCode) throws InterruptedException {
        press(keyCode, 150);
    }

    /** Presses a key, holds it for the given time and releases it. */
    public static void press(int keyCode, int holdMillis) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(holdMillis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        // The pause after release lets the game see the release before the next key.
        Thread.sleep(150);
    }

    /** In a tutorial's guided round: the player's own key gets the key hint and leaves the round to the script. */
    public static void pressEarly(int keyCode) throws InterruptedException {
        int phase = SpriteList.phase;
        press(keyCode);
        assertTrue("the player's key gets the hint, not the round", ScriptRunner.hintShown && SpriteList.phase == phase);
        press(FIRE); // takes the hint away
    }

    /** What the host's screen shows now. */
    public static BufferedImage screen() throws Exception {
        // emulatorContext is a private field of Common, reached by reflection. The image returned
        // is the display's buffer, not a copy.
        Field context = Common.class.getDeclaredField("emulatorContext");
        context.setAccessible(true);
        DisplayComponent display = ((EmulatorContext) context.get(MIDletBridge.getMicroEmulator())).getDisplayComponent();
        return (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
    }

    /**
     * A copy of the screen once it shows more than one colour, tried for a second: screens that clear
     * to black every frame may be read between the clear and the drawing.
     */
    public static BufferedImage drawnScreen() throws Exception {
        // Polls every 20 ms for up to a second. On timeout it returns the last copy, even if
        // blank, and leaves the check to the caller.
        for (long end = System.currentTimeMillis() + 1000; ; Thread.sleep(20)) {
            BufferedImage copy = copy(screen());
            if (colours(copy) > 1 || System.currentTimeMillis() > end) {
                return copy;
            }
        }
    }

    /** A copy of an image, so that it keeps what the screen showed. */
    public static BufferedImage copy(BufferedImage image) {
        // TYPE_INT_RGB drops alpha, so copies compare by colour only.
        BufferedImage c = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        c.getGraphics().drawImage(image, 0, 0, null);
        return c;
    }

    /** Number of distinct colours on the screen: a blank screen has one. */
    public static int colours() throws Exception {
        return colours(screen());
    }

    public static int colours(BufferedImage image) {
        java.util.HashSet<Integer> seen = new java.util.HashSet<Integer>();
        // Samples every second pixel both ways, 88 x 104 points on a 176 x 208 screen. A one-pixel
        // detail can be missed.
        for (int y = 0; y < image.getHeight(); y += 2) {
            for (int x = 0; x < image.getWidth(); x += 2) {
                seen.add(image.getRGB(x, y));
            }
        }
        return seen.size();
    }
}
