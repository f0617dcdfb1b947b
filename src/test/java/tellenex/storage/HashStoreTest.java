/*
 * Checks HashStore for one Backup: chunks get ids 1, 2, 3 in order, a repeated hash is refused,
 * and bytes can be read back before a flush and after a restart. HashStoreChecker compares stored
 * checksums and marks a changed chunk, and deleteResources removes the chunk folder and the path
 * log. setUp points app data and the backup data location at a temporary folder and gives the
 * backup a new guid, so each test starts with an empty chunk folder file-chunks/<guid>.
 */
package tellenex.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Random;
import java.util.zip.Adler32;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import bytestore.StoreInfo;
import tellenex.Common;
import tellenex.HashStoreChecker;
import tellenex.domain.Backup;
import tellenex.domain.Hash;
import tellenex.domain.Settings;

/**
 * The host's chunks of one backup: ids and hashes in Derby, bytes in the backup's chunk folder.
 */
public class HashStoreTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Backup backup = new Backup();

	@Before
	public void setUp() {
		Common.appDataFolder = tmp.getRoot().getPath();
		Settings settings = new Settings();
		settings.backupDataLocation = Common.appDataFolder;
		// A bare repository whose settings give backupDataLocation, without running init.
		DomainRepository.instance = new DomainRepository();
		DomainRepository.instance.settings = settings;
		backup.guid = Common.newGuid();
	}

	private static byte[] bytes(int size) {
		byte[] data = new byte[size];
		// Seeded by size, so the same size always gives the same bytes.
		new Random(size).nextBytes(data);
		return data;
	}

	private static int adler32(byte[] data) {
		Adler32 checksum = new Adler32();
		checksum.update(data, 0, data.length);
		// The cast keeps the low 32 bits and may be negative.
		return (int) checksum.getValue();
	}

	@Test
	public void chunksAreReadBackWhileAppendingAndAfterRestart() throws Exception {
		// Sizes 100, 200 and 204800 bytes.
		byte[][] chunks = { bytes(100), bytes(200), bytes(200 * 1024) };
		Hash[] hashes = new Hash[chunks.length];
		HashStore store = backup.getHashStore();
		for (int i = 0; i < chunks.length; i++) {
			hashes[i] = Hash.createRandomHash();
			// add returns the new chunk's id.
			assertEquals(i + 1, store.add(hashes[i], 0, chunks[i]));
		}
		// The same hash a second time gives NOHASH and no new id.
		assertEquals(HashStore.NOHASH, store.add(hashes[0], 0, chunks[0]));
		// Read before flushInserts: the bytes are already in the chunk file.
		assertArrayEquals(chunks[1], store.readByteStore.getBytes(store.getStoreInfo(2)));
		store.flushInserts();
		backup.closeHashStoreAndPathStore();

		HashStore reopened = backup.getHashStore();
		for (int i = 0; i < chunks.length; i++) {
			assertEquals(i + 1, reopened.getId(hashes[i]));
			assertArrayEquals(chunks[i], reopened.readByteStore.getBytes(reopened.getStoreInfo(i + 1)));
		}
		// 100 + 200 + 204800 = 205100 bytes, rebuilt from the stored rows.
		assertEquals(100 + 200 + 200 * 1024, reopened.getSumSize());
		// Ids continue at 4 after the three replayed ones.
		assertEquals(4, reopened.add(Hash.createRandomHash(), 0, bytes(10)));
	}

	@Test
	public void checkerSkipsTheFileBeingFilledAndFlagsACorruptedChunk() throws Exception {
		byte[][] chunks = { bytes(100), bytes(200), bytes(300) };
		HashStore store = backup.getHashStore();
		for (byte[] chunk : chunks)
			store.add(Hash.createRandomHash(), adler32(chunk), chunk);
		store.flushInserts();

		HashStoreChecker checker = new HashStoreChecker(0);
		// The first check returns false and the second true; afterwards all three chunks are still
		// in state 0.
		assertFalse(checker.check(backup));
		assertTrue(checker.check(backup));
		assertEquals(3, store.getChuncksInState(0).size());

		backup.closeHashStoreAndPathStore();
		StoreInfo second = backup.getHashStore().getStoreInfo(2);
		// File and offset come from StoreInfo, so this hits chunk 2 whether it shares a file or
		// not.
		try (RandomAccessFile file = new RandomAccessFile(new File(tmp.getRoot(), "file-chunks/" + backup.guid + "/" + second.id), "rw")) {
			file.seek(second.offset);
			// write(int) keeps the low 8 bits, so the byte always changes, 127 becoming -128.
			file.write(chunks[1][0] + 1);
		}
		checker.check(backup);
		assertEquals(2, backup.getHashStore().getChuncksInState(1).size());
		// Only chunk 2 is in state 2; the other two are in state 1.
		assertEquals(2, backup.getHashStore().getChuncksInState(2).get(0).id);
	}

	@Test
	public void deletingTheBackupRemovesItsChunksTableAndFileList() throws Exception {
		backup.getHashStore().add(Hash.createRandomHash(), 0, bytes(100));
		backup.getHashStore().add(Hash.createRandomHash(), 0, bytes(200 * 1024));
		backup.getPathStore().addOrConfirmFolder(new byte[] { 1 });

		backup.deleteResources();

		assertFalse(new File(tmp.getRoot(), "file-chunks/" + backup.guid).exists());
		assertFalse(new File(tmp.getRoot(), "paths/backup-" + backup.guid).exists());
		// A new store over the same backup sums to 0, so its rows went with the files.
		HashStore recreated = new HashStore(backup, null, null);
		assertEquals(0, recreated.getSumSize());
	}
}
