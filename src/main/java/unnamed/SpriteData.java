/*
 * Loads per-sprite frame tables from one resource and uses them to draw, measure and animate
 * sprites. Each table holds an image id and then two offsets: entry 1 leads to sequences of placed
 * pieces used by drawSequenceAt and sequenceBounds, and entry 2 leads to animations whose steps
 * name such a sequence. Frame records start at entry 3 and take three shorts each: source x,
 * source y and packed size. loadFrames must fill an index before any other method reads it.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class SpriteData extends SpriteHelper
{
	public static int tickTotal;
	public static short[][] frameTable = new short[13][];
	
	public static void addTicks(int ticks)
	{
		tickTotal += ticks;
	}
	
	public static void loadFrames(int index)
	{
		// Any read failure is swallowed, leaving that table null or only partly filled.
		try
		{
			input = GameMain.class.getResourceAsStream("/mfa.bin");
			int i = 0;
			while (i < 13)
			{
				// The resource holds 13 blocks, each a count followed by that many shorts; other
				// blocks are skipped by count * 2 bytes.
				int count = readShort();
				if (index != i)
				{
					input.skip(count << 1);
					i++;
					continue;
				}
				frameTable[i] = new short[count];
				int n = 0;
				while (n < count)
				{
					frameTable[i][n] = readShort();
					n++;
				}
				break;
			}
			
			input.close();
			input = null;
		}
		catch (Exception e)
		{
			
		}
	}

	public static void unloadFrames(int index)
	{
		if (frameTable == null)
			return;
		if (frameTable[index] == null)
			return;
		frameTable[index] = null;
		// The image with the same index is released too.
		ImageCache.unloadImage(index);
	}

	private static void drawFrame(int index, int frame, int x, int y, int orientation)
	{
		int pos = 3 + frame * 3;
		short[] frames = frameTable[index];
		Image image = ImageCache.getImage(frames[0]);
		short size = frames[pos + 2];
		// Size packs width in the low byte and height in the high byte: 0x1020 gives width 32 and
		// height 16.
		cellWidth = size & 255;
		cellHeight = (size >> 8) & 255;
		drawTransformed(image, frames[pos], frames[pos + 1], cellWidth, cellHeight, orientation, x, y);
	}
	
	public static void sequenceBounds(int spriteIndex, int sequence, int originX, int originY, short[] rect)
	{
		int frameEntry;
		int maxIndex;
		int minIndex;
		short[] source;

		if (sequence == -32768)
			return;

		source = frameTable[spriteIndex];
		frameEntry = source[1] + sequence;
		minIndex = source[frameEntry];
		// Pieces take three shorts each: a frame word (low byte frame, high byte orientation),
		// then x and y offsets; the next sequence's start ends this range, so the last piece
		// starts 3 before it.
		maxIndex = source[frameEntry + 1] - 3;
		clearRect(rect);
		int i = maxIndex;
		while (i >= minIndex)
		{
			short frame = source[i + 0];
			short size = source[3 + (frame & 255) * 3 + 2];
			cellHeight = (size >> 8) & 255;
			cellWidth = size & 255;
			// Orientations of 4 and above swap width and height.
			if (4 <= (frame >> 8))
			{
				cellWidth = cellHeight;
				cellHeight = size & 255;
			}
			setRectBounds(bufferA,source[i + 1] + originX, source[i + 2] + originY, cellWidth, cellHeight);
			unionRect(rect, bufferA);
			i -= 3;
		}
	}
	
	public static void drawSequenceAt(int spriteIndex, int sequence, int originX, int originY)
	{
		int minIndex, frameEntry;
		short[] source;
		
		if (sequence == -32768)
			return;
		source = frameTable[spriteIndex];
		frameEntry = source[1] + sequence;
		minIndex = source[frameEntry];
		int i = source[frameEntry + 1] - 3;
		// Pieces are drawn from last to first, so the first piece ends up on top.
		while (i >= minIndex)
		{
			short frame = source[i + 0];
			drawFrame(spriteIndex, frame & 255, originX + source[i + 1], originY + source[i + 2], frame >> 8);
			i -= 3;
		}		
	}
	
	public static int getFrameCount(int spriteIndex, int sequence)
	{
		short[] source = frameTable[spriteIndex];
		int frameEntry = source[2] + sequence;
		// Each animation step is one short, so the length of the span is the step count.
		return source[frameEntry + 1] - source[frameEntry];
	}
	
	public static short getFrameValue(int spriteIndex, int sequence, int frameIndex)
	{
		short frame;
		short[] source;
		int frameEntry;
		
		// A -32768 sequence means frameIndex is already a sequence number; a -32768 frameIndex
		// gives a value that drawSequenceAt skips.
		if (sequence == -32768)
			return (short)frameIndex;
		if (frameIndex == -32768)
			return -32768;
		source = frameTable[spriteIndex];
		frameEntry = source[2] + sequence;
		frame = source[source[frameEntry] + frameIndex];
		return (short)(frame & 255);
	}
	
	public static short getFrameDuration(int spriteIndex, int sequence, int frameIndex)
	{
		short[] source;
		int frameEntry;
		short value;
		
		source = frameTable[spriteIndex];
		frameEntry = source[2] + sequence;
		value = source[source[frameEntry] + frameIndex];
		value = (short)((value >> 8) & 255);
		// The high byte is the step's duration; 0 is raised to 1, so each step lasts at least 1.
		if (value == 0)
		{
			value = 1;
		}
		return value;
	}
}
