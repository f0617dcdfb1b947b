/*
 * Passes a received packet to a waiting thread: readResponse stores it and wakes one thread
 * waiting on monitor.
 */
package tellenex.communication;

import tellenex.communication.packets.SocketPacket;

class ResponseReaderImpl2 implements IResponseReader {
	public final Object monitor = new Object();
	private int correlationId;

	public SocketPacket response; // the packet with the response

	@Override
	public void readResponse(SocketPacket sp) {
		// A notify with no waiter is lost, so a waiter must check response under this lock before
		// waiting.
		synchronized (monitor) {
			response = sp;
			monitor.notify();
		}
	}

	public int getCorrelationId() {
		return correlationId;
	}

	public void setCorrelationId(int correlationId) {
		this.correlationId = correlationId;
	}
}
