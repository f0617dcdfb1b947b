/*
 * Checks PathStore's append-only log: every change is a record, and opening replays them in order.
 * A reopened store therefore shows the same folders, files, hash lists, ids and version counter. A
 * new snapshot keeps only entries it confirms, and a read-only open can stop at a date. open()
 * creates the store for backup guid "guid" under the temporary root, so every call reopens the
 * same file, paths/backup-guid.
 */
package tellenex.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tellenex.domain.Backup;

/**
 * The host's file list of one backup: an append-only log that is replayed on every open.
 */
public class PathStoreTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Names are raw byte arrays; only their contents need to differ.
	 */
	static final byte[] FOLDER = { 1, 2, 3 }, OTHER_FOLDER = { 4 }, FILE = { 9 }, OTHER_FILE = { 8 };

	private PathStore open() throws Exception {
		Backup backup = new Backup();
		backup.guid = "guid";
		return PathStore.create(backup, tmp.getRoot().getPath());
	}

	@Test
	public void reopenedStoreReplaysFoldersFilesHashesAndCounters() throws Exception {
		PathStore store = open();
		// Starts version 1; the next setNewVersion gives 2.
		store.setNewVersion(1000);
		NFolder folder = store.addOrConfirmFolder(FOLDER);
		NFile file = store.addOrConfirmFile(FILE, folder.id, 5, 3000000);
		store.setFirstHashes(file, new int[] { 7, 8, 9 });
		// Trace of the hash list: [7, 8, 9], resized to four slots, slot 3 set to 10, slot 0 set
		// to 11, giving [11, 8, 9, 10].
		store.resizeHash(file, 4);
		store.changeHash(file, 3, 10);
		store.changeHash(file, 0, 11);
		store.setLastModfied(file, 6);
		// These records come after the ones from addOrConfirmFile, so on replay 6 and 3100000
		// replace 5 and 3000000.
		store.setFileSize(file, 3100000);
		store.close();

		PathStore reopened = open();
		NFile again = reopened.getFileOrThrow(FOLDER, FILE);
		assertEquals(file.id, again.id);
		assertArrayEquals(new int[] { 11, 8, 9, 10 }, again.hashIds);
		assertEquals(6, again.lastModified);
		assertEquals(3100000, again.size);
		assertEquals(1, reopened.currentVersion.id);
		// a folder is found again by its name alone and keeps its id; new ids continue after the
		// replayed ones
		assertEquals(folder.id, reopened.addOrConfirmFolder(FOLDER).id);
		assertEquals(folder.id + 1, reopened.addOrConfirmFolder(OTHER_FOLDER).id);
		assertEquals(file.id + 1, reopened.addOrConfirmFile(OTHER_FILE, folder.id, 1, 1).id);
		reopened.setNewVersion(2000);
		assertEquals(2, reopened.currentVersion.id);
	}

	@Test
	public void entriesNotConfirmedByANewSnapshotAreRemovedForGood() throws Exception {
		PathStore store = open();
		NFolder kept = store.addOrConfirmFolder(FOLDER);
		store.addOrConfirmFolder(OTHER_FOLDER);
		store.addOrConfirmFile(FILE, kept.id, 1, 1);
		store.addOrConfirmFile(OTHER_FILE, kept.id, 1, 1);

		// Begins a snapshot: only entries confirmed from here on survive the removal below.
		store.prepareStoreForNewFiles();
		store.addOrConfirmFolder(FOLDER);
		store.addOrConfirmFile(FILE, kept.id, 1, 1);
		store.removeFilesAndFoldersNotConfirmed();
		// FOLDER and FILE already existed, so nothing was inserted; OTHER_FOLDER and OTHER_FILE
		// were removed.
		assertEquals("Inserted files=0, folders=0. Removed files=1, folders=1", store.getChangesStatus());
		store.close();

		PathStore reopened = open();
		assertEquals(1, reopened.folders.size());
		assertEquals(1, reopened.files.size());
		// Folders are looked up by name, files by folder id and name.
		assertNull(reopened.folders.get(new NFolder(OTHER_FOLDER)));
		assertNull(reopened.files.get(new NFile(kept.id, OTHER_FILE)));
	}

	@Test
	public void readOnlyCopyShowsAChosenVersionAndSummarisesEach() throws Exception {
		PathStore store = open();
		store.setNewVersion(1000);
		NFolder folder = store.addOrConfirmFolder(FOLDER);
		// The file in version 1 gets hashes; the one added in version 2 gets none.
		store.setFirstHashes(store.addOrConfirmFile(FILE, folder.id, 1, 1), new int[] { 5 });
		store.setNewVersion(2000);
		store.addOrConfirmFile(OTHER_FILE, folder.id, 1, 1);
		store.close();
		String path = tmp.getRoot().getPath() + "/paths/backup-guid";

		// 1500 ms lies between the versions made at 1000 and 2000, so only version 1's single file
		// shows.
		PathStore first = PathStore.openReadOnly(path, new Date(1500));
		assertEquals(1, first.files.size());

		// A null date replays every version.
		PathStore all = PathStore.openReadOnly(path, null);
		assertEquals(2, all.files.size());
		assertEquals(2, all.versions.size());
		assertEquals("Files: 1, Is Complete: true", all.versions.get(0).info);
		assertEquals("Files: 2, Is Complete: false", all.versions.get(1).info);
	}
}
