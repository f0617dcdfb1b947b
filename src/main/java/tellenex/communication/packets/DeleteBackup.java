/*
 * Packet that carries one backup GUID and the inherited correlation id.
 */
package tellenex.communication.packets;

public class DeleteBackup extends SocketPacket {

	public String backupGuid;
}
