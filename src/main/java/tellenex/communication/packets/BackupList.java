/*
 * Packet holding PacketBackup entries; the list starts empty, not null.
 */
package tellenex.communication.packets;

import java.util.ArrayList;

public class BackupList extends SocketPacket {
	public ArrayList<PacketBackup> backups = new ArrayList<PacketBackup>();
}
