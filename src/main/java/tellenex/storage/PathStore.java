/*
 * Keeps the set of backed-up files and folders, their hash id lists and backup versions as an
 * append-only log of records, each starting with a command byte. Opening a store replays every
 * record through readAllEvents to rebuild the in-memory sets and id maps. Every mutating method
 * appends one record to the WriteStore and applies the same change in memory, so a later replay
 * reproduces it. A scan runs prepareStoreForNewFiles, then addOrConfirmFile and addOrConfirmFolder
 * for each entry found, then removeFilesAndFoldersNotConfirmed. The read-only form replays up to a
 * date and keeps a summary per version instead of opening a writer.
 */
package tellenex.storage;

import appendstore.ByteChunckRead;
import appendstore.ByteChunckWrite;
import appendstore.ReadStore;
import appendstore.WriteStore;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;

import tellenex.Common;
import tellenex.Log;
import tellenex.StringFunc;
import tellenex.cryptography.CryptoHelper;
import tellenex.domain.Backup;

public class PathStore {

	private int formatVersion;
	/**
	 * Set by delete so that close skips closing the writer of a store whose file is gone.
	 */
	private boolean isDeleted;

	private String storeFilePath;
	/**
	 * Reusable record buffer: every writer resets it, fills one record and hands it to ws.put, so
	 * calls that write must not overlap.
	 */
	ByteChunckWrite bytes = new ByteChunckWrite();

	/**
	 * These values are persisted as the first byte of each record and dispatched in readAllEvents,
	 * so changing one makes existing logs unreadable; an unknown byte there throws.
	 */
	final byte cmdAddFile = 0;
	final byte cmdAddFolder = 1;
	final byte cmdFirstHash = 2;
	final byte cmdChangeHash = 3;
	final byte cmdResizeHash = 4;
	final byte cmdNewVersion = 5;
	final byte cmdRemoveFile = 6;
	final byte cmdRemoveFolder = 7;
	final byte cmdSetLastModified = 8;
	final byte cmdSetFileSize = 9;
	final byte cmdSetFormatVersion = 10;

	/**
	 * Null for read-only stores, which getPosition, flushToDisk and close check before use.
	 */
	WriteStore ws;

	public void delete() throws Exception {
		File file = new File(storeFilePath);
		if (file.exists()) {
			Common.tryDelete(file, 3);
		}
		isDeleted = true;
	}

	/**
	 * With no root folder the app data folder is used; the log lives under a paths subfolder,
	 * named backup- followed by the backup guid, and the constructor replays it and opens it for
	 * writing.
	 */
	public static PathStore create(Backup backup, String rootFolder)
			throws Exception {
		if (rootFolder == null) {
			rootFolder = Common.appDataFolder;
		}
		rootFolder = StringFunc.pathCombine(rootFolder, "paths");

		String fileName = "backup-" + backup.guid;

		return new PathStore(rootFolder, fileName);
	}

	public static PathStore openReadOnly(String fullPath, Date version)
			throws Exception {
		return new PathStore(fullPath, version);
	}

	/**
	 * If the file is missing the store stays empty and versions stays null, so no version
	 * summaries are kept.
	 */
	private PathStore(String fullPath, Date readUntilDateVersion)
			throws Exception {

		if (!new File(fullPath).exists()) {
			return; // empty store
		}

		versions = new ArrayList<Version>();

		ReadStore rs = new ReadStore(fullPath);
		// Reading may stop early at readUntilDateVersion; the final tracking call then writes the
		// summary of the last version read without adding a new one.
		readAllEvents(rs, readUntilDateVersion);
		rs.close();

		// track in the last version
		trackStatusInLastVersion(null);

	}

	private PathStore(String folder, String fileName) throws Exception {
		new File(folder).mkdirs();

		storeFilePath = StringFunc.pathCombine(folder, fileName);

		ReadStore rs = new ReadStore(storeFilePath);
		readAllEvents(rs, null);
		rs.close();

		Log.write("PathStore location from disk " + storeFilePath);
		Log.write("PathStore loaded bytes from disk " + rs.totalBytes);
		Log.write("PathStore total folders/folders : " + folders.size() + " / "
				+ files.size());

		// The writer is opened only after replay, so nextFileId and nextFolderId already continue
		// past the loaded ids.
		ws = new WriteStore(storeFilePath, true);

		// A log with no format record gets one now, before any new add record; from then on replay
		// reads a size field in add-file records, while add-file records placed earlier are read
		// without it and get size -1.
		if (formatVersion == 0) {
			// just save new one
			setFormatVersion(1);
		}
	}

	public byte[] getFileAsBytes() throws IOException {
		return Files.readAllBytes(Paths.get(storeFilePath));
	}

	/**
	 * Starts a scan: clears the change counters and unconfirms every entry, so anything not
	 * confirmed again by addOrConfirmFile or addOrConfirmFolder is dropped by
	 * removeFilesAndFoldersNotConfirmed.
	 */
	public void prepareStoreForNewFiles() throws IOException {

		removedFolders = 0;
		removedFiles = 0;
		insertedFolders = 0;
		insertedFiles = 0;

		for (NFile x : files) {
			x.isConfirmed = false;
		}

		for (NFolder x : folders) {
			x.isConfirmed = false;
		}
	}

	public void removeFilesAndFoldersNotConfirmed() throws IOException {
		// Candidates are collected first because removing from the set while iterating it would
		// disturb the iteration; files go before folders, and each removal appends a remove
		// record.
		ArrayList<NFile> toRemove = new ArrayList<NFile>();
		for (NFile file : files) {
			if (!file.isConfirmed) {
				toRemove.add(file);
			}
		}

		for (NFile file : toRemove) {
			removeFile(file);
		}

		removedFiles = toRemove.size();

		ArrayList<NFolder> foldersToRemove = new ArrayList<NFolder>();
		for (NFolder x : folders) {
			if (!x.isConfirmed) {
				foldersToRemove.add(x);
			}
		}

		for (NFolder x : foldersToRemove) {
			removeFolder(x);
		}
		removedFolders = foldersToRemove.size();
	}

	/**
	 * Current size of the written log as the writer reports it, or 0 for a read-only store.
	 */
	public int getPosition() {
		if (ws == null)
			return 0;
		return ws.size;
	}

	public void flushToDisk() throws IOException {
		if (ws == null)
			return;

		ws.force();
	}

	public void close() throws IOException {
		if (ws == null || isDeleted) {
			return;
		}

		ws.close();
	}

	public Version currentVersion;
	public int nextFileId = 1;

	/**
	 * Replays records in log order, since each depends on earlier ones; for example a hash or size
	 * record needs its file added first. An empty log leaves the store untouched.
	 */
	public void readAllEvents(ReadStore rs, Date readUntilDateVersion)
			throws Exception {

		if (rs.totalBytes == 0)
			return; // no content

		while (true) {
			ByteChunckRead byteArray = rs.getNextRecord();
			if (byteArray == null)
				break;

			byte firstByte = byteArray.readByte();
			switch (firstByte) {
			case cmdAddFile: {
				if (log)
					Log.write("cmdAddFile");
				readNewFile(byteArray);
				break;
			}
			case cmdAddFolder: {
				if (log)
					Log.write("cmdAddFolder");
				readNewFolder(byteArray);
				break;
			}
			case cmdFirstHash: {
				if (log)
					Log.write("cmdFirstHash");
				readFirstHash(byteArray);
				break;
			}
			case cmdChangeHash: {
				if (log)
					Log.write("cmdChangeHash");
				readChangeHash(byteArray);
				break;
			}
			case cmdResizeHash: {
				if (log)
					Log.write("cmdResizeHash");
				readResizeHash(byteArray);
				break;
			}
			case cmdNewVersion: {
				if (log)
					Log.write("cmdNewVersion");
				readNewVersion(byteArray);

				// check version
				if (readUntilDateVersion != null) {
					// Stops right after the first version dated later than the limit: that version
					// is already in versions but none of its changes are applied, so the state is
					// the one at the end of the last version at or before the limit.
					if (readUntilDateVersion.before(currentVersion.date)) {
						return; // break reading!
					}
				}
				break;
			}
			case cmdRemoveFile: {
				if (log)
					Log.write("cmdRemoveFile");
				readRemoveFile(byteArray);
				break;
			}
			case cmdRemoveFolder: {
				if (log)
					Log.write("cmdRemoveFolder");
				readRemoveFolder(byteArray);
				break;
			}
			case cmdSetLastModified: {
				if (log)
					Log.write("cmdSetLastModified");
				readSetLastModified(byteArray);
				break;
			}
			case cmdSetFileSize: {
				if (log)
					Log.write("cmdSetFileSize");
				readSetFileSize(byteArray);
				break;
			}
			case cmdSetFormatVersion: {
				if (log)
					Log.write("cmdSetFormatVersion");
				readSetFormatVersion(byteArray);
				break;
			}
			default: {
				throw new Exception("Cannot read " + firstByte);
			}
			}

		}
	}

	public void readSetFormatVersion(ByteChunckRead byteArray) throws Exception {
		this.formatVersion = byteArray.readVarInt();

		Log.write("formatVersion changed to " + this.formatVersion);
	}

	/**
	 * Id-based updates require the file to be in filesById from an earlier add record and not yet
	 * removed.
	 */
	public void readSetFileSize(ByteChunckRead byteArray) throws Exception {
		int id = byteArray.readVarInt();
		long fileSize = byteArray.readVarLong();

		NFile file = filesById.get(id);
		file.size = fileSize;
	}

	public void readSetLastModified(ByteChunckRead byteArray) throws Exception {
		int id = byteArray.readVarInt();
		long lastModified = byteArray.readVarLong();

		NFile file = filesById.get(id);
		file.lastModified = lastModified;
	}

	public void readNewVersion(ByteChunckRead byteArray) throws Exception {
		int id = byteArray.readVarInt();
		long date = byteArray.readVarLong();

		currentVersion = new Version(id, date);

		trackStatusInLastVersion(currentVersion);
	}

	/**
	 * Before a new version is appended, the previous last version gets an info summary of the
	 * state reached so far: the file count and whether every file reports hashCompleted. With null
	 * it only summarizes, as done once after replay; with versions null, as in the writable store,
	 * it does nothing.
	 */
	private void trackStatusInLastVersion(Version version) {
		if (versions == null) {
			return;
		}

		if (versions.size() > 0) {
			Version currVersion = versions.get(versions.size() - 1);

			boolean isComplete = true;
			for (NFile nf : files) {
				if (!nf.hashCompleted()) {
					isComplete = false;
					break;
				}
			}
			currVersion.info = "Files: " + files.size() + ", Is Complete: "
					+ isComplete;
		}

		if (version != null) {
			versions.add(version);
		}
	}

	public void readRemoveFile(ByteChunckRead byteArray) throws Exception {

		int id = byteArray.readVarInt();
		NFile file = filesById.get(id);
		files.remove(file);
		filesById.remove(id);

	}

	public void readRemoveFolder(ByteChunckRead byteArray) throws Exception {

		int id = byteArray.readVarInt();
		NFolder folder = foldersById.get(id);
		folders.remove(folder);
		foldersById.remove(id);
	}

	public void readResizeHash(ByteChunckRead byteArray) throws Exception {

		int id = byteArray.readVarInt();
		int newSize = byteArray.readVarInt();

		NFile file = filesById.get(id);
		file.resizeHashes(newSize);
	}

	private void readChangeHash(ByteChunckRead byteArray) {
		int id = byteArray.readVarInt();
		int index = byteArray.readVarInt();
		int hashId = byteArray.readVarInt();

		NFile file = filesById.get(id);
		// The index must lie within the array built by earlier first-hash and resize records.
		file.hashIds[index] = hashId;
	}

	public int nextFolderId = 1;

	private byte[] readNewFolder(ByteChunckRead byteArray) {
		int id = byteArray.readVarInt();
		byte[] name = byteArray.readLastBytes();

		// Ids are assigned in increasing order, so after replay the next id follows the last one
		// added; for example, folders 1, 2 and 3 added and 2 removed still give 4, and removed ids
		// are not reused.
		nextFolderId = id + 1;
		NFolder folder = new NFolder(name);
		folder.id = id;
		cache(folder);

		return name;
	}

	/**
	 * Field order matches addOrConfirmFile: id, folder id, last modified, size (only once a format
	 * version above 0 has been read), then the rest of the record as the name.
	 */
	private byte[] readNewFile(ByteChunckRead byteArray) {
		int id = byteArray.readVarInt();
		int folderId = byteArray.readVarInt();
		long lastModified = byteArray.readVarLong();

		long size = -1;
		if (formatVersion > 0) {
			size = byteArray.readVarLong();
		}
		byte[] fileName = byteArray.readLastBytes();

		nextFileId = id + 1;
		NFile file = new NFile(folderId, fileName);
		file.id = id;
		file.size = size;
		file.lastModified = lastModified;
		cache(file);

		return fileName;
	}

	/**
	 * Looks up entries by probe objects built from the name, plus the folder id for files, so
	 * matching follows NFolder and NFile equality; the error text renders the missing name through
	 * CryptoHelper.
	 */
	public NFile getFileOrThrow(byte[] folderName, byte[] fileName)
			throws Exception {
		NFolder folder = folders.get(new NFolder(folderName));
		if (folder == null) {
			throw new Exception("Could not find folder "
					+ CryptoHelper.getHashFromDigest(folderName)
					+ " among " + folders.size());
		}

		NFile file = files.get(new NFile(folder.id, fileName));
		if (file == null) {
			throw new Exception("Could not find file "
					+ CryptoHelper.getHashFromDigest(fileName)
					+ " among " + files.size());
		}
		return file;
	}

	public NFolder addOrConfirmFolder(byte[] name) throws IOException {
		NFolder folder = new NFolder(name);

		// An existing folder is only marked confirmed and writes nothing; a new one gets the next
		// id, an add-folder record of id then name bytes, and counts toward insertedFolders.
		NFolder folderInSet = folders.get(folder);
		if (folderInSet != null) {
			folderInSet.isConfirmed = true;
			return folderInSet;
		}

		insertedFolders++;

		// create new instance
		folder.isConfirmed = true;
		folder.id = nextFolderId++;

		bytes.reset();
		bytes.write(cmdAddFolder);
		bytes.writeVar(folder.id);
		bytes.write(name);
		ws.put(bytes);

		cache(folder);

		return folder;
	}

	public void setLastModfied(NFile file, long lastModified) throws Exception {
		// update newFile lastModified
		if (file.lastModified == lastModified) {
			return;
		}

		file.lastModified = lastModified;

		bytes.reset();
		bytes.write(cmdSetLastModified);
		bytes.writeVar(file.id);
		bytes.writeVar(lastModified);
		ws.put(bytes);
	}

	public void setFileSize(NFile file, long fileSize) throws Exception {
		if (file.size == fileSize) {
			return;
		}
		file.size = fileSize;

		bytes.reset();
		bytes.write(cmdSetFileSize);
		bytes.writeVar(file.id);
		bytes.writeVar(fileSize);
		ws.put(bytes);
	}

	/**
	 * Always appends a record, even when the version is unchanged.
	 */
	public void setFormatVersion(int version) throws Exception {
		this.formatVersion = version;

		bytes.reset();
		bytes.write(cmdSetFormatVersion);
		bytes.writeVar(version);
		ws.put(bytes);
	}

	public NFile addOrConfirmFile(byte[] nameHash, int parentFolderId,
			long lastModified, long size) throws Exception {
		NFile file = new NFile(parentFolderId, nameHash);

		NFile fileInSet = files.get(file);

		// A known file is only confirmed; its stored lastModified and size are not compared here,
		// so callers update them through setLastModfied and setFileSize.
		if (fileInSet != null) {
			// already exists
			// yes is confirmed
			fileInSet.isConfirmed = true;
			return fileInSet;
		}

		insertedFiles++;

		// create new instance
		file.isConfirmed = true;
		file.id = nextFileId++;
		file.lastModified = lastModified;
		file.size = size;

		bytes.reset();
		bytes.write(cmdAddFile);
		bytes.writeVar(file.id);
		bytes.writeVar(parentFolderId);
		bytes.writeVar(lastModified);
		// Size is always written; replay reads it because the constructor guarantees a format
		// version record precedes new adds.
		bytes.writeVar(size);
		bytes.write(nameHash);
		ws.put(bytes);

		cache(file);

		return file;
	}

	/**
	 * Every entry lives both in the set, for lookup by equality, and in the id map, for id-based
	 * records; adds and removes keep the two in step.
	 */
	private void cache(NFile file) {
		files.add(file);
		filesById.put(file.id, file);
	}

	private void cache(NFolder folder) {
		folders.add(folder);
		foldersById.put(folder.id, folder);
	}

	/**
	 * Version ids count up from the current one, so the first version written is 1; only
	 * currentVersion changes here, and versions is filled only during replay.
	 */
	public void setNewVersion(long startTime) throws Exception {
		int id = currentVersion == null ? 0 : currentVersion.id;
		id++;
		currentVersion = new Version(id, startTime);

		bytes.reset();
		bytes.write(cmdNewVersion);
		bytes.writeVar(id);
		bytes.writeVar(startTime);
		ws.put(bytes);
	}

	/**
	 * A file's hashes may span several records: the first allocates the array, and each later one
	 * grows it through resizeHashes and fills the new tail. For example, 9000 hashes written as
	 * 4000, 4000 and 1000 give lengths 4000, 8000 and 9000, filled from index 0, 4000 and 8000.
	 */
	private void readFirstHash(ByteChunckRead byteArray) {
		int id = byteArray.readVarInt();
		int size = byteArray.readVarInt();

		NFile file = filesById.get(id);

		int index = 0;
		if (file.hashIds == null) {
			file.hashIds = new int[size];
		} else {
			index = file.hashIds.length;
			file.resizeHashes(file.hashIds.length + size);
		}

		for (int i = 0; i < size; i++) {
			file.hashIds[index + i] = byteArray.readVarInt();
		}
	}

	public void setFirstHashes(NFile file, int[] hashIds) throws Exception {

		// store as a bulk!

		int index = 0;
		while (true) {
			// Records hold at most 4000 hash ids each; an empty array writes no record, so replay
			// does not reproduce it.
			int sublength = Math.min(hashIds.length - index, 4000);
			if (sublength == 0)
				break; // finished!

			bytes.reset();
			bytes.write(cmdFirstHash);
			bytes.writeVar(file.id);
			bytes.writeVar(sublength);
			for (int i = 0; i < sublength; i++) {
				bytes.writeVar(hashIds[index + i]);
			}
			ws.put(bytes);

			index += sublength;
		}

		// The caller's array itself is kept, so later changes the caller makes to it also show in
		// the file.
		file.hashIds = hashIds;
	}

	/**
	 * The record is appended before the array is updated; the index must be within file.hashIds.
	 */
	public void changeHash(NFile file, int index, int hashId) throws Exception {
		bytes.reset();
		bytes.write(cmdChangeHash);
		bytes.writeVar(file.id);
		bytes.writeVar(index);
		bytes.writeVar(hashId);
		ws.put(bytes);

		file.hashIds[index] = hashId;
	}

	public void resizeHash(NFile file, int newSize) throws Exception {
		bytes.reset();
		bytes.write(cmdResizeHash);
		bytes.writeVar(file.id);
		bytes.writeVar(newSize);
		ws.put(bytes);

		file.resizeHashes(newSize);
	}

	public void removeFile(NFile file) throws IOException {
		bytes.reset();
		bytes.write(cmdRemoveFile);
		bytes.writeVar(file.id);
		ws.put(bytes);

		files.remove(file);
		filesById.remove(file.id);
	}

	/**
	 * Removes only the folder entry; files that still carry its id are not touched here.
	 */
	public void removeFolder(NFolder folder) throws IOException {
		bytes.reset();
		bytes.write(cmdRemoveFolder);
		bytes.writeVar(folder.id);
		ws.put(bytes);

		folders.remove(folder);
		foldersById.remove(folder.id);
	}

	public String getCurrentStatus() {
		return "PathStore folders/files : " + folders.size() + " / "
				+ files.size();
	}

	/**
	 * Counts are those since the last prepareStoreForNewFiles.
	 */
	public String getChangesStatus() {
		return "Inserted files=" + insertedFiles + ", folders="
				+ insertedFolders + ". Removed files=" + removedFiles
				+ ", folders=" + removedFolders;
	}

	public TIntObjectMap<NFile> filesById = new TIntObjectHashMap<NFile>(20000,
			0.95f);

	public TIntObjectMap<NFolder> foldersById = new TIntObjectHashMap<NFolder>(
			2000, 0.95f);

	public THashSet<NFile> files = new THashSet<NFile>(20000, 0.95f);
	public THashSet<NFolder> folders = new THashSet<NFolder>(2000, 0.95f);

	public int insertedFiles, insertedFolders, removedFiles, removedFolders;

	/**
	 * When set, readAllEvents logs the command name of every record it replays.
	 */
	public static boolean log = false;

	/**
	 * Filled only by the read-only constructor when the log exists; each entry's info describes
	 * the state at the end of that version.
	 */
	public ArrayList<Version> versions;
}
