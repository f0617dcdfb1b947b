/*
 * Stand-in for the appendstore library, which no registry serves: only the members that TelleNex
 * calls. Reads back the records that WriteStore appended, in order.
 */
package appendstore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ReadStore {

	private InputStream in;

	/** Bytes in the file; 0 when it is missing or empty. */
	public long totalBytes;

	public ReadStore(String path) throws IOException {
		File file = new File(path);
		totalBytes = file.length();
		if (totalBytes > 0)
			in = new BufferedInputStream(new FileInputStream(file), 64 * 1024);
	}

	/**
	 * The next record, or null at the end of the file and at a record cut short there.
	 */
	public ByteChunckRead getNextRecord() throws IOException {
		if (in == null)
			return null;
		long length = 0;
		int shift = 0;
		int b;
		do {
			b = in.read();
			if (b == -1)
				return null;
			length |= (long) (b & 0x7F) << shift;
			shift += 7;
		} while ((b & 0x80) != 0);

		byte[] record = new byte[(int) length];
		int read = 0;
		while (read < record.length) {
			int count = in.read(record, read, record.length - read);
			if (count == -1)
				return null;
			read += count;
		}
		return new ByteChunckRead(record);
	}

	public void close() throws IOException {
		if (in != null)
			in.close();
	}
}
