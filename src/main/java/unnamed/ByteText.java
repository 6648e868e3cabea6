/*
 * Fixed-width text held as a slice of a byte array. Encoding 19 stores each character as two
 * big-endian bytes, and any other encoding stores one byte. offset and length, counted in
 * characters, locate the slice, and concat and the append methods build a new packed copy without
 * changing either operand.
 */
package unnamed;

public final class ByteText {

	public static int tickTotal = 0;

	public byte[] data;
	public int offset;
	public short length;
	public byte encoding;

	public static void addTicks(final int ticks) {
		tickTotal += ticks;
	}

	public ByteText() {
	}

	public ByteText(final String text, final byte type) {

		this.offset = 0;
		this.length = (short) text.length();
		this.encoding = type;

		// Example: "AB" with encoding 19 gives the four bytes 0,65,0,66; with any other encoding
		// it gives the two bytes 65,66.
		final int charSize = (this.encoding == 19) ? 2 : 1;
		this.data = new byte[charSize * this.length];

		for (int i = 0; i < this.length; ++i) {
			final char ch = text.charAt(i);
			// two-byte characters are stored big-endian, so the low byte goes last
			// (a one-byte character keeps only its low byte, written over the high one)
			this.data[i * charSize] = (byte) (ch >> 8);
			this.data[i * charSize + charSize - 1] = (byte) (ch & 255);
		}
	}

	/**
	 * Keeps a reference to the given buffer, so later writes to it show through; len counts
	 * characters, not bytes.
	 */
	public ByteText(final byte[] buffer, final int pos, final short len, final byte type) {

		this.offset = pos;
		this.length = len;
		this.data = buffer;
		this.encoding = type;
	}

	public final short charAt(final int index) {

		short value = 0;
		final int step = (encoding == 19) ? 2 : 1;
		final int pos = offset + index * step;

		if (encoding == 19) {
			// Each byte is masked to 0..255, so a two-byte code reads back whole through the char
			// cast in toString, even though the short is negative above 0x7FFF.
			value = (short) ((data[pos] & 255) << 8);
			value |= data[pos + 1] & 255;
		} else {
			value = (short) (data[pos] & 255);
		}

		return value;
	}

	public final ByteText concat(final ByteText other) {

		final ByteText result = new ByteText();
		result.encoding = this.encoding;

		final int step = result.encoding == 19 ? 2 : 1;
		result.length = (short) (this.length + other.length);
		result.offset = 0;
		result.data = new byte[result.length * step];

		// Both copies use this text's step size, so other must use the same encoding or its bytes
		// are misread.
		System.arraycopy(this.data, this.offset, result.data, 0, this.length * step);
		System.arraycopy(other.data, other.offset, result.data, this.length * step, other.length * step);

		return result;
	}

	public final String toString() {

		final StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < this.length; ++i) {
			buffer.append((char) this.charAt(i));
		}

		return buffer.toString();
	}

	public final ByteText appendInt(final int value) {
		return concat(new ByteText(Integer.toString(value), encoding));
	}

	public final ByteText appendString(final String text) {
		return concat(new ByteText(text, encoding));
	}
}
