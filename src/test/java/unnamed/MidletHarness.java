package unnamed;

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
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet once in this JVM (file RMS in the given folder) and waits for the game canvas. */
    public static void start(String rmsFolder) throws Exception {
        if (rmsFolder != null) {
            System.setProperty("user.home", rmsFolder);
        }
        final String[] args = {"--appclassloader", "system", "--rms", rmsFolder != null ? "file" : "memory",
                "--resizableDevice", "176", "208", "com.ea.hpc.HPMGMidlet", "--propertiesjad", System.getProperty("jad", "target/hpmg.jad")};
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(args);
            }
        });
        host.setDaemon(true);
        host.start();
        waitFor(30000, new Condition() {
            public boolean holds() {
                return GameMain.midlet != null && GameMain.mainScreen != null;
            }
        });
    }

    public static boolean waitFor(long millis, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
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

    public static int topState() {
        return GameMain.stateTop < 0 ? -1 : GameMain.stateStack[GameMain.stateTop];
    }

    /** Presses and releases a key, holding it for two frames. */
    public static void press(int keyCode) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(150);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** What the host's screen shows now. */
    public static BufferedImage screen() throws Exception {
        Field context = Common.class.getDeclaredField("emulatorContext");
        context.setAccessible(true);
        DisplayComponent display = ((EmulatorContext) context.get(MIDletBridge.getMicroEmulator())).getDisplayComponent();
        return (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
    }

    /** Number of distinct colours on the screen: a blank screen has one. */
    public static int colours() throws Exception {
        BufferedImage image = screen();
        java.util.HashSet<Integer> seen = new java.util.HashSet<Integer>();
        for (int y = 0; y < image.getHeight(); y += 2) {
            for (int x = 0; x < image.getWidth(); x += 2) {
                seen.add(image.getRGB(x, y));
            }
        }
        return seen.size();
    }
}
