/*
 * Stores every on-screen object as a record of shorts in one shared table and drives drawing and
 * updating over those records. Each record starts with its left, top, right and bottom edges at
 * +0..+3 and a type word at +4. The word's low 13 bits give the type id, and its high bits mark
 * updates enabled (0x8000), forced redraw (0x4000) and hidden (0x2000). The table's low slots,
 * indexed by type id, hold each type's record length. Creators write a record at cursor and call
 * addSprite to append it. drawClipped and updateSprites walk the records in that order and point
 * cursor at each one, so the per-type handlers can read their own fields. The dirty rectangle in
 * bounds collects the areas to repaint. The class also holds round state and runs each frame's
 * script or mode update.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteList extends SpriteHelper
{
    /**
     * Records are appended back to back from wherever cursor starts, and the low slots of the same
     * array double as the per-type length table.
     */
    public static short spriteTable[] = new short[3000];
    /**
     * Offset of the record being drawn or updated during a walk; otherwise the next free offset
     * for a new record.
     */
    public static short cursor;
    public static int spriteCount;
    public static byte mode;
    public static short introId;
    public static int roundTime;
    public static int totalTime;
    public static byte state;
    public static short messageId;
    public static int lessonTime;
    public static short hudId, menuId, rootId, exitId;
    public static int lessonPenalty;
    public static int tickTotal;

    public static void addTicks(int ticks)
    {
        tickTotal += ticks;
    }

    /**
     * Walks spriteCount records starting at cursor, which must point at the first record, and
     * restores cursor afterwards. Hidden records are skipped but still stepped over. A record with
     * the force flag is drawn under a full-screen clip. Any other record is drawn, clipped to
     * bounds, only when bounds is non-empty and overlaps its rectangle, edges included. Records
     * later in the table paint over earlier ones.
     */
    public static void drawClipped()
    {
        int clipW = bounds[2] - bounds[0];
        int clipH = bounds[3] - bounds[1];
        short savedCursor = cursor;
        for (int i = 0; i < spriteCount; i++)
        {
            short typeFlags;
            if (((typeFlags = spriteTable[cursor + 4]) & 0x2000) == 0)
            {
                if ((typeFlags & 0x4000) != 0)
                {
                    // Forced records ignore bounds and get the whole screen as clip; the flag is
                    // cleared after drawing, so each request draws them once.
                    graphics.setClip(0, 0, 176, 208);
                    drawSprite(typeFlags);
                    spriteTable[cursor + 4] = (short) (spriteTable[cursor + 4] & ~0x4000);
                }
                else if (clipW > 0 && clipH > 0 && bounds[2] >= spriteTable[cursor + 0] && bounds[0] <= spriteTable[cursor + 2] && bounds[3] >= spriteTable[cursor + 1]
                        && bounds[1] <= spriteTable[cursor + 3])
                {
                    graphics.setClip(bounds[0], bounds[1], clipW, clipH);
                    drawSprite(typeFlags);
                }
            }
            // The step is the length stored for the record's type, read as unsigned, so every
            // record of one type must have the same length.
            short spriteSize = spriteTable[typeFlags & 0x1FFF];
            cursor = (short) (cursor + (spriteSize & 0xFFFF)); // skip to next sprite
        }
        cursor = savedCursor;
    }

    /**
     * Same walk as drawClipped, but the type's update handler is called only for records that have
     * the update bit and are not hidden.
     */
    public static void updateSprites()
    {
        short savedCursor = cursor;
        for (int i = 0; i < spriteCount; i++)
        {
            short typeFlags;
            if (((typeFlags = spriteTable[cursor + 4]) & 0x8000) != 0 && (typeFlags & 0x2000) == 0)
            {
                updateSprite(typeFlags);
            }
            short spriteSize = spriteTable[typeFlags & 0x1FFF];
            cursor = (short) (cursor + (spriteSize & 0xFFFF)); // skip to next sprite
        }
        cursor = savedCursor;
    }

    /**
     * Dispatches on the type id with cursor on the record; ids without a case, such as 34 to 36,
     * draw nothing.
     */
    public static void drawSprite(int typeFlags)
    {
        switch (typeFlags & 0x1FFF)
        {
        case 0:
            drawBackground();
            return;

        case 39:
            SpriteDrawer.drawTiles();
            return;

        case 11:
            BattleTurn.render();
            return;

        case 12:
            SpriteMover.refreshSprite();
            return;

        case 13:
            CursorSelect.drawGroup();
            return;

        case 16:
            SpriteLogic.drawSprite();
            return;

        case 17:
            SpriteLogic.drawLabel();
            return;

        case 18:
            SpriteLogic.drawTextOnly();
            return;

        case 19:
            SpriteLogic.drawNumber();
            return;

        case 20:
            SpriteLogic.redrawClipped();
            return;

        case 21:
            SpriteLogic.drawScrolled();
            return;

        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 14:
        case 15:
        case 24:
            DungeonLogic.drawChildren();
            return;

        case 27:
            LinkSprite.drawLink();
            return;

        case 25:
            ScrollSprite.drawLabel();
            return;

        case 26:
            PanelSprite.drawPanel();
            return;

        case 38:
            LevelSequencer.drawCounter();
            return;

        case 37:
            WheelSprite.drawWheel();
            return;

        case 22:
            MoveAnimation.drawMove();
            return;

        case 23:
            GaugeSprite.drawGauge();
            return;

        case 28:
            EdgeRenderer.drawHighlight();
            return;

        case 40:
            Projectile.drawProjectile();
            return;

        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
            LevelScene.drawSprite(typeFlags);
            return;

        }
    }

    public static void updateSprite(int typeFlags)
    {
        // The ids grouped at the end, and any unknown id, have no per-frame work; type 28 returns
        // early to the same effect.
        switch (typeFlags & 0x1FFF)
        {

        case 11:
            BattleTurn.advanceTurn();
            return;

        case 12:
            SpriteMover.updateSprite();
            return;

        case 28:
            return;

        case 30:
        case 32:
        case 33:
            LevelScene.updateSprite(typeFlags);
            return;

        case 13:
            CursorSelect.updateGroup();
            return;

        case 20:
            SpriteLogic.tickTimer();
            return;

        case 21:
            SpriteLogic.scrollOffset();
            return;

        case 14:
            DungeonLogic.handleInput();
            return;

        case 24:
            HudSprite.updateHud();
            return;

        case 25:
            ScrollSprite.tickTimer();
            return;

        case 26:
            PanelSprite.updatePanel();
            return;

        case 27:
            LinkSprite.updateLink();
            return;

        case 15:
            DungeonLogic.updateMode();
            return;

        case 1:
            DungeonLogic.updateState();
            return;

        case 4:
            DungeonLogic.updateTimer();
            return;

        case 5:
            DungeonLogic.updateButtons();
            return;

        case 2:
        case 6:
        case 8:
        case 9:
        case 10:
            DungeonLogic.updateChildren();
            return;

        case 38:
            LevelSequencer.advanceSequence();
            return;

        case 37:
            WheelSprite.requestRedraw();
            return;

        case 22:
            MoveAnimation.finishMove();
            return;

        case 23:
            GaugeSprite.advanceGauge();
            return;

        case 40:
            Projectile.stepProjectile();
            return;

        case 3:
        case 7:
        case 16:
        case 17:
        case 18:
        case 19:
        case 29:
        case 31:
        case 34:
        case 35:
        case 36:
        case 39:
        default:
            break;
        }
    }

    /**
     * Grows the dirty rectangle to cover the record's current rectangle, so the next drawClipped
     * repaints that area, including whatever the record used to cover.
     */
    public static void expandBounds(int offset)
    {
        bounds[0] = (short) Math.min(bounds[0], spriteTable[offset + 0]);
        bounds[1] = (short) Math.min(bounds[1], spriteTable[offset + 1]);
        bounds[2] = (short) Math.max(bounds[2], spriteTable[offset + 2]);
        bounds[3] = (short) Math.max(bounds[3], spriteTable[offset + 3]);
    }

    public static void applyClip(short rect[])
    {
        // Merges the given rectangle into the dirty bounds.
        unionRect(bounds, rect);
    }

    public static void restoreClip()
    {
        clearRect(bounds);
    }

    /**
     * Marks the whole 176x208 screen dirty.
     */
    public static void resetScreenClip()
    {
        setRectBounds(bounds, 0, 0, 176, 208);
    }

    /**
     * Called after the record's fields, type word included, have been written at cursor. It stores
     * the length under the type id, which also fixes the step the walks use for that type. It then
     * moves cursor past the record and returns the record's offset, which callers keep as its id.
     * E.g. cursor 100 and length 11 return 100 and leave cursor at 111.
     */
    public static short addSprite(short size)
    {
        short offset = cursor;
        int slot = spriteTable[cursor + 4] & 0x1FFF;
        spriteTable[slot] = size; // the low slots of the table hold the size of each sprite type
        cursor = (short) (cursor + (size & 0xFFFF)); // next free index
        spriteCount++;
        return offset;
    }

    /**
     * Hidden records are neither drawn nor updated; making their rectangle dirty lets the next
     * pass paint over where they were.
     */
    public static short hideSprite(int offset)
    {
        spriteTable[offset + 4] = (short) (spriteTable[offset + 4] | 0x2000);
        expandBounds(offset);
        return (short) offset;
    }

    /**
     * Hides without touching bounds, so the old image stays on screen until something else dirties
     * that area.
     */
    public static short hideWithoutRedraw(int offset)
    {
        spriteTable[offset + 4] = (short) (spriteTable[offset + 4] | 0x2000);
        return (short) offset;
    }

    /**
     * The force flag makes the next drawClipped draw the record under a full-screen clip, even
     * when bounds does not cover it.
     */
    public static void showSprite(int offset)
    {
        spriteTable[offset + 4] = (short) (spriteTable[offset + 4] & ~0x2000);
        spriteTable[offset + 4] = (short) (spriteTable[offset + 4] | 0x4000);
    }

    /**
     * Clears only the update bit; the record is still drawn.
     */
    public static int disableUpdates(int index)
    {
        spriteTable[index + 4] = (short) (spriteTable[index + 4] & ~0x8000);
        return index;
    }

    public static void enableUpdates(short index)
    {
        spriteTable[index + 4] = (short) (spriteTable[index + 4] | 0x8000);
    }

    /**
     * Builds the round's interface records in a fixed order, which is also their drawing order.
     * All records except the panel and the group sprite start hidden, and their offsets are kept
     * in the static ids for later showSprite calls. The six shorts at table offsets 47 to 52 go to
     * the frame as they are, and to the menu as five differences of neighbours plus the lowest
     * value. E.g. values 0, 10 and 25 at offsets 47 to 49 give differences 10 and 15.
     */
    public static void initLayout(int threshold0, int threshold1, int threshold2, int threshold3, int threshold4, int threshold5, 
            int titleId)
    {
        introId = DungeonLogic.buildPanel(threshold0, threshold1, threshold2, threshold3, threshold4, threshold5);
        messageId = hideSprite(SpriteLogic.createSprite((short) 5, (short) 188, (short) 166, (short) 20, (short) 0, (short) 20, (short) 1, (short) 0x8000));
        CursorSelect.createGroupSprite(1235);
        rootId = hideSprite(DungeonLogic.createHelp());
        menuId = hideSprite(DungeonLogic.createFrame((short) titleId, spriteTable[47 + 5], spriteTable[47 + 4], spriteTable[47 + 3], spriteTable[47 + 2], spriteTable[47 + 1], spriteTable[47]));
        hudId = hideSprite(DungeonLogic.createMenu((short) (51 + mode), (short) (spriteTable[47 + 5] - spriteTable[47 + 4]), (short) (spriteTable[47 + 4] - spriteTable[47 + 3]), (short) (spriteTable[47 + 3] - spriteTable[47 + 2]), (short) (spriteTable[47 + 2] - spriteTable[47 + 1]), (short) (spriteTable[47 + 1] - spriteTable[47]), spriteTable[47]));
        exitId = hideSprite(DungeonLogic.createWith((short) 255, (short) 0, (short) 0x8000, (short) 0x8000));
    }

    /**
     * In state 2 this only sets phaseTimer to -1 and shows nothing. Otherwise it shows the record
     * at id and picks text 94 for an average grade of 2 or more, or 95 below that. It passes 48
     * plus the index that nextFreeIndex returns once the character's index, and index 0 in state
     * 0, are marked used in a pool of 3.
     */
    public static void showStage(short id, int averageGrade)
    {
        if(state == 2)
        {
            phaseTimer = -1;
            return;
        }
        showSprite(id);
        int textId = 0;
        if(averageGrade >= 2)
            textId = 94;
        else
            textId = 95;
        SpriteHelper.resetPool(3);
        SpriteHelper.markUsed(LevelController.characterIndex);
        if(state == 0)
            SpriteHelper.markUsed(0);
        DungeonLogic.drawTwo(id, textId, SpriteHelper.nextFreeIndex() + 48);
        hideSprite(pending);
    }

    /**
     * Grades 0 to 4 start a burst and return -1; grade 5 returns the emitter id from addEmitter;
     * any other grade does nothing and returns -1.
     */
    public static short spawnGradeEffect(int grade, int x, int y)
    {
        short result = -1;
        switch(grade)
        {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
            EffectPool.spawnBurst((short)0, (short)1235, x, y, (short)10, (short)2000);
            break;

        case 5:
            result = EffectPool.addEmitter(0, (short)1000, (short)1235, x, y, (short)70, (short)1000);
            break;
        }
        return result;
    }

    public static void showGrade(int grade)
    {
        setupSpriteFrame(messageId, grade, 1000);
    }

    /**
     * Shows the record, sets its text to 80 plus frameIdx and starts its timer with the given
     * delay; showGrade uses the message record, so grade 3 shows text 83 with delay 1000.
     */
    public static void setupSpriteFrame(int spriteId, int frameIdx, int delay)
    {
        showSprite(spriteId);
        SpriteLogic.setText(spriteId, (short) (frameIdx + 80));
        SpriteLogic.setTimer(spriteId, delay);
    }

    /**
     * Grades 0 to 5 map to sounds 6, 3, 0, 7, 2 and 11; any other grade returns from the default
     * case without playing, even though that case sits among the others.
     */
    public static void playGradeSound(int grade)
    {
        SoundPlayer player;
        int sound;
        switch(grade)
        {
        case 0:
            player = GameMain.soundPlayer;
            sound = 6;
            break;

        case 1:
            player = GameMain.soundPlayer;
            sound = 3;
            break;

        case 2:
            player = GameMain.soundPlayer;
            sound = 0;
            break;

        case 3:
            player = GameMain.soundPlayer;
            sound = 7;
            break;

        default:
            return;

        case 4:
            player = GameMain.soundPlayer;
            sound = 2;
            break;

        case 5:
            player = GameMain.soundPlayer;
            sound = 11;
            break;
        }
        player.play(sound, false);
    }
    
    
    /**
     * Off-screen 176x208 image; the type 0 background record draws it, and the wheel copies it
     * behind its picture.
     */
    public static Image screenImage = Image.createImage(176, 208);
    public static boolean running;
    public static byte level;
    public static int phase;
    public static byte byteBuffer[] = new byte[6000];
    /**
     * Dirty rectangle as left, top, right, bottom; drawClipped draws only those unforced records
     * that overlap it.
     */
    public static short bounds[] = new short[4];
    public static short tempTable[];
    public static short pending;
    public static Graphics screenGraphics = screenImage.getGraphics();
    public static int roundPenalty;
    public static int roundRecord;
    public static int phaseTimer;

    /**
     * While a script section is running, the script is updated first. When the section has
     * finished, running is cleared and the mode is written through SaveData. State 4 then pops the
     * game state and clears the flags; any other state starts the level for the current mode. If
     * the script update returned false, the mode update is skipped for this frame. Otherwise the
     * mode's update runs after the frame interval is set: 32 for mode 1 and 64 for the others.
     */
    public static void runFrame()
    {
        if(running)
        {
            boolean updated = ScriptRunner.updateFrame();
            if(!ScriptRunner.sectionRunning)
            {
                running = false;
                SaveData.writeByte(mode, 176, 1);
                if(state == 4)
                {
                    GameMain.popState();
                    Flags.activeFlags = 0;
                    return;
                }
                switch(mode)
                {
                case 0:
                    BaseEffect.startEffect(level);
                    break;

                case 1:
                    Level.playTurn(level);
                    break;

                case 2:
                    Game.startLevel(level);
                    break;

                case 5:
                    Puzzle.playRound(level);
                    break;

                case 3:
                    LevelScene.startLevel(level);
                    break;

                case 4:
                    GameBase.startLevel(level);
                    break;
                }
            }
            if(!updated)
                return;
        }
        switch(mode)
        {
        case 3:
            GameMain.frameInterval = 64;
            LevelScene.updateState();
            return;

        case 0:
            GameMain.frameInterval = 64;
            BaseEffect.updateEffect();
            return;

        case 1:
            GameMain.frameInterval = 32;
            Level.updateState();
            return;

        case 2:
            GameMain.frameInterval = 64;
            Game.updateState();
            return;

        case 4:
            GameMain.frameInterval = 64;
            GameBase.updateState();
            return;

        case 5:
            GameMain.frameInterval = 64;
            Puzzle.update();
            break;
        }
    }

    
    public static void clearScreen()
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
    }

    /**
     * Type word 0 gives type 0 with no update bit, so only drawing reaches this record; +5 selects
     * the background orientation, and the rectangle covers the full screen.
     */
    public static short createRoot()
    {
        spriteTable[cursor + 4] = 0;
        spriteTable[cursor + 5] = 0;
        setRectFields(spriteTable, cursor, 0, 0, 176, 208);
        return addSprite((short) 6);
    }

    /**
     * Orientation 0 blits screenImage at the top-left (anchor 20 is Graphics.TOP|Graphics.LEFT);
     * 1, 2 and any other value pass transform codes 2, 1 and 3 to drawTransformed.
     */
    public static void drawBackground()
    {
        int rotation;
        switch(spriteTable[cursor + 5])
        {
        case 0:
            graphics.drawImage(screenImage, 0, 0, 20);
            return;

        case 1:
            rotation = 2;
            break;

        case 2:
            rotation = 1;
            break;

        default:
            rotation = 3;
            break;
        }
        drawTransformed(screenImage, 0, 0, 176, 208, rotation, 0, 0);
    }
    
}
