/*
 * Moves a sprite along a looping path of 3-byte points (x, y, segment time) in
 * SpriteList.byteBuffer by Catmull-Rom interpolation. All of its state lives in the sprite's slots
 * in SpriteList.spriteTable. setTrack records the path, updateTrack runs each frame to rebuild the
 * curve when a segment's time runs out and to write the position to slots 20 and 21, and retarget
 * bends the current segment toward new offsets. Slots 5 and 6 hold the remaining and total segment
 * time, and slot 7 holds the current point's byte index.
 */
package unnamed;

public final class CurveTracker extends SpriteList {

	public static int tickTotal = 0;

	public static void addTicks(final int ticks) {
		tickTotal += ticks;
	}

	/**
	 * Indices step by 3 modulo pathLength, so pathLength is a byte count and should be a multiple
	 * of 3; the offsets shift every point so one path can be reused in different places.
	 */
	public static void setTrack(final int pathOffset, final short pathLength, final int offsetX, final int offsetY) {

		SpriteList.spriteTable[SpriteList.cursor + 8] = (short) pathOffset;
		SpriteList.spriteTable[SpriteList.cursor + 9] = pathLength;
		// Index 0 starts the track at the first point, and a zero remaining time makes the next
		// updateTrack build the first segment at once.
		SpriteList.spriteTable[SpriteList.cursor + 7] = 0;
		SpriteList.spriteTable[SpriteList.cursor + 5] = 0;
		SpriteList.spriteTable[SpriteList.cursor + 18] = (short) offsetX;
		SpriteList.spriteTable[SpriteList.cursor + 19] = (short) offsetY;
	}

	public static void updateTrack() {

		if (SpriteList.spriteTable[SpriteList.cursor + 5] <= 0) {

			final short pathOffset = SpriteList.spriteTable[SpriteList.cursor + 8];
			final short pathLength = SpriteList.spriteTable[SpriteList.cursor + 9];
			final short offsetX = SpriteList.spriteTable[SpriteList.cursor + 18];
			final short offsetY = SpriteList.spriteTable[SpriteList.cursor + 19];

			final short curIdx = SpriteList.spriteTable[SpriteList.cursor + 7];
			// The four control points are consecutive path points, and the curve runs from nextIdx
			// to farIdx; the modulo wraps past the end, so the path loops.
			final short nextIdx = (short) ((curIdx + 3) % pathLength);
			final short farIdx = (short) ((nextIdx + 3) % pathLength);
			final short outIdx = (short) ((farIdx + 3) % pathLength);

			short val0 = (short) (SpriteList.byteBuffer[pathOffset + curIdx] + offsetX);
			short val1 = (short) (SpriteList.byteBuffer[pathOffset + nextIdx] + offsetX);
			short val2 = (short) (SpriteList.byteBuffer[pathOffset + farIdx] + offsetX);
			short val3 = (short) (SpriteList.byteBuffer[pathOffset + outIdx] + offsetX);

			// Catmull-Rom coefficients in 6-bit fixed point
			int ptr = SpriteList.cursor + 10;
			// The <<5 is the <<6 scale times the Catmull-Rom factor of one half, so slots 10 to 13
			// hold the cubic, square, linear and constant terms of x times 64.
			SpriteList.spriteTable[ptr++] = (short) (-val0 + 3 * (val1 - val2) + val3 << 5);
			SpriteList.spriteTable[ptr++] = (short) (2 * val0 - 5 * val1 + (val2 << 2) - val3 << 5);
			SpriteList.spriteTable[ptr++] = (short) (-val0 + val2 << 5);
			SpriteList.spriteTable[ptr++] = (short) (val1 << 6);

			val0 = (short) (SpriteList.byteBuffer[pathOffset + curIdx + 1] + offsetY);
			val1 = (short) (SpriteList.byteBuffer[pathOffset + nextIdx + 1] + offsetY);
			val2 = (short) (SpriteList.byteBuffer[pathOffset + farIdx + 1] + offsetY);
			val3 = (short) (SpriteList.byteBuffer[pathOffset + outIdx + 1] + offsetY);

			SpriteList.spriteTable[ptr++] = (short) (-val0 + 3 * (val1 - val2) + val3 << 5);
			SpriteList.spriteTable[ptr++] = (short) (2 * val0 - 5 * val1 + (val2 << 2) - val3 << 5);
			SpriteList.spriteTable[ptr++] = (short) (-val0 + val2 << 5);
			SpriteList.spriteTable[ptr++] = (short) (val1 << 6);

			// Both timers get the third byte of the segment's start point as an unsigned 0..255
			// time, and the index advances so the next segment starts where this one ends.
			SpriteList.spriteTable[SpriteList.cursor + 5] = SpriteList.spriteTable[SpriteList.cursor + 6] = (short) (255 & SpriteList.byteBuffer[pathOffset + nextIdx + 2] << 0);

			SpriteList.spriteTable[SpriteList.cursor + 7] = nextIdx;
		}

		SpriteList.spriteTable[SpriteList.cursor + 5] -= GameMain.frameDelta;

		final int progress = SpriteList.spriteTable[SpriteList.cursor + 6] - SpriteList.spriteTable[SpriteList.cursor + 5];
		// scaled is t on a 0..64 scale; for example, a duration of 100 with 50 left gives progress
		// 50 and scaled 32.
		final int scaled = (progress << 6) / SpriteList.spriteTable[SpriteList.cursor + 6];

		SpriteList.expandBounds(SpriteList.cursor);

		int coeffIdx = SpriteList.cursor + 10;

		// Horner evaluation keeps every product in 6-bit fixed point. For example, points
		// 0,10,20,30 give the coefficients 0,0,640,640, and at scaled 32 the result is
		// 320+640=960, which rounds to x 15.
		int result = SpriteList.spriteTable[coeffIdx] * scaled >> 6;
		result += SpriteList.spriteTable[coeffIdx + 1];
		result = result * scaled >> 6;
		result += SpriteList.spriteTable[coeffIdx + 2];
		result = result * scaled >> 6;
		result += SpriteList.spriteTable[coeffIdx + 3];

		// Adding 32 before the shift rounds to the nearest pixel rather than truncating.
		SpriteList.spriteTable[SpriteList.cursor + 20] = (short) (result + 32 >> 6);

		coeffIdx = SpriteList.cursor + 14;

		result = SpriteList.spriteTable[coeffIdx] * scaled >> 6;
		result += SpriteList.spriteTable[coeffIdx + 1];
		result = result * scaled >> 6;
		result += SpriteList.spriteTable[coeffIdx + 2];
		result = result * scaled >> 6;
		result += SpriteList.spriteTable[coeffIdx + 3];

		SpriteList.spriteTable[SpriteList.cursor + 21] = (short) (result + 32 >> 6);
	}

	/**
	 * Works on any sprite index, not only the cursor. The new curve starts at the current drawn
	 * position and ends at the next path point under the new offsets, so the sprite glides without
	 * a jump. Slot 7 is left unchanged, so updateTrack later continues from that point.
	 */
	public static void retarget(final int spriteIdx, final int newOffsetX, final int newOffsetY, final int newDuration) {

		final short oldOffsetX = SpriteList.spriteTable[spriteIdx + 18];
		final short oldOffsetY = SpriteList.spriteTable[spriteIdx + 19];

		// Unchanged offsets return early, so the current segment's timing is not restarted.
		if (newOffsetX == oldOffsetX && newOffsetY == oldOffsetY) {
			return;
		}

		final short pathOffset = SpriteList.spriteTable[spriteIdx + 8];
		final short pathLength = SpriteList.spriteTable[spriteIdx + 9];
		final short curIdx = SpriteList.spriteTable[spriteIdx + 7];
		final short nextIdx = (short) ((curIdx + 3) % pathLength);
		final short farIdx = (short) ((nextIdx + 3) % pathLength);

		short val0 = (short) (SpriteList.byteBuffer[pathOffset + nextIdx] + oldOffsetX);
		short val1 = SpriteList.spriteTable[spriteIdx + 20];
		short val2 = (short) (SpriteList.byteBuffer[pathOffset + nextIdx] + newOffsetX);
		short val3 = (short) (SpriteList.byteBuffer[pathOffset + farIdx] + newOffsetX);

		int ptr = spriteIdx + 10;

		SpriteList.spriteTable[ptr++] = (short) (-val0 + 3 * (val1 - val2) + val3 << 5);
		SpriteList.spriteTable[ptr++] = (short) (2 * val0 - 5 * val1 + (val2 << 2) - val3 << 5);
		SpriteList.spriteTable[ptr++] = (short) (-val0 + val2 << 5);
		SpriteList.spriteTable[ptr] = (short) (val1 << 6);

		val0 = (short) (SpriteList.byteBuffer[pathOffset + nextIdx + 1] + oldOffsetY);
		val1 = SpriteList.spriteTable[spriteIdx + 21];
		val2 = (short) (SpriteList.byteBuffer[pathOffset + nextIdx + 1] + newOffsetY);
		val3 = (short) (SpriteList.byteBuffer[pathOffset + farIdx + 1] + newOffsetY);

		ptr = spriteIdx + 14;

		SpriteList.spriteTable[ptr++] = (short) (-val0 + 3 * (val1 - val2) + val3 << 5);
		SpriteList.spriteTable[ptr++] = (short) (2 * val0 - 5 * val1 + (val2 << 2) - val3 << 5);
		SpriteList.spriteTable[ptr++] = (short) (-val0 + val2 << 5);
		SpriteList.spriteTable[ptr] = (short) (val1 << 6);

		SpriteList.spriteTable[spriteIdx + 5] = SpriteList.spriteTable[spriteIdx + 6] = (short) newDuration;
		SpriteList.spriteTable[spriteIdx + 18] = (short) newOffsetX;
		SpriteList.spriteTable[spriteIdx + 19] = (short) newOffsetY;
	}
}
