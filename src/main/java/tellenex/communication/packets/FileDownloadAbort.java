/*
 * Packet that carries one download GUID string.
 */
package tellenex.communication.packets;

public class FileDownloadAbort extends SocketPacket {

	public String downloadGuid;
}
