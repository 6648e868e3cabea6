/*
 * Builds and drives grouped HUD panels that live as blocks in the shared spriteTable: a timer
 * panel, dialog items, a scrolling text panel, a stats frame, a graded results menu with a gauge,
 * and help and slot boxes. Each create method writes a header at cursor and appends children
 * through the placement helpers. It then rewinds cursor and spriteCount, stores the child count at
 * +5 and the first child at +6, and registers the whole block with addSprite. Per-frame methods
 * act on the group at cursor and swap its child list in through updateChildren or drawChildren.
 * The timer methods share the unqualified time totals (totalTime, roundTime and the penalty
 * counters), and the menu keeps a phase number at +7 that updateMode, tryAdvance and
 * checkCollision all read and change.
 */
package unnamed;

public class DungeonLogic extends SpriteList {

/**
 * Sum of every tick count passed to addTicks.
 */
public static int tickTotal;

/**
 * Handle of the hidden confirmation item built by createMenu; checkCollision shows it and
 * tryAdvance hides it.
 */
public static short savedHandle;

/**
 * Menu phase stored by checkCollision before it switches to phase 9, and restored when that
 * overlay closes.
 */
public static short savedState;

/**
 * Set in updateMode phase 5 when recordGame changed save byte 179 of the current mode; in state 0,
 * phase 6 then shows the notice child at +267.
 */
public static boolean flagChanged;

public static void addTicks(int ticks)
{
	tickTotal += ticks;
}

// searches the entries and their nested groups, returns the last visible type 7 entry
public static int findInRange(short entry,int count)
{
	int i;

	// -32768 means nothing was found. Later matches overwrite earlier ones, so the last visible
	// type-7 entry in walk order wins, even one found inside a nested group.
	int result=-32768;

	for(i=0;i<count;i++)
	{
		short type;

		// An entry with 0x2000 set is skipped along with all its children.
		// spriteTable[type&0x1FFF] gives the slot size for that type, so the low 13 bits index a
		// size table at the front of the array.
		if(((type=spriteTable[entry+4])&0x2000)!=0)
		{

			entry+=spriteTable[type&0x1FFF]&0xFFFF;

			continue;
		}

		switch(type&0x1FFF)
		{
			case 7:
			{
				result=entry;
				break;
			}

			case 2:
			case 3:
			case 4:
			case 5:
			case 9:
			case 14:
			case 15:
			{
				// Container types recurse on their own first child (+6) and child count (+5). A
				// miss in the subtree leaves any earlier match in place.
				int r=findInRange(spriteTable[entry+6],spriteTable[entry+5]);
				if(r!=-32768)
				{
					result=r;
				}
				break;
			}
		}

		entry+=spriteTable[type&0x1FFF]&0xFFFF;
	}

	return result;
}

public static int currentRightKey()
{
	// Scans the current list from cursor. idx+19 is the record's right-key sprite, and its field 6
	// holds the value last given through setRightKey; -32768 is returned when no visible record
	// exists.
	int idx=findInRange(cursor,spriteCount);
	
	if(idx==-32768)
	{
		return -32768;
	}

	return spriteTable[idx+19+6];
}

public static short createRecord()
{
	// Record header: type 7 with bit 0x8000, the type that findInRange and markForRedraw descend
	// into. Its rect comes from sequence 20 placed at (88,208).
	spriteTable[cursor+4]=-32761;

	SpriteHelper.setRectFromBounds(spriteTable,cursor,8,20,88,208);

	short start=cursor;
	int savedSpriteCount=spriteCount;
	
	// The header takes 7 slots. Three 12-slot children follow: background at start+7, right key at
	// start+19 and left key at start+31, which are the offsets setRightKey and setLeftKey write.
	cursor+=4+3;
 	spriteTable[start+6]=cursor;

	SpriteMover.placeSpriteFull(8,-32768,20,false,88,208);
	
	// Keys sit 17 px inside the background's top-left corner. The first one gets frame 79 at x =
	// right-(left+17); for example, a rect from 8 to 168 gives keyX 25 and an x of 143.
	int keyY=SpriteHelper.rectBuffer[1]+17;
	int keyX=SpriteHelper.rectBuffer[0]+17;
	
	SpriteMover.placeSprite(8,-32768,79,SpriteHelper.rectBuffer[2]-keyX,keyY);

	SpriteMover.placeSprite(8,-32768,-32768,keyX,keyY);

	// The size counts every slot written since start, header included. Rewinding cursor and
	// spriteCount before addSprite makes the block one entry in the outer list, with its child
	// count kept at +5.
	byte size=(byte)(cursor-start);
	cursor=start;
	
	spriteTable[cursor+5]=(short)(spriteCount-savedSpriteCount);
	spriteCount=savedSpriteCount;

	return addSprite(size);
}

public static short setRightKey(short record,int rightKeyId)
{
	// expandBounds is called on the key sprite while it still has its old frame, and then
	// moveSprite changes it. The record is returned so calls can be chained, as in createItem.
	expandBounds(record+12+7);
	SpriteMover.moveSprite((short)(record+12+7),8,-32768,rightKeyId,false);
	
	return record;
}

public static short setLeftKey(short record,int leftKeyId)
{
	// Same pattern as setRightKey, applied to the left key at +31.
	expandBounds(record+31);
	SpriteMover.moveSprite((short)(record+31),8,-32768,leftKeyId,false);

	return record;
}


public static short buildPanel(int threshold0,int threshold1,int threshold2,int threshold3,int threshold4,int threshold5)
{
	// 14-slot timer header. The six thresholds sit at +7..+12 and are multiplied by 100 wherever
	// they are compared with the time totals. The status word at +13 starts at 0. updateState uses
	// +12 as the cap and +11 as the warning limit.
	spriteTable[cursor+4]=-32767;

	spriteTable[cursor+7]=(short)threshold0;
	spriteTable[cursor+8]=(short)threshold1;
	spriteTable[cursor+9]=(short)threshold2;
	spriteTable[cursor+10]=(short)threshold3;
	spriteTable[cursor+11]=(short)threshold4;
	spriteTable[cursor+12]=(short)threshold5;
	spriteTable[cursor+13]=0;

	SpriteHelper.setRectFields(spriteTable,cursor,0,0,100,20);

	short start=cursor;
	int savedSpriteCount=spriteCount;
	// Child layout: sprite at +14, elapsed text at +26 showing totalTime/100, character at +33,
	// number at +40, then six markers from +50 every 19 slots. Each marker is a 12-slot sprite
	// followed by a 7-slot character, and checkLimits relies on that stride.
	cursor+=4+10;
	spriteTable[start+6]=cursor;

	SpriteMover.placeSpriteFull(8,-32768,99,false,-19,-7);

	SpriteLogic.initText(2,0,totalTime/100,0);

	SpriteLogic.initChar(43,0);
	
	SpriteLogic.initNumber(12,0,0);
	
	// Markers start with updates disabled and are turned on by checkLimits. They step 10 px left
	// from x 98 to 48, labelled with characters 79 down to 74.
	SpriteList.disableUpdates(SpriteMover.placeSpriteFull(8,7,0,false,98,7));
	SpriteLogic.alignText(SpriteLogic.initChar(HudText.charAtIndex(79),0),98,-1,1);

	SpriteList.disableUpdates(SpriteMover.placeSpriteFull(8,7,0,false,88,7));
	SpriteLogic.alignText(SpriteLogic.initChar(HudText.charAtIndex(78),0),88,-1,1);

	SpriteList.disableUpdates(SpriteMover.placeSpriteFull(8,7,0,false,78,7));
	SpriteLogic.alignText(SpriteLogic.initChar(HudText.charAtIndex(77),0),78,-1,1);

	SpriteList.disableUpdates(SpriteMover.placeSpriteFull(8,7,0,false,68,7));
	SpriteLogic.alignText(SpriteLogic.initChar(HudText.charAtIndex(76),0),68,-1,1);

	SpriteList.disableUpdates(SpriteMover.placeSpriteFull(8,7,0,false,58,7));
	SpriteLogic.alignText(SpriteLogic.initChar(HudText.charAtIndex(75),0),58,-1,1);

	SpriteList.disableUpdates(SpriteMover.placeSpriteFull(8,7,0,false,48,7));
	SpriteLogic.alignText(SpriteLogic.initChar(HudText.charAtIndex(74),0),48,-1,1);

	short size=(short)(cursor-start);
	cursor=start;

	spriteTable[cursor+5]=(short)(spriteCount-savedSpriteCount);
	spriteCount=savedSpriteCount;

	return addSprite(size);
}

public static void clearPending(int sprite)
{
	// Hidden panels are left untouched.
	if((spriteTable[sprite+4]&0x2000)!=0)
	{
		return;
	}

	int textSprite=sprite+0+12+12+2;

	short status;
	// Acts only while the stopped bit 0x40 is set. If the bonus display (0x20) was running, the
	// elapsed text comes back and the number and character at +40/+33 are hidden.
	if(((status=spriteTable[sprite+13])&0x0040)==0)
	{
		return;
	}

	if((status&0x0020)!=0)
	{
		SpriteList.showSprite(textSprite);

		SpriteList.hideWithoutRedraw(sprite+40);
		SpriteList.hideWithoutRedraw(sprite+33);
	}

	// Zeroing the whole word also resets the blink counter and bit 0x10.
	spriteTable[sprite+13]=0;
}

public static void advanceTime(int sprite,int bonus)
{
	if((spriteTable[sprite+4]&0x2000)!=0)
	{
		return;
	}

	int textSprite=sprite+0+12+12+2;

	short status;
	// The elapsed text is hidden only when no display is already running; updateState shows it
	// again when the blink count reaches 15.
	if(((status=spriteTable[sprite+13])&0x0020)==0)
	{
		hideWithoutRedraw(textSprite);
	}

	lessonPenalty+=bonus;
	totalTime+=bonus;
	roundPenalty+=bonus;

	// The bonus goes into all three totals, but only whole thousands are shown; for example, a
	// bonus of 3500 displays 3.
	int amount=bonus/1000;

	SpriteLogic.setAlignedText(sprite+40,amount,4);
	SpriteLogic.alignText(sprite+33,2,0,8);

	SpriteLogic.updateText(textSprite,totalTime/100,2,0);

	// +18 is the header word of the child at +14, so bit 0x4000 marks that child for redraw.
	spriteTable[sprite+14+4]|=0x4000;

	// Status becomes exactly 0x20. This restarts the counter at 0 and clears 0x40 and 0x10, so the
	// clock runs again.
	spriteTable[sprite+13]=0x0020;

	checkLimits(sprite);
}

public static void adjustWithinLimit(int sprite,int bonus)
{
	if((spriteTable[sprite+4]&0x2000)!=0)
	{
		return;
	}

	int limit=spriteTable[sprite+12];
	int status=spriteTable[sprite+13];

	// The cap at +12 is scaled by 100 so it can be compared with roundTime.
	limit*=100;

	int textSprite=sprite+0+12+12+2;

	// A bonus of -1 charges the time left until the cap: with cap 60 and roundTime 4200 it adds
	// 1800 and shows (1800+500)/1000 = 2. At or past the cap nothing is added. The character is
	// aligned to the x,y of the number returned through idx.
	if(bonus==-1)
	{
		if(limit>roundTime)
		{
			int amount=(limit-roundTime);

			int idx=SpriteLogic.setAlignedText(sprite+40,((amount)+500)/1000,1);
			SpriteLogic.alignText(sprite+33,spriteTable[idx+0],spriteTable[idx+1],8);

			lessonPenalty+=limit-roundTime;

			totalTime+=limit-roundTime;

			roundPenalty+=limit-roundTime;

			hideWithoutRedraw(textSprite);

			status|=32;
		}
	}
	else
	{
		// Any other nonzero bonus is added to all three totals without any display.
		if(bonus!=0)
		{
			lessonPenalty+=bonus;
			totalTime+=bonus;
			roundPenalty+=bonus;
		}
	}

	SpriteLogic.updateText(textSprite,totalTime/100,2,0);

	spriteTable[sprite+14+4]|=0x4000;

	// Only 0 and -1 stop the panel with 0x40, so updateState stops advancing time. Other values
	// leave the stored status unchanged.
	if(bonus==0 || bonus==-1)
	{
		spriteTable[sprite+13]=(short)(status|0x0040);
	}

	checkLimits(sprite);
}

public static void updateState()
{
	int status=spriteTable[cursor+13];

	int maxProgress=spriteTable[cursor+12]*100;
	int limit=spriteTable[cursor+11]*100;

	int textSprite=cursor+0+12+12+2;

	// The low 4 bits are a frame counter that wraps at 16, so 15 becomes 0.
	int blinkFrame=status&15;
	blinkFrame=((blinkFrame+1)&15);

	// While the bonus display runs, counter bit 4 flips the number and character every four
	// frames. At count 15 the display ends and the elapsed text returns.
	if((status&32)!=0)
	{
		status&=(~15);
		status|=blinkFrame;

		if((status&4)!=0)
		{
			SpriteList.hideWithoutRedraw(cursor+33);
			SpriteList.hideWithoutRedraw(cursor+40);

			spriteTable[cursor+14+4]|=0x4000;
		}
		else
		{
			SpriteList.showSprite(cursor+33);
			SpriteList.showSprite(cursor+40);
		}

		if(blinkFrame==15)
		{
			status&=~32;

			SpriteList.showSprite(textSprite);
		}

		if((status&0x0040)==0)
		{
			// A frameDelta over 1000 counts as 0, so a long stall adds no time. The step is also
			// clamped so it does not carry roundTime past the cap.
			int amount=GameMain.frameDelta;

			if(amount>1000)
			{
				amount=0;
			}

			amount=Math.min(amount,maxProgress-roundTime);

			roundTime+=amount;
			totalTime+=amount;
			lessonTime+=amount;
		}
	}
	else
	{
		if((status&0x0040)==0)
		{
			// Bit 0x10 records that the cap was reached: time stops advancing while the text
			// blinks.
			boolean resetting=(status&16)!=0;
			int amount=0;

			if(!(resetting))
			{
				amount=GameMain.frameDelta;

				if(amount>1000)
				{
					amount=0;
				}

				amount=Math.min(amount,maxProgress-roundTime);

				roundTime+=amount;
				totalTime+=amount;
				lessonTime+=amount;

				// hit limit
				if(roundTime==maxProgress)
				{
					// Reaching the cap clears the counter, sets 0x10 and plays sound 10.
					status=(status&(~15))|0x0010;

					GameMain.soundPlayer.play(10,false);

					blinkFrame=0;
				}

				SpriteLogic.updateText(textSprite,totalTime/100,2,0);

				spriteTable[cursor+14+4]|=0x4000;
			}

			// Sound 9 plays only on the frame that crosses the limit; for example, limit 4000 with
			// 3950 plus 100 gives 4050 and plays it. Past the limit, counter bit 2 blinks the
			// text.
			if(roundTime>limit)
			{
				if(roundTime-amount<limit)
				{
					GameMain.soundPlayer.play(9,false);
				}

				status=(status&(~15))|blinkFrame;

				if((status&2)==0)
				{
					SpriteList.showSprite(textSprite);
				}
				else
				{
					SpriteList.hideWithoutRedraw(textSprite);
					spriteTable[cursor+14+4]|=0x4000;
				}

				// After the cap is reached, the blink runs until the counter reaches 15, and then
				// the whole panel is hidden.
				if((resetting) && blinkFrame==15)
				{
					status&=~0x0010;

					SpriteList.showSprite(textSprite);

					SpriteList.hideSprite(cursor);
				}
			}
		}
	}

	// Markers are refreshed only while the clock runs. Status is written back before
	// updateChildren so the children see it.
	if((status&0x0040)==0)
	{
		checkLimits(cursor);
	}
	
	spriteTable[cursor+13]=(short)status;

	updateChildren();
}


public static void checkLimits(int sprite)
{
	// Penalties count toward the markers too: a threshold of 30 and a value of 3500 turn a marker
	// on. Markers turned on here are never turned off by this method.
	int value=roundTime+roundPenalty;

	int slot=0;

	int markerSprite=sprite+50;

	while(slot<6)
	{
		if(spriteTable[sprite+7+slot]*100<value)
		{
			SpriteList.enableUpdates((short)markerSprite);

			SpriteList.hideWithoutRedraw(markerSprite+6+6);
		}
		slot++;
		markerSprite+=12+7;
	}
}

public static short createDefault()
{
	// Type 4 item: a number instead of text, and no key ids.
	return createItem((short)4,(short)-32768,0,-32768,-32768);
}

public static short createWith(int textId,int textMode,int leftKeyId,int rightKeyId)
{
	// Type 9 item, which takes createItem's generic text branch.
	return createItem((short)9,(short)textId,textMode,(short)leftKeyId,(short)rightKeyId);
}

public static short createItem(short type,short textId,int textMode,int leftKeyId,int rightKeyId)
{
	int sequence=0;

	// Types 3 and 9 use background sequence 0x10; the others use 0.
	if(type==0x0003 || type==0x0009)
	{
		sequence=0x0010;
	}

	spriteTable[cursor+4]=(short)(type|0x8000);

	SpriteHelper.setRectFromBounds(spriteTable,cursor,8,sequence,88,104);
	// The header rect is read here because the children placed below are positioned from it.
	short x=spriteTable[cursor+0];
	short y=spriteTable[cursor+1];
	short right=spriteTable[cursor+2];
	short bottom=spriteTable[cursor+3];

	short start=cursor;
	int savedSpriteCount=spriteCount;

	cursor+=4+3;
 	spriteTable[start+6]=cursor;

	SpriteMover.placeSpriteFull(8,-32768,sequence,false,88,104);


	short lowerLeftSprite;
	short upperRightSprite;

	// Two corner sprites go near the lower-left and upper-right of the rect; type 3 hides both.
	lowerLeftSprite=SpriteMover.placeSpriteFull(8,2,0,false,(short)(x+2),(short)(bottom-32));
	upperRightSprite=SpriteMover.placeSpriteFull(8,1,0,false,(short)(right-2),(short)(y+27));

	if(type==3)
	{
		SpriteList.hideSprite(lowerLeftSprite);
		SpriteList.hideSprite(upperRightSprite);
	}

	// Type 4 centres a number on the rect. Type 2 text uses whatever mode is already set, while
	// the other types set textMode first. The text box is inset 15 px horizontally and 10 px
	// vertically.
	if(type==4)
	{
		HudText.setMode(textMode);

		SpriteLogic.initNumber((short)(x+right>>1),(short)(y+bottom-HudText.fontHeight>>1),textMode);

	}
	else if(type==2)
	{
		SpriteLogic.centerVertically(SpriteLogic.initSprite((short)(x+15),(short)(y+10),(short)(right-x-30),(short)(bottom-y-20),textMode,12,1,textId));
	}
	else
	{
		HudText.setMode(textMode);

		short textSprite=(short)SpriteLogic.initSprite((short)(x+15),(short)(y+10),(short)(right-x-30),(short)(bottom-y-20),textMode,12,1,textId);

		SpriteLogic.centerVertically(textSprite);
	}

	// The key record is appended as the last child, and unionStoredWith grows the item's rect to
	// include it.
	short record=setLeftKey(createRecord(),(short)leftKeyId);

	setRightKey(record,(short)rightKeyId);

	SpriteHelper.unionStoredWith(start,record);

	byte size=(byte)(cursor-start);
	cursor=start;

	spriteTable[cursor+5]=(short)(spriteCount-savedSpriteCount);
	spriteCount=savedSpriteCount;

	return addSprite(size);
}

public static void updateTimer()
{
	short secondsText=(short)(cursor+43);

	// Rounds up to whole seconds: 1001 gives 2, 1000 gives 1 and 0 gives 0. The number at +43 is
	// rewritten only when the value changes, and expandBounds is skipped while it is hidden.
	short secondsLeft=(short)((phaseTimer+999)/1000);

	if(spriteTable[secondsText+6]!=secondsLeft)
	{
		if((spriteTable[secondsText+4]&0x2000)==0)
		{
			expandBounds(secondsText);
		}

		SpriteLogic.setAlignedText(secondsText,secondsLeft,1);
	}

	updateChildren();
}

public static void updateButtons()
{
	updateChildren();

	int keyMask=0x0004|0x0400;

	// Scrolls back by 8 × the line height stored at +8 when the offset is nonzero. activeFlags is
	// cleared so one press acts once.
	if(Flags.hasActiveFlag(keyMask))
	{
		if(spriteTable[cursor+47+13]!=0)
		{
			spriteTable[cursor+47+13]-=8*spriteTable[cursor+8];
			expandBounds(cursor);
		}

		Flags.activeFlags=0;
	}

	keyMask=0x0100|0x1000;
	if(Flags.hasActiveFlag(keyMask))
	{
		// Scrolls forward while the measured text height (+7) minus the offset still exceeds field
		// 9 of the body text at +47.
		if(spriteTable[cursor+7]-spriteTable[cursor+47+13]>spriteTable[cursor+47+9])
		{
			spriteTable[cursor+47+13]+=8*spriteTable[cursor+8];
			expandBounds(cursor);
		}

		Flags.activeFlags=0;
	}

	// The frames of the sprites at +61 and +73 depend on whether scrolling is still possible in
	// each direction. expandBounds runs only when a frame actually changes.
	short oldFrame=spriteTable[cursor+61+6];
	if(spriteTable[cursor+47+13]!=0)
	{
		spriteTable[cursor+61+6]=65;
	}
	else
	{
		spriteTable[cursor+61+6]=63;
	}

	if(oldFrame!=spriteTable[cursor+61+6])
	{
		expandBounds(cursor);
	}

	oldFrame=spriteTable[cursor+73+6];
	if(spriteTable[cursor+7]-spriteTable[cursor+47+13]>spriteTable[cursor+47+9])
	{
		spriteTable[cursor+73+6]=66;
	}
	else
	{
		spriteTable[cursor+73+6]=64;
	}

	if(oldFrame!=spriteTable[cursor+73+6])
	{
		expandBounds(cursor);
	}
}

public static short createTextPanel(int titleId,int textId,int leftKeyId,int rightKeyId)
{
	// 9-slot header: +7 will hold the measured body height and +8 the line height, both used by
	// updateButtons.
	spriteTable[cursor+4]=-32763;

	SpriteHelper.setRectFromBounds(spriteTable,cursor,8,46,88,104);
	int left=spriteTable[cursor+0];
	int top=spriteTable[cursor+1];
	short height=(short)(spriteTable[cursor+3]-spriteTable[cursor+1]);
	int width=spriteTable[cursor+2]-spriteTable[cursor+0];

	short start=cursor;
	int savedSpriteCount=spriteCount;

	cursor+=4+5;
 	spriteTable[start+6]=cursor;

	SpriteMover.placeSpriteFull(8,-32768,46,false,88,104);

	HudText.setMode(0);

	SpriteLogic.centerVertically(SpriteLogic.initSprite((short)(left+28),(short)top,(short)(width-28-28),HudText.fontHeight*2,0,12,1,titleId));

	SpriteMover.placeSpriteFull(8,-32768,62,false,88,104);

	HudText.setMode(0);

	spriteTable[start+8]=HudText.fontHeight;
	// Body text sits at y 47 with 28 px side insets and is 90 px shorter than the frame. It lands
	// at +47, where updateButtons keeps its scroll offset in field 13.
	SpriteLogic.initSprite((short)(left+28),47,(short)(width-28-28),height-45-45,0,spriteTable[start+8],1,textId);

	SpriteMover.placeSpriteFull(8,-32768,63,false,88,104);


	SpriteMover.placeSpriteFull(8,-32768,64,false,88,104);

	// Measured at the same width and line height as the body box.
	spriteTable[start+7]=(short)HudText.measureScaledText(textId,(short)(width-28-28),spriteTable[start+8]);

	short record=setLeftKey(createRecord(),leftKeyId);

	setRightKey(record,rightKeyId);


	short size=(short)(cursor-start);
	cursor=start;

	spriteTable[cursor+5]=(short)(spriteCount-savedSpriteCount);
	spriteCount=savedSpriteCount;

	return addSprite(size);
}

public static short createFrame(short titleId,short v1,short v2,short v3,short v4,short v5,short v6)
{
	// The values go to updateAverages in reverse order.
	SaveData.updateAverages(v6,v5,v4,v3,v2,v1);

	spriteTable[cursor+4]=-32754;

	SpriteHelper.setRectFromBounds(spriteTable,cursor,8,46,88,104);
	int left=SpriteHelper.rectBuffer[0];
	int top=SpriteHelper.rectBuffer[1];
	int width=SpriteHelper.rectBuffer[2]-SpriteHelper.rectBuffer[0];

	short start=cursor;
	int savedSpriteCount=spriteCount;
	cursor+=4+3;
 	spriteTable[start+6]=cursor;

	// In state 2 the frame keeps only its header with an empty child list.
	if(SpriteList.state!=2)
	{
		SpriteMover.placeSpriteFull(8,-32768,46,false,88,104);

		HudText.setMode(0);

		SpriteLogic.centerVertically(SpriteLogic.initSprite(left+28+7,top,width-28-28-14,HudText.fontHeight*2,0,11,1,titleId));

		SpriteMover.placeSpriteFull(8,-32768,68,false,88,104);

		// Rows are based on the top of sequence 68's sprite at +33, plus 10. Values are drawn at x
		// 118, 16 px apart, with v6 at y+40 on top and v1 at y+120 at the bottom.
		short y=(short)(spriteTable[start+33+1]+10);

		final int yspacing=16;

		// v1
		SpriteLogic.initText(118,(short)(y+40+80),v1,0);

		// v2
		SpriteLogic.initText(118,(short)(y+40+64),v2,0);

		// v3
		SpriteLogic.initText(118,(short)(y+40+48),v3,0);

		// v4
		SpriteLogic.initText(118,(short)(y+40+32),v4,0);

		// v5
		SpriteLogic.initText(118,(short)(y+40+16),v5,0);

		// v6
		SpriteLogic.initText(118,(short)(y+40+0),v6,0);

		SpriteLogic.initSprite(left+28+10,y-2,width-28-28,50,0,12,1,SpriteList.state==0?(96):(73));
		y+=yspacing+2;

		// The character icon uses sequence 48 plus characterIndex.
		SpriteMover.placeSpriteFull(8,-32768,(short)(48+LevelController.characterIndex),false,(short)(left+28-25),(short)(y-5));
		y+=10;

		HudText.setMode(0);

		// Six labels, text ids 80 to 85, each 16 px below the previous one.
		SpriteLogic.centerVertically(SpriteLogic.initSprite(18,y,90,35,0,HudText.fontHeight-6,8,80+0));

		y+=yspacing;

		SpriteLogic.centerVertically(SpriteLogic.initSprite(18,y,90,35,0,HudText.fontHeight-6,8,80+1));

		y+=yspacing;

		SpriteLogic.centerVertically(SpriteLogic.initSprite(18,y,90,35,0,HudText.fontHeight-6,8,80+2));

		y+=yspacing;

		SpriteLogic.centerVertically(SpriteLogic.initSprite(18,y,90,35,0,HudText.fontHeight-6,8,80+3));

		y+=yspacing;

		SpriteLogic.centerVertically(SpriteLogic.initSprite(18,y,90,35,0,HudText.fontHeight-6,8,80+4));

		y+=yspacing;

		SpriteLogic.centerVertically(SpriteLogic.initSprite(18,y,90,35,0,HudText.fontHeight-6,8,80+5));

		short record=setLeftKey(createRecord(),78);

		setRightKey(record,79);

	}

	short size=(short)(cursor-start);
	cursor=start;

	spriteTable[cursor+5]=(short)(spriteCount-savedSpriteCount);
	spriteCount=savedSpriteCount;

	return addSprite(size);
}

public static void handleInput()
{
	// In state 2, bit 32768 is raised in activeFlags instead of updating children.
	if(SpriteList.state!=2)
	{
		updateChildren();
	}
	else
	{
		Flags.activeFlags|=32768;
	}
}

public static void updateChildren()
{
	// updateSprites walks cursor/spriteCount, so they are pointed at this group's children and
	// then restored for the outer loop. The header is marked for redraw afterwards.
	short savedCursor=cursor;
	int savedSpriteCount=spriteCount;

// context swap
 	spriteCount=spriteTable[cursor+5];
	cursor=spriteTable[cursor+6];

// actual iteration over context children
	updateSprites();

// context restore
	spriteCount=savedSpriteCount;
	cursor=savedCursor;
	spriteTable[cursor+4]|=0x4000;
}

public static void markForRedraw(short handle)
{
	// Marks the group and every child, and recurses into records (type 7). It steps through
	// children by the same size table as findInRange and, unlike it, also marks hidden entries.
	int count=spriteTable[handle+5];
	short child=spriteTable[handle+6];

	int idx;

	int type;

	spriteTable[handle+4]|=0x4000;

    for(idx=0;idx<count;idx++)
    {
		if(((type=spriteTable[child+4])&0x1FFF)==7)
		{
			markForRedraw(child);
		}
		else
		{
			spriteTable[child+4]|=0x4000;
		}

		child+=spriteTable[type&8191]&0xFFFF;
    }
}

public static void drawChildren()
{
	// Same swap as updateChildren, but the children go through drawClipped and no redraw bit is
	// set.
	short savedCursor=cursor;
	int savedSpriteCount=spriteCount;

// context swap
	spriteCount=spriteTable[cursor+5];
	cursor=spriteTable[cursor+6];

// actual iteration over context children
	drawClipped();

// context restore
	spriteCount=savedSpriteCount;
	cursor=savedCursor;
}
 
public static short createMenu(short titleId,short band5,short band4,short band3,short band2,short band1,short band0)
{
	// 21-slot header: phase +7 starts at 0, band sizes run from +8 (band0) to +13 (band5), and the
	// skip flag +14 starts at 0. setValues fills +16/+17, +19 gets the rank and +20 is set to -1
	// in phase 5.
	spriteTable[cursor+4]=-32753;

	SpriteHelper.setRectFromBounds(spriteTable,cursor,8,46,88,104);
	spriteTable[cursor+7]=0;
	spriteTable[cursor+13]=band5;
	spriteTable[cursor+12]=band4;
	spriteTable[cursor+11]=band3;
	spriteTable[cursor+10]=band2;
	spriteTable[cursor+9]=band1;
	spriteTable[cursor+8]=band0;
	spriteTable[cursor+14]=0;

	short start=cursor;
	int savedSpriteCount=spriteCount;
	cursor+=4+17;
 	spriteTable[start+6]=cursor;

	// updateMode reaches these children by fixed offsets (gauge +71, labels from +82 every 14
	// slots, footer +166, value text +180, record +305). Adding, removing or resizing any child
	// here shifts all of them.
	if(SpriteList.state!=2)
	{
		SpriteMover.placeSpriteFull(8,-32768,46,false,88,104);

		SpriteMover.placeSpriteFull(8,-32768,68,false,88,104);

		SpriteData.sequenceBounds(8,68,88,104,SpriteHelper.bufferB);
		int left=SpriteHelper.bufferB[0];
		int top=SpriteHelper.bufferB[1];
		int width=SpriteHelper.bufferB[2]-SpriteHelper.bufferB[0];
		int height=SpriteHelper.bufferB[3]-top;

		HudText.setMode(0);
		SpriteLogic.centerVertically(SpriteLogic.initSprite(left+30,top-24,width-60,HudText.fontHeight*2,0,12,1,titleId));
		top+=20;

		SpriteMover.placeSpriteFull(8,-32768,37,false,111,top);

		SpriteData.sequenceBounds(8,37,111,top,SpriteHelper.rectBuffer);
		int buttonX=SpriteHelper.rectBuffer[0];
		int rowY=SpriteHelper.rectBuffer[1]+18;

		// The gauge spans 6000 units, 1000 per band, and starts at 0 with updates disabled.
		SpriteList.disableUpdates(GaugeSprite.setGaugeValue(GaugeSprite.createGauge(110,top+13,98,6000),(short)0));

		HudText.setMode(0);

		for(int j=0;j<6;j++)
		{
			SpriteLogic.centerVertically(SpriteLogic.initSprite(buttonX-90+5,rowY-20,90,40,0,9,8,80+j));
			rowY+=16;
		}

		SpriteLogic.alignBottom(SpriteLogic.initSprite(0,158,176,20,0,16,1,86));

		SpriteLogic.initText(buttonX+20,top,0,0);

		// Result-stage children are created hidden; phase 6 shows them.
		SpriteList.hideSprite(SpriteMover.placeSprite(8,-32768,60,left+13,top-8));

		SpriteList.hideSprite(SpriteLogic.initSprite(left+28,top-8,width-40,60,0,12,1,98));

		HudText.setMode(0);

		SpriteList.hideSprite(SpriteLogic.createSprite(left+10,84,width-20,40,0,14,1,-32768));

		short textSprite=SpriteList.hideSprite(SpriteLogic.initSprite(left+20,114,width-40,top+height-114,0,12,1,88));

		SpriteLogic.initNumber(((spriteTable[textSprite+0]+spriteTable[textSprite+2])>>1)-5,spriteTable[textSprite+3],0);

		HudText.setMode(0);

		SpriteList.hideSprite(SpriteLogic.initSprite(0,0,15+15,HudText.fontHeight,0,12,4,-32768));

		SpriteList.hideSprite(SpriteLogic.initSprite(left+20,114,width-40,top+height-114,0,10,1,99+(SaveData.readUnsignedByte(SpriteList.mode,179)-1)));

		final int buttonMargin=5;

		final int h=30;

		final int w=HudText.measureTextId(136);

		SpriteList.hideSprite(SpriteLogic.initSprite(88-(w>>1)-buttonMargin,160,w,h,0,16,4,136));

		SpriteList.hideSprite(SpriteLogic.initNumber(88+(w>>1),160,0));

		short record=setLeftKey(createRecord(),76);
		setRightKey(record,-32768);
		markForRedraw(record);

		// save item handle for later use...
		savedHandle=SpriteList.hideSprite(createWith(106,0,77,76));

		CursorSelect.createGroupSprite(1234);
	}

	short size=(short)(cursor-start);
	cursor=start;

	spriteTable[cursor+5]=(short)(spriteCount-savedSpriteCount);
	spriteCount=savedSpriteCount;

	return addSprite(size);
}
 
public static void setValues(int hud,int initial,int limit)
{
	// Stores start and end in units of 100, each capped at the sum of the bands. For example,
	// bands of 10 give a sum of 60, so start 4500 and limit 3000 store 45 and 60 instead of 75.
	spriteTable[hud+16]=(short)((initial)/100);
	spriteTable[hud+17]=(short)((initial+limit)/100);

	short sum=0;
	for(int j=0;j<6;j++)
	{
		sum+=spriteTable[hud+8+j];
	}

	if(spriteTable[hud+16]>sum)
	{
		spriteTable[hud+16]=sum;
	}

	if(spriteTable[hud+17]>sum)
	{
		spriteTable[hud+17]=sum;
	}

}
 
public static void updateMode()
{
	short phase;

    if(SpriteList.state!=2)
    {
		updateChildren();
    }
    else
    {
		Flags.activeFlags|=32768;
		CardGameScreen.seeded=false;
		return;
    }

	phase=spriteTable[cursor+7];

	short valueText;
	short gauge;

	valueText=(short)(cursor+180);

	gauge=(short)(cursor+71);

	// Phase 1 stops at the start value from +16; phase 2 replaces it with the end value.
	int stopValue=spriteTable[cursor+0+12+4];

	switch(phase)
	{
		case 0:
		{
			// Band units become gauge units: each full band adds 1000 and the remainder is scaled
			// by its band size. With bands of 10, 25 becomes 2500. Because the test is strict, 10
			// gives 1000 from band0.
			int gaugeValue=0;
			int band=0;

			spriteTable[cursor+7]=1;

			enableUpdates(gauge);

			EffectPool.resetSlots();

			EffectPool.clearPool();

			int initialValue=stopValue;

			int bandSize;

			while(initialValue>(bandSize=spriteTable[cursor+8+band]))
			{
				gaugeValue+=1000;
				initialValue-=bandSize;

				band++;
			}

			spriteTable[gauge+8]=(short)(gaugeValue+(initialValue*1000)/(spriteTable[cursor+8+band]));

			int finalValue=spriteTable[cursor+17];

			band=0;
			gaugeValue=0;

			while(finalValue>(bandSize=spriteTable[cursor+8+band]))
			{
				gaugeValue+=1000;
				finalValue-=bandSize;

				band++;
			}

			spriteTable[gauge+9]=(short)(gaugeValue+(finalValue*1000)/(spriteTable[cursor+8+band]));

			break;
		}

		// Phase 2 falls into phase 1 with the end value as the stop.
		case 2:
			stopValue=spriteTable[cursor+17];
		case 1:
		{
			int gaugeTop=spriteTable[gauge+1];

			int bonus=spriteTable[gauge+3]-gaugeTop;

			int gaugeValue=spriteTable[gauge+7];

			HudText.setMode(spriteTable[valueText+5]);

			int progress;

			// The label's y follows the gauge value on the 6000-unit scale, centred on the font
			// and clamped 12 px inside the sprite at +59 (field 1 top, field 3 bottom).
			int position=Math.max(Math.min(progress=gaugeTop+(gaugeValue*bonus)/((60)*100)-(HudText.fontHeight>>1),spriteTable[cursor+59+3]-12-HudText.fontHeight),spriteTable[cursor+59+1]+12);

			bonus=0;
			int band=0;

			// Converts gauge units back to band units; with bands of 10, 2500 gives
			// 10+10+500*10/1000 = 25.
			while(gaugeValue>(1000))
			{
				bonus+=spriteTable[cursor+8+band];
				band++;
				gaugeValue-=1000;
			}

			bonus+=((gaugeValue*spriteTable[cursor+8+band])/(1000));

			// Once the gauge header loses bit 0x8000, the results start at phase 4 and the label
			// shows the stop value.
			if((spriteTable[gauge+4]&0x8000)==0)
			{
				spriteTable[cursor+7]=4;
				bonus=stopValue;
			}
			else if((bonus>=stopValue))
			{
				// In phase 1, reaching the start value pauses only when the end differs from the
				// start. It sets gauge field 10 to 1 and gives phase 3 a 1024 countdown.
				if((phase==1))
				{
					if(spriteTable[cursor+17]!=spriteTable[cursor+16])
					{
						// begin countdown state
						spriteTable[cursor+7]=3;

						spriteTable[cursor+71+10]=(1);

						disableUpdates(gauge);

						phaseTimer=1024;
					}
				}
			}

			expandBounds(valueText);

			SpriteLogic.updateText(valueText,(short)bonus,spriteTable[valueText+0],(short)position);

			return;
		}

		case 3:
			// When the pause expires, gauge field 10 becomes 2, the gauge resumes, the footer
			// switches to text 87 and phase 2 runs to the end value.
			phaseTimer-=GameMain.frameDelta;

			if(phaseTimer<0)
			{
				spriteTable[cursor+71+10]=(2);

				enableUpdates(gauge);
				SpriteLogic.setText((short)(cursor+166),87);

				spriteTable[cursor+7]=2;
			}
		return;

		case 4:
		{
			spriteTable[cursor+7]=5;

			int grade;

			// Grade is the number of whole gauge thousands, capped at 5. Grades below 3 play sound
			// 12, the others sound 4, followed by a 1500 wait.
			if((grade=spriteTable[gauge+7]/1000)>(5))
			{
				grade=5;
			}

			if(grade<3)
			{
				GameMain.soundPlayer.play(12,false);
			}
			else
			{
				GameMain.soundPlayer.play(4,false);
			}

			phaseTimer=1500;
			return;
		}

		case 5:
			phaseTimer-=GameMain.frameDelta;

			if(phaseTimer<0)
			{
				int grade;

				if((grade=spriteTable[gauge+7]/1000)>(5))
				{
					grade=5;
				}

				// Read before recordGame so flagChanged can detect a change made by the save.
				int previousValue=SaveData.readUnsignedByte(SpriteList.mode,179);

				SaveData.recordGame(spriteTable[cursor+17],grade);

				// The rank is computed with this level's points and time added only for the call,
				// then removed; tryAdvance commits them later.
				if(SpriteList.state==1)
				{
					LevelController.levelScore+=LevelController.gradePoints;
					LevelController.levelProgress+=LevelController.timerLimit;
					spriteTable[cursor+19]=(short)LevelController.computeRank();
					LevelController.levelScore-=LevelController.gradePoints;
					LevelController.levelProgress-=LevelController.timerLimit;
				}

				DungeonLogic.flagChanged=previousValue!=SaveData.readUnsignedByte(SpriteList.mode,179);

				hideSprite(cursor+59);

				hideSprite(cursor+(59+12));

				for(int idx=0,ofs=cursor+82;idx<6;idx++,ofs+=14)
				{
					SpriteList.hideSprite(ofs);
				}

				SpriteList.hideSprite(valueText);

				SpriteList.hideSprite(cursor+166);

				spriteTable[cursor+7]=6;
				spriteTable[cursor+20]=(-1);
			}
			return;

		case 6:
		{
			int idx;

			if((idx=spriteTable[gauge+7]/1000)>(5))
			{
				idx=5;
			}

			// The grade picks the frame of +213. Grades above 2 also switch +187 to frame 61 and
			// +199 to text 97.
			SpriteList.showSprite(cursor+213);

			SpriteList.setupSpriteFrame(cursor+213,idx,1000);

			if(idx>2)
			{
				SpriteMover.moveSprite((short)(cursor+187),8,-32768,61,false);
			}

			SpriteList.showSprite(cursor+187);

			if(idx>2)
			{
				SpriteLogic.setText(cursor+199,97);
			}

			SpriteList.showSprite(cursor+199);

			int ref;

			if(SpriteList.state==1)
			{
				SpriteList.showSprite((short)(cursor+229));

				short rank=spriteTable[cursor+19];

				int numberIdx=SpriteLogic.setAlignedText((short)(cursor+243),rank,1);

				short suffixSprite=(short)(cursor+253);

				// The ordinal suffix is placed 2 px right of the rank number's right edge (field
				// 2), at the number's y.
				spriteTable[suffixSprite+6]=(short)(spriteTable[numberIdx+2]+2);

				spriteTable[suffixSprite+7]=spriteTable[numberIdx+1];

				ref=SpriteLogic.setText(suffixSprite,(short)MainMenu.ordinalSuffix(rank));

				SpriteList.showSprite(ref);

			}
			else if(SpriteList.state==0)
			{
				if(DungeonLogic.flagChanged)
				{
					ref=cursor+267;
					SpriteList.showSprite(ref);
				}
			}

			// Both burst coordinates are read from the same slot, cursor+250.
			EffectPool.spawnBurst(0,1234,spriteTable[cursor+243+7],spriteTable[cursor+243+7],20,(1000));

			SpriteList.hideSprite((short)(cursor+166));

			setLeftKey((short)(cursor+305),78);

			if((SpriteList.state==1))
			{
				// A retry is offered only when retriesLeft is not -1, and it is shown as
				// retriesLeft+1.
				if(LevelController.retriesLeft!=-1)
				{
					setRightKey((short)(cursor+305),81);

					SpriteList.showSprite(cursor+281);
					SpriteList.showSprite(cursor+295);

					SpriteLogic.setAlignedText(cursor+295,(LevelController.retriesLeft+1),4);
				}
			}

			spriteTable[cursor+7]=(8);

			return;
		}

		case 7:
		{
			// Phase 7, set by tryAdvance's skip, jumps the gauge to the end value and sets +14 so
			// the skip cannot happen again.
			spriteTable[gauge+7]=spriteTable[gauge+9];

			SpriteList.disableUpdates(cursor+71);

			spriteTable[cursor+7]=2;

			spriteTable[cursor+14]=1;
		}

		return;

		case (8):
		// Phase 8 waits for tryAdvance or checkCollision.
		return;
	}
}
 
public static int tryAdvance(short header)
{
	if(SpriteList.state!=2)
	{
		// Outside state 2, the first press before phase 4 skips the gauge animation once through
		// phase 7 and returns 0.
		if(spriteTable[header+7]<4 && spriteTable[header+14]==0)
		{
			spriteTable[header+7]=7;
			return 0;
		}
	}

	// Presses before the results appear (phase below 6) are ignored.
	if((SpriteList.state!=2) && spriteTable[header+7]<6)
	{
		return 0;
	}
	else
	{
		if(SpriteList.state==1 || SpriteList.state==3)
		{
			// In the phase 9 overlay the press hides the hud and the overlay and returns 2,
			// leaving the level state untouched.
			if(spriteTable[header+7]==9)
			{
				SpriteList.hideSprite(SpriteList.hudId);
				SpriteList.hideSprite(savedHandle);
				return 2;
			}
			else
			{
				// Otherwise the result is committed: state 1 moves to the next level with 2
				// retries, state 3 moves to the next bonus, and the points and time limit are
				// added for real and saved. State 0 and state 2 reach the final return 1.
				if(SpriteList.state==1)
				{
					LevelController.currentLevel++;
					LevelController.retriesLeft=2;
				}
				else
				{
					LevelController.bonusIndex++;
				}


				LevelController.levelScore+=LevelController.gradePoints;
				LevelController.levelProgress+=LevelController.timerLimit;

				LevelController.levelStarted=false;
				SaveData.saveGlobals();
			}

			CardGameScreen.seeded=false;

			return 1;
		}
	}

	CardGameScreen.seeded=false;

	return 1;
}

public static boolean checkCollision(short header)
{
	// Does nothing outside state 1. In phase 8 with retries left it opens the overlay as phase 9
	// and keeps the old phase; phase 9 closes it again. Every path returns false.
	if(SpriteList.state==1)
	{
		if(spriteTable[header+7]==9)
		{
			SpriteList.hideSprite(savedHandle);

			spriteTable[header+7]=DungeonLogic.savedState;

		}
		else
		{
			if(spriteTable[header+7]==8)
			{
				if(LevelController.retriesLeft!=-1)
				{
					SpriteList.showSprite(savedHandle);

					markForRedraw(savedHandle);

					DungeonLogic.savedState=spriteTable[header+7];
					spriteTable[header+7]=9;
				}
				return false;
			}
		}
	}

	return false;
}

public static short createHelp()
{
	spriteTable[cursor+4]=-32762;

	// Taller help text moves the box up. For example, textHeight 83 gives h 63, so the background
	// is placed at y 145.
	int textHeight=HudText.measureScaledText(94,162,12)+3;

	final int h=textHeight-20;

	SpriteHelper.setRectFromBounds(spriteTable,cursor,8,47,88,208-h);

	short x=SpriteHelper.rectBuffer[0];
	short y=SpriteHelper.rectBuffer[1];

	SpriteData.sequenceBounds(8,48,x,9+y,SpriteHelper.bufferB);

	// The header rect is grown to also cover sequence 48's sprite, placed 9 px below the top.
	SpriteHelper.unionStoredRect(cursor,SpriteHelper.bufferB);

	short start=cursor;
	int savedSpriteCount=spriteCount;
	cursor+=4+3;
 	spriteTable[start+6]=cursor;

	SpriteMover.placeSpriteFull(8,-32768,47,false,88,208-h);

	SpriteMover.placeSpriteFull(8,-32768,48,false,x,9+y);

	SpriteLogic.initSprite(7,9+y,162,textHeight,0,12,4,94);

	byte size=(byte)(cursor-start);
	cursor=start;

	spriteTable[cursor+5]=(short)(spriteCount-savedSpriteCount);
	spriteCount=savedSpriteCount;

	return addSprite(size);
}
 

public static void drawTwo(short handle,int textId,int iconId)
{
	// Writes the same offsets as a record's keys: text into +31 and a new frame for +19.
	SpriteLogic.setText((short)(handle+31),textId);

	SpriteMover.moveSprite((short)(handle+12+7),8,-32768,iconId,false);
}

public static short createSlot(short type,short textId,int textMode)
{
	spriteTable[cursor+4]=(short)(type|0x8000);

	// The rect comes from sequence 47 at (88,208), while the background drawn below is sequence 46
	// at (88,168). The text box is inset 10 px on each side.
	SpriteHelper.setRectFromBounds(spriteTable,cursor,8,47,88,208);
	short x=spriteTable[cursor+0];
	short y=spriteTable[cursor+1];
	int w=SpriteHelper.rectBuffer[2]-spriteTable[cursor+0];

	short start=cursor;
	int savedSpriteCount=spriteCount;
	cursor+=4+3;
 	spriteTable[start+6]=cursor;

	SpriteMover.placeSpriteFull(8,-32768,46,false,88,168);

	HudText.setMode(textMode);

	SpriteLogic.centerVertically(SpriteLogic.initSprite((short)(x+10),8+y,(short)(w-20),40,textMode,12,1,textId));

	byte size=(byte)(cursor-start);
	cursor=start;

	spriteTable[cursor+5]=(short)(spriteCount-savedSpriteCount);
	spriteCount=savedSpriteCount;

	return addSprite(size);
}
 
public static void layoutItem(int itemId,int textId,int textMode,int placement)
{
	short pos=0;

	HudText.setMode(textMode);

	int textHeight;
	textHeight=HudText.measureScaledText(textId,166,12);

	// Placement 0 puts the background child (+7) at y textHeight-94 with the text top at 0.
	// Placement 1 puts it at 278-textHeight with the text top at 208-textHeight-31; for example,
	// 60 gives 218 and 117. Any other value changes only the text bounds.
	if(placement==0)
	{
		pos=(short)(0);

		SpriteMover.setPosition(itemId+7,88,textHeight+(-94));

		SpriteHelper.setRectFromBounds(spriteTable,itemId,8,46,88,(-94)+textHeight);

	}
	else if(placement==1)
	{
		pos=(short)(208-textHeight-24-7);

		SpriteMover.setPosition(itemId+7,88,(278)-textHeight);

		SpriteHelper.setRectFromBounds(spriteTable,itemId,8,46,88,(278)-textHeight);
	}

	// The text child at +19 spans from the item's left+5 over a width of 166, and is 5 px taller
	// than the measured text.
	SpriteLogic.centerVertically(SpriteLogic.setBounds(itemId+12+7,textId,spriteTable[itemId+0]+5,pos,166,textHeight+5));
}

 }
