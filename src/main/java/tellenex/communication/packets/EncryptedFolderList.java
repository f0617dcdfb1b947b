/*
 * Packet listing the encrypted folders of one backup version, tagged with the backup id and
 * version number.
 */
package tellenex.communication.packets;

import java.util.ArrayList;

public class EncryptedFolderList extends SocketPacket {
	public int backupVersion;
	public int backupId;

	public EncryptedFolderList(int backupId, int backupVersion) {
		this.backupId = backupId;
		this.backupVersion = backupVersion;
	}

	public ArrayList<EncryptedFolderInfo> folders = new ArrayList<EncryptedFolderInfo>();
	
	@Override
	public String toString() {		
		return "EncryptedFolderList with " + folders.size()+" folders";		
	}

	/**
	 * True when no folder has files, including an empty folder list; e.g. two folders with zero
	 * files each gives true.
	 */
	public boolean isEmpty() {		
		for(EncryptedFolderInfo folder:folders)
		{
			if(folder.files.size()>0)
			return false;			
		}
		return true;
	}
}
