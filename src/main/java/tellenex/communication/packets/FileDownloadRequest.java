/*
 * Packet that asks for a file of a backup from an index, with hashes and a session.
 */
package tellenex.communication.packets;

public class FileDownloadRequest extends SocketPacket {

	public int fromIndex;
	public int fileId;
	public int backupId;
	public int[] hashes;
	public String downloadSession;
}
