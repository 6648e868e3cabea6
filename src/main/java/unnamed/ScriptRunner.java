/*
 * Loads key-input scripts from the sprite data stream into one flat int array, then plays a chosen
 * section back one entry per frame, setting and clearing bits in Flags.activeFlags as a player's
 * keys would. readScript must run before seekSection, which resets state and finds the section's
 * first entry, last entry and end. updateFrame then calls executeOp each frame, and each op
 * handler either keeps waiting or calls nextEntry to move curIndex forward. When auto is off,
 * updateFrame also checks real input first: it can show a hint for unexpected keys or jump to the
 * last entry. The key each op presses is stored in keyPressed, and drawPendingKey draws it for a
 * limited number of ticks.
 */
package unnamed;

import java.io.IOException;

/**
 * Runs the scripts from the sprite data file that emulate key input.
 */
public final class ScriptRunner extends ResourcePaths
{
    /**
     * Running sum kept only by addTicks; nothing else in this class reads it.
     */
    public static int tickTotal;

    /**
    *  Script data for all sections, as read by readScript.
    */
    public static int[] script;
    /** End and current position of the running section.  */
    public static int sectionEnd, curIndex;
    /** Start of the last entry in the running section. */
    public static int lastEntry;
    /** Ticks spent in the current entry. */
    public static int currentTicks;
    /** Whether a section is running. */
    public static boolean sectionRunning;
    /** Holds the primary and secondary sprite handles. */
    public static int primaryHandle;
    /**
     * Both handles stay -1 until initialize runs, and resetState hides a handle only when it is
     * above zero.
     */
    public static int secondaryHandle;
    /** Set while a text step waits for 0xc020 input. */
    public static boolean awaitingText;
    /** When set, script keys are added to the active flags instead of replacing them. */
    public static boolean auto;
    /** Whether the intro record is left untouched on reset. */
    public static boolean keepIntro;
    /** Whether a script key is currently held. */
    public static boolean held;
    /** Whether the key hint shown on unexpected input is active. */
    public static boolean hintShown;
    /** Ticks left for the key hint. */
    public static int hintTimer;
    /** The key last pressed by the script, -1 for none. */
    public static int keyPressed;
    /** Ticks left to draw the pressed key. */
    public static int keyTimer;
    /**
     * keepIntro starts true, so a reset before any intro-switch op leaves the intro record alone.
     * keyPressed and keyTimer start at -1, so drawPendingKey draws nothing.
     */
    static
    {
        // All sections together must fit in 4096 ints, counting one int for each count, op id,
        // length and value; otherwise readScript throws ArrayIndexOutOfBoundsException.
        script = new int [4096];
        primaryHandle = secondaryHandle = -1;
        keepIntro = true;
        hintShown = false;
        hintTimer = 0;
        keyPressed = -1;
        keyTimer = -1;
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

        // Each section is stored as [entryCount, then per entry: opId, valueCount, values...],
        // with sections packed back to back from index 0. For example, a 30-tick delay followed by
        // a wait for phase 5 is stored as 2, 0,1,30, 1,2,0,5.
        int pos = 0;
        for (int i = 0; i < scriptCount; i++)
        {
            int entryCount;
            // The count is stored as well as read, so that seekSection can later walk the same
            // structure.
            script[pos++] = entryCount = SpriteHelper.readInt();

            for (int k = 0; k < entryCount; k++)
            {
                script[pos++] = SpriteHelper.readInt();
                int valueCount;
                script[pos++] = valueCount = SpriteHelper.readInt();

                for (int m = 0; m < valueCount; m++)
                {
                    script[pos++] = SpriteHelper.readInt();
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
        int sectionCount = SpriteHelper.readUnsignedByte();

        for (int i = 0; i < sectionCount; i++)
        {
            //holds the line count:
            int entryCount = SpriteHelper.readInt();

            for (int k = 0; k < entryCount; k++)
            {
                SpriteHelper.readInt();

                // The value count is read and that many ints are discarded, so this consumes the
                // same input as readScript but stores nothing.
                for (int m = SpriteHelper.readInt(); m > 0; --m)
                {
                    SpriteHelper.readInt();
                }

            }
        }
    }

    /**
     * Places curIndex on the op id of the first entry of the zero-based section and walks the
     * entry lengths to find sectionEnd and lastEntry. With the script 2,0,1,30,1,2,0,5 and section
     * 0, curIndex becomes 1, lastEntry 4 and sectionEnd 8.
     */
    public static void seekSection(int section)
    {
        // Resetting first hides the handles and clears any flags left over from a previous
        // section.
        resetState();
        curIndex = sectionEnd = 0;

        //skip the sections before the requested one:
        for (int i = 0; i < section; i++)
        {
            // Each skipped section takes one count slot plus, for each entry, an id slot, a length
            // slot and len values.
            int entryCount = script[curIndex++];

            for (int k = 0; k < entryCount; k++)
            {
                ++curIndex;
                int len = script[curIndex++];
                curIndex += len;
            }
        }

        //holds the line count:
        int entryCount = script[curIndex++];
        sectionEnd = curIndex;
        for (int m = 0; m < entryCount; m++)
        {
            // lastEntry is recorded before sectionEnd moves past the entry, so it holds the index
            // of the last entry's op id. When the entry count is zero, lastEntry is not touched.
            if (m == entryCount - 1)
            {
                lastEntry = sectionEnd;
            }
            ++sectionEnd;
            int len = script[sectionEnd++];
            sectionEnd += len;
        }
        sectionRunning = true;
    }

    private static void stop()
    {
        resetState();
        sectionRunning = false;
    }
    
    private static void nextEntry()
    {
        // Skips the id slot, the length slot and the entry's values; an entry at index 1 with
        // length 1 moves curIndex to 4.
        curIndex += 2 + script[curIndex + 1];

        // Once sectionEnd is reached playback ends, and updateFrame then returns true without
        // executing anything.
        if (curIndex >= sectionEnd)
        {   // We have reached the end of our group here so we need to reset our state:
            sectionRunning = false;
            resetState();
        }
        // Cleared for every entry, so opDelay and opHoldTimed start counting from zero in the next
        // entry.
        currentTicks = 0;
    }

    /**
     * Creates the primary and secondary handles for the scripts to 
     * operate with.
     */
    public static void initialize()
    {
        // Must run before a section plays, because the text and hint steps show, hide and lay out
        // these handles.
        primaryHandle = DungeonLogic.createSlot((short) 10, (short) 89, 0);
        secondaryHandle = DungeonLogic.createRecord();
        // opShowText later sets the right key to -32768 on the last entry, and that value switches
        // off the 0x10000 skip in updateFrame.
        DungeonLogic.setRightKey((short) secondaryHandle, 76);
        DungeonLogic.setLeftKey((short) secondaryHandle, -32768);

        SpriteList.hideSprite(primaryHandle);
        SpriteList.hideSprite(secondaryHandle);
    }

    private static void executeOp()
    {
        // Each entry is read relative to curIndex: the op id at curIndex, its value count at
        // curIndex+1 and its arguments from curIndex+2.
        int id = script[curIndex];

        // An id not listed here does nothing and leaves curIndex unchanged, so the same entry
        // comes up again every frame.
        switch (id)
        {
            case 0: opDelay(); break;
            case 1: opWaitForValue(); break;
            case 11: opPressAny(); break;
            case 12: opSelectBit(); break;
            case 2: opHoldKey(); break;
            case 7: opHoldTimed(); break;
            case 8: opReleaseKey(); break;
            case 31: opWaitUntil(); break;
            case 3: opShowText(); break;
            case 4: opSetFlag(); break;
            case 5: opIntroSwitch(); break;
            case 6: opSetSecondaryFrame(); break;
        }
    }

    private static int readGameValue(int which)
    {
        switch(which)
        {
            case 0:
                return SpriteList.phase;
            case 1:
                return SpriteList.phaseTimer;
        }
        // Any selector other than 0 or 1 yields -1, which opWaitForValue then compares with its
        // target.
        return -1;
    }

    /**
     * Called on every seek, stop and section end. It hides both handles, clears the intro record
     * unless keepIntro is set, turns auto back on, and clears the key, hint and text state.
     */
    private static void resetState()
    {
        if (primaryHandle > 0) SpriteList.hideSprite(primaryHandle);
        if (secondaryHandle > 0) SpriteList.hideSprite(secondaryHandle);
        if (!keepIntro) DungeonLogic.clearPending(SpriteList.introId);

        auto = true;
        held = hintShown = awaitingText = false;
        hintTimer = 0;
        // Clearing activeFlags here ensures a key held by the script does not last beyond the
        // section.
        Flags.activeFlags = 0;
        keyPressed = -1;
    }

    private static void opDelay()
    {
        // Wait a certain number of ticks:
        if (!auto)
        {
            // With auto off, activeFlags is zeroed on each frame the step waits, so other input
            // has no effect during it.
            Flags.activeFlags = 0;
        }

        currentTicks += GameMain.frameDelta;
        // Example: with a 30-tick entry and a frameDelta of 16, the first frame reaches 16 and the
        // second reaches 32 and advances; the overshoot is not carried into the next entry.
        if (currentTicks >= script[curIndex + 2])
        {
            nextEntry();
        }
    }

    private static void opWaitForValue()
    {
        if (!auto)
        {
            Flags.activeFlags = 0;
        }
        // Argument +2 selects a value through readGameValue and +3 is the target; for example, 0
        // and 5 waits until SpriteList.phase equals 5.
        if (readGameValue(script[curIndex + 2]) == script[curIndex + 3])
        {
            nextEntry();
        }
    }

    /**
     * Spans two calls. The first sets the key bit and held. The next clears that bit, or all flags
     * when auto is off, records the release and advances, so the key is down between two
     * consecutive runs of this entry.
     */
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
        // Every press or release restarts the draw timer at 0x200 ticks, so drawPendingKey shows
        // the key for that long after the last call.
        keyTimer = 0x200;
    }
    
    /**
    * Draws the key last pressed by the script until its timer
    * runs out.
    */
    public static void drawPendingKey()
    {
        if (keyTimer > 0)
        {
            // keyTimer counts down only while positive. A timer set to 0 by opShowText still lets
            // the current key draw on this call before keyPressed is cleared below.
            keyTimer -= GameMain.frameDelta;
        }
        // The single bits 0x1 to 0x200 draw the same sequence with the characters 0 to 9 in order,
        // each placed at 148 minus half of a measured width. The paired values draw other
        // sequences at other offsets. Values that match no case, such as -1, draw nothing.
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
        // When the timer runs out the key is forgotten, and the next setPendingKey starts it
        // again.
        if (keyTimer <= 0)
        {
            keyPressed = -1;
        }
    }

    /**
     * Has two phases keyed on awaitingText. The first call lays out text id +2 at placement +3 in
     * the primary handle and starts waiting. Later calls wait for the 0xc020 input, then switch
     * back to the secondary handle and advance.
     */
    private static void opShowText()
    {
        // Show the text, then wait for 0xc020 input before moving on.
        if (awaitingText)
        {
            if (Flags.hasActiveFlag(0xc020))
            {
                SpriteList.hideSprite(primaryHandle);
                SpriteList.showSprite(secondaryHandle);

                DungeonLogic.setLeftKey((short) secondaryHandle, -32768);
                awaitingText = false;

                SpriteList.resetScreenClip();
                nextEntry();
            }
        } else
        {
            SpriteList.showSprite(primaryHandle);
            // Zeroing keyTimer lets the last pressed key draw once more, after which it is
            // cleared.
            keyTimer = 0;
            DungeonLogic.setLeftKey((short) secondaryHandle, 78);

            // On the section's last entry the right key is set to -32768, so updateFrame's 0x10000
            // skip no longer applies.
            if (curIndex == lastEntry)
            {
                DungeonLogic.setRightKey((short) secondaryHandle, -32768);
            }
            int textId = script[curIndex + 2];
            int placement = script[curIndex + 3];

            // Placement 2 is laid out the same as placement 0.
            if (placement == 2) placement = 0;

            DungeonLogic.layoutItem(primaryHandle, textId, 0, placement);
            SpriteList.resetScreenClip();

            awaitingText = true;
        }
        // Both handles' bounds are expanded on every call, whether the step is waiting or not.
        SpriteList.expandBounds(primaryHandle);
        SpriteList.expandBounds(secondaryHandle);

        // With auto off, flags are cleared after the check, so the 0xc020 press that closes the
        // text is not left set for the next entry.
        if (!auto)
        {
            Flags.activeFlags = 0;
        }
    }

    /**
     * If +2 is above zero, auto turns on and the secondary handle is hidden. Otherwise auto turns
     * off and +3 decides whether the secondary handle is shown. The step finishes within one
     * frame.
     */
    private static void opSetFlag()
    {
        int autoArg = script[curIndex + 2];
        if (autoArg > 0)
        {
            auto = true;
            SpriteList.hideSprite(secondaryHandle);
        } else
        {
            auto = false;
            int showArg = script[curIndex + 3];
            if (showArg > 0)
            {
                SpriteList.showSprite(secondaryHandle);
            } else
            {
                SpriteList.hideSprite(secondaryHandle);
            }
        }
        // Flags are cleared whichever way auto is set, so keys added under the old mode do not
        // carry over.
        Flags.activeFlags = 0;
        nextEntry();
    }

    /**
     * If +2 is above zero, the intro record is cleared now and kept on later resets. Otherwise it
     * is adjusted with limit 0 now and cleared by resetState when the section ends.
     */
    private static void opIntroSwitch()
    {
        if (script[curIndex + 2] > 0)
        {
            DungeonLogic.clearPending(SpriteList.introId);
            keepIntro = true;
        } else
        {
            DungeonLogic.adjustWithinLimit(SpriteList.introId, 0);
            keepIntro = false;
        }
        nextEntry();
    }

    private static void opSetSecondaryFrame()
    {
        // A +2 above zero is cast to short and used as the secondary handle's left key; zero or
        // less sets -32768 instead.
        if (script[curIndex + 2] > 0)
        {
            DungeonLogic.setLeftKey((short) secondaryHandle, (short) script[curIndex + 2]);
        } else
        {
            DungeonLogic.setLeftKey((short) secondaryHandle, -32768);
        }
        SpriteList.resetScreenClip();
        nextEntry();
    }

    /**
     * +2 is the duration in ticks and +3 the key. The key is set and recorded every frame, so its
     * draw timer keeps restarting until the duration is reached.
     */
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
            // With auto off the key is released on the final frame; with auto on the bit stays in
            // activeFlags after the step ends.
            if (!auto) Flags.activeFlags = 0;
            nextEntry();
        }
    }

    private static void opReleaseKey()
    {
        // Releases key +2 within a single frame: with auto on only that bit is removed, and with
        // auto off all flags are cleared.
        Flags.activeFlags = !auto ? 0 : Flags.activeFlags & ~script[curIndex + 2];
        setPendingKey(script[curIndex + 2]);

        held = false;
        nextEntry();
    }

    private static void opPressAny()
    {
        // SpriteHelper.flagMasks turns a slot index into a key mask. If +2 is above zero, the slot
        // in SpriteList.spriteTable[57] is pressed; otherwise another slot is. Each branch presses
        // on one call, then releases and advances on the next, and a release clears all flags
        // whatever auto is.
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
            // The loop returns at its first slot that differs from spriteTable[57], so it picks
            // slot 0, or slot 1 when spriteTable[57] is 0.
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
        short keyBit;
        
        // If +2 is above zero, bit Level.matchCount is pressed. Otherwise bit 9 is used, or bit 8
        // when matchCount is 9; matchCount 9 therefore gives 1 << 8 = 0x100, which drawPendingKey
        // shows as '8'.
        if (script[curIndex + 2] > 0)
        {
            keyBit = Level.matchCount;
        } else
        {
            keyBit = 9;
            if (Level.matchCount == keyBit)
            {
                keyBit = 8;
            }
        }
        if (held)
        {
            Flags.activeFlags = 0;
            setPendingKey(1 << keyBit);
            held = false;
            nextEntry();
        } else
        {
            Flags.activeFlags = 0;
            Flags.activeFlags |= 1 << keyBit;
            setPendingKey(1 << keyBit);
            held = true;
        }
    }

    private static void opWaitUntil()
    {
        int slot = script[curIndex + 2];
        
        // Stores Flags.enabledFlags as the pending key every frame, and advances once
        // Game.computeDirection returns true for slot +2.
        setPendingKey(Flags.enabledFlags);
        if (Game.computeDirection(slot))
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
        // With no section running there is nothing to play, and true is returned so the caller
        // does not wait.
        if (!sectionRunning)
        {
            return true;
        }

        // The hint timer counts down here and is clamped at zero. The hint itself is dismissed
        // only by the 0xc020 input below.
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
            // A copy is filtered below, so that deciding on the hint does not change activeFlags
            // itself.
            int saveFlags = Flags.activeFlags;
            if (Flags.hasActiveFlag(0x10000))
            {
                // A right key of -32768 marks the skip as switched off; opShowText sets that value
                // on the last entry.
                if (DungeonLogic.currentRightKey() != -32768)
                {
                    // While SpriteList.running, 0x10000 jumps straight to the last entry and runs
                    // it at once; otherwise it ends the section. In both cases flags are cleared
                    // and the frame ends here.
                    if (SpriteList.running)
                    {
                        SpriteList.resetScreenClip();
                        // If curIndex is already at or past the last entry, the press only resets
                        // the clip.
                        if (curIndex < lastEntry)
                        {
                            curIndex = lastEntry;
                            SpriteList.showSprite(secondaryHandle);

                            awaitingText = false;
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

            // A 0xc020 press dismisses the hint and is removed from the copy, so that same press
            // is not counted as unexpected input.
            if (Flags.hasActiveFlag(0xc020))
            {
                if (hintShown)
                {
                    SpriteList.hideSprite(primaryHandle);
                    DungeonLogic.setLeftKey((short) secondaryHandle, -32768);
                    hintShown = false;

                    saveFlags &= ~0xc020;
                    SpriteList.resetScreenClip();
                }
            }

            // 0x10000 is never counted as unexpected, even when the skip above was switched off.
            int flags = saveFlags & ~0x10000;

            // While text or the hint is waiting, 0xc020 is the expected reply and is ignored here.
            if (awaitingText || hintShown)
            {
                flags &= ~0xc020;
            }

            // Ops 2, 12, 11, 31 and 7 set keys themselves, so no bits seen during them count as
            // unexpected.
            if (script[curIndex] == 2 || script[curIndex] == 12 ||
                    script[curIndex] == 11 || script[curIndex] == 31 || script[curIndex] == 7)
            {
                flags = 0;
            }

            // Any other remaining bit, such as a stray 0x1 during a delay, shows text 186 in the
            // primary handle as a hint. The hint is shown only once until it is dismissed.
            if (flags != 0 && !hintShown && !awaitingText)
            {
                int textId = 186;
                int textMode = 0;
                int placement = 0;

                SpriteList.showSprite(primaryHandle);
                DungeonLogic.setLeftKey((short) secondaryHandle, 0x4e);

                DungeonLogic.layoutItem(primaryHandle, textId, textMode, placement);
                SpriteList.resetScreenClip();

                hintShown = true;
                hintTimer = 0x200;
            }

            // While the hint is up the script is paused: the op is not run and false is returned.
            if (hintShown)
            {
                SpriteList.expandBounds(primaryHandle);
                SpriteList.expandBounds(secondaryHandle);
                return false;
            }
        }

        // With auto on, or when no input interrupted, one step of the current entry runs per call.
        executeOp();

        // A text step keeps this method returning false until its reply arrives.
        if (awaitingText)
        {
            return false;
        }
        return true;
    }
}
