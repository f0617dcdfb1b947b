/*
 * Packet with a slice of a file's data for a download session, its index and a last-slice flag.
 */
package tellenex.communication.packets;

public class FileDownloadChunckTransfer extends SocketPacket {
	public String downloadSession;
	public int fileId;
	public byte[] data;
	
	public int index;
	public boolean isLast;

	@Override
	public String toString() {
		// Leaves out the data part when data is null.
		return "FileDownloadChunckTransfer [fileId=" + fileId + ", " + (data != null ? "data=" + data + ", " : "")
				+ "index=" + index + ", isLast=" + isLast + "]";
	}



}
