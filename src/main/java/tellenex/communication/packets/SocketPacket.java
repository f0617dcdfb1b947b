/*
 * Base of every packet: it carries the correlation id that pairs a request with its response, and
 * error packets can be rethrown from it. buildKryoIntance makes the serializer both sides use.
 * Each user builds its own instance, as Server does for each logon and OutQueueThread for each
 * connection, since a Kryo instance is not thread-safe.
 */
package tellenex.communication.packets;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.util.DefaultInstantiatorStrategy;

import org.objenesis.strategy.StdInstantiatorStrategy;

import java.util.ArrayList;
import java.util.LinkedList;

import tellenex.domain.AppException;
import tellenex.domain.Hash;
import tellenex.domain.HashList;

public abstract class SocketPacket {

	public int correlationId;

	/**
	 * e.g. tellenex.communication.packets.Ping/-42 for a response to request 42.
	 */
	public String toString() {
		return this.getClass().getName() + "/" + correlationId;

	}

	/**
	 * Subclasses may add detail, as FileChunckTransferAck does with its number.
	 */
	public String queueLogging() {
		return this.getClass().getSimpleName();
	}

	// a response carries the negated correlation id of its request
	public void setAsResponseTo(int correlationId) {
		// 0 is refused because its negation is still 0, so the response could not be told apart
		// from a request; 42 becomes -42.
		if (correlationId == 0)
			throw new RuntimeException("CorrelationId should be != 0");
		this.correlationId = -correlationId;
	}

	public void setAsResponseTo(SocketPacket sp) {
		this.setAsResponseTo(sp.correlationId);
	}

	/**
	 * Does nothing for any packet type other than PacketError.
	 */
	public void reportErrorAsException() throws AppException {
		if(this instanceof PacketError)
			throw new AppException(((PacketError)this).errorText);
	}

	public static Kryo buildKryoIntance() {
		int index = 0;
		Kryo kryo = new Kryo();
		// Writing or reading a class that was not registered fails, instead of sending the class
		// name.
		kryo.setRegistrationRequired(true);
		// packets without a no-argument constructor are created through Objenesis
		kryo.setInstantiatorStrategy(new DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
		// Ids follow call order, such as Handshake 0, FileChunckTransfer 1 and
		// FileChunckTransferAck 2. Both ends must run this same sequence, and inserting a class
		// shifts every later id.
		kryo.register(Handshake.class, index++);
		kryo.register(FileChunckTransfer.class, index++);
		kryo.register(FileChunckTransferAck.class, index++);
		kryo.register(FileDownloadRequest.class, index++);
		
		kryo.register(NewBackupVersion.class, index++);		
		kryo.register(EncryptedFolderList.class, index++);		
		
		kryo.register(EncryptedFileInfo.class, index++);	
		kryo.register(EncryptedFolderInfo.class, index++);			
		kryo.register(PacketSnapshot.class, index++);
		kryo.register(PacketSnapshotRequest.class, index++);		
		kryo.register(Ping.class, index++);
		kryo.register(PacketAck.class, index++);
		kryo.register(PacketError.class, index++);		
		kryo.register(FileDownloadChunckTransfer.class, index++);
		kryo.register(FileDownloadRequest.class, index++);
		kryo.register(FileDownloadAbort.class, index++);
		kryo.register(RequestBackup.class, index++);
		kryo.register(DeleteBackup.class, index++);
		kryo.register(BackupEnd.class, index++);
		kryo.register(PacketBackup.class, index++);
		kryo.register(BackupList.class, index++);
		kryo.register(BackupListRequest.class, index++);
		

		// Types nested in packet fields need ids too, since registration is required.
		kryo.register(Hash.class, index++);
		kryo.register(HashList.class, index++);
		kryo.register(ArrayList.class, index++);

		kryo.register(LinkedList.class, index++);
		kryo.register(byte[].class, index++);
		kryo.register(int[].class, index++);

		return kryo;

	}

}
