/*
 * Creates and draws bed sprites: up to three rows of 7-pixel tiles centred on the sprite's x and
 * stacked 8 pixels apart. Each row's tile count comes from a table in SpriteList.byteBuffer.
 */
package unnamed;

public final class SpriteDrawer extends GameBase {

	public static int tickTotal = 0;

	public static void addTicks(final int ticks) {
		tickTotal += ticks;
	}

	public static short createBed(final short spriteX, final short spriteY, final short bedIndex) {

		SpriteList.spriteTable[SpriteList.cursor + 4] = -24537;
		SpriteList.spriteTable[SpriteList.cursor + 6] = spriteX;
		SpriteList.spriteTable[SpriteList.cursor + 7] = spriteY;
		SpriteList.spriteTable[SpriteList.cursor + 5] = bedIndex;
		SpriteList.spriteTable[SpriteList.cursor + 8] = 0;

		SpriteData.sequenceBounds(3, 26, 0, 0, SpriteHelper.rectBuffer);

		// The bounds are three times the size of sequence 26 on sheet 3, centred on x and starting
		// 8 above y.
		int regionWidth = SpriteHelper.rectBuffer[2] - SpriteHelper.rectBuffer[0];
		regionWidth *= 3;

		int regionHeight = SpriteHelper.rectBuffer[3] - SpriteHelper.rectBuffer[1];
		regionHeight *= 3;

		SpriteHelper.setRectFields(SpriteList.spriteTable, SpriteList.cursor, spriteX - (regionWidth >> 1), spriteY - 8, regionWidth, regionHeight);

		return SpriteList.addSprite((short) 9);
	}

	public static void drawTiles() {

		for (int row = SpriteList.spriteTable[SpriteList.cursor + 8]; row < 3; row++) {

			final short bedIndex = SpriteList.spriteTable[SpriteList.cursor + 5];
			// Slot 68 holds the table's offset, with three signed bytes per bed; a negative count
			// draws sequence 30 instead of 26, so -2 gives two tiles of sequence 30.
			int tileCount = SpriteList.byteBuffer[SpriteList.spriteTable[68] + bedIndex * 3 + row];
			final int sequenceId = tileCount > 0 ? 26 : 30;
			tileCount = Math.abs(tileCount);

			final int tileWidth = 7;
			// This is half the row's width, so for example 4 tiles start 14 pixels left of x.
			final int halfWidth = tileCount * tileWidth >> 1;

			for (int col = 0; col < tileCount; col++) {

				final int drawX = SpriteList.spriteTable[SpriteList.cursor + 6] + col * tileWidth - halfWidth;
				final int drawY = SpriteList.spriteTable[SpriteList.cursor + 7] + row * 8;

				SpriteData.drawSequenceAt(3, sequenceId, drawX, drawY);
			}
		}
	}
}
