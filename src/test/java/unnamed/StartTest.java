package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void bootSplashDecryptsPayloadAndHandsOverToTheGame() throws Exception {
        MidletHarness.start(null);
        assertTrue("the splash handed over to GameMain", GameMain.midlet != null);
        final long first = SaveData.timeMillis;
        assertTrue("frames are counting", MidletHarness.waitFor(5000, new MidletHarness.Condition() {
            public boolean holds() {
                return SaveData.timeMillis > first + 500;
            }
        }));
        assertTrue("the game canvas is current", org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == GameMain.mainScreen);
    }
}
