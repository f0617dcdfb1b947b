/*
 * Stand-in for the appendstore library, which no registry serves: only the members that TelleNex
 * calls. Appends records to a file, each as its length (a varint) followed by its bytes.
 */
package appendstore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class WriteStore {

	private final FileOutputStream file;
	private final BufferedOutputStream out;
	private final ByteChunckWrite header = new ByteChunckWrite();

	/** Bytes in the file, the records put so far included. */
	public int size;

	public WriteStore(String path, boolean append) throws IOException {
		size = append ? (int) new File(path).length() : 0;
		file = new FileOutputStream(path, append);
		out = new BufferedOutputStream(file, 64 * 1024);
	}

	public void put(ByteChunckWrite record) throws IOException {
		header.reset();
		header.writeVar(record.length);
		out.write(header.bytes, 0, header.length);
		out.write(record.bytes, 0, record.length);
		size += header.length + record.length;
	}

	/**
	 * Writes out every record put so far and syncs the file to disk.
	 */
	public void force() throws IOException {
		out.flush();
		file.getFD().sync();
	}

	public void close() throws IOException {
		out.close();
	}
}
