package unnamed;

public final class CurveTracker extends SpriteList {

	public static int tickTotal = 0;

	public static void addTicks(final int ticks) {
		tickTotal += ticks;
	}

	public static void setTrack(final int stateId, final short poolOffset, final int segmentId, final int groupId) {

		SpriteList.spriteTable[SpriteList.cursor + 8] = (short) stateId;
		SpriteList.spriteTable[SpriteList.cursor + 9] = poolOffset;
		SpriteList.spriteTable[SpriteList.cursor + 7] = 0;
		SpriteList.spriteTable[SpriteList.cursor + 5] = 0;
		SpriteList.spriteTable[SpriteList.cursor + 18] = (short) segmentId;
		SpriteList.spriteTable[SpriteList.cursor + 19] = (short) groupId;
	}

	public static void updateTrack() {

		if (SpriteList.spriteTable[SpriteList.cursor + 5] <= 0) {

			final short baseAddr = SpriteList.spriteTable[SpriteList.cursor + 8];
			final short segCount = SpriteList.spriteTable[SpriteList.cursor + 9];
			final short segId = SpriteList.spriteTable[SpriteList.cursor + 18];
			final short groupVal = SpriteList.spriteTable[SpriteList.cursor + 19];

			final short curIdx = SpriteList.spriteTable[SpriteList.cursor + 7];
			final short nextIdx = (short) ((curIdx + 3) % segCount);
			final short farIdx = (short) ((nextIdx + 3) % segCount);
			final short outIdx = (short) ((farIdx + 3) % segCount);

			short val0 = (short) (SpriteList.byteBuffer[baseAddr + curIdx] + segId);
			short val1 = (short) (SpriteList.byteBuffer[baseAddr + nextIdx] + segId);
			short val2 = (short) (SpriteList.byteBuffer[baseAddr + farIdx] + segId);
			short val3 = (short) (SpriteList.byteBuffer[baseAddr + outIdx] + segId);

			// Catmull-Rom coefficients in 6-bit fixed point
			int ptr = SpriteList.cursor + 10;
			SpriteList.spriteTable[ptr++] = (short) (-val0 + 3 * (val1 - val2) + val3 << 5);
			SpriteList.spriteTable[ptr++] = (short) (2 * val0 - 5 * val1 + (val2 << 2) - val3 << 5);
			SpriteList.spriteTable[ptr++] = (short) (-val0 + val2 << 5);
			SpriteList.spriteTable[ptr++] = (short) (val1 << 6);

			val0 = (short) (SpriteList.byteBuffer[baseAddr + curIdx + 1] + groupVal);
			val1 = (short) (SpriteList.byteBuffer[baseAddr + nextIdx + 1] + groupVal);
			val2 = (short) (SpriteList.byteBuffer[baseAddr + farIdx + 1] + groupVal);
			val3 = (short) (SpriteList.byteBuffer[baseAddr + outIdx + 1] + groupVal);

			SpriteList.spriteTable[ptr++] = (short) (-val0 + 3 * (val1 - val2) + val3 << 5);
			SpriteList.spriteTable[ptr++] = (short) (2 * val0 - 5 * val1 + (val2 << 2) - val3 << 5);
			SpriteList.spriteTable[ptr++] = (short) (-val0 + val2 << 5);
			SpriteList.spriteTable[ptr++] = (short) (val1 << 6);

			SpriteList.spriteTable[SpriteList.cursor + 5] = SpriteList.spriteTable[SpriteList.cursor + 6] = (short) (255 & SpriteList.byteBuffer[baseAddr + nextIdx + 2] << 0);

			SpriteList.spriteTable[SpriteList.cursor + 7] = nextIdx;
		}

		SpriteList.spriteTable[SpriteList.cursor + 5] -= GameMain.frameDelta;

		final int progress = SpriteList.spriteTable[SpriteList.cursor + 6] - SpriteList.spriteTable[SpriteList.cursor + 5];
		final int scaled = (progress << 6) / SpriteList.spriteTable[SpriteList.cursor + 6];

		SpriteList.expandBounds(SpriteList.cursor);

		int coeffIdx = SpriteList.cursor + 10;

		int result = SpriteList.spriteTable[coeffIdx] * scaled >> 6;
		result += SpriteList.spriteTable[coeffIdx + 1];
		result = result * scaled >> 6;
		result += SpriteList.spriteTable[coeffIdx + 2];
		result = result * scaled >> 6;
		result += SpriteList.spriteTable[coeffIdx + 3];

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

	public static void retarget(final int spriteIdx, final int newSegId, final int newGroupVal, final int newDuration) {

		final short oldSegId = SpriteList.spriteTable[spriteIdx + 18];
		final short oldGroupVal = SpriteList.spriteTable[spriteIdx + 19];

		if (newSegId == oldSegId && newGroupVal == oldGroupVal) {
			return;
		}

		final short baseAddr = SpriteList.spriteTable[spriteIdx + 8];
		final short segCount = SpriteList.spriteTable[spriteIdx + 9];
		final short curIdx = SpriteList.spriteTable[spriteIdx + 7];
		final short nextIdx = (short) ((curIdx + 3) % segCount);
		final short farIdx = (short) ((nextIdx + 3) % segCount);

		short val0 = (short) (SpriteList.byteBuffer[baseAddr + nextIdx] + oldSegId);
		short val1 = SpriteList.spriteTable[spriteIdx + 20];
		short val2 = (short) (SpriteList.byteBuffer[baseAddr + nextIdx] + newSegId);
		short val3 = (short) (SpriteList.byteBuffer[baseAddr + farIdx] + newSegId);

		int ptr = spriteIdx + 10;

		SpriteList.spriteTable[ptr++] = (short) (-val0 + 3 * (val1 - val2) + val3 << 5);
		SpriteList.spriteTable[ptr++] = (short) (2 * val0 - 5 * val1 + (val2 << 2) - val3 << 5);
		SpriteList.spriteTable[ptr++] = (short) (-val0 + val2 << 5);
		SpriteList.spriteTable[ptr] = (short) (val1 << 6);

		val0 = (short) (SpriteList.byteBuffer[baseAddr + nextIdx + 1] + oldGroupVal);
		val1 = SpriteList.spriteTable[spriteIdx + 21];
		val2 = (short) (SpriteList.byteBuffer[baseAddr + nextIdx + 1] + newGroupVal);
		val3 = (short) (SpriteList.byteBuffer[baseAddr + farIdx + 1] + newGroupVal);

		ptr = spriteIdx + 14;

		SpriteList.spriteTable[ptr++] = (short) (-val0 + 3 * (val1 - val2) + val3 << 5);
		SpriteList.spriteTable[ptr++] = (short) (2 * val0 - 5 * val1 + (val2 << 2) - val3 << 5);
		SpriteList.spriteTable[ptr++] = (short) (-val0 + val2 << 5);
		SpriteList.spriteTable[ptr] = (short) (val1 << 6);

		SpriteList.spriteTable[spriteIdx + 5] = SpriteList.spriteTable[spriteIdx + 6] = (short) newDuration;
		SpriteList.spriteTable[spriteIdx + 18] = (short) newSegId;
		SpriteList.spriteTable[spriteIdx + 19] = (short) newGroupVal;
	}
}
