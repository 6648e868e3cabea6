package unnamed;

public class DungeonLogic extends SpriteList {

public static int tickTotal;

public static short savedHandle;

public static short savedState;

public static boolean flagChanged;

public static void addTicks(int ticks)
{
	tickTotal += ticks;
}

// searches the entries and their nested groups, returns the last visible type 7 entry
public static int findInRange(short start,int count)
{
	int iterator;
	short cursor=start;
	int spriteCount=count;

	int result=-32768;

	for(iterator=0;iterator<spriteCount;iterator++)
	{
		short type_ref;

		if(((type_ref=spriteTable[cursor+4])&0x2000)!=0)
		{

			cursor+=spriteTable[type_ref&0x1FFF]&0xFFFF;

			continue;
		}

		switch(type_ref&0x1FFF)
		{
			case 7:
			{
				result=cursor;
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
				int r=findInRange(spriteTable[cursor+6],spriteTable[cursor+5]);
				if(r!=-32768)
				{
					result=r;
				}
				break;
			}
		}

		cursor+=spriteTable[type_ref&0x1FFF]&0xFFFF;
	}

	return result;
}

public static int findFirstValue()
{
	int idx=findInRange(cursor,spriteCount);
	
	if(idx==-32768)
	{
		return -32768;
	}

	return spriteTable[idx+19+6];
}

public static short createRecord()
{
	spriteTable[cursor+4]=-32761;

	SpriteHelper.setRectFromBounds(spriteTable,cursor,8,20,88,208);

	short start=cursor;
	int spriteCount_saved=spriteCount;
	
	cursor+=4+3;
 	spriteTable[start+6]=cursor;

	SpriteMover.placeSpriteFull(8,-32768,20,false,88,208);
	
	int sh1=SpriteHelper.rectBuffer[1]+17;
	int sh0=SpriteHelper.rectBuffer[0]+17;
	
	SpriteMover.placeSprite(8,-32768,79,SpriteHelper.rectBuffer[2]-sh0,sh1);

	SpriteMover.placeSprite(8,-32768,-32768,sh0,sh1);

	byte size=(byte)(cursor-start);
	cursor=start;
	
	spriteTable[cursor+5]=(short)(spriteCount-spriteCount_saved);
	spriteCount=spriteCount_saved;

	return addSprite((short)size);
}

public static short drawAt(short absolute_countdown_sprite,int v)
{
	expandBounds(absolute_countdown_sprite+12+7);
	SpriteMover.moveSprite((short)(absolute_countdown_sprite+12+7),8,-32768,v,false);
	
	return absolute_countdown_sprite;
}

public static short drawAtOffset(short total_countdown_sprite,int v)
{
	expandBounds(total_countdown_sprite+31);
	SpriteMover.moveSprite((short)(total_countdown_sprite+31),8,-32768,v,false);

	return total_countdown_sprite;
}


public static short buildPanel(int countdown_id,int alert_id,int alert_ofs,int initial_value,int bonus_value,int threshold)
{
	spriteTable[cursor+4]=-32767;

	spriteTable[cursor+7]=(short)countdown_id;
	spriteTable[cursor+8]=(short)alert_id;
	spriteTable[cursor+9]=(short)alert_ofs;
	spriteTable[cursor+10]=(short)initial_value;
	spriteTable[cursor+11]=(short)bonus_value;
	spriteTable[cursor+12]=(short)threshold;
	spriteTable[cursor+13]=0;

	SpriteHelper.setRectFields(spriteTable,cursor,0,0,100,20);

	short start=cursor;
	int spriteCount_saved=spriteCount;
	cursor+=4+10;
	spriteTable[start+6]=cursor;

	SpriteMover.placeSpriteFull(8,-32768,99,false,-19,-7);

	SpriteLogic.initText(2,0,coinsCollected/100,0);

	SpriteLogic.initIcon(43,0);
	
	SpriteLogic.initMenuItem(12,0,0);
	
	SpriteList.clearTrigger(SpriteMover.placeSpriteFull(8,7,0,false,98,7));
	SpriteLogic.alignText(SpriteLogic.initIcon(HudText.charAtIndex(79),0),98,-1,1);

	SpriteList.clearTrigger(SpriteMover.placeSpriteFull(8,7,0,false,88,7));
	SpriteLogic.alignText(SpriteLogic.initIcon(HudText.charAtIndex(78),0),88,-1,1);

	SpriteList.clearTrigger(SpriteMover.placeSpriteFull(8,7,0,false,78,7));
	SpriteLogic.alignText(SpriteLogic.initIcon(HudText.charAtIndex(77),0),78,-1,1);

	SpriteList.clearTrigger(SpriteMover.placeSpriteFull(8,7,0,false,68,7));
	SpriteLogic.alignText(SpriteLogic.initIcon(HudText.charAtIndex(76),0),68,-1,1);

	SpriteList.clearTrigger(SpriteMover.placeSpriteFull(8,7,0,false,58,7));
	SpriteLogic.alignText(SpriteLogic.initIcon(HudText.charAtIndex(75),0),58,-1,1);

	SpriteList.clearTrigger(SpriteMover.placeSpriteFull(8,7,0,false,48,7));
	SpriteLogic.alignText(SpriteLogic.initIcon(HudText.charAtIndex(74),0),48,-1,1);

	short size=(short)(cursor-start);
	cursor=start;

	spriteTable[cursor+5]=(short)(spriteCount-spriteCount_saved);
	spriteCount=spriteCount_saved;

	return addSprite(size);
}

public static void clearPending(int sprite)
{
	if((spriteTable[sprite+4]&0x2000)!=0)
	{
		return;
	}

	int sprite_text=sprite+0+12+12+2;

	short state;
	if(((state=spriteTable[sprite+13])&0x0040)==0)
	{
		return;
	}

	if((state&0x0020)!=0)
	{
		SpriteList.requestRedraw(sprite_text);

		SpriteList.deactivateSprite(sprite+40);
		SpriteList.deactivateSprite(sprite+33);
	}

	spriteTable[sprite+13]=0;
}

public static void advanceTime(int trigger,int v)
{
	if((spriteTable[trigger+4]&0x2000)!=0)
	{
		return;
	}

	int sprite_text=trigger+0+12+12+2;

	short state;
	if(((state=spriteTable[trigger+13])&0x0020)==0)
	{
		deactivateSprite(sprite_text);
	}

	livesLeft+=v;
	coinsCollected+=v;
	stage+=v;

	int amount=v/1000;

	SpriteLogic.setAlignedText(trigger+40,amount,4);
	SpriteLogic.alignText(trigger+33,2,0,8);

	SpriteLogic.updateText(sprite_text,coinsCollected/100,2,0);

	spriteTable[trigger+14+4]|=0x4000;

	spriteTable[trigger+13]=0x0020;

	checkLimits(trigger);
}

public static void adjustWithinLimit(int sprite,int v)
{
	if((spriteTable[sprite+4]&0x2000)!=0)
	{
		return;
	}

	int limit=spriteTable[sprite+12];
	int s3=spriteTable[sprite+13];

	limit*=100;

	int sprite_text=sprite+0+12+12+2;

	if(v==-1)
	{
		if(limit>progressValue)
		{
			int amount=(limit-progressValue);

			int idx=SpriteLogic.setAlignedText(sprite+40,((amount)+500)/1000,1);
			SpriteLogic.alignText(sprite+33,spriteTable[idx+0],spriteTable[idx+1],8);

			livesLeft+=limit-progressValue;

			coinsCollected+=limit-progressValue;

			stage+=limit-progressValue;

			deactivateSprite(sprite_text);

			s3|=32;
		}
	}
	else
	{
		if(v!=0)
		{
			livesLeft+=v;
			coinsCollected+=v;
			stage+=v;
		}
	}

	SpriteLogic.updateText(sprite_text,coinsCollected/100,2,0);

	spriteTable[sprite+14+4]|=0x4000;

	if(v==0 || v==-1)
	{
		spriteTable[sprite+13]=(short)(s3|0x0040);
	}

	checkLimits(sprite);
}

public static void updateState()
{
	int instance_state=spriteTable[cursor+13];

	int value=spriteTable[cursor+12]*100;
	int limit=spriteTable[cursor+11]*100;

	int sprite_text=cursor+0+12+12+2;

	int instance_state_frame=instance_state&15;
	instance_state_frame=((instance_state_frame+1)&15);

	if((instance_state&32)!=0)
	{
		instance_state&=(~15);
		instance_state|=instance_state_frame;

		if((instance_state&4)!=0)
		{
			SpriteList.deactivateSprite(cursor+33);
			SpriteList.deactivateSprite(cursor+40);

			spriteTable[cursor+14+4]|=0x4000;
		}
		else
		{
			SpriteList.requestRedraw(cursor+33);
			SpriteList.requestRedraw(cursor+40);
		}

		if(instance_state_frame==15)
		{
			instance_state&=~32;

			SpriteList.requestRedraw(sprite_text);
		}

		if((instance_state&0x0040)==0)
		{
			int amount=GameMain.frameDelta;

			if(amount>1000)
			{
				amount=0;
			}

			amount=Math.min(amount,value-progressValue);

			progressValue+=amount;
			coinsCollected+=amount;
			timeLeft+=amount;
		}
	}
	else
	{
		if((instance_state&0x0040)==0)
		{
			boolean resetting=(instance_state&16)!=0;
			int amount=0;

			if(!(resetting))
			{
				amount=GameMain.frameDelta;

				if(amount>1000)
				{
					amount=0;
				}

				amount=Math.min(amount,value-progressValue);

				progressValue+=amount;
				coinsCollected+=amount;
				timeLeft+=amount;

				// hit limit
				if(progressValue==value)
				{
					instance_state=(instance_state&(~15))|0x0010;

					GameMain.gameView.play(10,false);

					instance_state_frame=0;
				}

				SpriteLogic.updateText(sprite_text,coinsCollected/100,2,0);

				spriteTable[cursor+14+4]|=0x4000;
			}

			if(progressValue>limit)
			{
				if(progressValue-amount<limit)
				{
					GameMain.gameView.play(9,false);
				}

				instance_state=(instance_state&(~15))|instance_state_frame;

				if((instance_state&2)==0)
				{
					SpriteList.requestRedraw(sprite_text);
				}
				else
				{
					SpriteList.deactivateSprite(sprite_text);
					spriteTable[cursor+14+4]|=0x4000;
				}

				if((resetting) && instance_state_frame==15)
				{
					instance_state&=~0x0010;

					SpriteList.requestRedraw(sprite_text);

					SpriteList.activateSprite(cursor);
				}
			}
		}
	}

	if((instance_state&0x0040)==0)
	{
		checkLimits(cursor);
	}
	
	spriteTable[cursor+13]=(short)instance_state;

	restoreFrame();
}


public static void checkLimits(int sprite)
{
	int value=progressValue+stage;

	int current_slot=0;

	int trigger_handle=sprite+50;

	while(current_slot<6)
	{
		if(spriteTable[sprite+7+current_slot]*100<value)
		{
			SpriteList.setTrigger((short)trigger_handle);

			SpriteList.deactivateSprite(trigger_handle+6+6);
		}
		current_slot++;
		trigger_handle+=12+7;
	}
}

public static short createDefault()
{
	return createItem((short)4,(short)-32768,0,-32768,-32768);
}

public static short createWith(int sprite_expanded,int v,int sprite_histogram,int sprite_levels)
{
	return createItem((short)9,(short)sprite_expanded,v,(short)sprite_histogram,(short)sprite_levels);
}

public static short createItem(short state,short sprite_expanded,int value_item,int sprite_histogram,int sprite_levels)
{
	int ofs=0;

	if(state==0x0003 || state==0x0009)
	{
		ofs=0x0010;
	}

	spriteTable[cursor+4]=(short)(state|0x8000);

	SpriteHelper.setRectFromBounds(spriteTable,cursor,8,ofs,88,104);
	short x=spriteTable[cursor+0];
	short y=spriteTable[cursor+1];
	short w=spriteTable[cursor+2];
	short h=spriteTable[cursor+3];

	short start=cursor;
	int spriteCount_saved=spriteCount;

	cursor+=4+3;
 	spriteTable[start+6]=cursor;

	SpriteMover.placeSpriteFull(8,-32768,ofs,false,88,104);


	short cursor_min;
	short cursor_max;

	cursor_min=SpriteMover.placeSpriteFull(8,2,0,false,(short)(x+2),(short)(h-32));
	cursor_max=SpriteMover.placeSpriteFull(8,1,0,false,(short)(w-2),(short)(y+27));

	if(state==3)
	{
		SpriteList.activateSprite(cursor_min);
		SpriteList.activateSprite(cursor_max);
	}

	if(state==4)
	{
		HudText.setMode(value_item);

		SpriteLogic.initMenuItem((int)(short)(x+w>>1),(int)(short)(y+h-HudText.cachedWidth>>1),value_item);

	}
	else if(state==2)
	{
		SpriteLogic.alignVertical(SpriteLogic.initSprite((short)(x+15),(short)(y+10),(short)(w-x-30),(short)(h-y-20),value_item,12,1,sprite_expanded));
	}
	else
	{
		HudText.setMode(value_item);

		short sprite_bitmap=(short)SpriteLogic.initSprite((short)(x+15),(short)(y+10),(short)(w-x-30),(short)(h-y-20),value_item,12,1,sprite_expanded);

		SpriteLogic.alignVertical(sprite_bitmap);
	}

	short record=drawAtOffset(createRecord(),(short)sprite_histogram);

	drawAt(record,(short)sprite_levels);

	SpriteHelper.unionStoredWith(start,record);

	byte size=(byte)(cursor-start);
	cursor=start;

	spriteTable[cursor+5]=(short)(spriteCount-spriteCount_saved);
	spriteCount=spriteCount_saved;

	return addSprite((short)size);
}

public static void updateTimer()
{
	short cursorButton=(short)(cursor+43);

	short timeLeft_seconds=(short)((flags+999)/1000);

	if(spriteTable[cursorButton+6]!=timeLeft_seconds)
	{
		if((spriteTable[cursorButton+4]&0x2000)==0)
		{
			expandBounds(cursorButton);
		}

		SpriteLogic.setAlignedText(cursorButton,timeLeft_seconds,1);
	}

	restoreFrame();
}

public static void updateButtons()
{
	restoreFrame();

	int thinkMask=0x0004|0x0400;

	if(Flags.hasActiveFlag(thinkMask))
	{
		if(spriteTable[cursor+47+13]!=0)
		{
			spriteTable[cursor+47+13]-=8*spriteTable[cursor+8];
			expandBounds(cursor);
		}

		Flags.activeFlags=0;
	}

	thinkMask=0x0100|0x1000;
	if(Flags.hasActiveFlag(thinkMask))
	{
		if(spriteTable[cursor+7]-spriteTable[cursor+47+13]>spriteTable[cursor+47+9])
		{
			spriteTable[cursor+47+13]+=8*spriteTable[cursor+8];
			expandBounds(cursor);
		}

		Flags.activeFlags=0;
	}

	short frameButton=spriteTable[cursor+61+6];
	if(spriteTable[cursor+47+13]!=0)
	{
		spriteTable[cursor+61+6]=65;
	}
	else
	{
		spriteTable[cursor+61+6]=63;
	}

	if(frameButton!=spriteTable[cursor+61+6])
	{
		expandBounds(cursor);
	}

	frameButton=spriteTable[cursor+73+6];
	if(spriteTable[cursor+7]-spriteTable[cursor+47+13]>spriteTable[cursor+47+9])
	{
		spriteTable[cursor+73+6]=66;
	}
	else
	{
		spriteTable[cursor+73+6]=64;
	}

	if(frameButton!=spriteTable[cursor+73+6])
	{
		expandBounds(cursor);
	}
}

public static short createTextPanel(int titleId,int textId,int leftKeyId,int rightKeyId)
{
	spriteTable[cursor+4]=-32763;

	SpriteHelper.setRectFromBounds(spriteTable,cursor,8,46,88,104);
	int xrect=spriteTable[cursor+0];
	int yrect=spriteTable[cursor+1];
	short hrect=(short)(spriteTable[cursor+3]-spriteTable[cursor+1]);
	int wrect=spriteTable[cursor+2]-spriteTable[cursor+0];

	short start=cursor;
	int spriteCount_saved=spriteCount;

	cursor+=4+5;
 	spriteTable[start+6]=cursor;

	SpriteMover.placeSpriteFull(8,-32768,46,false,88,104);

	HudText.setMode(0);

	SpriteLogic.alignVertical(SpriteLogic.initSprite((short)(xrect+28),(short)yrect,(short)(wrect-28-28),HudText.cachedWidth*2,0,12,1,titleId));

	SpriteMover.placeSpriteFull(8,-32768,62,false,88,104);

	HudText.setMode(0);

	spriteTable[start+8]=(short)(HudText.cachedWidth);
	SpriteLogic.initSprite((short)(xrect+28),47,(short)(wrect-28-28),hrect-45-45,0,spriteTable[start+8],1,textId);

	SpriteMover.placeSpriteFull(8,-32768,63,false,88,104);


	SpriteMover.placeSpriteFull(8,-32768,64,false,88,104);

	spriteTable[start+7]=(short)HudText.measureScaledText(textId,(short)(wrect-28-28),spriteTable[start+8]);

	short record=drawAtOffset(createRecord(),leftKeyId);

	drawAt(record,rightKeyId);


	short size=(short)(cursor-start);
	cursor=start;

	spriteTable[cursor+5]=(short)(spriteCount-spriteCount_saved);
	spriteCount=spriteCount_saved;

	return addSprite(size);
}

public static short createFrame(short state,short v1,short v2,short v3,short v4,short v5,short v6)
{
	SaveData.updateAverages(v6,v5,v4,v3,v2,v1);

	spriteTable[cursor+4]=-32754;

	SpriteHelper.setRectFromBounds(spriteTable,cursor,8,46,88,104);
	int xrect=SpriteHelper.rectBuffer[0];
	int yrect=SpriteHelper.rectBuffer[1];
	int wrect=SpriteHelper.rectBuffer[2]-SpriteHelper.rectBuffer[0];

	short start=cursor;
	int spriteCount_saved=spriteCount;
	cursor+=4+3;
 	spriteTable[start+6]=cursor;

	if(SpriteList.state!=2)
	{
		SpriteMover.placeSpriteFull(8,-32768,46,false,88,104);

		HudText.setMode(0);

		SpriteLogic.alignVertical(SpriteLogic.initSprite(xrect+28+7,yrect,wrect-28-28-14,HudText.cachedWidth*2,0,11,1,state));

		SpriteMover.placeSpriteFull(8,-32768,68,false,88,104);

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

		int lang_idx=LevelController.languageIndex;

		SpriteLogic.initSprite(xrect+28+10,y-2,wrect-28-28,50,0,12,1,SpriteList.state==0?(96):(73));
		y+=yspacing+2;

		SpriteMover.placeSpriteFull(8,-32768,(short)(48+lang_idx),false,(short)(xrect+28-25),(short)(y-5));
		y+=10;

		HudText.setMode(0);

		SpriteLogic.alignVertical(SpriteLogic.initSprite(18,y,90,35,0,HudText.cachedWidth-6,8,80+0));

		y+=yspacing;

		SpriteLogic.alignVertical(SpriteLogic.initSprite(18,y,90,35,0,HudText.cachedWidth-6,8,80+1));

		y+=yspacing;

		SpriteLogic.alignVertical(SpriteLogic.initSprite(18,y,90,35,0,HudText.cachedWidth-6,8,80+2));

		y+=yspacing;

		SpriteLogic.alignVertical(SpriteLogic.initSprite(18,y,90,35,0,HudText.cachedWidth-6,8,80+3));

		y+=yspacing;

		SpriteLogic.alignVertical(SpriteLogic.initSprite(18,y,90,35,0,HudText.cachedWidth-6,8,80+4));

		y+=yspacing;

		SpriteLogic.alignVertical(SpriteLogic.initSprite(18,y,90,35,0,HudText.cachedWidth-6,8,80+5));

		short record=drawAtOffset(createRecord(),78);

		drawAt(record,79);

	}

	short size=(short)(cursor-start);
	cursor=start;

	spriteTable[cursor+5]=(short)(spriteCount-spriteCount_saved);
	spriteCount=spriteCount_saved;

	return addSprite((short)size);
}

public static void handleInput()
{
	if(SpriteList.state!=2)
	{
		restoreFrame();
	}
	else
	{
		Flags.activeFlags|=32768;
	}
}

public static void restoreFrame()
{
	short cursor_saved=cursor;
	int spriteCount_saved=spriteCount;

// context swap
 	spriteCount=spriteTable[cursor+5];
	cursor=spriteTable[cursor+6];

// actual iteration over context children
	drawOverlays();

// context restore
	spriteCount=spriteCount_saved;
	cursor=cursor_saved;
	spriteTable[cursor+4]|=0x4000;
}

public static void drawChildren(short handle)
{
	int count=spriteTable[handle+5];
	short cursor=spriteTable[handle+6];

	int idx;

	int type;

	spriteTable[handle+4]|=0x4000;

    for(idx=0;idx<count;idx++)
    {
		if(((type=spriteTable[cursor+4])&0x1FFF)==7)
		{
			drawChildren(cursor);
		}
		else
		{
			spriteTable[cursor+4]|=0x4000;
		}

		cursor+=spriteTable[type&8191]&0xFFFF;
    }
}

public static void popFrame()
{
	short cursor_saved=cursor;
	int spriteCount_saved=spriteCount;

// context swap
	spriteCount=spriteTable[cursor+5];
	cursor=spriteTable[cursor+6];

// actual iteration over context children
	drawClipped();

// context restore
	spriteCount=spriteCount_saved;
	cursor=cursor_saved;
}
 
public static short createMenu(short buttonTitle,short value,short idx,short maxValue,short minValue,short levels,short state)
{
	spriteTable[cursor+4]=-32753;

	SpriteHelper.setRectFromBounds(spriteTable,cursor,8,46,88,104);
	spriteTable[cursor+7]=0;
	spriteTable[cursor+13]=value;
	spriteTable[cursor+12]=idx;
	spriteTable[cursor+11]=maxValue;
	spriteTable[cursor+10]=minValue;
	spriteTable[cursor+9]=levels;
	spriteTable[cursor+8]=state;
	spriteTable[cursor+14]=0;

	short start=cursor;
	int spriteCount_saved=spriteCount;
	cursor+=4+17;
 	spriteTable[start+6]=cursor;

	if(SpriteList.state!=2)
	{
		SpriteMover.placeSpriteFull(8,-32768,46,false,88,104);

		SpriteMover.placeSpriteFull(8,-32768,68,false,88,104);

		SpriteData.drawSequence(8,68,88,104,SpriteHelper.bufferB);
		int xrect=SpriteHelper.bufferB[0];
		int yrect=SpriteHelper.bufferB[1];
		int wrect=SpriteHelper.bufferB[2]-SpriteHelper.bufferB[0];
		int hrect=SpriteHelper.bufferB[3]-yrect;

		HudText.setMode(0);
		SpriteLogic.alignVertical(SpriteLogic.initSprite(xrect+30,yrect-24,wrect-60,HudText.cachedWidth*2,0,12,1,buttonTitle));
		yrect+=20;

		SpriteMover.placeSpriteFull(8,-32768,37,false,111,yrect);

		SpriteData.drawSequence(8,37,111,yrect,SpriteHelper.rectBuffer);
		int buttonX=SpriteHelper.rectBuffer[0];
		int rowY=SpriteHelper.rectBuffer[1]+18;

		SpriteList.clearTrigger(GaugeSprite.setGaugeValue(GaugeSprite.createGauge(110,yrect+13,98,6000),(short)0));

		HudText.setMode(0);

		for(int j=0;j<6;j++)
		{
			SpriteLogic.alignVertical(SpriteLogic.initSprite(buttonX-90+5,rowY-20,90,40,0,9,8,80+j));
			rowY+=16;
		}

		SpriteLogic.centerVertically(SpriteLogic.initSprite(0,158,176,20,0,16,1,86));

		SpriteLogic.initText(buttonX+20,yrect,0,0);

		SpriteList.activateSprite(SpriteMover.placeSprite(8,-32768,60,xrect+13,yrect-8));

		SpriteList.activateSprite(SpriteLogic.initSprite(xrect+28,yrect-8,wrect-40,60,0,12,1,98));

		HudText.setMode(0);

		SpriteList.activateSprite(SpriteLogic.createSprite(xrect+10,84,wrect-20,40,0,14,1,-32768));

		short bb3=SpriteList.activateSprite(SpriteLogic.initSprite(xrect+20,114,wrect-40,yrect+hrect-114,0,12,1,88));

		SpriteLogic.initMenuItem(((spriteTable[bb3+0]+spriteTable[bb3+2])>>1)-5,spriteTable[bb3+3],0);

		HudText.setMode(0);

		SpriteList.activateSprite(SpriteLogic.initSprite(0,0,15+15,HudText.cachedWidth,0,12,4,-32768));

		SpriteList.activateSprite(SpriteLogic.initSprite(xrect+20,114,wrect-40,yrect+hrect-114,0,10,1,99+(SaveData.readUnsignedByte(SpriteList.mode,179)-1)));

		final int buttonMargin=5;

		final int h=30;

		final int w=HudText.measureTextId(136);

		SpriteList.activateSprite(SpriteLogic.initSprite(88-(w>>1)-buttonMargin,160,w,h,0,16,4,136));

		SpriteList.activateSprite(SpriteLogic.initMenuItem(88+(w>>1),160,0));

		short record=drawAtOffset(createRecord(),76);
		drawAt(record,-32768);
		drawChildren(record);

		// save record handle for later use...
		savedHandle=SpriteList.activateSprite(createWith(106,0,77,76));

		CursorSelect.selectItem(1234);
	}

	short size=(short)(cursor-start);
	cursor=start;

	spriteTable[cursor+5]=(short)(spriteCount-spriteCount_saved);
	spriteCount=spriteCount_saved;

	return addSprite((short)size);
}
 
public static void setValues(int cursor,int initial,int limit)
{
	spriteTable[cursor+16]=(short)((initial)/100);
	spriteTable[cursor+17]=(short)((initial+limit)/100);

	short sum=0;
	for(int j=0;j<6;j++)
	{
		sum+=spriteTable[cursor+8+j];
	}

	if(spriteTable[cursor+16]>sum)
	{
		spriteTable[cursor+16]=sum;
	}

	if(spriteTable[cursor+17]>sum)
	{
		spriteTable[cursor+17]=sum;
	}

}
 
public static void updateMode()
{
	short state;

    if(SpriteList.state!=2)
    {
		restoreFrame();
    }
    else
    {
		Flags.activeFlags|=32768;
		CardGameScreen.seeded=false;
		return;
    }

	state=spriteTable[cursor+7];

	short trigger;
	short instance;

	trigger=(short)(cursor+180);

	instance=(short)(cursor+71);

	int additional_stages=spriteTable[cursor+0+12+4];

	switch(state)
	{
		case 0:
		{
			int bonus=0;
			int seconds=0;

			spriteTable[cursor+7]=1;

			setTrigger(instance);

			EffectPool.resetSlots();

			EffectPool.clearPool();

			int stagingTime=additional_stages;

			int limit;

			while(stagingTime>(limit=spriteTable[cursor+8+seconds]))
			{
				bonus+=1000;
				stagingTime-=limit;

				seconds++;
			}

			spriteTable[instance+8]=(short)(bonus+(stagingTime*1000)/(spriteTable[cursor+8+seconds]));

			int remainingTime=spriteTable[cursor+17];

			seconds=0;
			bonus=0;

			while(remainingTime>(limit=spriteTable[cursor+8+seconds]))
			{
				bonus+=1000;
				remainingTime-=limit;

				seconds++;
			}

			spriteTable[instance+9]=(short)(bonus+(remainingTime*1000)/(spriteTable[cursor+8+seconds]));

			break;
		}

		case 2:
			additional_stages=spriteTable[cursor+17];
		case 1:
		{
			int additional_levels=spriteTable[instance+1];

			int bonus=spriteTable[instance+3]-additional_levels;

			int stagingTime=spriteTable[instance+7];

			HudText.setMode(spriteTable[trigger+5]);

			int progress;

			int position=Math.max(Math.min(progress=additional_levels+(stagingTime*bonus)/((60)*100)-(HudText.cachedWidth>>1),spriteTable[cursor+59+3]-12-HudText.cachedWidth),spriteTable[cursor+59+1]+12);

			bonus=0;
			int countdown=0;

			while(stagingTime>(1000))
			{
				bonus+=spriteTable[cursor+8+countdown];
				countdown++;
				stagingTime-=1000;
			}

			bonus+=((stagingTime*spriteTable[cursor+8+countdown])/(1000));

			if((spriteTable[instance+4]&0x8000)==0)
			{
				spriteTable[cursor+7]=4;
				bonus=additional_stages;
			}
			else if((bonus>=additional_stages))
			{
				if((state==1))
				{
					if(spriteTable[cursor+17]!=spriteTable[cursor+16])
					{
						// begin countdown state
						spriteTable[cursor+7]=3;

						spriteTable[cursor+71+10]=(1);

						clearTrigger(instance);

						flags=1024;
					}
				}
			}

			expandBounds(trigger);

			SpriteLogic.updateText(trigger,(short)bonus,spriteTable[trigger+0],(short)position);

			return;
		}

		case 3:
			flags-=GameMain.frameDelta;

			if(flags<0)
			{
				spriteTable[cursor+71+10]=(2);

				setTrigger(instance);
				SpriteLogic.setFrame((int)(short)(cursor+166),87);

				spriteTable[cursor+7]=2;
			}
		return;

		case 4:
		{
			spriteTable[cursor+7]=5;

			int bonus=0;
			int seconds=0;

			int stagingTime;

			if((stagingTime=spriteTable[instance+7]/1000)>(5))
			{
				stagingTime=5;
			}

			if(stagingTime<3)
			{
				GameMain.gameView.play(12,false);
			}
			else
			{
				GameMain.gameView.play(4,false);
			}

			flags=1500;
			return;
		}

		case 5:
			flags-=GameMain.frameDelta;

			if(flags<0)
			{
				int btm;

				if((btm=spriteTable[instance+7]/1000)>(5))
				{
					btm=5;
				}

				int previousValue=SaveData.readUnsignedByte(SpriteList.mode,179);

				SaveData.recordGame(spriteTable[cursor+17],btm);

				if(SpriteList.state==1)
				{
					LevelController.levelScore+=LevelController.spareFlag;
					LevelController.levelProgress+=LevelController.timerLimit;
					spriteTable[cursor+19]=(short)LevelController.computeRank();
					LevelController.levelScore-=LevelController.spareFlag;
					LevelController.levelProgress-=LevelController.timerLimit;
				}

				DungeonLogic.flagChanged=previousValue!=SaveData.readUnsignedByte(SpriteList.mode,179);

				activateSprite(cursor+59);

				activateSprite(cursor+(59+12));

				for(int idx=0,ofs=cursor+82;idx<6;idx++,ofs+=14)
				{
					SpriteList.activateSprite(ofs);
				}

				SpriteList.activateSprite(trigger);

				SpriteList.activateSprite(cursor+166);

				spriteTable[cursor+7]=6;
				spriteTable[cursor+20]=(-1);
			}
			return;

		case 6:
		{
			int idx;

			if((idx=spriteTable[instance+7]/1000)>(5))
			{
				idx=5;
			}

			SpriteList.requestRedraw(cursor+213);

			SpriteList.setupSpriteFrame(cursor+213,idx,1000);

			if(idx>2)
			{
				SpriteMover.moveSprite((short)(cursor+187),8,-32768,61,false);
			}

			SpriteList.requestRedraw(cursor+187);

			if(idx>2)
			{
				SpriteLogic.setFrame(cursor+199,97);
			}

			SpriteList.requestRedraw(cursor+199);

			int ref;

			if(SpriteList.state==1)
			{
				SpriteList.requestRedraw((short)(cursor+229));

				short timer_ticks=spriteTable[cursor+19];

				int numberIdx=SpriteLogic.setAlignedText((short)(cursor+243),timer_ticks,1);

				short instance_count=(short)(cursor+253);

				spriteTable[instance_count+6]=(short)(spriteTable[numberIdx+2]+2);

				spriteTable[instance_count+7]=spriteTable[numberIdx+1];

				ref=SpriteLogic.setFrame((int)instance_count,(int)(short)MainMenu.ordinalSuffix((int)timer_ticks));

				SpriteList.requestRedraw(ref);

			}
			else if(SpriteList.state==0)
			{
				if(DungeonLogic.flagChanged)
				{
					ref=cursor+267;
					SpriteList.requestRedraw(ref);
				}
			}

			EffectPool.spawnBurst(0,1234,spriteTable[cursor+243+7],spriteTable[cursor+243+7],20,(1000));

			SpriteList.activateSprite((short)(cursor+166));

			drawAtOffset((short)(cursor+305),78);

			if((SpriteList.state==1))
			{
				if(LevelController.pendingSound!=-1)
				{
					drawAt((short)(cursor+305),81);

					SpriteList.requestRedraw(cursor+281);
					SpriteList.requestRedraw(cursor+295);

					SpriteLogic.setAlignedText(cursor+295,(LevelController.pendingSound+1),4);
				}
			}

			spriteTable[cursor+7]=(8);

			return;
		}

		case 7:
		{
			spriteTable[instance+7]=spriteTable[instance+9];

			SpriteList.clearTrigger(cursor+71);

			spriteTable[cursor+7]=2;

			spriteTable[cursor+14]=1;
		}

		return;

		case (8):
		return;
	}
}
 
public static int tryAdvance(short header)
{
	int state;

	if(SpriteList.state!=2)
	{
		if(spriteTable[header+7]<4 && spriteTable[header+14]==0)
		{
			spriteTable[header+7]=7;
			return 0;
		}
	}

	if((SpriteList.state!=2) && spriteTable[header+7]<6)
	{
		return 0;
	}
	else
	{
		if(SpriteList.state==1 || SpriteList.state==3)
		{
			if(spriteTable[header+7]==9)
			{
				SpriteList.activateSprite(SpriteList.hudId);
				SpriteList.activateSprite(savedHandle);
				return 2;
			}
			else
			{
				if(SpriteList.state==1)
				{
					LevelController.currentLevel++;
					LevelController.pendingSound=2;
				}
				else
				{
					LevelController.bonusIndex++;
				}


				LevelController.levelScore+=LevelController.spareFlag;
				LevelController.levelProgress+=LevelController.timerLimit;

				LevelController.levelStarted=false;
				SaveData.saveGlobals();
			}

			CardGameScreen.seeded=false;

			return 1;
		}
	}

	CardGameScreen.seeded=false;

	state=1;

	return state;
}

public static boolean checkCollision(short header)
{
	if(SpriteList.state==1)
	{
		if(spriteTable[header+7]==9)
		{
			SpriteList.activateSprite(savedHandle);

			spriteTable[header+7]=DungeonLogic.savedState;

		}
		else
		{
			if(spriteTable[header+7]==8)
			{
				if(LevelController.pendingSound!=-1)
				{
					SpriteList.requestRedraw(savedHandle);

					drawChildren(savedHandle);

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

	int h2=HudText.measureScaledText(94,162,12)+3;

	final int h=h2-20;

	SpriteHelper.setRectFromBounds(spriteTable,cursor,8,47,88,208-h);

	short x=SpriteHelper.rectBuffer[0];
	short y=SpriteHelper.rectBuffer[1];

	SpriteData.drawSequence(8,48,x,9+y,SpriteHelper.bufferB);

	SpriteHelper.unionStoredRect(cursor,SpriteHelper.bufferB);

	short start=cursor;
	int spriteCount_saved=spriteCount;
	cursor+=4+3;
 	spriteTable[start+6]=cursor;

	SpriteMover.placeSpriteFull(8,-32768,47,false,88,208-h);

	SpriteMover.placeSpriteFull(8,-32768,48,false,x,9+y);

	SpriteLogic.initSprite(7,9+y,162,h2,0,12,4,94);

	byte size=(byte)(cursor-start);
	cursor=start;

	spriteTable[cursor+5]=(short)(spriteCount-spriteCount_saved);
	spriteCount=spriteCount_saved;

	return addSprite((short)size);
}
 

public static void drawTwo(short handle,int v1,int v2)
{
	SpriteLogic.setFrame((int)(short)(handle+31),v1);

	SpriteMover.moveSprite((short)(handle+12+7),8,-32768,v2,false);
}

public static short createSlot(short state,short sprite_drawable_actions,int buffer_value)
{
	spriteTable[cursor+4]=(short)(state|0x8000);

	SpriteHelper.setRectFromBounds(spriteTable,cursor,8,47,88,208);
	short x=spriteTable[cursor+0];
	short y=spriteTable[cursor+1];
	int w=SpriteHelper.rectBuffer[2]-spriteTable[cursor+0];

	short start=cursor;
	int spriteCount_saved=spriteCount;
	cursor+=4+3;
 	spriteTable[start+6]=cursor;

	SpriteMover.placeSpriteFull(8,-32768,46,false,88,168);

	HudText.setMode(buffer_value);

	SpriteLogic.alignVertical(SpriteLogic.initSprite((short)(x+10),8+y,(short)(w-20),40,buffer_value,12,1,sprite_drawable_actions));

	byte size=(byte)(cursor-start);
	cursor=start;

	spriteTable[cursor+5]=(short)(spriteCount-spriteCount_saved);
	spriteCount=spriteCount_saved;

	return addSprite((short)size);
}
 
public static void layoutItem(int itemId,int lineY,int globalPos,int state)
{
	short pos=0;

	HudText.setMode(globalPos);

	int pixelWidth;
	pixelWidth=HudText.measureScaledText(lineY,166,12);

	if(state==0)
	{
		pos=(short)(0);

		SpriteMover.setPosition(itemId+7,88,pixelWidth+(-94));

		SpriteHelper.setRectFromBounds(spriteTable,itemId,8,46,88,(-94)+pixelWidth);

	}
	else if(state==1)
	{
		pos=(short)(208-pixelWidth-24-7);

		SpriteMover.setPosition(itemId+7,88,(278)-pixelWidth);

		SpriteHelper.setRectFromBounds(spriteTable,itemId,8,46,88,(278)-pixelWidth);
	}

	SpriteLogic.alignVertical(SpriteLogic.setBounds(itemId+12+7,lineY,spriteTable[itemId+0]+5,pos,166,pixelWidth+5));
}

 }
