/*
 * Collects encrypted file records, grouped by folder, into an EncryptedFolderList and sends them
 * to the server. addFolder must come before addFile, because files go into currentFolder.
 * timeToSend turns true 20 seconds after the last send, or after construction. A server reply of
 * "RESTART" becomes a RestartException, and other errors are raised by reportErrorAsException.
 */
package tellenex.backupengine;

import tellenex.Common;
import tellenex.communication.Connection;
import tellenex.communication.packets.EncryptedFolderInfo;
import tellenex.communication.packets.EncryptedFolderList;
import tellenex.communication.packets.PacketError;
import tellenex.communication.packets.SocketPacket;
import tellenex.cryptography.StringEncrypter;
import tellenex.domain.AppException;
import tellenex.domain.FileInfo;
import tellenex.domain.HashList;

public class FileInfoBatcher {
	String lastFolder;
	int serverBackupId;
	EncryptedFolderList list;
	EncryptedFolderInfo currentFolder;
	StringEncrypter stringEncrypter;
	Connection connection;
	int secondsBetweenSend = 20;
	/**
	 * Set at construction, so the first batch becomes due 20 seconds after the batcher is created.
	 */
	long msSinceLastSend = System.currentTimeMillis();
	int backupVersion;

	public FileInfoBatcher(int serverBackupId, Connection connection,
			StringEncrypter stringEncrypter, int backupVersion) {
		this.backupVersion= backupVersion;
		this.serverBackupId = serverBackupId;
		this.connection = connection;
		this.stringEncrypter = stringEncrypter;
		buildNewList();
	}

	void buildNewList() {
		list = new EncryptedFolderList(serverBackupId, backupVersion);
	}

	public void addFolder(String folder) throws Exception {
		// Only consecutive calls with the same folder reuse the entry; a folder seen again after
		// another folder gets a new entry.
		if (folder.equals(lastFolder))
			return;
		lastFolder = folder;
		currentFolder = new EncryptedFolderInfo();
		currentFolder.encryptedName = stringEncrypter.encryptToBytes(folder);
		list.folders.add(currentFolder);
	}

	public void addFile(FileInfo fi, int folderIndex, HashList hashes)
			throws Exception {
		currentFolder.files.add(fi.getEncrypted(stringEncrypter, folderIndex,
				hashes));
	}

	public boolean timeToSend() {
		return Common.secondsElapsed(secondsBetweenSend, msSinceLastSend);
	}

	public void send() throws AppException, InterruptedException,
			RestartException {
		// The timer is reset even when the list is empty and nothing is sent.
		msSinceLastSend = System.currentTimeMillis();
		if (list.isEmpty())
			return;
		SocketPacket response = connection.sendWithRetryAwaitResponse(list);
		if (response instanceof PacketError) {
			PacketError error = (PacketError) response;
			if (error.errorText.equals("RESTART"))
				throw new RestartException();
		}
		response.reportErrorAsException();
		buildNewList();
		// The new list starts with an entry created from the current folder, which takes that
		// folder's next files.
		currentFolder = EncryptedFolderInfo.CreateFrom(currentFolder);
		list.folders.add(currentFolder);
	}
}
