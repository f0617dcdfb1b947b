/*
 * Packet with no fields; only its class and correlation id travel.
 */
package tellenex.communication.packets;

public class BackupListRequest extends SocketPacket {

}
