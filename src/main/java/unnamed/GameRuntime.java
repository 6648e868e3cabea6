/*
 * Static helpers shared across the game: they read little-endian numbers from the shared input
 * stream, edit rectangles stored as four shorts (left, top, right, bottom), pick random values and
 * pool indices, step sprite animations and draw image regions flipped or rotated. Rectangles live
 * either in standalone arrays or at an offset inside SpriteList.spriteTable, so both forms have
 * matching helpers. The static fields input, activeRandom (set by useSeededRandom or
 * useDefaultRandom), rectBuffer and graphics must be assigned before the methods that use them
 * run. The sprite methods share one record layout in spriteTable, with the sequence at base+5, the
 * frame index at base+6 and the remaining time at base+7.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameRuntime extends ResourcePaths {
    public static Graphics graphics;
    public static int cellWidth;
    public static int cellHeight;

    public static final int[] flagMasks = {1028, 2112, 4352, 8208};

    public static Random activeRandom;
    public static Random seededRandom;
    public static Random defaultRandom;

    public static InputStream input;

    public static short[] rectBuffer;
    public static short[] bufferA;
    public static short[] bufferB;

    public static int poolSize;
    public static int usedMask;

    static {
        byte[] dx = {0, 1, 0, -1};
        byte[] dy = {-1, 0, 1, 0};
    }

    public static int readUnsignedByte() throws IOException {
        // The mask turns the signed byte into 0..255, but it also turns the end-of-stream result
        // of -1 into 255, so reads past the end are not detected here.
        return input.read() & 0xFF;
    }

    // Little-endian 16-bit value
    public static short readShort() throws IOException {
        // Java evaluates operands left to right, so the first byte read is the low byte; for
        // example, bytes 0x34 then 0x12 give 0x1234.
        return (short) (readUnsignedByte() | (readUnsignedByte() << 8));
    }

    // Little-endian 32-bit value
    public static int readInt() throws IOException {
        // For example, bytes 01 00 00 00 give 1, and the fourth byte lands in the sign bit.
        return readUnsignedByte() | (readUnsignedByte() << 8) | (readUnsignedByte() << 16) | (readUnsignedByte() << 24);
    }

    /**
     * Copies count raw bytes into buf starting at offset and returns the next free offset; for
     * example, offset 10 with count 3 fills buf[10..12] and returns 13.
     */
    public static short readBytes(byte[] buf, short offset, int count) throws IOException {
        for (int index = 0; index < count; ++index) {
            short pos = offset;
            offset++;
            buf[pos] = (byte) input.read();
        }
        return offset;
    }

    public static void skipBytes(int count) throws IOException {
        for (int index = 0; index < count; ++index) {
            input.read();
        }
    }

    /**
     * Copies only the first four entries of src, which make up one rectangle, into dst starting at
     * dstOffset.
     */
    public static void copyRect(short[] src, short[] dst, int dstOffset) {
        for (int k = 0; k < 4; ++k) {
            dst[dstOffset++] = src[k];
        }
    }

    /**
     * Converts a width and height into right and bottom edges, so x=10, w=5 stores left 10 and
     * right 15.
     */
    public static void setRectFields(short[] rect, int offset, int x, int y, int w, int h) {
        short xs = (short) x;
        rect[offset + 0] = xs;
        rect[offset + 2] = (short) (xs + w);
        short ys = (short) y;
        rect[offset + 1] = ys;
        rect[offset + 3] = (short) (ys + h);
    }

    public static short[] setRectBounds(short[] rect, int left, int top, int width, int height) {
        rect[2] = (short) ((rect[0] = (short) left) + width);
        rect[3] = (short) ((rect[1] = (short) top) + height);
        return rect;
    }

    /**
     * Orders each pair of coordinates so that left is at most right and top is at most bottom,
     * whichever corner is passed first.
     */
    public static short[] setRectFromCorners(short[] rect, int x1, int y1, int x2, int y2) {
        int right;
        if (x1 < x2) {
            rect[0] = (short) x1;
            right = x2;
        } else {
            rect[0] = (short) x2;
            right = x1;
        }
        rect[2] = (short) right;

        int bottom;
        if (y1 < y2) {
            rect[1] = (short) y1;
            bottom = y2;
        } else {
            rect[1] = (short) y2;
            bottom = y1;
        }
        rect[3] = (short) bottom;
        return rect;
    }

    public static void unionRect(short[] rect, short[] other) {
        rect[0] = (short) Math.min(rect[0], other[0]);
        rect[1] = (short) Math.min(rect[1], other[1]);
        rect[2] = (short) Math.max(rect[2], other[2]);
        rect[3] = (short) Math.max(rect[3], other[3]);
    }

    /**
     * The rectangle stored at spriteTable[offset..offset+3] grows to cover other.
     */
    public static void unionStoredRect(short offset, short[] other) {
        SpriteList.spriteTable[offset + 0] = (short) Math.min(SpriteList.spriteTable[offset + 0], other[0]);
        SpriteList.spriteTable[offset + 1] = (short) Math.min(SpriteList.spriteTable[offset + 1], other[1]);
        SpriteList.spriteTable[offset + 2] = (short) Math.max(SpriteList.spriteTable[offset + 2], other[2]);
        SpriteList.spriteTable[offset + 3] = (short) Math.max(SpriteList.spriteTable[offset + 3], other[3]);
    }

    /**
     * Both rectangles come from spriteTable; the one at offset grows to cover the one at other,
     * which is left unchanged.
     */
    public static void unionStoredWith(short offset, short other) {
        SpriteList.spriteTable[offset + 0] = (short) Math.min(SpriteList.spriteTable[offset + 0], SpriteList.spriteTable[other + 0]);
        SpriteList.spriteTable[offset + 1] = (short) Math.min(SpriteList.spriteTable[offset + 1], SpriteList.spriteTable[other + 1]);
        SpriteList.spriteTable[offset + 2] = (short) Math.max(SpriteList.spriteTable[offset + 2], SpriteList.spriteTable[other + 2]);
        SpriteList.spriteTable[offset + 3] = (short) Math.max(SpriteList.spriteTable[offset + 3], SpriteList.spriteTable[other + 3]);
    }

    /**
     * If the rectangles do not overlap, the result has left greater than right or top greater than
     * bottom.
     */
    public static void intersectRect(short[] rect, short[] other) {
        rect[0] = (short) Math.max(rect[0], other[0]);
        rect[1] = (short) Math.max(rect[1], other[1]);
        rect[2] = (short) Math.min(rect[2], other[2]);
        rect[3] = (short) Math.min(rect[3], other[3]);
    }

    /**
     * Grows the stored rectangle by dx on each side and dy on the top and bottom; negative values
     * shrink it.
     */
    public static void inflateStoredRect(short offset, int dx, int dy) {
        SpriteList.spriteTable[offset + 0] -= dx;
        SpriteList.spriteTable[offset + 1] -= dy;
        SpriteList.spriteTable[offset + 2] += dx;
        SpriteList.spriteTable[offset + 3] += dy;
    }

    /**
     * For example, (10,10,20,20) with dx=dy=2 becomes (8,8,22,22).
     */
    public static short[] inflateRect(short[] rect, int dx, int dy) {
        rect[0] -= dx;
        rect[1] -= dy;
        rect[2] += dx;
        rect[3] += dy;
        return rect;
    }

    // Inverted bounds so that any later union replaces them
    public static void clearRect(short[] rect) {
        rect[1] = 1024;
        rect[0] = 1024;
        rect[3] = -1024;
        rect[2] = -1024;
    }

    public static short[] setScreenRect(short[] rect) {
        // Resets the rectangle to span from (0,0) to (176,208).
        setRectBounds(rect, 0, 0, 176, 208);
        return rect;
    }

    public static void setRectFromBounds(short[] rect, int offset, int x, int y, int w, int h) {
        // SpriteData.sequenceBounds writes into the shared rectBuffer, which is then copied out,
        // so the result must be used before the next call overwrites the buffer.
        SpriteData.sequenceBounds(x, y, w, h, rectBuffer);
        for (int k = 0; k < 4; ++k) {
            rect[offset++] = rectBuffer[k];
        }
    }

    public static void translateRect(short[] rect, int offset, int dx, int dy) {
        rect[offset + 0] += dx;
        rect[offset + 1] += dy;
        rect[offset + 2] += dx;
        rect[offset + 3] += dy;
    }

    public static void useSeededRandom() {
        activeRandom = seededRandom;
    }

    public static void useDefaultRandom() {
        activeRandom = defaultRandom;
    }

    public static void resetPool(int size) {
        // The cap keeps 1 << poolSize inside a positive int, so the full mask in nextFreeIndex
        // stays valid; with 31 it is Integer.MAX_VALUE.
        if (size > 31) {
            size = 31;
        }
        poolSize = size;
        usedMask = 0;
    }

    /**
     * markUsed does not check index against poolSize.
     */
    public static void markUsed(int index) {
        usedMask |= 1 << index;
    }

    // Picks a random unused index, probing forward from a random start; -1 when all are used
    public static int nextFreeIndex() {
        // For example, poolSize 3 with usedMask 101b: the mask is not full; a start at 2 is used,
        // 0 is used, so 1 is marked and returned. With poolSize 0 the mask is 0 and -1 comes back
        // at once.
        int fullMask = (1 << poolSize) - 1;
        if ((usedMask ^ fullMask) == 0) {
            return -1;
        }
        int index = nextRandomIndex(poolSize);
        while ((usedMask & (1 << index)) != 0) {
            index = (index + 1) % poolSize;
        }
        usedMask |= 1 << index;
        return index;
    }

    public static int nextRandomIndex(int bound) {
        // A bound of 0 returns 0 instead of dividing by zero.
        if (bound == 0) {
            return 0;
        }
        return Math.abs(activeRandom.nextInt()) % bound;
    }

    public static int nextRandomInRange(int lo, int hi) {
        // hi must be greater than lo or the modulo divides by zero; with lo=2 and hi=5 the
        // remainder 0..2 gives 5, 4 or 3.
        return hi - Math.abs(activeRandom.nextInt()) % (hi - lo); // lo < value <= hi
    }

    // Fills the array by repeatedly doubling the already filled prefix
    public static void fillBytes(byte[] buf, byte value) {
        int length;
        int pos;
        // On an empty array nothing is written, and the loop ends at once because pos 1 is not
        // below length 0.
        if ((length = buf.length) > 0) {
            buf[0] = value;
        }
        pos = 1;
        while (true) {
            if (pos >= length) {
                return;
            }
            // For example, with length 5 the copies cover 1 byte, then 2, then the last 1, after
            // which pos reaches 8 and the loop returns.
            System.arraycopy(buf, 0, buf, pos, length - pos < pos ? length - pos : pos);
            pos = pos + pos;
        }
    }

    public static void drawSpriteAt(int spriteIndex, int spriteBase, int x, int y) {
        // The drawn frame is looked up from the sprite's current sequence at base+5 and frame
        // index at base+6.
        SpriteData.drawSequenceAt(spriteIndex, SpriteData.getFrameValue(spriteIndex, SpriteList.spriteTable[spriteBase + 5], SpriteList.spriteTable[spriteBase + 6]), x, y);
    }

    /**
     * Setting the 16384 bit in the flags at base+4 marks the record as changed; the frame duration
     * is stored shifted left by 6, so it counts down in units 64 times finer.
     */
    public static void setSpriteState(int spriteIndex, int spriteBase, int sequence, int frameIndex) {
        SpriteList.spriteTable[spriteBase + 5] = (short) sequence;
        SpriteList.spriteTable[spriteBase + 6] = (short) frameIndex;
        SpriteList.spriteTable[spriteBase + 4] |= 16384;
        // -32768 marks a stopped sprite, which gets no remaining time.
        if (sequence != -32768) {
            SpriteList.spriteTable[spriteBase + 7] = (short) (SpriteData.getFrameDuration(spriteIndex, sequence, frameIndex) << 6);
            return;
        }
        SpriteList.spriteTable[spriteBase + 7] = 0;
    }

    /**
     * Returns true while the animation is still running. Each call subtracts GameMain.frameDelta
     * from the remaining time, clamped at 0, and moves to the next frame once it reaches 0.
     */
    public static boolean tickSprite(int spriteIndex, int spriteBase, boolean loop) {
        // Any negative sequence, including the -32768 stop marker, counts as not playing.
        if (SpriteList.spriteTable[spriteBase + 5] < 0) {
            return false;
        }
        short frameIndex = SpriteList.spriteTable[spriteBase + 6];
        // The frame value is read before advancing so a stopped animation can keep showing it.
        short shownFrame = SpriteData.getFrameValue(spriteIndex, SpriteList.spriteTable[spriteBase + 5], frameIndex);
        SpriteList.spriteTable[spriteBase + 7] = (short) Math.max(SpriteList.spriteTable[spriteBase + 7] - GameMain.frameDelta, 0);
        if (SpriteList.spriteTable[spriteBase + 7] == 0) {
            int frameCount = SpriteData.getFrameCount(spriteIndex, SpriteList.spriteTable[spriteBase + 5]);
            int nextFrame;
            int newFrame;
            // For example, with 4 frames, frame 3 wraps to 0; that wrap either restarts the loop
            // or ends playback.
            if ((nextFrame = (SpriteList.spriteTable[spriteBase + 6] + 1) % frameCount) == 0) {
                if (!loop) {
                    // Without looping, the sprite stops and base+6 holds the last shown frame
                    // value rather than a frame index.
                    setSpriteState(spriteIndex, spriteBase, -32768, shownFrame);
                    return false;
                }
                newFrame = 0;
            } else {
                newFrame = nextFrame;
            }
            setSpriteState(spriteIndex, spriteBase, SpriteList.spriteTable[spriteBase + 5], newFrame);
        }
        return true;
    }

    /**
     * Saves the current clip, clips to the destination, offsets the whole image so that the chosen
     * source region lands at (dstX, dstY), draws it with DirectGraphics and then restores the
     * clip.
     */
    public static void drawTransformed(Image image, int srcX, int srcY, int w, int h, int transform, int dstX, int dstY) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        int drawX;
        int drawY;
        int manipulation;
        switch (transform) {
            case 0:
            default:
                graphics.clipRect(dstX, dstY, w, h);
                drawX = dstX - srcX;
                drawY = dstY - srcY;
                manipulation = 0;
                break;
            case 1:
                graphics.clipRect(dstX, dstY, w, h);
                drawX = dstX - srcX;
                // Under a vertical flip the region's top edge moves to image height minus srcY
                // minus h; for example, height 100, srcY 10 and h 20 give 70.
                drawY = dstY - (image.getHeight() - srcY - h);
                manipulation = 16384;
                break;
            case 2:
                graphics.clipRect(dstX, dstY, w, h);
                // Under a horizontal flip the region starts at image width minus srcX minus w from
                // the left, so the image is shifted left by that amount.
                drawX = dstX - (image.getWidth() - srcX - w);
                drawY = dstY - srcY;
                manipulation = 8192;
                break;
            case 3:
                graphics.clipRect(dstX, dstY, w, h);
                drawX = dstX - (image.getWidth() - srcX - w);
                drawY = dstY - (image.getHeight() - srcY - h);
                manipulation = 180;
                break;
            case 4:
                // Cases 4 to 7 rotate by a quarter turn, so the clip swaps width and height and
                // the offsets swap axes.
                graphics.clipRect(dstX, dstY, h, w);
                drawX = dstX - srcY;
                drawY = dstY - srcX;
                manipulation = 8462;
                break;
            case 5:
                graphics.clipRect(dstX, dstY, h, w);
                drawX = dstX - (image.getHeight() - srcY - h);
                drawY = dstY - srcX;
                manipulation = 270;
                break;
            case 6:
                graphics.clipRect(dstX, dstY, h, w);
                drawX = dstX - srcY;
                drawY = dstY - (image.getWidth() - srcX - w);
                manipulation = 90;
                break;
            case 7:
                graphics.clipRect(dstX, dstY, h, w);
                drawX = dstX - (image.getHeight() - srcY - h);
                drawY = dstY - (image.getWidth() - srcX - w);
                manipulation = 8282;
                break;
        }
        directGraphics.drawImage(image, drawX, drawY, 0, manipulation);
        // The clip is restored so that the clipping done for this region does not affect later
        // drawing.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
