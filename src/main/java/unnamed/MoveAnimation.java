/*
 * Sprites that follow a CurveTracker path while drawing a sheet's animation sequence at the
 * interpolated position held in slots 20 and 21.
 */
package unnamed;

public final class MoveAnimation extends MainMenu {

	public static int tickTotal = 0;

	public static void addTicks(final int ticks) {
		tickTotal += ticks;
	}

	public static short startMove(short pathOffset, short pathLength, final int offsetX, final int offsetY, final short sheet,
			final short sequence) {

		SpriteList.spriteTable[SpriteList.cursor + 4] = -32746;

		CurveTracker.setTrack(pathOffset, pathLength, offsetX, offsetY);

		SpriteList.spriteTable[SpriteList.cursor + 22] = sheet;
		SpriteList.spriteTable[SpriteList.cursor + 23] = sequence;

		// This first step places the sprite near the start of the path so its bounds can be set.
		// Zeroing the index and timer afterwards makes the next updateTrack rebuild that same
		// first segment.
		CurveTracker.updateTrack();

		SpriteList.spriteTable[SpriteList.cursor + 7] = 0;
		SpriteList.spriteTable[SpriteList.cursor + 5] = 0;

		SpriteHelper.setRectFromBounds(
				SpriteList.spriteTable,
				SpriteList.cursor,
				sheet, sequence,
				SpriteList.spriteTable[SpriteList.cursor + 20],
				SpriteList.spriteTable[SpriteList.cursor + 21]);

		return SpriteList.addSprite((short) 24);
	}

	public static void drawMove() {
		SpriteData.drawSequenceAt(
				SpriteList.spriteTable[SpriteList.cursor + 22],
				SpriteList.spriteTable[SpriteList.cursor + 23],
				SpriteList.spriteTable[SpriteList.cursor + 20],
				SpriteList.spriteTable[SpriteList.cursor + 21]);
	}

	/**
	 * Per-frame step: advance along the curve, then refit the bounds to the sequence at the new
	 * position.
	 */
	public static void finishMove() {

		CurveTracker.updateTrack();

		SpriteHelper.setRectFromBounds(
				SpriteList.spriteTable,
				SpriteList.cursor,
				SpriteList.spriteTable[SpriteList.cursor + 22],
				SpriteList.spriteTable[SpriteList.cursor + 23],
				SpriteList.spriteTable[SpriteList.cursor + 20],
				SpriteList.spriteTable[SpriteList.cursor + 21]);

		SpriteList.expandBounds(SpriteList.cursor);
	}
}
