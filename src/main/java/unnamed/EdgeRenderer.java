/*
 * Edge sprites that link two node records in SpriteList.spriteTable; each record is 13 shorts,
 * with its position at 8 and 9 and a link counter at 12. linkNodes fills the sprite at the cursor
 * and registers it, renderEdge refits an edge's bounds to its endpoints, and drawHighlight draws
 * the edge at the cursor.
 */
package unnamed;

public final class EdgeRenderer extends Game {

	public static int tickTotal = 0;

	public static void addTicks(final int ticks) {
		tickTotal += ticks;
	}

	public static void renderEdge(final int spriteIndex) {

		final short sourceAddr = SpriteList.spriteTable[spriteIndex + 6];
		final short destAddr = SpriteList.spriteTable[spriteIndex + 7];

		// The bounds span both endpoints, are passed through inflateRect with 8 and 8, and are
		// copied into the sprite's slots.
		SpriteHelper.copyRect(
				SpriteHelper.inflateRect(
						SpriteHelper.setRectFromCorners(SpriteHelper.rectBuffer,
								SpriteList.spriteTable[sourceAddr + 8],
								SpriteList.spriteTable[sourceAddr + 9],
								SpriteList.spriteTable[destAddr + 8],
								SpriteList.spriteTable[destAddr + 9]),
						8, 8),
				SpriteList.spriteTable, spriteIndex);
	}

	/**
	 * Node addresses are nodeList plus index times 13. State 1 only turns an unset counter (-1)
	 * into 0, while state 2 counts the link on both nodes; for example, a node at -1 linked twice
	 * in state 2 ends at 2.
	 */
	public static short linkNodes(short nodeList, final int sourceIdx, final int targetIdx, final boolean activePhase) {

		SpriteList.spriteTable[SpriteList.cursor + 4] = -32740;

		final short sourceAddr = (short) (nodeList + sourceIdx * 13);
		final short targetAddr = (short) (nodeList + targetIdx * 13);

		if (activePhase) {
			SpriteList.spriteTable[SpriteList.cursor + 5] = 1;

			if (SpriteList.spriteTable[sourceAddr + 12] == -1) {
				SpriteList.spriteTable[sourceAddr + 12] = 0;
			}

			if (SpriteList.spriteTable[targetAddr + 12] == -1) {
				SpriteList.spriteTable[targetAddr + 12] = 0;
			}
		} else {
			SpriteList.spriteTable[SpriteList.cursor + 5] = 2;

			if (SpriteList.spriteTable[sourceAddr + 12] == -1) {
				SpriteList.spriteTable[sourceAddr + 12] = 1;
			} else {
				SpriteList.spriteTable[sourceAddr + 12]++;
			}

			if (SpriteList.spriteTable[targetAddr + 12] == -1) {
				SpriteList.spriteTable[targetAddr + 12] = 1;
			} else {
				SpriteList.spriteTable[targetAddr + 12]++;
			}
		}

		SpriteHelper.copyRect(
				SpriteHelper.inflateRect(
						SpriteHelper.setRectFromCorners(SpriteHelper.rectBuffer,
								SpriteList.spriteTable[sourceAddr + 8],
								SpriteList.spriteTable[sourceAddr + 9],
								SpriteList.spriteTable[targetAddr + 8],
								SpriteList.spriteTable[targetAddr + 9]),
						8, 8),
				SpriteList.spriteTable, SpriteList.cursor);

		// renderEdge and drawHighlight read these endpoint addresses back from slots 6 and 7.
		SpriteList.spriteTable[SpriteList.cursor + 6] = sourceAddr;
		SpriteList.spriteTable[SpriteList.cursor + 7] = targetAddr;

		return SpriteList.addSprite((short) 8);
	}

	public static void drawHighlight() {

		// Only edges in state 1 or 2 are drawn, and the three offset lines give a thicker stroke.
		if (SpriteList.spriteTable[SpriteList.cursor + 5] != 1 && SpriteList.spriteTable[SpriteList.cursor + 5] != 2) {
			return;
		}

		final short sourceAddr = SpriteList.spriteTable[SpriteList.cursor + 6];
		final short destAddr = SpriteList.spriteTable[SpriteList.cursor + 7];

		final short x1 = SpriteList.spriteTable[sourceAddr + 8];
		final short y1 = SpriteList.spriteTable[sourceAddr + 9];
		final short x2 = SpriteList.spriteTable[destAddr + 8];
		final short y2 = SpriteList.spriteTable[destAddr + 9];

		SpriteHelper.graphics.setColor(0x00FF00);
		SpriteHelper.graphics.drawLine(x1, y1, x2, y2);
		SpriteHelper.graphics.drawLine(x1, y1 - 1, x2, y2 - 1);
		SpriteHelper.graphics.drawLine(x1 - 1, y1, x2 - 1, y2);
	}
}
