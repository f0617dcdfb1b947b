/*
 * Packet with one backup version's file list, its encrypted folder names and the hashes already
 * stored on the server. Each file's folderIndex points into folderNamesEncrypted.
 */
package tellenex.communication.packets;

import java.util.ArrayList;

import tellenex.domain.Hash;
import tellenex.domain.HashList;

public class PacketSnapshot extends SocketPacket {

	public int backupVersion;
	public String backupGuid;
	
	public ArrayList<EncryptedFileInfo> filesEncrypted;
	public ArrayList<byte[]> folderNamesEncrypted;
	public HashList hashesInServerStore;
	
	public void trim(){
		
		// Both lists must be set; only hashesInServerStore may be null.
		filesEncrypted.trimToSize();		
		folderNamesEncrypted.trimToSize();
		
		if(hashesInServerStore!=null)
			hashesInServerStore.trimToSize();
	}

	@Override
	public String toString() {
		StringBuilder sb=new StringBuilder();
		sb.append("PacketSnapshot: "+filesEncrypted.size());
		int index=0;
		for(EncryptedFileInfo pfi:this.filesEncrypted)
		{
			// The pre-increment lists files 1 to 100; the 101st ends the loop.
			if(++index>100)
				break;
			
			// folderIndex must be a valid position in folderNamesEncrypted, or get throws.
			sb.append("\n"+folderNamesEncrypted.get(pfi.folderIndex)+"\\" + pfi.encryptedFileName+" : "+pfi.lastModified);			
			for(Hash hash : pfi.hashes){			
				sb.append("\nHash: "+hash.toString());
				}
		}
		return sb.toString();
	}
	
}
