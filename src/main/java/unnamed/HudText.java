/*
 * Draws and measures HUD text through DataLoader, with setMode choosing the font image and a
 * growable textBuffer for composed strings. Text is named by id: a negative id picks
 * localeLabels[-id-1], so -1 gives label 0; 32767 picks textBuffer; any other id is a line slice
 * from DataLoader. Drawing methods rebind currentFont and SpriteHelper.graphics on every call.
 * Callers build textBuffer with clearText and then the append methods.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class HudText extends SpriteHelper
{
	public static int tickTotal;
	public static byte fontHeight;
	public static Object[] slots = new Object[1];
	public static Object currentFont;
	/**
	 * -1 matches no mode, so the first setMode call always loads.
	 */
	public static int mode = -1;
	public static ByteText scratchText = new ByteText();
	public static ByteText textBuffer;
	
	public static void addTicks(int ticks)
	{
		tickTotal += ticks;
	}
	
	public static void setMode(int mode)
	{
		Image image;
		
		if (HudText.mode == mode)
		{
			return;
		}
		
		HudText.mode = mode;
		// An unknown mode is still stored and then returns without loading. Both known modes use
		// the font data in slots[0] and differ only in image, 15 or 16.
		switch (HudText.mode)
		{
			case 0:
				HudText.currentFont = HudText.slots[0];
				DataLoader.setData(HudText.currentFont);
				image = ImageCache.getImage(15);
				break;
			case 1:
				HudText.currentFont = HudText.slots[0];
				DataLoader.setData(HudText.currentFont);
				image = ImageCache.getImage(16);
				break;
			default:
				return;
		}
		DataLoader.setDataImage(HudText.currentFont, image);
		// The height is read after the image is attached.
		fontHeight = (byte)DataLoader.getFontHeight();
	}

	public static int measureChar(char c)
	{
		ByteText text;

		// Measures with whatever data DataLoader currently holds, because currentFont is not set
		// here.
		text = new ByteText("" + c, (byte)1);
		return DataLoader.measureWidth(text);

	}
	
	public static int drawChar(char c, int x, int y)
	{
		ByteText text;

		text = new ByteText("" + c, (byte)1);
		DataLoader.setData(currentFont);
		DataLoader.setGraphics(SpriteHelper.graphics);
		DataLoader.drawText(text, x, y, 0);
		// Returns the x just past the character, so calls can be chained along a line.
		return x + DataLoader.measureWidth(text);
	}

	public static void drawTextId(int id, int x, int y, int flags)
	{
		DataLoader.setData(currentFont);
		DataLoader.setGraphics(SpriteHelper.graphics);
		if (id < 0)
		{
			DataLoader.drawText(DataLoader.localeLabels[-id-1], x, y, flags);
			return;
		}
		if (id == 32767)
		{
			DataLoader.drawText(textBuffer, x, y, flags);
			return;
		}
		DataLoader.drawLine(id, x, y, flags);
	}

	public static char charAtIndex(int index)
	{
		ByteText text;

		// Returns the first character of the given line.
		text = DataLoader.selectLineSlice(index, null);
		return (char)text.charAt(0);
	}
	
	public static void drawGlyph(int index, int x, int y)
	{
		ByteText text;
		
		text = DataLoader.selectLineSlice(index, null);
		drawChar((char)text.charAt(0), x, y);
	}

	public static void clearText()
	{
		// Dropping the old buffer and collecting before the new one is allocated lets its memory
		// be reclaimed first.
		textBuffer = null;
		System.gc();
		textBuffer = new ByteText("", (byte)2);
	}
	
	public static void appendTextId(int id)
	{
		// concat returns a new ByteText, so the result is stored back; clearText must have created
		// textBuffer before any append.
		textBuffer = textBuffer.concat(DataLoader.selectLineSlice(id, null));
	}
	
	public static void appendText(String text)
	{
		textBuffer = textBuffer.concat(new ByteText(text, (byte)2));
	}

	public static void appendChar(char c)
	{
		ByteText text;
		
		text = new ByteText("" + c, (byte)2);
		textBuffer = textBuffer.concat(text);
	}

	public static void appendInt(int n)
	{
		ByteText text;
		
		text = new ByteText(Integer.toString(n), (byte)2);
		textBuffer = textBuffer.concat(text);

	}

	public static void drawScrolledText(int textId, int x, int y, int width, int align, int lineHeight)
	{
		ByteText source;

		int anchor = 0;
		// Align 1 anchors at the middle of the box, align 8 at its right edge; any other value
		// draws left-anchored at x.
		switch (align)
		{
			case 1:
				anchor = 1;
				x += width / 2;
				break;
			case 8:
				anchor = 8;
				x += width;
				break;
		}

		source = scratchText;
		DataLoader.setData(HudText.currentFont);
		DataLoader.setGraphics(SpriteHelper.graphics);
		if (textId == 32767)
			source = textBuffer;
		else
		{
			DataLoader.selectLineSlice(textId, scratchText);
		}

		// Wraps to width, with '|' as a forced break; lines[0] is passed as the line count, and
		// the line data is read from index 1.
		int[] lines = DataLoader.wrapText(source, null, width, '|');
		DataLoader.drawLines(source, lines, 1, lines[0], lineHeight, x, y, anchor);
	}

	public static int drawIntAt(int value, int x, int y, int flags)
	{
		ByteText text;

		text = new ByteText(Integer.toString(value), (byte)2);
		DataLoader.setData(currentFont);
		DataLoader.setGraphics(SpriteHelper.graphics);
		DataLoader.drawText(text, x, y, flags);
		return DataLoader.measureWidth(text);
	}
	
	public static int formatTimeWidth(int value)
	{
		int seconds;
		int minutes;
		ByteText text;
		
		// value is in tenths of a second: 754 gives 75 seconds, that is minutes 1 and seconds 15,
		// written as 01:15.4.
		seconds = value/10;
		minutes = seconds/60;
		seconds %= 60;
		text = new ByteText("", (byte)2);
		if (minutes < 10)
			text = text.appendInt(0);
		text = text.appendString(minutes + ":");
		if (seconds < 10)
			text = text.appendInt(0);
		text = text.appendString(seconds + "." + value%10);	
		return DataLoader.measureWidth(text);		
	}
	
	public static void drawTime(int value, int x, int y, int flags)
	{
		int seconds;
		int minutes;
		ByteText text;
		
		seconds = value/10;
		minutes = seconds/60;
		seconds %= 60;
		text = new ByteText("", (byte)2);
		if (minutes < 10)
			text = text.appendInt(0);
		text = text.appendString(minutes + ":");
		if (seconds < 10)
			text = text.appendInt(0);
		// German text uses a comma as the decimal mark, while formatTimeWidth always measures with
		// a point.
		text = text.appendString(seconds + (DataLoader.localeNames[GameMain.selectedLanguage].equals("de") ? "," : ".") + (value % 10));
		DataLoader.setData(currentFont);
		DataLoader.setGraphics(SpriteHelper.graphics);
		DataLoader.drawText(text, x, y, flags);
	}
	
	public static int getGlyphAt(int index, int pos)
	{
		// This overwrites scratchText, which drawScrolledText and the measuring methods share.
		DataLoader.selectLineSlice(index, scratchText);
		return scratchText.charAt(pos);
	}
	
	public static int getScratchLength(int index)
	{
		DataLoader.selectLineSlice(index, scratchText);
		return scratchText.length;
	}

	public static int measureTextId(int id)
	{
		int width;
		ByteText source;
		
		source = scratchText;
		if (id < 0)
		{
			source = DataLoader.localeLabels[-id-1];
		}
		else
		{
			if (id == 32767)
			{
				source = textBuffer;
			}
			else
			{
				DataLoader.selectLineSlice(id, scratchText);
			}
		}
		width = DataLoader.measureWidth(source);
		// The result is the width plus 2, so a label 40 wide gives 42.
		return 2 + width;
	}
	
	public static int measureScaledText(int textId, int lineWidth, int lineHeight)
	{
		ByteText source;
		
		source = scratchText;
		if (textId == 32767)
			source = textBuffer;
		else
		{
			DataLoader.selectLineSlice(textId, scratchText);
		}
		int[] lines = DataLoader.wrapText(source, null, lineWidth, '|');
		// A lineHeight of -32768 means the current font height is used for each line.
		if (lineHeight == -32768)
		{
			return lines[0] * DataLoader.getFontHeight();
		}
		return lines[0] * lineHeight;
	}
	
}
