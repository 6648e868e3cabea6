package unnamed;

import javax.microedition.lcdui.Image;

public final class HudText extends SpriteHelper
{
	public static int tickCount;
	public static byte cachedWidth;
	public static Object[] slots = new Object[1];
	public static Object canvas;
	public static int mode = -1;
	public static ByteText scratchText = new ByteText();
	public static ByteText textBuffer;
	
	public static void addTicks(int delta)
	{
		tickCount += delta;
	}
	
	public static void setMode(int mode)
	{
		Object canvas;
		Image image;
		
		if (HudText.mode == mode)
		{
			return;
		}
		
		HudText.mode = mode;
		switch (HudText.mode)
		{
			case 0:
				HudText.canvas = HudText.slots[0];
				GameCanvas.setData(HudText.canvas);
				canvas = HudText.canvas;
				image = ImageCache.getImage(15);
				break;
			case 1:
				HudText.canvas = HudText.slots[0];
				GameCanvas.setData(HudText.canvas);
				canvas = HudText.canvas;
				image = ImageCache.getImage(16);
				break;
			default:
				return;
		}
		GameCanvas.setDataImage(canvas, image);
		cachedWidth = (byte)GameCanvas.getEntryCount();
	}

	public static int measureChar(char c)
	{
		ByteText text;

		text = new ByteText("" + c, (byte)1);
		return GameCanvas.measureWidth(text);

	}
	
	public static int drawChar(char c, int x, int y)
	{
		ByteText text;

		text = new ByteText("" + c, (byte)1);
		GameCanvas.setData(canvas);
		GameCanvas.setGraphics(SpriteHelper.graphics);
		GameCanvas.drawLayer(text, x, y, 0);
		return x + GameCanvas.measureWidth(text);
	}

	public static void drawTextId(int id, int x, int y, int flags)
	{
		GameCanvas.setData(canvas);
		GameCanvas.setGraphics(SpriteHelper.graphics);
		if (id < 0)
		{
			GameCanvas.drawLayer(GameCanvas.localeLayouts[-id-1], x, y, flags);
			return;
		}
		if (id == 32767)
		{
			GameCanvas.drawLayer(textBuffer, x, y, flags);
			return;
		}
		GameCanvas.drawCell(id, x, y, flags);
	}

	public static char charAtIndex(int index)
	{
		ByteText text;

		text = GameCanvas.selectLineSlice(index, null);
		return (char)text.charAt(0);
	}
	
	public static void drawGlyph(int index, int x, int y)
	{
		ByteText text;
		
		text = GameCanvas.selectLineSlice(index, null);
		drawChar((char)text.charAt(0), x, y);
	}

	public static void clearText()
	{
		textBuffer = null;
		System.gc();
		textBuffer = new ByteText("", (byte)2);
	}
	
	public static void appendTextId(int id)
	{
		textBuffer = textBuffer.concat(GameCanvas.selectLineSlice(id, null));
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

	public static void drawScrolledText(int textId, int x, int y, int width, int align, int scale)
	{
		ByteText source;

		int xOff = 0;
		switch (align)
		{
			case 1:
				xOff = 1;
				x += width / 2;
				break;
			case 8:
				xOff = 8;
				x += width;
				break;
		}

		source = scratchText;
		GameCanvas.setData(HudText.canvas);
		GameCanvas.setGraphics(SpriteHelper.graphics);
		if (textId == 32767)
			source = textBuffer;
		else
		{
			GameCanvas.selectLineSlice(textId, scratchText);
		}

		int[] lines = GameCanvas.wrapText(source, null, width, '|');
		GameCanvas.drawLines(source, lines, 1, lines[0], scale, x, y, xOff);
	}

	public static int drawIntAt(int value, int x, int y, int flags)
	{
		ByteText text;

		text = new ByteText(Integer.toString(value), (byte)2);
		GameCanvas.setData(canvas);
		GameCanvas.setGraphics(SpriteHelper.graphics);
		GameCanvas.drawLayer(text, x, y, flags);
		return GameCanvas.measureWidth(text);
	}
	
	public static int formatTimeWidth(int value)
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
		text = text.append2(minutes + ":");
		if (seconds < 10)
			text = text.appendInt(0);
		text = text.append2(seconds + "." + value%10);	
		return GameCanvas.measureWidth(text);		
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
		text = text.append2(minutes + ":");
		if (seconds < 10)
			text = text.appendInt(0);
		text = text.append2(seconds + (GameCanvas.localeNames[GameMain.selectedLevel].equals("de") ? "," : ".") + (value % 10));
		GameCanvas.setData(canvas);
		GameCanvas.setGraphics(SpriteHelper.graphics);
		GameCanvas.drawLayer(text, x, y, flags);
	}
	
	public static int getGlyphAt(int index, int pos)
	{
		GameCanvas.selectLineSlice(index, scratchText);
		return scratchText.charAt(pos);
	}
	
	public static int getScratchLength(int index)
	{
		GameCanvas.selectLineSlice(index, scratchText);
		return scratchText.length;
	}

	public static int measureTextId(int id)
	{
		int width;
		ByteText source;
		
		source = scratchText;
		if (id < 0)
		{
			source = GameCanvas.localeLayouts[-id-1];
		}
		else
		{
			if (id == 32767)
			{
				source = textBuffer;
			}
			else
			{
				GameCanvas.selectLineSlice(id, scratchText);
			}
		}
		width = GameCanvas.measureWidth(source);
		return 2 + width;
	}
	
	public static int measureScaledText(int textId, int lineWidth, int scale)
	{
		ByteText source;
		
		source = scratchText;
		if (textId == 32767)
			source = textBuffer;
		else
		{
			GameCanvas.selectLineSlice(textId, scratchText);
		}
		int[] lines = GameCanvas.wrapText(source, null, lineWidth, '|');
		if (scale == -32768)
		{
			return lines[0] * GameCanvas.getEntryCount();
		}
		return lines[0] * scale;
	}
	
}
