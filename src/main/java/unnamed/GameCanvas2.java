/*
 * Canvas whose run loop drives the game on its own thread. Each frame measures the elapsed time,
 * merges key edges gathered by the event-thread handlers, steps GameMain.updateState, then paints
 * through GameMain.renderState and waits for the paint to finish. repaintPending is the handshake
 * between the loop and paint. When updateState returns true, the loop ends, stops sound, saves
 * globals and destroys the MIDlet.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas2 extends Canvas implements Runnable {

	public boolean repaintPending;
	public static boolean ready;
	public long frameTime;
	public long lastFrameTime;
	public boolean stopped;

	public GameCanvas2() {
		this.repaintPending = false;
		this.frameTime = DataLoader.getTimeMillis();
		this.lastFrameTime = this.frameTime;
		this.stopped = false;
	}

	public final void hideNotify() {
		GameMain.soundPlayer.stop();
		this.repaintPending = false;
	}

	public final void showNotify() {
		this.repaintPending = true;

		// Being shown during states 6, 7, 9 or 12 pushes state 16 on top, and all key flags are
		// cleared so keys from before hiding do not carry over.
		switch (GameMain.stateStack[GameMain.stateTop]) {
			case 6:
			case 7:
			case 9:
			case 12:
				GameMain.stateStack[++GameMain.stateTop] = 16;
				break;
			default:
				break;
		}

		Flags.activeFlags = 0;
		Flags.pressedFlags = 0;
		Flags.releasedFlags = 0;
		Flags.enabledFlags = 0;
		this.frameTime = DataLoader.getTimeMillis();
	}

	public final void paint(final Graphics g) {

		if (!this.repaintPending) {
			return;
		}

		try {

			if (SpriteHelper.graphics != null) {
				this.repaintPending = false;
				return;
			}

			// graphics is set only while renderState runs and is cleared again even if it throws.
			SpriteHelper.graphics = g;
			GameMain.renderState();
			SpriteHelper.graphics = null;

		} catch (Throwable e) {
			SpriteHelper.graphics = null;
		}

		this.repaintPending = false;
	}

	public final synchronized void keyPressed(final int keyCode) {
		Flags.pressedFlags |= Flags.flagFor(keyCode);
		Flags.enabledFlags |= Flags.flagFor(keyCode);
	}

	public final synchronized void keyReleased(final int keyCode) {
		Flags.releasedFlags |= Flags.flagFor(keyCode);
		Flags.enabledFlags &= ~Flags.flagFor(keyCode);
	}

	public final void run() {

		try {

			this.repaintPending = false;

			while (!this.stopped) {

				this.frameTime = DataLoader.getTimeMillis();

				GameMain.frameDelta = (int) (this.frameTime - this.lastFrameTime);

				// A negative delta is replaced by a nominal 50.
				if (GameMain.frameDelta < 0) {
					GameMain.frameDelta = 50;
				}

				this.lastFrameTime = this.frameTime;

				SaveData.timeMillis += GameMain.frameDelta;

				final int pressed;
				final int released;
				synchronized (this) { // the key handlers run on the event thread
					pressed = Flags.pressedFlags;
					Flags.pressedFlags &= ~pressed;
					released = Flags.releasedFlags;
					Flags.releasedFlags &= ~released;
				}
				// A press makes a key active; a release without a press this frame clears it now,
				// while a press and release in one frame keep it active until the frame ends, so
				// updateState still sees it.
				Flags.activeFlags |= pressed;
				Flags.activeFlags &= ~(~pressed & released);

				this.stopped = GameMain.updateState();

				this.repaintPending = true;
				this.repaint();
				this.serviceRepaints();

				final long timeout = GameMain.frameInterval + this.frameTime;
				final long wait = timeout - DataLoader.getTimeMillis();

				// sleep out the rest of the frame, then wait until the frame has been painted
				if (wait > 0L && wait <= GameMain.frameInterval) {
					Thread.sleep(wait);
				}

				while (this.repaintPending) {
					Thread.sleep(2L);
				}

				Flags.activeFlags &= ~(pressed & released);
			}

			GameMain.soundPlayer.stop();
			SaveData.saveGlobals();
			GameMain.midlet.destroyApp(true);

		} catch (Throwable e) {
		}
	}
}
