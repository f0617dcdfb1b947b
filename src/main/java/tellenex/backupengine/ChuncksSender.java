/*
 * Uploads file chunks over a connection with at most three waiting for acknowledgement. Each chunk
 * gets an increasing id, and the server's PacketAck carries that id as its message. readResponse
 * removes the matching chunk from the bounded queue and notifies drain. When the queue stays full
 * or no ack arrives for 60 seconds, the oldest chunk is resent. A PacketError sets the status and
 * stops the backup through BackupManager.
 */
package tellenex.backupengine;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import tellenex.Log;
import tellenex.communication.Connection;
import tellenex.communication.IResponseReader;
import tellenex.communication.packets.FileChunckTransfer;
import tellenex.communication.packets.PacketAck;
import tellenex.communication.packets.PacketError;
import tellenex.communication.packets.SocketPacket;
import tellenex.domain.BackupSetting;

public class ChuncksSender implements IResponseReader{
	private int nextId;
	/**
	 * A capacity of 3 bounds how many chunks are in flight at once.
	 */
	private LinkedBlockingQueue<FileChunckTransfer> queue = new LinkedBlockingQueue<FileChunckTransfer>(3);
	private Connection connection;
	private int correlationId;
	private BackupSetting backup;
	private int maxSecondsToWait = 60;
	
	public ChuncksSender(Connection connection, BackupSetting backup){
		this.connection = connection;
		this.backup  = backup;
	}

	@Override
	public int getCorrelationId() {
		return correlationId;
	}

	@Override
	public void setCorrelationId(int correlationId) {
		this.correlationId = correlationId;
	}

	@Override
	public void readResponse(SocketPacket packet) {	
		if (packet instanceof PacketAck){
			// The ack message is parsed as the chunk id that send assigned.
			int ackId = Integer.parseInt(((PacketAck)packet).message);
			FileChunckTransfer item = null;
			for (FileChunckTransfer chunck : queue)
				if (chunck.id == ackId)
					item = chunck;
			synchronized(queue){
				queue.remove(item);
				// Wakes drain, which waits on the same monitor.
				queue.notify();
			}
			// a resent chunk may be acknowledged more than once
			if (item == null)
				return;
			// Bytes are counted only for the first ack of a chunk, because a repeat finds no
			// queued item.
			backup.addToBytesSend(item.data.length);
			backup.backupHost.addToUsedBytesRemote(item.data.length);
			return;
		}
		if (packet instanceof PacketError){
			PacketError error = (PacketError)packet;
			backup.setStatus(error.errorText);
			BackupManager.instance.stopBackup(backup);
		}
	}
	
	private void resendFirstInQueue() throws InterruptedException{
		FileChunckTransfer head = queue.peek();
		if (head != null){
			Log.write("Resending " + head.id + " from queue, size=" + queue.size());
			connection.sendExpectResponse(this, head);
		}
	}

	/**
	 * The chunk is sent only after it is queued. If the queue stays full for 60 seconds, the
	 * oldest chunk is resent and the offer is tried again.
	 */
	public void send(FileChunckTransfer chunkTransfer) throws InterruptedException {
		chunkTransfer.id = ++nextId;
		while(!queue.offer(chunkTransfer,maxSecondsToWait,TimeUnit.SECONDS))
			resendFirstInQueue();
		connection.sendExpectResponse(this, chunkTransfer);
	}

	public void close() {
		connection.unregisterReponseReader(this);		
	}

	/**
	 * Waits up to 60 seconds per round and resends the head after each wake or timeout. It returns
	 * only when every chunk has been acknowledged.
	 */
	public void drain() throws InterruptedException {
		while(!queue.isEmpty()){
			synchronized(queue){
				queue.wait(maxSecondsToWait*1000);
				resendFirstInQueue();
			}			
		}
		Log.write("Drained succeeded");			
	}
}
