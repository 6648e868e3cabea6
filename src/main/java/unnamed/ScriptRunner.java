package unnamed;

import java.io.IOException;

/**
 * Runs the scripts from the sprite data file that emulate key input.
 */
public final class ScriptRunner extends ResourcePaths
{
    public static int tickTotal;

    /**
    *  Script data for all sections, as read by readScript.
    */
    public static int[] script;
    /** End and current position of the running section.  */
    public static int scriptLoop, curIndex;
    /** Start of the last entry in the running section. */
    public static int lastEntry;
    /** Ticks spent in the current entry. */
    public static int currentTicks;
    /** Whether a section is running. */
    public static boolean fly;
    /** Holds the primary and secondary sprite handles. */
    public static int belt;
    public static int secondaryHandle;
    /** Set while a cursor step waits for 0xc020 input. */
    public static boolean controllable;
    /** When set, script keys are added to the active flags instead of replacing them. */
    public static boolean auto;
    /** Whether the intro record is left untouched on reset. */
    public static boolean music;
    /** Whether a script key is currently held. */
    public static boolean held;
    /** Whether the key hint shown on unexpected input is active. */
    public static boolean keyInUse;
    /** Ticks left for the key hint. */
    public static int hintTimer;
    /** The key last pressed by the script, -1 for none. */
    public static int keyPressed;
    /** Ticks left to draw the pressed key. */
    public static int centerTimer;
    static
    {
        script = new int [4096];
        belt = secondaryHandle = -1;
        music = true;
        keyInUse = false;
        hintTimer = 0;
        keyPressed = -1;
        centerTimer = -1;
    }
    
    public static void addTicks(int ticks)
    {
        tickTotal += ticks; 
    }

    /**
     * Reads the sprite script.
     * @throws IOException - Any file reading error.
     */
    public static void readScript() throws IOException
    {
        //skipped value:
        SpriteHelper.readShort();
        //the loop count for the script, tells the amount of groups of scripts:
        int scriptCount = SpriteHelper.readUnsignedByte();

        int scripCount = 0;
        for (int i = 0; i < scriptCount; i++)
        {
            int size1;
            script[scripCount++] = size1 = SpriteHelper.readInt();

            for (int k = 0; k < size1; k++)
            {
                script[scripCount++] = SpriteHelper.readInt();
                int size2;
                script[scripCount++] = size2 = SpriteHelper.readInt();

                for (int m = 0; m < size2; m++)
                {
                    script[scripCount++] = SpriteHelper.readInt();
                }
            }
        }
    }

    /**
     * Skips a read script.
     * @throws IOException - Any file reading error.
     */
    public static void skipScript() throws IOException
    {
        //skipped value:
        SpriteHelper.readShort();
        //the loop count or row count:
        int scL = SpriteHelper.readUnsignedByte();

        for (int i = 0; i < scL; i++)
        {
            //holds the line count:
            int scL2 = SpriteHelper.readInt();

            for (int k = 0; k < scL2; k++)
            {
                SpriteHelper.readInt();

                for (int m = SpriteHelper.readInt(); m > 0; --m)
                {
                    SpriteHelper.readInt();
                }

            }
        }
    }

    public static void seekSection(int sec)
    {
        resetState();
        curIndex = scriptLoop = 0;

        //skip the sections before the requested one:
        for (int i = 0; i < sec; i++)
        {
            int scL2 = script[curIndex++];

            for (int k = 0; k < scL2; k++)
            {
                ++curIndex;
                int len = script[curIndex++];
                curIndex += len;
            }
        }

        //holds the line count:
        int scL2 = script[curIndex++];
        scriptLoop = curIndex;
        for (int m = 0; m < scL2; m++)
        {
            if (m == scL2 - 1)
            {
                lastEntry = scriptLoop;
            }
            ++scriptLoop;
            int len = script[scriptLoop++];
            scriptLoop += len;
        }
        fly = true;
    }

    private static void stop()
    {
        resetState();
        fly = false;
    }
    
    private static void nextEntry()
    {
        curIndex += 2 + script[curIndex + 1];

        if (curIndex >= scriptLoop)
        {   // We have reached the end of our group here so we need to reset our state:
            fly = false;
            resetState();
        }
        currentTicks = 0;
    }

    /**
     * Creates the primary and secondary handles for the scripts to 
     * operate with.
     */
    public static void initialize()
    {
        belt = DungeonLogic.createSlot((short) 10, (short) 89, 0);
        secondaryHandle = DungeonLogic.createRecord();
        DungeonLogic.drawAt((short) secondaryHandle, 76);
        DungeonLogic.drawAtOffset((short) secondaryHandle, -32768);

        SpriteList.activateSprite(belt);
        SpriteList.activateSprite(secondaryHandle);
    }

    private static void executeOp()
    {
        int id = script[curIndex];

        switch (id)
        {
            case 0: opDelay(); break;
            case 1: opWaitForKey(); break;
            case 11: opPressAny(); break;
            case 12: opSelectBit(); break;
            case 2: opHoldKey(); break;
            case 7: opHoldTimed(); break;
            case 8: opReleaseKey(); break;
            case 31: opWaitUntil(); break;
            case 3: opCursorToggle(); break;
            case 4: opSetFlag(); break;
            case 5: opMusicSwitch(); break;
            case 6: opSetVolume(); break;
        }
    }

    private static int mapButton(int x)
    {
        switch(x)
        {
            case 0:
                return SpriteList.speed;
            case 1:
                return SpriteList.flags;
        }
        return -1;
    }

    private static void resetState()
    {
        if (belt > 0) SpriteList.activateSprite(belt);
        if (secondaryHandle > 0) SpriteList.activateSprite(secondaryHandle);
        if (!music) DungeonLogic.clearPending(SpriteList.introId);

        auto = true;
        held = keyInUse = controllable = false;
        hintTimer = 0;
        Flags.activeFlags = 0;
        keyPressed = -1;
    }

    private static void opDelay()
    {
        // Wait a certain number of ticks:
        if (!auto)
        {
            Flags.activeFlags = 0;
        }

        currentTicks += GameMain.frameDelta;
        if (currentTicks >= script[curIndex + 2])
        {
            nextEntry();
        }
    }

    private static void opWaitForKey()
    {
        if (!auto)
        {
            Flags.activeFlags = 0;
        }
        if (mapButton(script[curIndex + 2]) == script[curIndex + 3])
        {
            nextEntry();
        }
    }

    private static void opHoldKey()
    {
        if (held)
        {
            Flags.activeFlags = !auto ? 0 : Flags.activeFlags & ~script[curIndex + 2];
            setPendingKey(script[curIndex + 2]);

            held = false;
            nextEntry();
            return;
        }

        if (!auto) Flags.activeFlags = 0;
        Flags.activeFlags |= script[curIndex + 2];

        setPendingKey(script[curIndex + 2]);
        held = true;
    }

    private static void setPendingKey(int key)
    {
        keyPressed = key;
        SpriteList.resetScreenClip();
        centerTimer = 0x200;
    }
    
    /**
    * Draws the key last pressed by the script until its timer
    * runs out.
    */
    public static void drawPendingKey()
    {
        if (centerTimer > 0)
        {
            centerTimer -= GameMain.frameDelta;
        }
        switch(keyPressed)
        {
            case 0x1: {
                HudText.setMode(0);
                SpriteData.drawSequenceAt(8, 0x47, 148, 28);
                HudText.drawChar('0', 148 - (HudText.measureChar('9') >> 1) + 0, 20);
            } break;
            case 0x2: {
                HudText.setMode(0);
                SpriteData.drawSequenceAt(8, 0x47, 148, 28);
                HudText.drawChar('1', 148 - (HudText.measureChar('0') >> 1) + 0, 20);
            } break;
            case 0x4: {
                HudText.setMode(0);
                SpriteData.drawSequenceAt(8, 0x47, 148, 28);
                HudText.drawChar('2', 148 - (HudText.measureChar('1') >> 1) + 0, 20);
            } break;
            case 0x8: {
                HudText.setMode(0);
                SpriteData.drawSequenceAt(8, 0x47, 148, 28);
                HudText.drawChar('3', 148 - (HudText.measureChar('2') >> 1) + 0, 20);
            } break;
            case 0x10: {
                HudText.setMode(0);
                SpriteData.drawSequenceAt(8, 0x47, 148, 28);
                HudText.drawChar('4', 148 - (HudText.measureChar('3') >> 1) + 0, 20);
            } break;
            case 0x20:
            case 0x4000: {
                HudText.setMode(0);
                SpriteData.drawSequenceAt(8, 0x47, 148, 28);
                HudText.drawChar('5', 148 - (HudText.measureChar('4') >> 1) + 0, 20);
            } break;
            case 0x40: {
                HudText.setMode(0);
                SpriteData.drawSequenceAt(8, 0x47, 148, 28);
                HudText.drawChar('6', 148 - (HudText.measureChar('5') >> 1) + 0, 20);
            } break;
            case 0x80: {
                HudText.setMode(0);
                SpriteData.drawSequenceAt(8, 0x47, 148, 28);
                HudText.drawChar('7', 148 - (HudText.measureChar('6') >> 1) + 0, 20);
            } break;
            case 0x100: {
                HudText.setMode(0);
                SpriteData.drawSequenceAt(8, 0x47, 148, 28);
                HudText.drawChar('8', 148 - (HudText.measureChar('7') >> 1) + 0, 20);
            } break;
            case 0x200: {
                HudText.setMode(0);
                SpriteData.drawSequenceAt(8, 0x47, 148, 28);
                HudText.drawChar('9', 148 - (HudText.measureChar('8') >> 1) + 0, 20);
            } break;
            case 0x400:
            case 0x404: {
                HudText.setMode(0);
                SpriteData.drawSequenceAt(8, 0x4a, 148, 28);
                HudText.drawChar('2', 148 - (HudText.measureChar('1') >> 1) + 0, 4);
            } break;
            case 0x800:
            case 0x840: {
                HudText.setMode(0);
                SpriteData.drawSequenceAt(8, 0x49, 148, 28);
                HudText.drawChar('6', 148 - (HudText.measureChar('5') >> 1) + 17, 20);
            } break;
            case 0x1000:
            case 0x1100: {
                HudText.setMode(0);
                SpriteData.drawSequenceAt(8, 0x4b, 148, 28);
                HudText.drawChar('8', 148 - (HudText.measureChar('7') >> 1) + 0, 37);
            } break;
            case 0x2000:
            case 0x2010: {
                HudText.setMode(0);
                SpriteData.drawSequenceAt(8, 0x48, 148, 28);
                HudText.drawChar('4', 148 - (HudText.measureChar('3') >> 1) + -16, 20);
            } break;
            case 0x20000: {
                HudText.setMode(0);
                SpriteData.drawSequenceAt(8, 0x47, 148, 28);
                HudText.drawChar('*', 148 - (HudText.measureChar('*') >> 1) + 0, 20); 
            } break;
            case 0x40000: {
                HudText.setMode(0);
                SpriteData.drawSequenceAt(8, 0x47, 148, 28);
                HudText.drawChar('#', 148 - (HudText.measureChar('#') >> 1) + 0, 20); 
            } break;
        }

        if (keyPressed > 0)
        {
            SpriteList.resetScreenClip();
        }
        if (centerTimer <= 0)
        {
            keyPressed = -1;
        }
    }

    private static void opCursorToggle()
    {
        // Show the cursor, then wait for 0xc020 input before moving on.
        if (controllable)
        {
            if (Flags.hasActiveFlag(0xc020))
            {
                SpriteList.activateSprite(belt);
                SpriteList.requestRedraw(secondaryHandle);

                DungeonLogic.drawAtOffset((short) secondaryHandle, -32768);
                controllable = false;

                SpriteList.resetScreenClip();
                nextEntry();
            }
        } else
        {
            SpriteList.requestRedraw(belt);
            centerTimer = 0;
            DungeonLogic.drawAtOffset((short) secondaryHandle, 78);

            if (curIndex == lastEntry)
            {
                DungeonLogic.drawAt((short) secondaryHandle, -32768);
            }
            int fillerIndex = script[curIndex + 2];
            int fillerSize = script[curIndex + 3];

            if (fillerSize == 2) fillerSize = 0;

            DungeonLogic.layoutItem(belt, fillerIndex, 0, fillerSize);
            SpriteList.resetScreenClip();

            controllable = true;
        }
        SpriteList.expandBounds(belt);
        SpriteList.expandBounds(secondaryHandle);

        if (!auto)
        {
            Flags.activeFlags = 0;
        }
    }

    private static void opSetFlag()
    {
        int v = script[curIndex + 2];
        if (v > 0)
        {
            auto = true;
            SpriteList.activateSprite(secondaryHandle);
        } else
        {
            auto = false;
            int f = script[curIndex + 3];
            if (f > 0)
            {
                SpriteList.requestRedraw(secondaryHandle);
            } else
            {
                SpriteList.activateSprite(secondaryHandle);
            }
        }
        Flags.activeFlags = 0;
        nextEntry();
    }

    private static void opMusicSwitch()
    {
        if (script[curIndex + 2] > 0)
        {
            DungeonLogic.clearPending(SpriteList.introId);
            music = true;
        } else
        {
            DungeonLogic.adjustWithinLimit(SpriteList.introId, 0);
            music = false;
        }
        nextEntry();
    }

    private static void opSetVolume()
    {
        if (script[curIndex + 2] > 0)
        {
            DungeonLogic.drawAtOffset((short) secondaryHandle, (short) script[curIndex + 2]);
        } else
        {
            DungeonLogic.drawAtOffset((short) secondaryHandle, -32768);
        }
        SpriteList.resetScreenClip();
        nextEntry();
    }

    private static void opHoldTimed()
    {
        if (!auto)
        {
            Flags.activeFlags = 0;
        }
        Flags.activeFlags |= script[curIndex + 3];
        setPendingKey(script[curIndex + 3]);
        held = true;
        
        currentTicks += GameMain.frameDelta;
        if (currentTicks >= script[curIndex + 2])
        {
            if (!auto) Flags.activeFlags = 0;
            nextEntry();
        }
    }

    private static void opReleaseKey()
    {
        Flags.activeFlags = !auto ? 0 : Flags.activeFlags & ~script[curIndex + 2];
        setPendingKey(script[curIndex + 2]);

        held = false;
        nextEntry();
    }

    private static void opPressAny()
    {
        if (script[curIndex + 2] > 0)
        {
            if (held)
            {
                Flags.activeFlags = 0;
                setPendingKey(SpriteHelper.flagMasks[SpriteList.spriteTable[57]]);

                held = false;
                nextEntry();
            } else
            {
                Flags.activeFlags = 0;
                Flags.activeFlags |= SpriteHelper.flagMasks[SpriteList.spriteTable[57]];

                setPendingKey(SpriteHelper.flagMasks[SpriteList.spriteTable[57]]);
                held = true;
            }
        } else
        {
            for (int slot = 0; slot < 4; slot++)
            {
                if (slot == SpriteList.spriteTable[57])
                {
                    continue;
                }

                if (held)
                {
                    Flags.activeFlags = 0;
                    setPendingKey(SpriteHelper.flagMasks[slot]);
                    held = false;
                    nextEntry();
                } else
                {
                    Flags.activeFlags = 0;
                    
                    setPendingKey(SpriteHelper.flagMasks[slot]);
                    Flags.activeFlags |= SpriteHelper.flagMasks[slot];
                    held = true;
                }
                return;
            }
        }
    }

    private static void opSelectBit()
    {
        short d;
        final short r;
        
        if (script[curIndex + 2] > 0)
        {
            d = Level.matchCount;
        } else
        {
            d = 9;
            r = 8;
            if (Level.matchCount == d)
            {
                d = r;
            }
        }
        if (held)
        {
            Flags.activeFlags = 0;
            setPendingKey(1 << d);
            held = false;
            nextEntry();
        } else
        {
            Flags.activeFlags = 0;
            Flags.activeFlags |= 1 << d;
            setPendingKey(1 << d);
            held = true;
        }
    }

    private static void opWaitUntil()
    {
        int hi = script[curIndex + 2];
        
        setPendingKey(Flags.enabledFlags);
        if (Game.computeDirection(hi))
        {
            nextEntry();
        }
    }

    /**
     * Main workhorse method it executes and processes the 'sequence'.
     * @return - false while a cursor step or the key hint is active.
     */
    public static boolean updateFrame()
    {
        if (!fly)
        {
            return true;
        }

        if (hintTimer > 0)
        {
            hintTimer -= GameMain.frameDelta;
        }
        if (hintTimer < 0)
        {
            hintTimer = 0;
        }

        if (!auto)
        {
            int saveFlags = Flags.activeFlags;
            if (Flags.hasActiveFlag(0x10000))
            {
                if (DungeonLogic.findFirstValue() != -32768)
                {
                    if (SpriteList.running)
                    {
                        SpriteList.resetScreenClip();
                        if (curIndex < lastEntry)
                        {
                            curIndex = lastEntry;
                            SpriteList.requestRedraw(secondaryHandle);

                            controllable = false;
                            executeOp();
                        }
                    } else
                    {
                        stop();
                    }
                    Flags.activeFlags = 0;
                    return true;
                }
            }

            if (Flags.hasActiveFlag(0xc020))
            {
                if (keyInUse)
                {
                    SpriteList.activateSprite(belt);
                    DungeonLogic.drawAtOffset((short) secondaryHandle, -32768);
                    keyInUse = false;

                    saveFlags &= ~0xc020;
                    SpriteList.resetScreenClip();
                }
            }

            int flags = saveFlags & ~0x10000;

            if (controllable || keyInUse)
            {
                flags &= ~0xc020;
            }

            if (script[curIndex] == 2 || script[curIndex] == 12 ||
                    script[curIndex] == 11 || script[curIndex] == 31 || script[curIndex] == 7)
            {
                flags = 0;
            }

            if (flags != 0 && !keyInUse && !controllable)
            {
                int fillerSprite = 186;
                int fillerIndex = 0;
                int fillerSize = 0;

                SpriteList.requestRedraw(belt);
                DungeonLogic.drawAtOffset((short) secondaryHandle, 0x4e);

                DungeonLogic.layoutItem(belt, fillerSprite, fillerIndex, fillerSize);
                SpriteList.resetScreenClip();

                keyInUse = true;
                hintTimer = 0x200;
            }

            if (keyInUse)
            {
                SpriteList.expandBounds(belt);
                SpriteList.expandBounds(secondaryHandle);
                return false;
            }
        }

        executeOp();

        if (controllable)
        {
            return false;
        }
        return true;
    }
}
