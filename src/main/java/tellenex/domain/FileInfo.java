/*
 * One scanned file's name, size and modification time, plus a flag that is set when the server
 * already holds the file complete.
 */
package tellenex.domain;

import tellenex.communication.packets.EncryptedFileInfo;
import tellenex.cryptography.StringEncrypter;

public class FileInfo
{	
	public long lastModified;
	public long size;
	public String fileName;
	public boolean isOnServerCompletedWithSameLastModified;
	public byte[] fileNameEncrypted;
	
	FileInfo(String fileName)
	{
		this.fileName = fileName;
	}
	
	public EncryptedFileInfo getEncrypted(StringEncrypter stringEncrypter, int folderIndex, HashList hashes) throws Exception
	{
		// The encrypted name is computed once and cached, so later calls reuse it whatever
		// encrypter is passed.
		if (fileNameEncrypted == null)
			fileNameEncrypted = stringEncrypter.encryptToBytes(fileName);
		
		return EncryptedFileInfo.buildFrom(this, hashes, folderIndex); 
	}
}
