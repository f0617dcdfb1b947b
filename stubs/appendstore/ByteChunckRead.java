/*
 * Stand-in for the appendstore library, which no registry serves: only the members that TelleNex
 * calls. Reads the fields of one record in the order they were written.
 */
package appendstore;

import java.util.Arrays;

public class ByteChunckRead {

	private final byte[] bytes;
	private int position;

	ByteChunckRead(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte readByte() {
		return bytes[position++];
	}

	public int readVarInt() {
		return (int) readVarLong();
	}

	public long readVarLong() {
		long value = 0;
		int shift = 0;
		byte b;
		do {
			b = readByte();
			value |= (long) (b & 0x7F) << shift;
			shift += 7;
		} while ((b & 0x80) != 0);
		return value;
	}

	/**
	 * The rest of the record.
	 */
	public byte[] readLastBytes() {
		byte[] rest = Arrays.copyOfRange(bytes, position, bytes.length);
		position = bytes.length;
		return rest;
	}
}
