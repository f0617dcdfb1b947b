/*
 * Receiver of replies matched by correlation id; Connection assigns the id on first send.
 */
package tellenex.communication;

import tellenex.communication.packets.SocketPacket;

public interface IResponseReader {
    public int getCorrelationId();
    public void setCorrelationId(int correlationId);
    public void readResponse(SocketPacket sp);
}
