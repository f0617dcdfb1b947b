/*
 * Packet with error text and id; reportErrorAsException turns it into an AppException.
 */
package tellenex.communication.packets;

public class PacketError extends SocketPacket {

	public String errorText;
	public int id;
}
