/*
 * Packet acknowledging a chunk by number and Hash, with its compressed byte count.
 */
package tellenex.communication.packets;

import tellenex.domain.Hash;

public class FileChunckTransferAck extends SocketPacket {

	public int no;
	public Hash hash;
	public int bytesCompressed;

	@Override
	public String queueLogging() {
		// Adds the number to the queue log line, e.g. "FileChunckTransferAck 7".
		return "FileChunckTransferAck " + no;
	}

}
