/*
 * Holds one file's encrypted name, size, timestamp, folder index and hash list. It is not a packet
 * itself, but is registered with Kryo so it can travel inside EncryptedFolderInfo and
 * PacketSnapshot.
 */
package tellenex.communication.packets;

import tellenex.domain.FileInfo;
import tellenex.domain.HashList;
import tellenex.storage.NFile;

public class EncryptedFileInfo {
	public HashList hashes = new HashList();
	
	public int folderIndex;
	public byte[] encryptedFileName;
	public long size;
	public long lastModified;
	public boolean isComplete;
	
	@Override
	public String toString() {
		return "PacketFileInfo [hashes=" + hashes + ", folderIndex=" + folderIndex + ", encryptedFileName="
				+ encryptedFileName + ", size=" + size + ", lastModified=" + lastModified + ", isComplete="
				+ isComplete + "]";
	}

	/**
	 * Copies name, size and date from the NFile and takes isComplete from hashCompleted(); hashes
	 * stays the new empty list.
	 */
	public static EncryptedFileInfo buildFrom(NFile file, int folderIndex) {
		EncryptedFileInfo pfi = new EncryptedFileInfo();
		pfi.folderIndex = folderIndex;
		pfi.encryptedFileName = file.name;
		pfi.size = file.size;
		pfi.lastModified = file.lastModified;
		pfi.isComplete = file.hashCompleted();
		return pfi;
	}

	/**
	 * Stores the given hash list itself, not a copy; isComplete stays false.
	 */
	public static EncryptedFileInfo buildFrom(FileInfo file, HashList hashes, int folderIndex) {
		EncryptedFileInfo pfi = new EncryptedFileInfo();
		pfi.folderIndex = folderIndex;
		pfi.encryptedFileName = file.fileNameEncrypted;
		pfi.size = file.size;
		pfi.lastModified = file.lastModified;
		pfi.hashes=hashes;
		return pfi;
	}
	

}
