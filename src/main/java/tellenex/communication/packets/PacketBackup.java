/*
 * Packet describing one backup by GUID, computer name and encrypted name.
 */
package tellenex.communication.packets;

public class PacketBackup extends SocketPacket{
	public String backupGuid;
	public String computerName;	
	public String encryptedName;
}
