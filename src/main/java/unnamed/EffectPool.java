/*
 * Runs a particle system inside one shared short array: two emitter slots of eight shorts each at
 * emitterBase, and up to 160 particle entries of ten shorts each after poolBase. Callers run
 * initPool first, then each frame call updateGroup and drawGroup with the same group number.
 * updateGroup ticks that group's emitters, which add particles through spawnEntry, then moves,
 * animates and frees the group's particles. A -1 in the first short marks a free entry or slot,
 * firstIndex to endIndex bounds the entries that may be live, and activeCount counts the live
 * ones.
 */
package unnamed;

public final class EffectPool extends SpriteHelper
{
	public static int tickTotal;
	/**
	 * Particle field k lives at poolBase + entry + k, and emitter field k lives at the returned
	 * slot index + k.
	 */
	public static short[] pool;
	public static short emitterOffset;
	public static short emitterBase;
	public static short poolBase;
	/**
	 * Raised by spawnEntry and lowered by each expiry in updateParticle.
	 */
	public static short activeCount;
	/**
	 * Offset from poolBase of the first entry that may be live; it moves in steps of ten, and
	 * entries before it are free.
	 */
	public static short firstIndex;
	/**
	 * One past the last entry that may be live; spawnEntry never lets it grow beyond 1600.
	 */
	public static short endIndex;
	
	public static void addTicks(int ticks)
	{
		tickTotal += ticks;
	}
	
	public static void initPool(short[] data, short offset)
	{
		pool = data;
		emitterOffset = offset;
		emitterBase = emitterOffset;
		poolBase = 16;
		clearPool();
		resetSlots();
	}
	
	public static void clearPool()
	{
		int entry;
		
		// Only entries inside the live range can hold a particle, so marking those is enough to
		// free every particle.
		entry = firstIndex;
		while (entry < endIndex)
		{
			pool[poolBase + entry + 0] = -1;
			entry += 10;
		}
		activeCount = 0;
		firstIndex = 0;
		endIndex = 0;
	}
	
	public static void resetSlots()
	{
		int i = 0;
		int slot = emitterBase;
		while (i < 2)
		{
			pool[slot + 0] = -1;
			i++;
			slot += 8;
		}
	}
	
	public static boolean updateGroup(int group)
	{
		int entry;
		
		// Emitters run first, and the loop below rereads endIndex, so particles appended this
		// frame are updated in this same call.
		updateEmitters(group);
		// Returns false only when no particle is live once the emitters have run.
		if (activeCount == 0)
			return false;
		entry = firstIndex;
		while (entry < endIndex)
		{
			if (pool[poolBase + entry + 0] != -1 && pool[poolBase + entry + 2] == group)
			{
				int slot = poolBase + entry;
				updateParticle(slot);
				// updateParticle filled bufferA with the bounds at the position before the move,
				// so the rect is passed on even when the particle was just freed.
				SpriteList.applyClip(bufferA);
			}
			entry += 10;
		}
		// With nothing left the range collapses to empty, because the shrink loops below need a
		// live entry to stop on.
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
	
	public static void drawGroup(short group)
	{
		int i;
		if (activeCount == 0)
			return;
		i = firstIndex;
		while (i < endIndex)
		{
			if (pool[poolBase + i + 0] != -1 && pool[poolBase + i + 2] == group)
			{
				drawParticle(poolBase + i);
			}
			i += 10;
		}		
	}
	
	private static void updateParticle(int slot)
	{
		// Particle fields: 0 type, 1 lifetime left, 2 group, 3 and 4 position in 1/64 pixel, 5 and
		// 6 velocity, 7 sprite, 8 sequence, 9 animation step; sequence -32768 means field 9 is
		// drawn as a raw sequence.
		short type = pool[slot + 0];
		short sprite = pool[slot + 7];
		short frameIndex = pool[slot + 9];
		short frame = SpriteData.getFrameValue(sprite, pool[slot + 8], frameIndex);
		// The rect is taken at the old position, before any move below.
		setRectFromBounds(bufferA, 0, sprite, frame, pool[slot + 3] >> 6, pool[slot + 4] >> 6);
		switch (type)
		{
			case 0:
				// Type 0 counts down its lifetime, loops its animation when it has one, and drifts
				// at a constant velocity.
				pool[slot + 1] -= GameMain.frameDelta;
				if (pool[slot + 1] <= 0)
				{
					activeCount--;
					pool[slot + 0] = -1;
					return;
				}
				if (pool[slot + 8] != -32768)
				{
					short frameCount = (short)SpriteData.getFrameCount(sprite, pool[slot + 8]);
					short nextFrame;
					if ( (short)(pool[slot + 9] + 1) < frameCount)
					{
						nextFrame = (short)(pool[slot + 9] + 1);
					}
					else
					{
						nextFrame = 0;
					}
					pool[slot + 9] = nextFrame;
				}
				// Velocity is scaled by frameDelta and shifted down six bits: speed -64 with
				// frameDelta 2 gives -128 >> 6, which moves y by -2.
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
				// Type 1 adds gravity of (32 * frameDelta) >> 6 to its y speed before moving:
				// frameDelta 4 adds 2, but frameDelta 1 adds 0 because of the shift.
				pool[slot + 6] = (short)(pool[slot + 6] + ((32 * GameMain.frameDelta) >> 6));
				pool[slot + 3] = (short)(pool[slot + 3] + ((pool[slot + 5] * GameMain.frameDelta) >> 6));
				pool[slot + 4] = (short)(pool[slot + 4] + ((pool[slot + 6] * GameMain.frameDelta) >> 6));
				if (pool[slot + 8] != -32768)
				{
					short frameCount = (short)SpriteData.getFrameCount(sprite, pool[slot + 8]);
					short nextFrame;
					if ( (short)(pool[slot + 9] + 1) < frameCount)
					{
						nextFrame = (short)(pool[slot + 9] + 1);
					}
					else
					{
						nextFrame = 0;
					}
					pool[slot + 9] = nextFrame;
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
				// Unlike types 0 and 1, type 2 animates without checking for a -32768 sequence.
				short frameCount = (short)SpriteData.getFrameCount(sprite, pool[slot + 8]);
				short nextFrame;
				if ( (short)(frameIndex + 1) < frameCount)
				{
					nextFrame = (short)(frameIndex + 1);
				}
				else
				{
					nextFrame = 0;
				}
				pool[slot + 9] = nextFrame;
				break;
			// Type 3 neither moves nor counts down, so it stays until clearPool runs.
			case 3:
				break;
			case 4:
				// Type 4 ignores its lifetime and is freed only once its pixel y exceeds 208; its
				// gravity is (16 * frameDelta) >> 6.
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
				// Type 5 counts its lifetime down but is freed only when its pixel x reaches zero
				// or less; its frames are counted from sprite 6, whatever field 7 holds.
				pool[slot + 1] -= GameMain.frameDelta;
				if ((pool[slot + 3] >> 6) <= 0)
				{
					activeCount--;
					pool[slot + 0] = -1;
					return;
				}
				pool[slot + 3] = (short)(pool[slot + 3] + ((pool[slot + 5] * GameMain.frameDelta) >> 6));
				pool[slot + 4] = (short)(pool[slot + 4] + ((pool[slot + 6] * GameMain.frameDelta) >> 6));
				frameCount = (short)SpriteData.getFrameCount(6, pool[slot + 8]);
				if ((short)(frameIndex + 1) < frameCount)
				{
					nextFrame = (short)(frameIndex + 1);
				}
				else
				{
					nextFrame = 0;
				}
				pool[slot + 9] = nextFrame;				
				break;
			default:
				return;
		}
			
		
	}
	
	private static void drawParticle(int slot)
	{
		short sprite;
		short frame = SpriteData.getFrameValue(sprite = pool[slot + 7], pool[slot + 8], pool[slot + 9]);
		SpriteData.drawSequenceAt(sprite, frame, pool[slot + 3] >> 6, pool[slot + 4] >> 6);
	}

	private static void updateEmitters(int group)
	{
		int slot = emitterBase;
		int i = 0;
		while (i < 2)
		{
			// Field 1 of an emitter is its group, so only emitters of the requested group run.
			if (pool[slot + 0] != -1 && pool[slot + 1] == group)
			{
				updateEmitter(slot);
			}
			i++;
			slot += 8;
		}
	}
	
	private static void updateEmitter(int slot)
	{
		// Emitter fields: 0 kind, 1 group, 2 countdown to the next spawn, 3 life left, 4 and 5
		// pixel position, 6 spawn interval, 7 particle lifetime.
		short kind = pool[slot + 0];
		short group; 
		short posX;
		short posY;
		short lifetime;
		short sprite;
		switch (kind)
		{
			case 0:
				pool[slot + 2] -= GameMain.frameDelta;
				if (pool[slot + 2] <= 0)
				{
					// Kind 0 re-arms with the fixed interval and spawns one type 1 particle with y
					// speed 64, jittered ±7 pixels in x and ±3 in y before the shift into 1/64
					// units.
					pool[slot + 2] = pool[slot + 6];
					// Lifetime is half of field 7 plus the absolute value of nextRandomIndex(field
					// 7).
					lifetime = (short)((pool[slot + 7] >> 1) + Math.abs(nextRandomIndex(pool[slot + 7])));
					group = pool[slot + 1];
					posX = (short)((pool[slot + 4] + nextRandomInRange(-7, 7)) << 6);
					posY = (short)((pool[slot + 5] + nextRandomInRange(-3, 3)) << 6);
					spawnEntry(1, lifetime, group, posX, posY, 0, 64, 10, 1, 3);
				}
				break;
			case 1:
			case 2:
			case 3:
				pool[slot + 2] -= GameMain.frameDelta;
				if (pool[slot + 2] <= 0)
				{
					// Kinds 1 to 3 re-arm with a random countdown drawn from field 6 and spawn a
					// type 4 particle spread ±104 pixels vertically; sequence -32768 makes the
					// frame index a raw sequence.
					pool[slot + 2] = (short)(nextRandomIndex(pool[slot + 6]));
					lifetime = (short)((pool[slot + 7] >> 1) + Math.abs(nextRandomIndex(pool[slot + 7])));
					group = pool[slot + 1];
					posX = (short)((pool[slot + 4] + nextRandomInRange(-7, 7)) << 6);
					posY = (short)((pool[slot + 5] + nextRandomInRange(-104, 104)) << 6);
					// Subtraction binds before the shift, so this is (-8 - r) << 6, a leftward
					// speed in 1/64 units.
					short speedX = (short)(-8 - nextRandomIndex(7) << 6);
					short speedY = (short)(nextRandomInRange(-6, 6) << 6);
					sprite = 6;
					// Kind 1 uses nextRandomIndex(3), kind 2 adds 4 to nextRandomIndex(7), and
					// kind 3 always uses 3.
					int frameIndex = 0 + nextRandomIndex(3);
					if (kind == 2)
					{
						frameIndex = 4 + nextRandomIndex(7);
					}
					else
					{
						if (kind == 3)
						{
							frameIndex = 3;
						}
					}
					
					spawnEntry(4, lifetime, group, posX, posY, speedX, speedY, sprite, -32768, frameIndex);
				}
				break;
			case 4:
				pool[slot + 2] -= GameMain.frameDelta;
				if (pool[slot + 2] <= 0)
				{
					pool[slot + 2] = (short)(nextRandomIndex(pool[slot + 6]));
					lifetime = (short)((pool[slot + 7] >> 1) + Math.abs(nextRandomIndex(pool[slot + 7])));
					// Kind 4 spawns type 5 particles near the emitter's x or near x 0, depending
					// on side; particles starting near 0 have their speed flipped to move right,
					// and side is stored as their sequence.
					int side = nextRandomIndex(2);
					posX = (short)(((side != 0) ? (pool[slot + 4] + nextRandomInRange(-7, 7)) : nextRandomInRange(-7, 7)) << 6);
					group = pool[slot + 1];
					posY = (short)((pool[slot + 5] + nextRandomInRange(-104, 104)) << 6);
					short speedX = (short)(-3 - nextRandomIndex(4) << 6);
					short speedY = (short)(nextRandomInRange(-6, 6) << 6);
					sprite = 6;
					
					if (side == 0)
					{
						speedX = (short)(-speedX);
					}
					spawnEntry(5, lifetime, group, posX, posY, speedX, speedY, sprite, side, 0);
				}
				break;
		}
		
		// -1024 marks an emitter that never expires
		if (pool[slot + 3] != -1024)
		{
			// Life runs down only after spawning, so an emitter spawns in the frame its life drops
			// below zero before it is removed.
			pool[slot + 3] -= GameMain.frameDelta;
			if (pool[slot + 3] < 0)
			{
				removeEmitter(slot);
			}
		}
	
	}
	
	// emitters live in two 8-short slots starting at emitterBase
	public static short addEmitter(int kind, int lifetime, int group, int x, int y, int interval, int particleLife)
	{
		// Returns the pool index of the first free slot, or -1 when both are taken; the countdown
		// starts at 0, so the first update with a positive frameDelta spawns at once.
		int i = 0;
		short slotBase = emitterBase;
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
		pool[slotBase + 0] = (short)kind;
		pool[slotBase + 1] = (short)group;
		pool[slotBase + 2] = 0;
		pool[slotBase + 3] = (short)lifetime;
		pool[slotBase + 4] = (short)x;
		pool[slotBase + 5] = (short)y;
		pool[slotBase + 6] = (short)interval;
		pool[slotBase + 7] = (short)particleLife;
		return slotBase;
	}

	public static void spawnBurst(int kind, int group, int x, int y, int count, int life)
	{
		int n;
		// Kind 0 scatters count particles within ±8 pixels of x, y with random drift of ±2 pixels;
		// kind 1 places count identical particles at x, y moving up at speed -64 and showing raw
		// sequence 183 of sprite 9; other kinds add nothing.
		switch (kind)
		{
			case 0:
				for (n = 0; n < count; n++)
				{
					int sequence = 0;
					int frameIndex = 0;
					short lifetime = (short)((life >> 1) + Math.abs(nextRandomIndex(life)));
					int posX = (x + nextRandomInRange(-8, 8)) << 6;
					short posY = (short)((y + nextRandomInRange(-8, 8)) << 6);
					short speedX = (short)(nextRandomInRange(-2, 2) << 6);
					short speedY = (short)(nextRandomInRange(-2, 2) << 6);
					short sprite = 10;
					spawnEntry(0, lifetime, group, posX, posY, speedX, speedY, sprite, sequence, frameIndex);
				}
				break;
			case 1:
				for (n = 0; n < count; n++)
				{
					spawnEntry(0, (short)life, group, x << 6, y << 6, 0, -64, 9, -32768, 183);
				}
				break;
		}
	}
	
	// particles are 10-short entries after poolBase; reuses a dead entry once 1600 is reached
	private static short spawnEntry(int type, int lifetime, int group, int x, int y, int speedX, int speedY, int sprite, int sequence, int frameIndex)
	{
		short entryBase;
		
		int entry = 0;
		// Below 1600 a new entry is appended. Once full, a zero firstIndex means the range is
		// searched for a free entry and -1 is returned if there is none; otherwise the entry just
		// before firstIndex is reused, and it is free because the range only shrinks past freed
		// entries.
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
		// The count rises only after an entry is found, so a full pool returns -1 without changing
		// it.
		activeCount++;
		entryBase = (short)(entry + poolBase);
		pool[entryBase + 0] = (short)type;
		pool[entryBase + 1] = (short)lifetime;
		pool[entryBase + 2] = (short)group;
		pool[entryBase + 3] = (short)x;
		pool[entryBase + 4] = (short)y;
		pool[entryBase + 5] = (short)speedX;
		pool[entryBase + 6] = (short)speedY;
		pool[entryBase + 7] = (short)sprite;
		pool[entryBase + 8] = (short)sequence;
		pool[entryBase + 9] = (short)frameIndex;
		return entryBase;
	}
	
	public static void removeEmitter(int slot)
	{
		// -1 is the value addEmitter returns on failure, so that handle can be passed here
		// unchecked.
		if (slot == -1)
			return;
		pool[slot + 0] = -1;
	}
	
	public static boolean isExpired(int slot)
	{
		// A -1 handle counts as expired; otherwise a slot is expired only once its life field is
		// negative and not the -1024 marker, the same test updateEmitter uses to remove it.
		if (slot == -1)
			return true;
		if (pool[slot + 3] == -1024 || pool[slot + 3] >= 0)
			return false;
		return true;
	}
}
