/*
 * Collects a locally scanned tree of folders and files with running totals, and a set of chunk
 * hashes already known on the server. markCompletedOnServer walks the server's file list, decrypts
 * the names, and flags each local file that the server holds complete with the same modification
 * time, so later steps can tell which files were already backed up.
 */
package tellenex.domain;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import tellenex.Log;
import tellenex.StringFunc;
import tellenex.communication.packets.EncryptedFileInfo;
import tellenex.communication.packets.PacketSnapshot;
import tellenex.cryptography.StringEncrypter;

public class BackupSnapshot
{
	public long totalFolders;
	
	public long totalFiles;
	
	public long totalSizeInBytes;
	
	public ArrayList<FolderInfo> folders = new ArrayList<FolderInfo>();
	
	private Set<Hash> hashesOnServer = new HashSet<Hash>();

	/**
	 * Linear scan that returns the first folder whose path matches exactly, or null when none
	 * does.
	 */
	private FolderInfo getFolder(String folderName) {
		for(int i = 0; i < folders.size(); i++) {
			if(folders.get(i).path.equals(folderName)) {
				return folders.get(i);
			}
		}
		return null;
	}

	public void trimMemory() {
		folders.trimToSize();
	}
	
	public FolderInfo addFolder(String path)
	{
		totalFolders ++;
		FolderInfo folder = new FolderInfo();
		// Paths are stored without trailing slashes. getFolder compares exactly, so lookups
		// must use the same form.
		folder.path = StringFunc.removeTrailingSlashes(path);
		folders.add(folder);
		return folder;
	}
	
	public void addFile(FolderInfo folder, String fileName, long length, long lastModified)
	{
		totalFiles++;
		totalSizeInBytes += length;
		FileInfo fi = new FileInfo(fileName);
		fi.size = length;
		fi.lastModified = lastModified;
		
		folder.add(fi);
	}
	
	/**
	 * Returns whether the hash was already known and records it either way, so a second call for
	 * the same hash returns true.
	 */
	public boolean isOnServerAddIfNot(Hash hash)
	{
		if (hashesOnServer.contains(hash)) return true;
		
		hashesOnServer.add(hash);
		return false;
	}
	
	public void setServerHashes(HashList hashes)
	{
		for(Hash hash: hashes)
		{
			hashesOnServer.add(hash);
		}
	}
	
	public void markCompletedOnServer(PacketSnapshot serverSnapshot, StringEncrypter stringDecrypter) throws Exception
	{		
		int lastServerFolderIndex = -1;
		FolderInfo localFolderInfo = null;
		long startTime = Log.newTime(null);
		
		int fileSearches = 0;
		int folderSearhes = 0;
		for(EncryptedFileInfo pfi : serverSnapshot.filesEncrypted)
		{
			if (pfi.isComplete)
			{
				String fileName = stringDecrypter.decryptFromBytes(pfi.encryptedFileName);
				
				// Consecutive entries with the same folder index reuse the previous lookup,
				// including a null result, so the folder is searched only when the index changes.
				if (pfi.folderIndex != lastServerFolderIndex)
				{
					folderSearhes++;
					String folderName = stringDecrypter.decryptFromBytes(serverSnapshot.folderNamesEncrypted.get(pfi.folderIndex));
					
					// Linear search over the local folders
					localFolderInfo = getFolder(folderName);
					lastServerFolderIndex = pfi.folderIndex;
				}
				
				fileSearches++;
				FileInfo fi = localFolderInfo == null ? null : localFolderInfo.getFileInfo(fileName);
				// A file is flagged only when both its name and its lastModified match; a changed
				// modification time leaves it unflagged.
				if (fi != null && fi.lastModified == pfi.lastModified)
				{
					fi.isOnServerCompletedWithSameLastModified = true;
				}
			}
		}
		Log.writeTiming("Server state was processed", startTime);
		Log.write("folderSearhes: " + folderSearhes);
		Log.write("fileSearches: " + fileSearches);
	}
	
	@Override
	public String toString() {
		return "BackupSnapshot [totalFiles=" + totalFiles + ", totalSizeInBytes=" + totalSizeInBytes + "]";
	}

}
