/*
 * Packet with one data chunk, its Hash, an int named alder32 and the backup id.
 */
package tellenex.communication.packets;

import tellenex.domain.Hash;

public class FileChunckTransfer extends SocketPacket {
	public int id;
	public int backupId;
	public Hash hash;
	public int alder32;
	public byte[] data;

	/**
	 * With no no-argument constructor, Kryo creates received copies through Objenesis.
	 */
	public FileChunckTransfer(int backupId) {
		this.backupId = backupId;
	}


}
