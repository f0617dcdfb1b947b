/*
 * Packet with one free message string.
 */
package tellenex.communication.packets;

public class Ping extends SocketPacket {	
	public String message;
}
