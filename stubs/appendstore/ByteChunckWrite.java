/*
 * Stand-in for the appendstore library, which no registry serves: only the members that TelleNex
 * calls. Builds one record in memory; numbers are written as unsigned LEB128 varints.
 */
package appendstore;

import java.util.Arrays;

public class ByteChunckWrite {

	byte[] bytes = new byte[256];
	int length;

	public void reset() {
		length = 0;
	}

	public void write(byte b) {
		if (length == bytes.length)
			bytes = Arrays.copyOf(bytes, bytes.length * 2);
		bytes[length++] = b;
	}

	public void write(byte[] b) {
		for (byte x : b)
			write(x);
	}

	public void writeVar(int value) {
		writeVar(value & 0xFFFFFFFFL);
	}

	/**
	 * Seven bits per byte, lowest first; the high bit marks that more bytes follow.
	 */
	public void writeVar(long value) {
		while ((value & ~0x7FL) != 0) {
			write((byte) ((value & 0x7F) | 0x80));
			value >>>= 7;
		}
		write((byte) value);
	}
}
