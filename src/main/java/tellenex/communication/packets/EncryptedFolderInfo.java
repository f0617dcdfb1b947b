/*
 * Packet for one folder: its encrypted name and the files in it.
 */
package tellenex.communication.packets;

import java.util.ArrayList;

public class EncryptedFolderInfo extends SocketPacket {
	public byte[] encryptedName;
	public ArrayList<EncryptedFileInfo> files = new ArrayList<EncryptedFileInfo>();
	
	/**
	 * Copies only the name array reference; files starts empty and correlationId is 0.
	 */
	public static EncryptedFolderInfo CreateFrom(EncryptedFolderInfo that) {
		EncryptedFolderInfo folder = new EncryptedFolderInfo();
		folder.encryptedName = that.encryptedName;
		return folder;
	}

}
