/*
 * Round-trips packets through two separately built Kryo instances, one writing and one reading, so
 * the classes a build registers must match between builds. The packets used have constructors that
 * take arguments. Each set field must come back, including nested lists of folders, files and
 * hashes.
 */
package tellenex.communication.packets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import tellenex.domain.Hash;

/**
 * Every side builds its Kryo the same way, so what one side writes the other reads back.
 */
public class SocketPacketTest {

	/**
	 * Writes the class and the object into memory with one Kryo, then reads them with a fresh one.
	 * The flush is needed because Output buffers its bytes, and the array would otherwise be
	 * incomplete.
	 */
	private static Object sendAndReceive(SocketPacket packet) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Output output = new Output(bytes);
		SocketPacket.buildKryoIntance().writeClassAndObject(output, packet);
		output.flush();
		Kryo receiver = SocketPacket.buildKryoIntance();
		return receiver.readClassAndObject(new Input(new ByteArrayInputStream(bytes.toByteArray())));
	}

	@Test
	public void packetsWithoutANoArgumentConstructorArriveWhole() {
		Handshake handshake = new Handshake("ok");
		handshake.salt = "salt";
		handshake.bytesAllowed = 5;
		Handshake receivedHandshake = (Handshake) sendAndReceive(handshake);
		assertEquals("ok", receivedHandshake.status);
		assertEquals("salt", receivedHandshake.salt);
		assertEquals(5, receivedHandshake.bytesAllowed);

		FileChunckTransfer chunk = new FileChunckTransfer(7);
		chunk.data = new byte[] { 1, 2 };
		chunk.hash = new Hash(1, 2, 3, 4);
		FileChunckTransfer receivedChunk = (FileChunckTransfer) sendAndReceive(chunk);
		assertEquals(7, receivedChunk.backupId);
		assertArrayEquals(chunk.data, receivedChunk.data);
		assertEquals(chunk.hash, receivedChunk.hash);

		// The list nests a folder holding a file holding a hash, so nested collections and their
		// element types are checked as well as top-level fields.
		EncryptedFolderList list = new EncryptedFolderList(3, 9);
		EncryptedFolderInfo folder = new EncryptedFolderInfo();
		folder.encryptedName = new byte[] { 4 };
		EncryptedFileInfo file = new EncryptedFileInfo();
		file.hashes.add(new Hash(5, 6, 7, 8));
		folder.files.add(file);
		list.folders.add(folder);
		EncryptedFolderList receivedList = (EncryptedFolderList) sendAndReceive(list);
		assertEquals(3, receivedList.backupId);
		assertEquals(9, receivedList.backupVersion);
		assertArrayEquals(folder.encryptedName, receivedList.folders.get(0).encryptedName);
		assertEquals(file.hashes, receivedList.folders.get(0).files.get(0).hashes);
	}
}
