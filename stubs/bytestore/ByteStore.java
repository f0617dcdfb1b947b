/*
 * Stand-in for the bytestore library, which no registry serves: only the members that TelleNex
 * calls. Keeps chunks as files in one folder. A chunk smaller than the append threshold is appended
 * to a shared file named after the id of its first chunk; a larger one gets a file named after its
 * own id. Ids are unique, so the two kinds never share a name.
 */
package bytestore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ByteStore {

	private final File folder;
	private final int appendThreshold;
	private final int maxFileSize;

	private FileOutputStream appendTo;
	private int appendToId;
	private int appendToSize;

	public ByteStore(String folder, int appendThreshold, int maxFileSize) {
		this.folder = new File(folder);
		this.appendThreshold = appendThreshold;
		this.maxFileSize = maxFileSize;
	}

	public synchronized StoreInfo store(int id, byte[] data) throws IOException {
		folder.mkdirs();
		StoreInfo si = new StoreInfo();
		si.length = data.length;
		if (data.length >= appendThreshold) {
			si.id = id;
			si.singleFile = true;
			try (FileOutputStream out = new FileOutputStream(file(id))) {
				out.write(data);
			}
			return si;
		}
		if (appendTo == null || appendToSize + data.length > maxFileSize) {
			close();
			appendTo = new FileOutputStream(file(id));
			appendToId = id;
			appendToSize = 0;
		}
		// Written straight through, so a reader of the same folder sees the chunk at once.
		appendTo.write(data);
		si.id = appendToId;
		si.offset = appendToSize;
		appendToSize += data.length;
		return si;
	}

	public byte[] getBytes(StoreInfo si) throws IOException {
		byte[] data = new byte[si.length];
		try (RandomAccessFile in = new RandomAccessFile(file(si.id), "r")) {
			in.seek(si.offset);
			in.readFully(data);
		}
		return data;
	}

	public synchronized boolean isStoredInCurrentAppendToFile(StoreInfo si) {
		return appendTo != null && si.id == appendToId;
	}

	public synchronized void close() throws IOException {
		if (appendTo != null)
			appendTo.close();
		appendTo = null;
	}

	/**
	 * Removes every chunk file and the folder.
	 */
	public synchronized void deleteAllFiles() throws IOException {
		File[] files = folder.listFiles();
		if (files != null)
			for (File f : files)
				if (!f.delete())
					throw new IOException("Could not delete " + f);
		if (folder.exists() && !folder.delete())
			throw new IOException("Could not delete " + folder);
	}

	private File file(int id) {
		return new File(folder, Integer.toString(id));
	}
}
