/*
 * Packet with a backup id and a free status text.
 */
package tellenex.communication.packets;

public class BackupEnd extends SocketPacket {

	public int backupId;

	public String status;

}
