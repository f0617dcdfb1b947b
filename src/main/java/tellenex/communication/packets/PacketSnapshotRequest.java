/*
 * Packet asking for the snapshot of the backup with this GUID.
 */
package tellenex.communication.packets;

public class PacketSnapshotRequest extends SocketPacket {
	public String backupGuid;
}
