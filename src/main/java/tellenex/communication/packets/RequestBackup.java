/*
 * Packet with a backup GUID, a response byte array and the server-side id.
 */
package tellenex.communication.packets;

public class RequestBackup extends SocketPacket {
	public String backupGuid;
	public byte[] response;
	public int backupIdOnServer;
}
