/*
 * Abstract response reader that keeps a correlation id and a public response field, leaving
 * readResponse to subclasses.
 */
package tellenex.communication;

import tellenex.communication.packets.SocketPacket;

abstract class ResponseReaderImpl implements IResponseReader {
	private int correlationId;

	public SocketPacket response; // the packet with the response

	@Override
	abstract public void readResponse(SocketPacket sp);

	public int getCorrelationId() {
		return correlationId;
	}

	public void setCorrelationId(int correlationId) {
		this.correlationId = correlationId;
	}
}
