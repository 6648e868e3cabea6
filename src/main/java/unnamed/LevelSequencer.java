/*
 * Each counter is a record in GameBase2.spriteTable at GameBase2.cursor, so callers must point
 * cursor at it before each call. createCounter fills the record and passes 16 to
 * GameBase2.addSprite. advanceSequence moves it one frame per call past its delay, and drawCounter
 * paints it from the same slots. Slot 12 holds a sequence number whose last decimal digit is
 * shown, slot 13 the frame within it, slot 14 the resolved frame value, slot 10 the target digit,
 * slot 8 the delay and slot 9 whether the target is reached.
 */
package unnamed;

/**
 * Animated counter sprite that steps its frame sequence towards a target digit,
 * redraws itself and adds the drawn area to the shared dirty rectangle.
 */
public final class LevelSequencer extends GameBase {
	/** The tick total. */
	public static int tickTotal;

	/** Adds to the tick total. */
	public static void addTicks(int ticks) {
		tickTotal += ticks;
	}

	/**
	 * Creates the counter sprite and lays out its first frame.
	 * Returns the sprite id allocated for the new entity.
	 */
	public static short createCounter(short x, short y, short flag, int tick, int digit) {
		// Slot 4 starts at -32730; advanceSequence later ORs 16384 into it.
		GameBase2.spriteTable[GameBase2.cursor + 4] = -32730;
		GameBase2.spriteTable[GameBase2.cursor + 5] = x;
		GameBase2.spriteTable[GameBase2.cursor + 6] = y;
		GameBase2.spriteTable[GameBase2.cursor + 7] = flag;
		GameBase2.spriteTable[GameBase2.cursor + 11] = (short) tick;
		GameBase2.spriteTable[GameBase2.cursor + 9] = 0;
		GameBase2.spriteTable[GameBase2.cursor + 10] = (short) digit;
		int phase = 0;
		// A nonzero flag picks phase 0 or 10 at random, so digit 3 starts at sequence 3 or 13.
		// Both show 3, since only sequence % 10 is drawn.
		if (flag != 0) {
			phase = 10 * (GameRuntime.activeRandom.nextInt() & 1);
		}
		GameBase2.spriteTable[GameBase2.cursor + 12] = (short) (phase + digit);
		int frameCount = SpriteData.getFrameCount(3, GameBase2.spriteTable[GameBase2.cursor + 12]);
		// Starts on the last frame, so a counter already at its target needs no further frames.
		GameBase2.spriteTable[GameBase2.cursor + 13] = (short) (frameCount - 1);
		GameBase2.spriteTable[GameBase2.cursor + 14] = SpriteData.getFrameValue(3, GameBase2.spriteTable[GameBase2.cursor + 12], 0);
		GameRuntime.setRectFromBounds(
			GameBase2.spriteTable,
			GameBase2.cursor,
			3,
			GameBase2.spriteTable[GameBase2.cursor + 14],
			GameBase2.spriteTable[GameBase2.cursor + 5],
			GameBase2.spriteTable[GameBase2.cursor + 6]
		);
		// The label sits 5 above slot 1 as written by setRectFromBounds. The label's bounds are
		// merged into the stored rectangle so both areas are covered.
		GameBase2.spriteTable[GameBase2.cursor + 15] = (short) (GameBase2.spriteTable[GameBase2.cursor + 1] - 5);
		SpriteData.sequenceBounds(8, 95, GameBase2.spriteTable[GameBase2.cursor + 5] - 2, GameBase2.spriteTable[GameBase2.cursor + 15], GameRuntime.bufferB);
		GameRuntime.unionStoredRect(GameBase2.cursor, GameRuntime.bufferB);
		return GameBase2.addSprite((short) 16);
	}

	/** Draws the sprite frame, its label background and the current digit. */
	public static void drawCounter() {
		short sequence = GameBase2.spriteTable[GameBase2.cursor + 12];
		int digit = sequence % 10;
		SpriteData.drawSequenceAt(3, GameBase2.spriteTable[GameBase2.cursor + 14], GameBase2.spriteTable[GameBase2.cursor + 5], GameBase2.spriteTable[GameBase2.cursor + 6]);
		HudText.setMode(0);
		SpriteData.drawSequenceAt(8, 95, GameBase2.spriteTable[GameBase2.cursor + 5] - 2, GameBase2.spriteTable[GameBase2.cursor + 15]);
		HudText.drawIntAt(digit, GameBase2.spriteTable[GameBase2.cursor + 5] - 5, GameBase2.spriteTable[GameBase2.cursor + 15] - 8, 4);
	}

	/** Runs the sequence animation until the current sequence reaches the target digit. */
	public static void advanceSequence() {
		// Slot 8 counts down by frameDelta. While it is positive the counter only waits, and each
		// visible step reloads it with 150.
		if (GameBase2.spriteTable[GameBase2.cursor + 8] > 0) {
			GameBase2.spriteTable[GameBase2.cursor + 8] -= GameMain.frameDelta;
			return;
		}
		short target = GameBase2.spriteTable[GameBase2.cursor + 10];
		short sequence = GameBase2.spriteTable[GameBase2.cursor + 12];
		short index = GameBase2.spriteTable[GameBase2.cursor + 13];
		int digit = sequence % 10;
		int count = SpriteData.getFrameCount(3, sequence);
		// Stops once the digit matches and the last frame is shown. Below the target, frames
		// advance and the sequence increments at its last frame. At the target, frames run on to
		// the end. Above it, frames run backwards, and from frame 0 the sequence decrements onto
		// its last frame: index 0 of a 4-frame sequence gives (0 + 4 - 1) % 4 = 3.
		if (digit != target || index < count - 1) {
			if (digit < target) {
				if (index == count - 1) {
					GameBase2.spriteTable[GameBase2.cursor + 12]++;
					GameBase2.spriteTable[GameBase2.cursor + 13] = 0;
				} else {
					GameBase2.spriteTable[GameBase2.cursor + 13] = (short) (GameBase2.spriteTable[GameBase2.cursor + 13] + 1);
				}
			} else if (digit == target) {
				GameBase2.spriteTable[GameBase2.cursor + 13] = (short) (GameBase2.spriteTable[GameBase2.cursor + 13] + 1);
			} else {
				if (index == 0) {
					count = SpriteData.getFrameCount(3, --GameBase2.spriteTable[GameBase2.cursor + 12]);
				}
				GameBase2.spriteTable[GameBase2.cursor + 13] = (short) ((index + count - 1) % count);
			}
			// Called while slot 14 still holds the previous frame value, before the new frame's
			// rectangle is built.
			GameBase2.expandBounds(GameBase2.cursor);
			GameBase2.spriteTable[GameBase2.cursor + 14] = SpriteData.getFrameValue(3, GameBase2.spriteTable[GameBase2.cursor + 12], GameBase2.spriteTable[GameBase2.cursor + 13]);
			GameRuntime.setRectFromBounds(
				GameBase2.spriteTable,
				GameBase2.cursor,
				3,
				GameBase2.spriteTable[GameBase2.cursor + 14],
				GameBase2.spriteTable[GameBase2.cursor + 5],
				GameBase2.spriteTable[GameBase2.cursor + 6]
			);
			GameBase2.spriteTable[GameBase2.cursor + 15] = (short) (GameBase2.spriteTable[GameBase2.cursor + 1] - 5);
			SpriteData.sequenceBounds(8, 95, GameBase2.spriteTable[GameBase2.cursor + 5] - 2, GameBase2.spriteTable[GameBase2.cursor + 15], GameRuntime.bufferB);
			GameRuntime.unionStoredRect(GameBase2.cursor, GameRuntime.bufferB);
			GameBase2.spriteTable[GameBase2.cursor + 8] = 150;
			GameBase2.spriteTable[GameBase2.cursor + 4] = (short) (GameBase2.spriteTable[GameBase2.cursor + 4] | 16384);
		}
		// Set on every call that gets past the delay: 1 as soon as the shown digit equals the
		// target, even while trailing frames remain.
		GameBase2.spriteTable[GameBase2.cursor + 9] = (short) (target == digit ? 1 : 0);
	}
}
