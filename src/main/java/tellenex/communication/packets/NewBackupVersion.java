/*
 * Packet describing a new backup version: ids, GUID, computer name, encrypted name, start time.
 */
package tellenex.communication.packets;

public class NewBackupVersion extends SocketPacket {
	public int backupId;
	public int backupVersion;
	
	public String backupGuid;
	public String computerName;
	public String encryptedName;
	public long startTime;
}
