package unnamed;

public final class EffectPool extends SpriteHelper
{
	public static int tickTotal;
	public static short[] pool;
	public static short spawnParam;
	public static short headIndex;
	public static short poolBase;
	public static short activeCount;
	public static short firstIndex;
	public static short endIndex;
	
	public static void addTicks(int ticks)
	{
		tickTotal += ticks;
	}
	
	public static void initPool(short[] data, short spawnArg)
	{
		pool = data;
		spawnParam = spawnArg;
		headIndex = spawnParam;
		poolBase = 16;
		clearPool();
		resetSlots();
	}
	
	public static void clearPool()
	{
		int start;
		int slot;
		int active;
		
		active = firstIndex;
		slot = endIndex;
		start = active;
		while (start < slot)
		{
			pool[poolBase + start + 0] = -1;
			start += 10;
		}
		activeCount = 0;
		firstIndex = 0;
		endIndex = 0;
	}
	
	public static void resetSlots()
	{
		int i = 0;
		int slot = headIndex;
		while (i < 2)
		{
			pool[slot + 0] = -1;
			i++;
			slot += 8;
		}
	}
	
	public static boolean removeByType(int type)
	{
		int base;
		int start;
		int active;
		
		updateType(type);
		if (activeCount == 0)
			return false;
		active = firstIndex;
		base = endIndex;
		start = active;
		while (start < base)
		{
			if (pool[poolBase + start + 0] != -1 && pool[poolBase + start + 2] == type)
			{
				int slot = poolBase + start;
				updateSlot(slot);
				SpriteList.applyClip(bufferA);
			}
			start += 10;
		}
		if (activeCount == 0)
		{
			firstIndex = 0;
			endIndex = 0;
			return true;
		}
		// shrink the active range past freed entries at both ends
		while (pool[poolBase + firstIndex + 0] == -1)
		{
			firstIndex += 10;
		}
		while (pool[poolBase + endIndex - 10 + 0] == -1)
		{
			endIndex -= 10;
		}
		return true;
	}
	
	public static void removeByKind(short kind)
	{
		int i;
		int base;
		int active;
		if (activeCount == 0)
			return;
		active = firstIndex;
		base = endIndex;
		i = active;
		while (i < base)
		{
			if (pool[poolBase + i + 0] != -1 && pool[poolBase + i + 2] == kind)
			{
				drawSlot(poolBase + i);
			}
			i += 10;
		}		
	}
	
	private static void updateSlot(int slot)
	{
		short type = pool[slot + 0];
		short sprite = pool[slot + 7];
		short sequence = pool[slot + 9];
		short frame = SpriteData.getFrameValue(sprite, pool[slot + 8], sequence);
		setRectFromBounds(bufferA, 0, sprite, frame, pool[slot + 3] >> 6, pool[slot + 4] >> 6);
		switch (type)
		{
			case 0:
				pool[slot + 1] -= GameMain.frameDelta;
				if (pool[slot + 1] <= 0)
				{
					activeCount--;
					pool[slot + 0] = -1;
					return;
				}
				if (pool[slot + 8] != -32768)
				{
					short count = (short)SpriteData.getFrameCount(sprite, pool[slot + 8]);
					short newSeq;
					if ( (short)(pool[slot + 9] + 1) < count)
					{
						newSeq = (short)(pool[slot + 9] + 1);
					}
					else
					{
						newSeq = 0;
					}
					pool[slot + 9] = newSeq;
				}
				pool[slot + 3] = (short)(pool[slot + 3] + ((pool[slot + 5] * GameMain.frameDelta) >> 6));
				pool[slot + 4] = (short)(pool[slot + 4] + ((pool[slot + 6] * GameMain.frameDelta) >> 6));
				break;
			case 1:
				pool[slot + 1] -= GameMain.frameDelta;
				if (pool[slot + 1] <= 0)
				{
					activeCount--;
					pool[slot + 0] = -1;
					return;
				}
				pool[slot + 6] = (short)(pool[slot + 6] + ((32 * GameMain.frameDelta) >> 6));
				pool[slot + 3] = (short)(pool[slot + 3] + ((pool[slot + 5] * GameMain.frameDelta) >> 6));
				pool[slot + 4] = (short)(pool[slot + 4] + ((pool[slot + 6] * GameMain.frameDelta) >> 6));
				if (pool[slot + 8] != -32768)
				{
					short count = (short)SpriteData.getFrameCount(sprite, pool[slot + 8]);
					short newSeq;
					if ( (short)(pool[slot + 9] + 1) < count)
					{
						newSeq = (short)(pool[slot + 9] + 1);
					}
					else
					{
						newSeq = 0;
					}
					pool[slot + 9] = newSeq;
				}
				break;
			case 2:
				pool[slot + 1] -= GameMain.frameDelta;
				if (pool[slot + 1] <= 0)
				{
					activeCount--;
					pool[slot + 0] = -1;
					return;
				}
				pool[slot + 3] = (short)(pool[slot + 3] + ((pool[slot + 5] * GameMain.frameDelta) >> 6));
				pool[slot + 4] = (short)(pool[slot + 4] + ((pool[slot + 6] * GameMain.frameDelta) >> 6));
				short count = (short)SpriteData.getFrameCount(sprite, pool[slot + 8]);
				short newSeq;
				if ( (short)(sequence + 1) < count)
				{
					newSeq = (short)(sequence + 1);
				}
				else
				{
					newSeq = 0;
				}
				pool[slot + 9] = newSeq;
				break;
			case 3:
				break;
			case 4:
				if ((pool[slot + 4] >> 6) > 208)
				{
					activeCount--;
					pool[slot + 0] = -1;
					return;
				}
				pool[slot + 6] = (short)(pool[slot + 6] + ((16 * GameMain.frameDelta) >> 6));
				pool[slot + 3] = (short)(pool[slot + 3] + ((pool[slot + 5] * GameMain.frameDelta) >> 6));
				pool[slot + 4] = (short)(pool[slot + 4] + ((pool[slot + 6] * GameMain.frameDelta) >> 6));
				break;
			case 5:
				pool[slot + 1] -= GameMain.frameDelta;
				if ((pool[slot + 3] >> 6) <= 0)
				{
					activeCount--;
					pool[slot + 0] = -1;
					return;
				}
				pool[slot + 3] = (short)(pool[slot + 3] + ((pool[slot + 5] * GameMain.frameDelta) >> 6));
				pool[slot + 4] = (short)(pool[slot + 4] + ((pool[slot + 6] * GameMain.frameDelta) >> 6));
				count = (short)SpriteData.getFrameCount(6, pool[slot + 8]);
				if ((short)(sequence + 1) < count)
				{
					newSeq = (short)(sequence + 1);
				}
				else
				{
					newSeq = 0;
				}
				pool[slot + 9] = newSeq;				
				break;
			default:
				return;
		}
			
		
	}
	
	private static void drawSlot(int slot)
	{
		short sprite;
		short frame = SpriteData.getFrameValue(sprite = pool[slot + 7], pool[slot + 8], pool[slot + 9]);
		SpriteData.drawSequenceAt(sprite, frame, pool[slot + 3] >> 6, pool[slot + 4] >> 6);
	}

	private static void updateType(int type)
	{
		int slot = headIndex;
		int i = 0;
		while (i < 2)
		{
			if (pool[slot + 0] != -1 && pool[slot + 1] == type)
			{
				updateEntry(slot);
			}
			i++;
			slot += 8;
		}
	}
	
	private static void updateEntry(int slot)
	{
		short kind = pool[slot + 0];
		short runtime; 
		short velX;
		short velY;
		short animId;
		short placement;
		switch (kind)
		{
			case 0:
				pool[slot + 2] -= GameMain.frameDelta;
				if (pool[slot + 2] <= 0)
				{
					pool[slot + 2] = pool[slot + 6];
					animId = (short)((pool[slot + 7] >> 1) + Math.abs(nextRandomIndex(pool[slot + 7])));
					runtime = pool[slot + 1];
					velX = (short)((pool[slot + 4] + nextRandomInRange(-7, 7)) << 6);
					velY = (short)((pool[slot + 5] + nextRandomInRange(-3, 3)) << 6);
					spawnEntry(1, animId, runtime, velX, velY, 0, 64, 10, 1, 3);
				}
				break;
			case 1:
			case 2:
			case 3:
				pool[slot + 2] -= GameMain.frameDelta;
				if (pool[slot + 2] <= 0)
				{
					pool[slot + 2] = (short)(nextRandomIndex(pool[slot + 6]));
					animId = (short)((pool[slot + 7] >> 1) + Math.abs(nextRandomIndex(pool[slot + 7])));
					runtime = pool[slot + 1];
					velX = (short)((pool[slot + 4] + nextRandomInRange(-7, 7)) << 6);
					velY = (short)((pool[slot + 5] + nextRandomInRange(-104, 104)) << 6);
					short zSpeed = (short)(-8 - nextRandomIndex(7) << 6);
					short xSpeed = (short)(nextRandomInRange(-6, 6) << 6);
					placement = 6;
					int result = 0 + nextRandomIndex(3);
					if (kind == 2)
					{
						result = 4 + nextRandomIndex(7);
					}
					else
					{
						if (kind == 3)
						{
							result = 3;
						}
					}
					
					spawnEntry(4, animId, runtime, velX, velY, zSpeed, xSpeed, placement, -32768, result);
				}
				break;
			case 4:
				pool[slot + 2] -= GameMain.frameDelta;
				if (pool[slot + 2] <= 0)
				{
					pool[slot + 2] = (short)(nextRandomIndex(pool[slot + 6]));
					animId = (short)((pool[slot + 7] >> 1) + Math.abs(nextRandomIndex(pool[slot + 7])));
					int res = nextRandomIndex(2);
					velX = (short)(((res != 0) ? (pool[slot + 4] + nextRandomInRange(-7, 7)) : nextRandomInRange(-7, 7)) << 6);
					runtime = pool[slot + 1];
					velY = (short)((pool[slot + 5] + nextRandomInRange(-104, 104)) << 6);
					short zSpeed = (short)(-3 - nextRandomIndex(4) << 6);
					short xSpeed = (short)(nextRandomInRange(-6, 6) << 6);
					placement = 6;
					
					if (res == 0)
					{
						zSpeed = (short)(-zSpeed);
					}
					spawnEntry(5, animId, runtime, velX, velY, zSpeed, xSpeed, placement, res, 0);
				}
				break;
		}
		
		// -1024 marks an emitter that never expires
		if (pool[slot + 3] != -1024)
		{
			pool[slot + 3] -= GameMain.frameDelta;
			if (pool[slot + 3] < 0)
			{
				freeSlot(slot);
			}
		}
	
	}
	
	// emitters live in two 8-short slots starting at headIndex
	public static short allocateSlot(int runtime, int zPos, int variant, int xPos, int yPos, int xSpeed, int ySpeed)
	{
		int i = 0;
		short slotBase = headIndex;
		while (i < 2)
		{
			if (pool[slotBase + 0] == -1)
				break;
			i++;
			slotBase += 8;
		}
		if (i == 2)
		{
			return -1;
		}
		pool[slotBase + 0] = (short)runtime;
		pool[slotBase + 1] = (short)variant;
		pool[slotBase + 2] = 0;
		pool[slotBase + 3] = (short)zPos;
		pool[slotBase + 4] = (short)xPos;
		pool[slotBase + 5] = (short)yPos;
		pool[slotBase + 6] = (short)xSpeed;
		pool[slotBase + 7] = (short)ySpeed;
		return slotBase;
	}

	public static void spawnBurst(int kind, int zPos, int xPos, int yPos, int zSpeed, int i)
	{
		int n;
		switch (kind)
		{
			case 0:
				for (n = 0; n < zSpeed; n++)
				{
					int runtime = 0;
					int variant = 0;
					short animId = (short)((i >> 1) + Math.abs(nextRandomIndex(i)));
					int place = zPos;
					int velX = (xPos + nextRandomInRange(-8, 8)) << 6;
					short velY = (short)((yPos + nextRandomInRange(-8, 8)) << 6);
					short xSpeed = (short)(nextRandomInRange(-2, 2) << 6);
					short ySpeed = (short)(nextRandomInRange(-2, 2) << 6);
					short placement = 10;
					spawnEntry(0, animId, place, velX, velY, xSpeed, ySpeed, placement, runtime, variant);
				}
				break;
			case 1:
				for (n = 0; n < zSpeed; n++)
				{
					spawnEntry(0, (short)i, zPos, xPos << 6, yPos << 6, 0, -64, 9, -32768, 183);
				}
				break;
		}
	}
	
	// particles are 10-short entries after poolBase; reuses a dead entry once 1600 is reached
	private static short spawnEntry(int type, int colorIndex, int velX, int velY, int runtime, int placement, int variant, int orientation, int fallback, int speed)
	{
		short entryBase;
		
		int entry = 0;
		if (endIndex < 1600)
		{
			entry = endIndex;
			endIndex += 10;
		}
		else
		{
			if (firstIndex <= 0)
			{
				entry = firstIndex;
				while (entry < endIndex && pool[poolBase + entry + 0] != -1)
				{
					entry += 10;
				}
				if (entry == endIndex)
				{
					return -1;
				}
			}
			else
			{
				entry = firstIndex -= 10;
			}
		}
		activeCount++;
		entryBase = (short)(entry + poolBase);
		pool[entryBase + 0] = (short)type;
		pool[entryBase + 1] = (short)colorIndex;
		pool[entryBase + 2] = (short)velX;
		pool[entryBase + 3] = (short)velY;
		pool[entryBase + 4] = (short)runtime;
		pool[entryBase + 5] = (short)placement;
		pool[entryBase + 6] = (short)variant;
		pool[entryBase + 7] = (short)orientation;
		pool[entryBase + 8] = (short)fallback;
		pool[entryBase + 9] = (short)speed;
		return entryBase;
	}
	
	public static void freeSlot(int slot)
	{
		if (slot == -1)
			return;
		pool[slot + 0] = -1;
	}
	
	public static boolean isExpired(int slot)
	{
		if (slot == -1)
			return true;
		if (pool[slot + 3] == -1024 || pool[slot + 3] >= 0)
			return false;
		return true;
	}
}
