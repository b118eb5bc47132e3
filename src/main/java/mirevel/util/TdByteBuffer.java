/*
 * Growable byte array that appends single bytes or slices and returns a copy of the filled part.
 */
package mirevel.util;

import java.util.Arrays;

public class TdByteBuffer {
	private byte[] buf;
	private int length = 0;

	public TdByteBuffer(int capacity) {
		buf = new byte[capacity];
	}

	private void ensure(int more) {
		if (length + more > buf.length)
			buf = Arrays.copyOf(buf, Math.max(buf.length * 2, length + more));
	}

	public void append(int b) {
		ensure(1);
		buf[length++] = (byte) b;
	}

	public void append(byte[] b, int off, int len) {
		ensure(len);
		System.arraycopy(b, off, buf, length, len);
		length += len;
	}

	public int length() {
		return length;
	}

	public byte[] getBytes() {
		return Arrays.copyOf(buf, length);
	}

	public void clear() {
		// Keeps the allocated array, so later appends reuse its capacity.
		length = 0;
	}

	@Override
	public String toString() {
		return new String(buf, 0, length);
	}
}
