/*
 * Packet with one free message string as an acknowledgment.
 */
package tellenex.communication.packets;

public class PacketAck extends SocketPacket {
	public String message;
}
