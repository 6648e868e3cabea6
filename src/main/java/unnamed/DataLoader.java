/*
 * Draws, measures and wraps text with packed bitmap fonts, and loads line tables and locale tables
 * from byte arrays into shared static state. Font bytes pass through createSpriteData, then
 * setData caches their arrays, setGraphics supplies the target, and drawText walks each character
 * to its cells; measureWidth and wrapText reuse drawText with drawing switched off. As a Canvas
 * the class also shows a splash screen: the constructor decrypts an embedded payload, using SHA-1
 * to derive an RC4 key and to check a trailer. It fills a string table and an image from that
 * payload, and run() repaints until a counted time limit, then hands control back to the host
 * midlet. readShort and setDataImage compare a stored constant against a hash of a string-table
 * entry minus the counted time, and skip their work when the two differ.
 */
package unnamed;

import com.ea.hpc.HPMGMidlet;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * <p> Core facility for using packed strings, lines and multi-locale text data.</p>
 * 
 */
public final class DataLoader extends Canvas implements Runnable 
{
    /**
     * Pack type for fonts with 16-bit character codes. The same value serves as the ByteText
     * encoding for locale labels and as the storeLineData mode in which each character takes two
     * bytes.
     */
    private static final byte TEXT_PACK_SHORT_CHARS = 19;
    /**
     * Bit flags tested by drawText. ALIGN_RIGHT is checked first, so it wins when both flags are
     * set.
     */
    private static final int ALIGN_CENTER = 1;
    private static final int ALIGN_RIGHT = 8;

    /**
     * Locale selection methods that chooseLocale derives from the Force-Locale application
     * property.
     */
    private static final int LOCALE_MENU = 1;
    private static final int LOCALE_SYSTEM = 2;
    private static final int LOCALE_AUTO = 3;
    private static final int LOCALE_SPECIFIC = 4;

	/**
	 * Index of the next stringTable entry that paint() passes through decodeString. It moves one
	 * entry per paint, up to 20.
	 */
	private int decodeProgress=0;

    /**
     * Expected first byte of the encrypted payload.
     */
    private byte headerTag = 2;

    /**
     * RC4 permutation filled by initRc4. rc4Index and rc4Pos carry the two stream indices from one
     * rc4Transform call to the next.
     */
    private final byte[] rc4State = new byte[256];
    private int rc4Index;
    private int rc4Pos;

    /**
     * SHA-1 chaining values. byteCount counts message bits, 512 per compressed block, blockFill
     * counts the bytes waiting in block, and words is the 80-entry message schedule.
     */
    private int sha1H0;
    private int sha1H1;
    private int sha1H2;
    private int sha1H3;
    private int sha1H4;
    private long byteCount;
    private int blockFill;
    private byte[] block;
    private int[] words;

    /**
     * Each pair here is a constant that a gated method compares with hashString of a stringTable
     * entry minus elapsedMillis. When they differ, that method skips its normal work.
     */
    private static int checkIntA = -1312988850;
    private static long checkLongA = 3172692;
    private static int checkIntB = -745015639;
    private static long checkLongB = 466737406;
    private static int checkIntC = 3170756;
    private static long checkLongC = 987902690;
    private static int checkIntD = -745015639;
    private static long checkLongD = 2094005527;
    private static int checkIntE = 162494330;
    private static long checkLongE = 1610905478;
    private static int checkIntF = 162494330;
    private static long checkLongF = -598366446;
    private static int checkIntG = -1312988850;
    private static long checkLongG = -746064438;
    private static int checkIntH = 285017570;
    private static long checkLongH = 1181748058;
    private static int checkIntI = 808758534;
    private static long checkLongI = -2125584492;
    private static int checkIntJ = -1620181059;
    private static long checkLongJ = 299178279;
    
    /**
     * Creates and returns packed sprite data storage object.
     * @param image Image holding the sprite cells.
     * @param data Packed sprite data.
     * @return Storage object, or null if the data could not be parsed.
     */
    public static Object createSpriteData( Image image, byte[] data )
    {
        // parseData fills both of its branches, so the null check only matters if that changes.
        Object[] structure = parseData( data );
        if ( structure == null )
        {
            return null;
        }

        // setData and drawText read these slots by index: 0 image, 1 header, 2 keys, 3 entry
        // positions, 4 cell data, 5 reference keys, 6 byte-code map (null for 16-bit packs).
        return new Object[] 
            { 
            image, structure[0], 
            structure[1], structure[2], structure[3], structure[4], structure[5] 
        };
    }
    
    /**
     * Parses packed sprite data. Byte 1 is the pack type (TEXT_PACK_SHORT_CHARS for
     * 16-bit character codes), bytes 2..6 the header, followed by the character table.
     */
    private static Object[] parseData(byte[] data)
    {
        Object[] structure;
        int arraypos=0;
        Runtime.getRuntime().freeMemory();

        // The increments skip byte 0 and count the six header bytes, so arraypos is 7 when the
        // character count is read.
        arraypos++;
        arraypos++;
        byte type = data[1];
        arraypos++;
        byte totalWidth = data[2];
        arraypos++;
        byte totalHeight = data[3];
        arraypos++;
        byte maxWidth = data[4];
        arraypos++;
        byte maxHeight = data[5];
        arraypos++;
        byte verticalPadding = data[6];

        // drawText reads slot 3 as its vertical offset and slot 6, always 0 here, as extra advance
        // per character. getFontHeight reads slot 2.
        byte [] header = { type, totalWidth, totalHeight, maxWidth, maxHeight, verticalPadding, 0 };
        
        // 16-bit record layout: a 2-byte key and a cell-count byte. A zero count is followed by a
        // 2-byte referenced key (5 bytes in all); otherwise an advance byte and 6 bytes per cell
        // follow (4 + 6n bytes).
        if (type == TEXT_PACK_SHORT_CHARS)
        {
            // Big-endian count at bytes 7 and 8, which moves the first record to offset 9.
            short charCount = readShort( data, 7 );
            arraypos += 2;

            // One extra slot holds the fallback entry appended after the loop.
            short [] keys = new short[ charCount + 1 ];       
            short[] posarray = new short[ charCount + 1 ];         

            int refCount = 0;
            int totalCells = 0;
            // First pass only measures, so the output arrays can be sized exactly before anything
            // is copied.
            for ( int i = 0; i < charCount; i++ )
            {
                int cellcount = data[arraypos + 2] & 0xFF;

                if ( cellcount == 0 )
                {
                    refCount++;
                    arraypos += 5;
                } 
                else
                {
                    totalCells += cellcount;
                    arraypos += 4;
                    arraypos += cellcount * 6;                         
                }
            }

            arraypos = 9;
            // Each drawable character needs 2 bytes (advance, count) plus 6 per cell, and the
            // fallback needs 8. Example: three characters, one a reference, with 2 and 1 cells
            // gives 2*2 + 6*3 + 8 = 30 bytes.
            byte [] spritedata = new byte[ 2 * (charCount - refCount) +
                                           6 * totalCells + 8 ];
            short[] subKeys = null;
            if (refCount != 0)
            {
                subKeys = new short[ refCount ];
            }

            int sequenceReferences = 0;
            int spritepointer = 0;
            for ( int counter = 0; counter < charCount; counter++ )
            {
                keys[counter] = readShort( data, arraypos );
                int cellcount = data[arraypos + 2] & 0xFF;
                
                if ( cellcount == 0 )
                {
                    // A reference is stored as -1 - n, so reference 0 becomes -1 and reference 1
                    // becomes -2. findKey and the byte branch undo this with -1 - value.
                    posarray[counter] = (short) ( -1 - sequenceReferences); 
                    subKeys[sequenceReferences++] = readShort( data, arraypos + 3 );
                    arraypos += 5;
                } 
                else
                {
                    posarray[counter] = (short) spritepointer;
                    // The entry is written advance first, then cell count, which reverses the
                    // source order. drawText reads it in this order.
                    spritedata[spritepointer++] = data[arraypos + 3];
                    spritedata[spritepointer++] = data[arraypos + 2];
                    arraypos += 4;
                    
                    // Cells are copied verbatim as srcX, srcY, dx, dy, w, h, one byte each.
                    for ( int n = cellcount * 6; n > 0; n-- )
                    {
                        spritedata[spritepointer++] = data[arraypos++];
                    }
                }
            }
            // The fallback sits at index charCount. Since keyCount equals charCount + 1, findKey's
            // miss result keyCount - 1 lands on it.
            keys[charCount] = 0;
            posarray[charCount] = (short) spritepointer;
            // fallback entry: advance, one empty cell
            spritedata[spritepointer++] = verticalPadding;
            spritedata[spritepointer++] = 1;
            for ( int n = 6; n > 0; n-- )
            {
                spritedata[spritepointer++] = 0;
            }
            
            structure= new Object[]
            {
                header, keys, posarray, 
                spritedata, subKeys, null
            };
        } 
        else
        {
            // 8-bit layout: a single count byte at 7, records from 8. Each has a key byte, a count
            // byte, then either a referenced key byte or an advance byte, followed by 6 bytes per
            // cell.
            arraypos++;
            int charCount = data[7] & 0xFF;

            byte [] keys = new byte[ charCount + 1 ];      
            short[] posarray = new short[ charCount + 1 ];         

            int refCount = 0;
            int totalCells = 0;
            for ( int i= 0; i < charCount; i++ )
            {
                int cellcount = data[arraypos + 1] & 0xFF;

                if ( cellcount == 0 )
                {
                    refCount++;
                    arraypos += 3;
                } 
                else
                {
                    totalCells += cellcount;
                    arraypos += 3;
                    arraypos += cellcount * 6;               
                }
            }
            
            arraypos = 8;
            byte [] spritedata = new byte[ 2 * (charCount - refCount) + 
                                          6 * totalCells + 8 ];
            byte [] subKeys = null;
            if (refCount != 0)
            {
                subKeys = new byte[ refCount ];
            }
            // Maps every byte code to an entry index. Codes absent from the pack keep charCount,
            // the fallback entry.
            byte[] keyMap = new byte[ 256 ];
            for ( int i = 0; i < 256; i++ )
            {
                keyMap[ i ] = (byte) charCount;
            }
            
            int sequenceReferences = 0;
            int spritepointer = 0;
            for ( int counter = 0; counter < charCount; counter++ )
            {
                byte key = data[arraypos];
                // If a key appears twice, the later record wins the mapping.
                keyMap[ key & 0xFF ] = (byte) counter;
                keys[counter] = key;
                int cellcount = data[arraypos + 1] & 0xFF;
                if ( cellcount == 0 )
                {
                    posarray[counter] = (short) ( -1 - sequenceReferences);                     
                    subKeys[sequenceReferences++] = data[arraypos + 2];
                    arraypos += 3;
                } 
                else 
                {
                    posarray[counter] = (short) spritepointer;
                    spritedata[spritepointer++] = data[arraypos + 2];
                    spritedata[spritepointer++] = data[arraypos + 1];
                    arraypos += 3;
                    
                    for ( int n = cellcount * 6; n > 0; n-- )
                    {
                        spritedata[spritepointer++] = data[arraypos++];
                    }
                }
            }

            // characters referring to another character share its cell map entry
            for( int i=0; i<charCount; i++ )
            {
                // Copies the referenced code's current mapping, so both codes draw the same glyph.
                if ( posarray[i] < 0 )
                {
                        int pos = subKeys[ -1 - posarray[i] ] & 0xFF; 
                        keyMap[ keys[i] & 0xff ] = keyMap[ pos ];           
                }
            }
            
            keys[charCount] = 0;
            posarray[charCount] = (short) spritepointer;
            // fallback entry: advance, one empty cell
            spritedata[spritepointer++] = verticalPadding;
            spritedata[spritepointer++] = 1;
            for ( int n = 6; n > 0; n-- )
            {
                spritedata[spritepointer++] = 0;
            }
            
            structure= new Object[]
            {
                header, keys, 
                posarray, spritedata, 
                subKeys, keyMap         
            };
        }

        return structure;
    }

    /**
     * Updates Image in packed sprite data storage object.
     * @param data Data storage object.
     * @param image New image.
     */
    public static void setDataImage( Object data, Image image )
    {
        // Replaces slot 0 only while checkIntE equals hashString(stringTable[8]) minus
        // elapsedMillis. Otherwise the call returns without any effect.
        if ( checkIntE != hashString(stringTable[8]) - elapsedMillis )
        {
            return;
        }
        ((Object[])data)[0] = image;
    }
       
    /**
     * graphics is the target of drawImageRegion. currentData is the storage object chosen by
     * setData, and drawText does nothing while it is null.
     */
    private static Graphics graphics = null;
    private static Object currentData = null;

    /**
     * Sets graphics parameters, for example clipping area, to be effective in draw* methods.
     * Must be called prior to draw* method calls.
     * @param g Graphics.
     */
    public static void setGraphics( Graphics g )
    {
        graphics = g;
    }
    
    /**
     * Arrays cached from the current storage object so drawText and findKey avoid casting on every
     * character.
     */
    private static short[] keyTable;
    private static short[] indexTable;
    private static byte[] drawData;
    private static short[] subKeyTable;
    private static byte[] cellMap;
    private static int keyCount;
    /**
    * Selects the Image and packed sprite data used by the draw* methods.
    * @param data Storage object containing image and packed sprite data.
    */
   public static void setData( Object data )
   {
      int localKeyCount;

      currentData = data;

      if ( data != null )
      {
         // Slot 1 is the header array, whose byte 0 is the pack type.
         byte[] structure = ((byte[])((Object[])data)[ 1 ]);
         
         if ( structure[0] == TEXT_PACK_SHORT_CHARS )
         {
             // keyTable and subKeyTable are set only for 16-bit packs, since only findKey reads
             // them. An 8-bit pack leaves the previous values in place.
             keyTable = (short[])((Object[])data)[ 2 ];
             subKeyTable = (short[])((Object[])data)[ 5 ];
         }
         indexTable = (short[])((Object[])data)[ 3 ];
         drawData = (byte[])((Object[])data)[ 4 ];
         cellMap = (byte[])((Object[])data)[ 6 ];
         // The count includes the fallback entry, so the last searchable key is at keyCount - 2.
         localKeyCount = indexTable.length;
      }
      else
      {
         keyTable = null;
         indexTable = null;
         drawData = null;
         subKeyTable = null;
         cellMap = null;
         localKeyCount = 0;
      }
      keyCount = localKeyCount;
   }

/**
 * A negative length means "to the end of the text". The default range covers the whole text.
 */
private static int rangeStart = 0;
private static int rangeLength = -1;

/**
 * Sets character range for drawText() method.
 * @param start Start index of character sequence.
 * @param length Length of the sequence. If less than zero, uses all the remaining characters.
 */
private static void setRange( int start, int length )
{
    rangeStart = start;
    rangeLength = length;
}

/**
 * Shared ByteText reused by every drawLine call, so each call overwrites its contents.
 */
private static ByteText scratch = new ByteText();

    /**
     * Draws text with the graphics and currently loaded Image/Data from
     * setGraphics(), setDataImage() and setData() methods.
     * @param text ByteText containing text.
     * @param originX Origin X coordinate. If horizontal alignment is used, the coordinate
     *                should be the opposite end.
     * @param originY Origin Y coordinate.
     * @param alignFlags ALIGN_RIGHT or ALIGN_CENTER; otherwise the text is left-aligned.
     */
    public static void drawText( ByteText text, int originX, int originY, int alignFlags )
    {
        // Measuring runs with renderEnabled false and needs no Graphics.
        if ( renderEnabled && graphics == null ) 
        {
            return;
        }
       
        if ( currentData == null )
        {
            return;
        }

        // Alignment runs only while drawing; this also stops the nested measureWidth call from
        // measuring again. Example: a 40-pixel text at originX 100 starts at 60 right-aligned and
        // at 80 centred.
        if ( renderEnabled )
        {
            if ( (alignFlags & ALIGN_RIGHT) != 0 )
            {
                originX -= measureWidth( text );
            }
            else
            {
                if ( (alignFlags & ALIGN_CENTER) != 0 )
                {
                    originX -= measureWidth( text ) >> 1;
                }
            }
        }

        int pos = originX;

        Image image  = (Image)((Object[])currentData)[0];
        byte[] structure = (byte[])((Object[])currentData)[1];

        byte type = structure[0];
        byte yEmptyLines = structure[3];
        byte horizontalPadding = structure[6];
        
        // With the default range of 0 and -1, end is negative and the whole text is used.
        int start = rangeStart;
        int end = start + rangeLength;
        if ( end < 0 ) 
        {
            end = text.length;
        }
        
        for ( int i = start; i < end; i++ )
        {
            short c = text.charAt( i );
                  
            // 16-bit packs binary-search keys 0..keyCount-2, leaving out the fallback. 8-bit packs
            // index the byte-code map directly, so codes must be below 256.
            int sc = type == TEXT_PACK_SHORT_CHARS ? findKey( c, 0, keyCount - 2 ) : cellMap[ c ] & 0xff;
            int dpos = indexTable[sc];

            // The advance is read for every character, while the cell bytes are read only when
            // drawing; dpos restarts for each character, so skipping them is harmless.
            byte xoff = drawData[ dpos++ ];

            if ( renderEnabled )
            {
            	int numcells = drawData[ dpos++ ] & 0xff;

                for ( int p = 0; p < numcells; p++ )
                {
                    int srcX = drawData[dpos++] & 0xff;
                    int srcY = drawData[dpos++] & 0xff;
                    byte dx = drawData[dpos++];
                    byte dy = drawData[dpos++];
                    int w = drawData[dpos++] & 0xff;
                    int h = drawData[dpos++] & 0xff;

                    // The cell's bottom edge goes to originY + header[3] - dy. Example: originY
                    // 20, dy 0, header[3] 10, h 8 puts its top at 22.
                    drawImageRegion( image, srcX, srcY, w, h, pos + dx, originY - dy + yEmptyLines - h, 0 );
                }
            }
            
            // The pen moves by the signed advance byte plus header[6].
            pos += xoff;
            pos += horizontalPadding;
        }

        // Total pen movement, read back by measureWidth.
        textAdvance = pos - originX;
    }
    
    /**
     * Points the shared scratch text at a stored line and draws it with the current range.
     */
    public static void drawLine( int line, int originX, int originY, int alignFlags )
    {  
        selectLineSlice( line, scratch );
        drawText( scratch, originX, originY, alignFlags );
    }
    
    /**
     * startLine indexes textLines directly. With wrapText output, index 0 holds the line count, so
     * line starts begin at index 1.
     */
    public static void drawLines( 
        ByteText text, int[] textLines, int startLine, 
        int lineCount, int lineHeight, int x, int y, int alignFlags )
    {
        for ( int i = startLine,  endLine = startLine + lineCount; i < endLine; i++ )
        {
            int s = textLines[i];
            int e = textLines[i + 1] - s;
            // Every line but the last drawn drops its final character, the space or break
            // character after which wrapText started the next line. Example: starts 0 and 3 in
            // "ab\ncd" draw "ab" (0, length 2), then "cd".
            if ( i != endLine - 1 ) 
            {
                e--;
            }
            setRange( s, e ); 
            drawText( text, x, y, alignFlags );
            y += lineHeight;
        }
        // Restores the full-text range so later drawText calls are not clipped.
        setRange( 0, -1 );
    }

    /**
     * Transform 0 is no transform, and anchor 0 is treated as top-left by MIDP Graphics.
     */
    private static void drawImageRegion(Image src, int srcX, int srcY, int w, int h, int xDest, int yDest, int anchor) 
    {
        graphics.drawRegion(src, srcX, srcY, w, h, 0, xDest, yDest, anchor);
    }
    

    /**
     * Recursive binary search over keys sorted ascending. A miss returns the fallback index; a hit
     * on a reference looks up the referenced key, only on the side of pos where it must lie.
     */
    private static int findKey( int key, int start, int end ) 
    {

        if ( start > end )
        {
            return keyCount - 1;
        }

        int pos = ( start + end ) >> 1;
        int k = keyTable[ pos ] & 0xffff;

        if ( key == k )
        {
            if ( indexTable[pos] < 0 ) 
            {
                short nk = subKeyTable[ -1 - indexTable[pos] ];
                if ( nk < key )  
                {
                    return findKey( nk, 0, pos - 1 );
                } 
                else
                {
                    return findKey( nk, pos + 1, keyCount - 2 );
                }
            } 
            return pos;
        }

        if ( key < k )
        {
            return findKey( key, start, pos - 1 );
        }
        return findKey( key, pos + 1, end );
    }
    
    /**
     * textAdvance holds the width from the last drawText call. renderEnabled is false only while
     * measureWidth runs.
     */
    private static int textAdvance;
    private static boolean renderEnabled = true;
    
    /** 
     * Measures text drawn using drawText().
     * @param text ByteText containing text.
     * @return Text length in pixels as integer.
     */
    public static int measureWidth( ByteText text )
    {
        // Runs drawText without drawing, so the result follows the current range.
        renderEnabled = false;
        drawText( text, 0, 0, 0 );
        renderEnabled = true;
        return textAdvance;
    }

    /**
     * Returns the height of the current font.
     * @return Font height in pixels.
     */
    public static int getFontHeight()
    {
        // Returns -1 when no data is selected; otherwise header slot 2.
        if ( currentData == null )
        {
            return -1;
        }
        return ((byte[])((Object[])currentData)[1])[2];
    }
    
    /**
     * Default 100-entry output used when wrapText is given null. It is shared, so a later call
     * overwrites an earlier result.
     */
    private static int[] lineBuffer;
    
    /**
     * Wraps text drawn using drawText() to lines.
     * @param text ByteText containing text.
     * @param textLines Outputted wrapping.
     * @param maxWidth Max. line width in pixels.
     * @param forceBreak Character to force a line break at.
     */
    public static int[] wrapText( ByteText text, int[] textLines, 
        int maxWidth, char forceBreak )
    {
        // Output: [0] is the line count, [1..n] are line starts, [n+1] is the text length.
        // Example: "ab\ncd" with forceBreak '\n' and a wide limit yields {2, 0, 3, 5}.
        if ( textLines == null ) 
        {
            if ( lineBuffer == null ) 
            {
                lineBuffer = new int[ 100 ];
            }
            textLines = lineBuffer;
        }

        short c;
        int ls = 0;
        int lc = 1; 

        int savedStart = rangeStart;
        int savedLength = rangeLength;
       
        int textLength= rangeLength < 0 ? text.length : rangeLength;
        textLines[0] = 0;

        for ( int i = 0; i < textLength; i++ )
        {
            c = text.charAt( i + savedStart );
            // A forced break closes the current line and starts the next one after the break
            // character.
            if ( c == forceBreak ) 
            {
                textLines[ lc++ ] = ls;
                ls = i + 1;
                // A break as the last character ends the scan with the count and end already
                // written.
                if ( ls == textLength )
                {
                    textLines[0] = lc - 1; 
                    textLines[ lc ] = textLength;
                    break;
                }
                continue;
            }

            // Measures the current line up to and including character i.
            setRange( ls, i - ls + 1 );
            if ( measureWidth( text ) > maxWidth )
            {
                // On overflow, scans back for a space after the line start and breaks after it. If
                // it reaches ls + 1 without one, it breaks inside the word, starting the new line
                // at i - 1.
                boolean charsep = false;
                for ( int j = i - 1; j > ls; j-- )
                {
                    c = text.charAt( j );
                    if ( c == ' ' ) 
                    {
                        textLines[ lc++ ] = ls;
                        ls = j + 1;
                        break;
                    }
                    if ( j == ls + 1 )
                    {
                        charsep = true;
                    }
                }
                if ( charsep )
                {
                    textLines[ lc++ ] = ls;
                    ls = i - 1;
                }                        
            }

            // The last character closes the current line if it is not empty.
            if ( i == textLength - 1 )
            {
                if ( ls <= i ) 
                {
                    textLines[ lc++ ] = ls;
                }
            }
            // The end sentinel and count are rewritten every iteration, so the table stays
            // complete whenever the loop ends.
            textLines[ lc ] = textLength;
           
            textLines[0] = lc - 1;
        }

        // measureWidth calls changed the range, so the caller's range is put back.
        setRange( savedStart, savedLength );
        
        return textLines;
    }

    /**
     * Line texts and cumulative offsets per slot. selectLineSlice uses slots 0 and 1.
     */
    private static byte[][] lineData = new byte[4][];
    private static int[][] lineOffsets = new int[4][];

    /**
     * Builds the line offset table of a slot from its header. Bit 0 of the header
     * flags selects 16-bit line lengths.
     */
    public static void storeLineData( int slot, byte[] header, byte[] data )
    {
        // Header layout: byte 1 flags, byte 2 mode, bytes 3-4 line count, then one length per line
        // of 1 byte, or 2 when flag bit 0 is set. s tracks the read position, reaching 5 before
        // the lengths.
        int s = 0;        
        s++;
        s++;
        int flags = header[1] & 0xff;        
        s++;
        int mode = header[2] & 0xff;
        short lineCount = readShort( header, 3 );
        s += 2;
        // One extra entry, so line i spans offsets [i] to [i+1].
        lineOffsets[slot] = new int[ lineCount + 1 ];
        lineOffsets[slot][0] = 0;
        int off = 0;
        for ( int i = 1; i <= lineCount; i++ )
        {
            short len=0;
            if ( ( flags & 0x01 ) != 0 ) 
            {
                len = readShort( header, s );
                s += 2;
            } else
            {
                len = header[s++];
            }

            off += len;

            // In 16-bit mode each character takes two bytes, so the length counts twice. Example:
            // lengths 3 and 5 give offsets 0, 6, 16.
            if ( mode == TEXT_PACK_SHORT_CHARS )
            {
                off += len;
            }
            lineOffsets[slot][i] = off;
        }

        lineData[slot] = data;
    }

    /**
     * Locale tables filled by loadLocaleTable and indexed by locale number.
     */
    public static byte[] localeCodes;
    public static String[] localeNames;
    public static byte[] localeFlags;
    public static ByteText[] localeLabels;
    /**
     * Per-resource offset, value and id read by loadLocaleTable.
     */
    private static int[] resourceOffsets;
    private static short[] resourceValues;
    private static short[] resourceIds;

    /**
     * Reads the resource and locale tables. Resources sharing an id share one
     * offset, sized to the largest of them.
     */
    public static void loadLocaleTable( byte[] data )
    {
        // Byte 1 is the resource count and byte 2 the locale count. Resource records of 8 bytes
        // (int size, short id, short value) start at offset 3.
        byte resourceCount = data[1];
        byte localeCount = data[2];
        localeCodes = new byte[ localeCount ];
        localeNames = new String[ localeCount ];
        localeFlags = new byte[ localeCount ];
        localeLabels = new ByteText[ localeCount ];
        resourceOffsets = new int[ resourceCount ];
        resourceValues = new short[ resourceCount ];
        resourceIds = new short[ resourceCount ];
        int[] sizes = new int[ resourceCount ];
        int offset = 0;
        // owners[i] holds one plus the index of the first resource with the same id, so 0 means
        // unset.
        byte[] owners = new byte[ resourceCount ];
        for ( int i = 0; i < resourceCount; i++ )
        {
            sizes[i] = readInt( data, i * 8 + 3 );
            resourceIds[i] = readShort( data, i * 8 + 3 + 4 );
            resourceValues[i] = readShort( data, i * 8 + 3 + 6 );
            // Searches earlier resources, and i itself, for the first one with this id, raising
            // that owner's size to the larger of the two.
            int j = 0;
            while ( j <= i )
            {
                if ( resourceIds[i] != resourceIds[j] )
                {
                    j++;
                    continue;
                }
                if ( sizes[i] > sizes[j] )
                {
                    sizes[j] = sizes[i];
                }
                owners[i] = (byte) (j + 1);
                break;
            }
        }
        // Owners get consecutive offsets; the others reuse their owner's offset. Example: ids A,
        // B, A with sizes 10, 4, 12 give sizes 12, 4 and offsets 0, 12, 0.
        for ( int i = 0; i < resourceCount; i++ )
        {
            if ( owners[i] == i + 1 )
            {
                resourceOffsets[i] = offset;
                offset += sizes[i];
            }
            else
            {
                resourceOffsets[i] = resourceOffsets[ owners[i] - 1 ];
            }
        }
        // Each locale record is a code byte, a flag byte, a length-prefixed ASCII name, and a
        // label with a character count followed by 2 bytes per character.
        int pos = 3 + 8 * resourceCount;
        try
        {
            for ( int i = 0; i < localeCount; i++ )
            {
                localeCodes[i] = data[pos++];
                localeFlags[i] = data[pos++];
                byte nameLength = data[pos++];
                localeNames[i] = new String( data, pos, nameLength, "US-ASCII" );
                pos += nameLength;
                byte labelLength = data[pos++];
                byte[] label = new byte[ 2 * labelLength ];
                System.arraycopy( data, pos, label, 0, 2 * labelLength );
                localeLabels[i] = new ByteText( label, 0, labelLength, TEXT_PACK_SHORT_CHARS );
                pos += 2 * labelLength;
            }
        }
        catch ( UnsupportedEncodingException e )
        {
        }
    }

    /**
     * Points the given ByteText at a stored line. Lines from 268 on are read from slot 1.
     */
    public static ByteText selectLineSlice( int line, ByteText text )
    {
        // A new ByteText is created when none is given, so the result must be used instead of the
        // argument.
        if ( text == null )
        {
            text = new ByteText();
        }
        int slot = 0;
        if ( line >= 268 )
        {
            line -= 268;
            slot = 1;
        }
        text.data = lineData[slot];
        text.offset = lineOffsets[slot][line];
        // The length is the offset difference, which counts bytes in 16-bit mode.
        text.length = (short) (lineOffsets[slot][line + 1] - lineOffsets[slot][line]);
        text.encoding = defaultFlag;
        return text;
    }

    /**
     * Big-endian 32-bit read.
     */
    private static int readInt( byte[] b, int pos )
    {
        return (b[pos] & 0xFF) << 24 |
            (b[pos + 1] & 0xFF) << 16 |
            (b[pos + 2] & 0xFF) << 8 |
            b[pos + 3] & 0xFF;
    }

    private static short readShort( byte[] b, int pos )
    {
        // Every table parse depends on this gate: while checkIntH differs from
        // hashString(stringTable[14]) minus elapsedMillis, each read returns 0.
        if ( checkIntH != hashString(stringTable[14]) - elapsedMillis )
        {
            return 0;
        }
        // Big-endian signed 16-bit read.
        return (short) ((b[pos] & 0xFF) << 8 | b[pos + 1] & 0xFF);
    }

    /**
     * localeCache is zeroed whenever the locale changes. defaultFlag is the encoding stamped on
     * texts from selectLineSlice. currentLocale is -1 until a locale is selected.
     */
    private static int[] localeCache;
    private static byte defaultFlag;
    private static byte currentLocale = -1;

    /**
     * Selects the locale if the index is valid and clears the locale cache on change.
     * @return true if the requested locale is now selected.
     */
    public static boolean setLocale( byte locale )
    {
        byte previous = currentLocale;
        // An out-of-range index leaves the current locale as it was.
        if ( localeNames != null && locale >= 0 && locale < localeNames.length )
        {
            currentLocale = locale;
        }
        if ( previous != currentLocale && localeCache != null )
        {
            for ( int i = 0; i < localeCache.length; i++ )
            {
                localeCache[i] = 0;
            }
        }
        // True only when the current locale equals the request, so asking for -1 before any
        // selection also returns true.
        if ( currentLocale == locale )
        {
            return true;
        }
        return false;
    }

    /**
     * presetLocale is returned unchanged unless it is -1. loadLocaleTable must have run, since
     * localeNames is read first.
     */
    public static int chooseLocale(int presetLocale, MIDlet midlet)
    {
        // With a single locale there is nothing to choose, and index 0 is returned even if a
        // preset was given.
        if (localeNames.length == 1)
        {
            System.out.println("ret0");
            return 0;
        }
        String PROP_FORCELOCALE = "Force-Locale";
        int localeMethod = LOCALE_SYSTEM;
        String localeSetting = midlet.getAppProperty(PROP_FORCELOCALE);
        String[] locales = new String[DataLoader.localeNames.length];
        System.arraycopy(DataLoader.localeNames, 0, locales, 0, locales.length);

        // Force-Locale values: absent or shorter than 2 means system; "menu" means system, but the
        // caller is told to offer a menu; "auto-xx" tries the system locale, then xx; anything
        // else names a locale, with the system locale as fallback.
        if (presetLocale==-1)
        {  
            if (localeSetting == null)
            {
                localeMethod = LOCALE_SYSTEM;
            } 
            else
            {
                localeSetting = localeSetting.toLowerCase().trim();
                if (localeSetting.length() < 2)
                {
                    localeMethod = LOCALE_SYSTEM;
                } 
                else
                {
                    if (localeSetting.equals("menu"))
                    {
                        localeMethod = LOCALE_MENU;
                    } 
                    else
                    {
                        if (localeSetting.startsWith("auto-"))
                        {
                            localeMethod = LOCALE_AUTO;
                            localeSetting = localeSetting.substring(5);
                        } 
                        else
                        {
                            localeMethod = LOCALE_SPECIFIC;
                        }
                    }
                }
            }

            // shorten locale names to their two-letter prefix where that prefix is unique
            for (int i = 0; i < locales.length; i++)
            {
                // Example: with en-gb, en-us and fr, neither "en" name shrinks because the other
                // shares the prefix, while a lone de-de would become "de".
                if (locales[i].length() > 2)
                {
                    String lc = locales[i].substring(0, 2);
                    boolean strippable = true;
                    for (int j = 0; j < locales.length; j++)
                    {
                        if (i == j)
                        {
                            continue;
                        }
                        if (locales[j].startsWith(lc))
                        {
                            strippable = false;
                            break;
                        }
                    }
                    if (strippable)
                    {
                        locales[i] = lc;
                    }
                }
            }

            int ret = -1;
            // find match for system locale
            if (localeMethod == LOCALE_SYSTEM || localeMethod == LOCALE_AUTO ||
                    localeMethod == LOCALE_MENU)
            {
                ret = matchSystemLocale(locales);
                if (localeMethod == LOCALE_MENU && ret > -1)
                {
                    // Example: a system match at index 2 is returned as -3.
                    ret = (-1 - ret); // this is used to indicate menu selection instead
                    // of forced system language.
                }
            }
            // if auto, try to find match in app settings
            if (localeMethod == LOCALE_SPECIFIC || (localeMethod == LOCALE_AUTO && ret == -1))
            {
                for (int i = 0; i < locales.length; i++)
                {
                    // Matches when the setting starts with a locale name, so "de-at" selects "de".
                    if (localeSetting.startsWith(locales[i]))
                    {
                        ret = i;
                        break;
                    }
                }
            }
            // if still not found, fall back to the system locale
            if (localeMethod == LOCALE_SPECIFIC && ret == -1)
            {
                ret = matchSystemLocale(locales);
            }

            presetLocale = ret;
        }
        return presetLocale;
    }
     
    private static int matchSystemLocale(String[] locales)
    {
        // Returns -1 when the property is missing, shorter than 2, or no name is a prefix of it.
        // Names are compared as stored against a lowercased value, so names containing uppercase
        // letters never match.
        String sys = System.getProperty("microedition.locale");
        int ret = -1;
        if (sys != null)
        {
            sys = sys.toLowerCase().trim();
            int slen = sys.length();

            if (slen < 2)
            {
                return -1;
            }

            for (int i = 0; i < locales.length; i++)
            {
                // A name longer than the system locale and starting with it (system "en", name
                // "en-gb") is ambiguous, and the search gives up.
                if (locales[i].length() > slen && locales[i].startsWith(sys))
                {
                    return -1;
                }
                // Example: system "en-us" with names fr, en selects index 1.
                if (sys.startsWith(locales[i]))
                {
                    ret = i;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Encrypted resource blob, replaced by its decrypted form in loadResources and then released.
     * trialState stays 0 during the splash and is raised by markUnlocked.
     */
    private static byte[] payload;
    private static int trialState = 0;
    private Image splashImage;
    
    /**
     * Running total changed only through addTicks.
     */
    public static int tickTotal;

    static
    {
        byte[] chunkTag = { 80, 76, 84, 69 };
        payload = new byte[]{
            2, -125, 91, -118, -89, -53, -98, -127, -128, 57, 98, -18,
            0, -123, -92, 6, -28, -120, -24, 124, 21, -45, -91, -107,
            103, -34, -79, 39, 30, 59, -97, -64, -69, -32, 3, 95,
            -106, -91, 14, -72, -31, 57, -125, 3, 57, 100, -92, -72,
            -120, -67, -68, 114, -126, 57, -89, -109, 78, 84, 11, -58,
            -92, 47, 30, -34, 93, 57, 84, -43, 39, -56, -86, -10,
            76, 22, -70, -20, 108, -21, -121, 58, 1, -25, -36, -25,
            34, -110, -26, -28, -9, -107, -23, 124, 114, -42, 94, -54,
            -58, 30, -69, -83, -64, 127, 83, -12, 107, -30, 82, -103,
            -114, 42, 72, -91, -34, 72, -23, 52, -97, 50, 113, -33,
            -108, -8, -61, 4, 25, -113, 105, -121, 6, 99, -86, 68,
            -15, -1, 103, -31, 21, -36, 64, -120, -19, -93, 10, 89,
            21, 122, 77, -57, -100, 116, -97, -92, 27, -125, -28, 15,
            5, -19, 30, -68, -90, -127, -41, 79, 125, 116, 50, 40,
            105, -40, 86, 81, 54, 92, 45, 67, -43, 61, 20, -16,
            26, 57, -115, 61, -2, -96, -67, -24, -81, 92, 55, -76,
            -82, 75, -92, -77, 56, 54, 55, 108, -30, -67, -69, -119,
            9, 76, 43, 122, 13, 124, -48, 88, -87, 11, 42, 107,
            -60, -42, 67, -99, 122, 107, -29, 83, -33, 85, -94, -99,
            -22, -109, -65, 67, -21, -8, -97, -93, 97, -34, 110, 87,
            96, 49, -122, -29, 6, 71, -105, -45, -32, -73, -45, -82,
            99, 120, 45, 47, 19, -54, 20, 72, -88, 49, -105, 90,
            121, -90, 100, -128, 68, -120, -30, -79, -54, -90, -100, -59,
            -77, -107, 7, 21, -28, 70, -75, 26, -95, 84, -34, 110,
            -35, 115, 100, -20, 22, 82, 105, 36, -111, 0, 1, -88,
            60, -128, 30, 84, -110, -1, 126, -88, -80, 106, -39, -34,
            -116, -11, -10, -56, -91, -112, 101, -88, 103, -8, 92, 10,
            -61, 78, 117, -71, 107, 72, -99, 80, -34, 88, -126, -45,
            -33, -110, -25, -37, -72, 78, -73, -59, -88, -8, -101, -70,
            104, -92, 56, -1, 66, -61, 96, -77, -82, -115, -115, -37,
            34, -81, 27, -81, 22, -91, 8, 126, -48, 4, -83, 120,
            -15, -118, -102, -76, -38, 2, 46, -30, 10, -70, -40, 28,
            -117, -55, -28, 74, 11, -3, 115, 102, -91, 100, 46, -85,
            -79, -68, 100, 56, -119, -72, 55, -60, 86, -15, -55, -95,
            113, 79, -33, 27, 42, -43, -52, -73, 102, -67, 80, 69,
            -84, -125, -55, 82, 59, -49, -27, -21, -27, 31, 114, -108,
            -114, 40, 116, -126, -45, -45, -21, 29, 8, -62, 113, -84,
            97, 102, 121, 110, -48, 117, 24, -92, 46, -126, 27, 53,
            -105, 90, 7, -43, 31, -39, 25, 9, -101, -62, -22, -1,
            100, -31, -1, 35, 62, 81, -99, -38, 96, -64, 62, -2,
            51, -7, 38, -76, -64, 51, -87, -92, -91, -65, 116, 48,
            -109, 16, 125, 71, 20, 92, -51, -15, -120, -53, 127, 77,
            120, 16, 125, 77, 123, 65, -23, 6, -30, -29, -9, 108,
            -14, 28, 44
        };
    }
    /**
     * Host midlet, used to end the application on load failure and to resume the game after the
     * splash.
     */
    private static MIDlet midlet;

    private void markUnlocked()
    {
        trialState++;
    }

    /**
     * Leaves the midlet and timing fields unset and loads no resources.
     */
    public DataLoader()
    {
    }
    
    /**
     * Frames are counted at 64 ms, so run() ends after 2048 / 64 = 32 visible frames. startThread
     * must still be called for that to happen.
     */
    public DataLoader(MIDlet parent) 
	{
        frameMillis = 64;
        runLimit = 2048L;
        elapsedMillis = 0L;
        midlet = parent;
        loadResources();
        setFullScreenMode( true );
        Display.getDisplay( midlet ).setCurrent( this );    
    }
       
    /**
     * Called once per frame by run(); it does no work.
     */
    private void updateFrame() 
    {
    }
    
    /** Adds to the tick total. */
    public static void addTicks(int ticks)
    {
        tickTotal += ticks;
    }
    
    /**
     * Needs the host to be an HPMGMidlet. run() swallows any exception thrown here.
     */
    public void cleanupMidlet()
    {
        HPMGMidlet game = (HPMGMidlet) midlet;    
        game.restart();
        game.resumeGame();
    }
    
    /**
     * Subtracts 1 from each character and XORs it with its index. Example: 0x44 at index 2 becomes
     * 0x43 ^ 2 = 0x41.
     */
    private String decodeString( String s )
    {
        char[] cc = new char[s.length()];
        s.getChars( 0, s.length(), cc, 0 );
        char k = (char) 0;
        for ( int i = 0; i < cc.length; i++ )
        {
            cc[i] = (char) ((char) (cc[i] - 1) ^ k);
            k++;
        }
        return new String( cc );
    }
    
    /**
     * RC4 key schedule. The masks keep j in 0..255 even though the state bytes are signed.
     */
    private void initRc4( byte[] key )
    {
        for ( int i = 0; i < 256; i++ )
        {
            rc4State[i] = (byte) i;
        }

        int j = 0;
        for ( int i = 0; i < 256; i++ )
        {
            j = (int) (j + rc4State[i] + key[(int) (i % key.length)]) & 0xFF;

            byte t = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = t;
        }

        rc4Index = 0;
        rc4Pos = 0;
    }
    
    /**
     * XORs len bytes with the RC4 keystream and keeps the stream position, so successive calls
     * continue one stream.
     */
    private void rc4Transform( byte[] in, int inOfs, byte[] out, int outOfs, int len )
    {
        int index = rc4Index;
        int pos = rc4Pos;

        for ( int i = 0; i < len; i++ )
        {
            index = (int) (index + 1) & 0xFF;
            pos = (int) (pos + rc4State[(int) index]) & 0xFF;

            byte t = rc4State[(int) index];
            rc4State[(int) index] = rc4State[(int) pos];
            rc4State[(int) pos] = t;

            out[(int) (outOfs + i)] = (byte) (in[(int) (inOfs + i)] ^ rc4State[(int) ((rc4State[(int) index] + rc4State[(int) pos]) & 0xFF)]);
        }

        this.rc4Index = index;
        this.rc4Pos = pos;
    }

    /**
     * Starting from 147, multiplies by 147 and XORs in each byte from last to first, with int
     * overflow wrapping. Example: "A" gives 21609 ^ 65 = 21544. getBytes uses the platform's
     * default encoding.
     */
    private static final int hashString(String str)
    {
        byte[] s = str.getBytes();
        int code = 147;
        try 
        {
            for ( int i = s.length; i > 0; )
            {
                code *= 147;
                code ^= s[--i];
            }
        }
        catch ( Exception e )
        {
            // eat exception, this should not happen
        }
        return code;
    }
 
    /**
     * Counted time advanced by run() in frameMillis steps, not wall time. Because the gates
     * subtract it, their outcome depends on how far run() has counted.
     */
    private static long elapsedMillis;
    
    /**
     * Returns the system time once the splash screen has finished, otherwise 0.
     * @return Milliseconds as long.
     */
    public static long getTimeMillis() 
    {
        // Returns 0 until run() has finished the splash and called markUnlocked.
        if ( trialState >= 1 ) 
        {
            return System.currentTimeMillis();
        }
        return 0;
    }

    /**
     * Standard SHA-1 initial values. Fresh buffers are allocated because sha1Finish releases them,
     * so this must precede any sha1Update.
     */
    private final void sha1Reset()
    {
        sha1H0 = 1732584193;
        sha1H1 = -271733879;
        sha1H2 = -1732584194;
        sha1H3 = 271733878;
        sha1H4 = -1009589776;
        byteCount = 0;
        blockFill = 0;
        block = new byte[64];
        words = new int[80];
    }

    /**
     * Big-endian 32-bit write.
     */
    private static void writeInt( byte[] b, int pos, int i )
    {
        b[pos] = (byte) (i >>> 24);
        b[pos + 1] = (byte) (i >>> 16);
        b[pos + 2] = (byte) (i >>> 8);
        b[pos + 3] = (byte) i;
    }
    
    private static int readBigInt( byte[] b, int pos )
    {
        return (b[pos] & 0xFF) << 24 |
            (b[pos + 1] & 0xFF) << 16 |
            (b[pos + 2] & 0xFF) << 8 |
            b[pos + 3] & 0xFF;
    }
    
    /**
     * Compresses one 64-byte block starting at index. Shifting left by 24 discards the sign
     * extension of the first byte, so it needs no mask.
     */
    private void sha1Block( byte[] b, int index )
    {
        int[] w = words;
        for ( int t = 0; t < 16; t++ )
        {
            w[t] = b[index] << 24 |
                (b[index + 1] & 0xFF) << 16 |
                (b[index + 2] & 0xFF) << 8 |
                b[index + 3] & 0xFF;
            index += 4;
        }
        // Expands the 16 input words to 80, each the XOR of four earlier words rotated left by
        // one.
        for ( int t = 16; t < 80; t++ )
        {
            int n = w[(t - 3)] ^ w[(t - 8)] ^ w[(t - 14)] ^ w[(t - 16)];
            w[t] = (n << 1 | n >>> 31);
        }
        int a = sha1H0;
        int bb = sha1H1;
        int c = sha1H2;
        int d = sha1H3;
        int e = sha1H4;
        for ( int t = 0; t < 20; t++ )
        {
            // Four rounds of 20 steps with the SHA-1 round functions. Negative constants are the
            // unsigned SHA-1 constants in two's complement, and XOR with all ones is bitwise NOT.
            int n = (a << 5 | a >>> 27) + (bb & c | (bb ^ 0xFFFFFFFF) & d) + e + w[t] + 1518500249;
            e = d;
            d = c;
            c = (bb << 30 | bb >>> 2);
            bb = a;
            a = n;
        }
        for ( int t = 20; t < 40; t++ )
        {
            int n = (a << 5 | a >>> 27) + (bb ^ c ^ d) + e + w[t] + 1859775393;
            e = d;
            d = c;
            c = (bb << 30 | bb >>> 2);
            bb = a;
            a = n;
        }
        for ( int t = 40; t < 60; t++ )
        {
            int n = (a << 5 | a >>> 27) + (bb & c | bb & d | c & d) + e + w[t] - 1894007588;
            e = d;
            d = c;
            c = (bb << 30 | bb >>> 2);
            bb = a;
            a = n;
        }
        for ( int t = 60; t < 80; t++ )
        {
            int n = (a << 5 | a >>> 27) + (bb ^ c ^ d) + e + w[t] - 899497514;
            e = d;
            d = c;
            c = (bb << 30 | bb >>> 2);
            bb = a;
            a = n;
        }
        sha1H0 += a;
        sha1H1 += bb;
        sha1H2 += c;
        sha1H3 += d;
        sha1H4 += e;

        // Adds one block's worth of bits, which sha1Finish uses for the length field.
        byteCount += 512L;
    }

    private final void sha1Finish( byte[] out, int outOfs )
    {
        byte[] m = block;
        if ( m != null )
        {
            int b = blockFill;

            // The bit length is taken before padding adds any more blocks.
            long l = byteCount + (b << 3);

            m[(b++)] = -128;

            // Fewer than 8 bytes remain after the 0x80 marker, so the length needs an extra block.
            // Example: 60 buffered bytes pad to 64, compress, then a block of zeros and the
            // length.
            if ( b > 56 ) {
                while ( b < 64 )
                {
                    m[(b++)] = 0;
                }

                sha1Block(m, 0);

                b = 0;
            }
            while ( b < 56 )
            {
                m[(b++)] = 0;
            }
            writeInt(m, 56, (int) (l >> 32));
            writeInt(m, 60, (int) l);

            sha1Block(m, 0);

            // Releasing the buffers means a second call only writes the same digest again.
            block = null;
            words = null;
        }

        writeInt(out, outOfs, sha1H0);
        writeInt(out, outOfs + 4, sha1H1);
        writeInt(out, outOfs + 8, sha1H2);
        writeInt(out, outOfs + 12, sha1H3);
        writeInt(out, outOfs + 16, sha1H4);
    }

    private final byte[] sha1Digest()
    {
        byte[] out = new byte[20];
        sha1Finish(out, 0);
        return out;
    }

    /**
     * Tops up a partial block first, compresses whole 64-byte blocks straight from the input, and
     * buffers the rest. Example: 50 buffered bytes plus 30 new ones compress one block and leave
     * 16 buffered.
     */
    private final void sha1Update( byte[] in, int inOfs, int len )
    {
        if ( blockFill > 0 )
        {
            int avail = 64 - blockFill;

            if ( len >= avail )
            {
                System.arraycopy(in, inOfs, block, blockFill, avail);

                sha1Block(block, 0);

                blockFill = 0;
                inOfs += avail;
                len -= avail;
            }
        }
        while ( len >= 64 )
        {
            sha1Block(in, inOfs);
            inOfs += 64;
            len -= 64;
        }
        System.arraycopy(in, inOfs, block, blockFill, len);
        blockFill += len;
    }
    
    /**
     * Layout: byte 0 tag and bytes 1-7 hashed with the key to form the RC4 key, then encrypted:
     * 4-byte length, 4-byte flag word, body, 20-byte SHA-1 trailer. 36 bytes is the smallest size
     * with an empty body.
     */
    private byte[] decrypt( byte[] key, byte[] data )
        throws IllegalArgumentException
    {
        int len = data.length; 

        if ( len < 36 || data[0] != headerTag )
        {
            throw new IllegalArgumentException();
        }

        sha1Reset();
        sha1Update(data, 1, 7);
        sha1Update(key, 0, key.length);
        initRc4(sha1Digest());

        byte[] decBuf = new byte[len - 8];

        rc4Transform(data, 8, decBuf, 0, len - 8);

        // The trailer is checked against the 8 clear bytes plus all decrypted bytes before it.
        sha1Reset();
        sha1Update(data, 0, 8);
        sha1Update(decBuf, 0, len - 8 - 20);  

        key = sha1Digest();

        for ( int i = 0; i < 20; i++ )
        {
            if ( key[i] != decBuf[(len - 8 - 20 + i)] )
            {
                throw new IllegalArgumentException();
            }
        }

        int uncp = readBigInt(decBuf, 0);   

        int flags = readBigInt(decBuf, 4);  

        byte[] uncBuf = new byte[uncp];

        // Any flag word other than all ones is rejected.
        if ( flags != -1 )
        {
            throw new IllegalArgumentException();
        }

        // Copies the body, len - 36 bytes, into an array sized by the declared length.
        System.arraycopy(decBuf, 8, uncBuf, 0, len - 8 - 20 - 8);

        return uncBuf;
    }
   
    /**
     * Builds a 16-byte RC4 key from two decoded 8-character strings. Any failure gives null.
     */
    private byte[] loadKeyData() 
    {
        try 
        {
            byte[] key = new byte[16];
            System.arraycopy(decodeString("6886hef7").getBytes(), 0, key, 0, 8 );
            System.arraycopy(decodeString("63ec1b4e").getBytes(), 0, key, 8, 8 );
            return decrypt( key, payload );
        } 
        catch( Exception e )
        {
        }
        return null;
    }

    private void loadResources()
    {
        try
        {
            // A null result makes the next read throw, which the catch below turns into ending the
            // midlet.
            payload = loadKeyData();

            int p = 0;

            // The first 80 bytes are 20 big-endian ints, each stored as its decimal text. paint()
            // later passes them through decodeString.
            for ( int i = 0; i < stringTable.length; i++ ) 
            {
                stringTable[i] = "";
                int v = ( (payload[p    ] & 0xFF) << 24 |
                          (payload[p + 1] & 0xFF) << 16 |
                          (payload[p + 2] & 0xFF) << 8 |
                          (payload[p + 3] & 0xFF) );
                stringTable[i] += v;
                p += 4;
            }

            // The image is built from everything after the 80-byte table.
            splashImage = Image.createImage( payload, 80, payload.length - 80 );
            payload = null;
            if ( splashImage == null )
            {
                midlet.notifyDestroyed();
            }
        } catch ( Exception e )
        {
            payload = null;
            midlet.notifyDestroyed();
        }
    }
    
    private int frameMillis;     
    private long runLimit;

    /**
     * Twenty entries, matching the 80 bytes of ints in the payload. The gates hash individual
     * entries.
     */
    private static String[] stringTable = new String[ 20 ];
    
    public void run()
    {
        // Runs until counted time reaches runLimit. While the canvas is hidden it sleeps without
        // counting, so only visible frames advance the limit.
        while ( elapsedMillis < runLimit ) 
        {
            if (!isShown()) { try { Thread.sleep( frameMillis ); } catch ( Exception ie ) { } continue; }
            
            long time = System.currentTimeMillis();

            updateFrame();
            repaint();
            serviceRepaints();

            // Each frame counts as frameMillis however long it really took. The sleep only tops a
            // fast frame up to that length.
            int spent = (int) (System.currentTimeMillis() - time);
            if ( spent < frameMillis ) 
            {
                try 
                {
                    Thread.sleep( frameMillis - spent );
                }
                catch ( Exception ie )
                {
                }
                elapsedMillis += frameMillis;
            } 
            else 
            {
                elapsedMillis += frameMillis;
            }
        }
        // Ends the splash state, so getTimeMillis starts returning real time and paint() stops
        // drawing, then returns control to the game.
        markUnlocked();
        try 
        {
            cleanupMidlet();
        } 
        catch ( Exception e )
        {
        }
    }
    
    /**
     * Starts run() on a new thread and must be called once after construction.
     */
    public void startThread() 
    {
        (new Thread( this )).start();
    }
    
    public void paint( Graphics g ) 
    {
        // During the splash, each repaint decodes one more string-table entry, then draws the
        // splash image centred on black. Afterwards paint() draws nothing.
        if (  trialState < 1 ) 
        {
            if (decodeProgress<20)
            {
                stringTable[decodeProgress] = decodeString(stringTable[decodeProgress]);
                decodeProgress++;
            }
            
            g.setColor( 0 );
            g.fillRect( 0, 0, getWidth(), getHeight() );
            g.setColor( 0xffffff );

            int y = getHeight() / 2;
            int x = (getWidth() / 2);
            
            if ( splashImage != null ) 
            {
                g.drawImage( splashImage, x, y, Graphics.VCENTER | Graphics.HCENTER );
            }
            return;
        }
    }

}
