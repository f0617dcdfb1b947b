/*
 * Runs one backup on its own thread. It starts a FileSnapshotThread to index the local files while
 * it waits for an online connection to the backup host, then waits for the snapshot to finish. It
 * opens a new backup version on the server, fetches the server's chunk hashes and sends every
 * encrypted folder and file path. Then it hashes each changed file chunk by chunk: ChuncksSender
 * uploads chunks the server lacks, and FileInfoBatcher collects each file's hash list for periodic
 * sends. The loop stops through the volatile running flag plus an interrupt, and progress and
 * status are written to the shared BackupSetting.
 */
package tellenex.backupengine;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import tellenex.Common;
import tellenex.Log;
import tellenex.communication.Connection;
import tellenex.communication.ConnectionManager;
import tellenex.communication.packets.BackupEnd;
import tellenex.communication.packets.EncryptedFileInfo;
import tellenex.communication.packets.FileChunckTransfer;
import tellenex.communication.packets.NewBackupVersion;
import tellenex.communication.packets.PacketAck;
import tellenex.communication.packets.PacketSnapshot;
import tellenex.communication.packets.PacketSnapshotRequest;
import tellenex.cryptography.FileHashAndEncrypter;
import tellenex.cryptography.StringEncrypter;
import tellenex.domain.BackupSetting;
import tellenex.domain.BackupSnapshot;
import tellenex.domain.FileInfo;
import tellenex.domain.FolderInfo;
import tellenex.domain.Hash;
import tellenex.domain.HashList;
import tellenex.domain.Settings;
import tellenex.storage.DomainRepository;

public class BackupThread extends Thread {

	FileSnapshotThread snapshotThread;
	BackupSetting backup;
	BackupSnapshot snapshot;
	Connection connection;
	/**
	 * Version number the server returns for the NewBackupVersion request; it is stamped on the
	 * path snapshot and on every batch.
	 */
	int backupVersioNo;
	/**
	 * Server-side id from the same response; each chunk transfer, each batch and the final
	 * BackupEnd carry it.
	 */
	int backupIdOnServer;
	BackupManager backupManager;
	/**
	 * Both run builds these from the backup password: the encrypter for names and paths sent out,
	 * the decrypter for the server's snapshot.
	 */
	StringEncrypter stringEncrypter;
	StringEncrypter stringDecrypter;
	Settings settings;
	/**
	 * Counts only files with at least one chunk actually sent, not files whose chunks were all
	 * already on the server.
	 */
	int uploadedFiles;

	long startTime;
	private IBackupListener listener;
	ChuncksSender chuncksSender;
	/**
	 * Only adds a suffix to the start log line and decides whether lastScheduledStart is set.
	 */
	boolean scheduled;

	public BackupThread(BackupSetting backup,
			BackupManager backupManager,
			boolean scheduled) {
		this.setName("BackupThread-" + backup.id);
		this.backup = backup;
		this.backupManager = backupManager;
		this.settings = DomainRepository.instance.settings;
		this.scheduled = scheduled;
	}

	/**
	 * Cleared from another thread by stopAndWait; volatile so hasBeenAborted in the backup loop
	 * sees the change.
	 */
	volatile boolean running = true;

	/**
	 * The interrupt wakes the thread from blocking waits such as the chunk queue, and the join
	 * returns only once run's finally block has done its cleanup.
	 */
	public void stopAndWait() {
		Log.write("Stopping backup " + backup.getLogName());
		running = false;
		interrupt();
		Common.tryJoin(this);
		Log.write("Stopped backup " + backup.getLogName());
	}

	public void setListener(IBackupListener listener) {
		if (listener == null) {
			this.listener = null;
			return;
		}
		// A newly attached listener is handed the file being processed at once, so it shows
		// something before the next file starts.
		if (this.listener != listener && backup.currentFile != null)
			listener.currentFile(backup.currentFile);
		this.listener = listener;
		return;
	}

	/**
	 * An InterruptedException ends the backup silently, as after stopAndWait. A RestartException
	 * asks BackupManager to start the same backup again, and any other exception becomes an error
	 * status.
	 */
	public void run() {
		startTime = System.currentTimeMillis();
		String suffix = scheduled ? " (scheduled)" : "";
		writeBackupLog("Starting" + suffix);
		try {
			// A setting marked restore-only ends with the status "Error: Only for Restoring".
			if (backup.onlyRestore)
				throw new Exception("Only for Restoring");
			String pass = backup.getCleanTextPassword();
			if (Common.isNullOrEmpty(pass))
				throw new Exception("Missing password");
			stringEncrypter = new StringEncrypter(pass, true);
			stringDecrypter = new StringEncrypter(pass, false);
			runBackup();
		} catch (InterruptedException e) {
		} catch (RestartException ex) {
			backup.setStatus("Restarting ...");
			BackupManager.instance.startWhenReady(backup);
		} catch (Exception ex) {
			writeBackupLog("Aborting: " + ex.getMessage());
			Log.write(ex);
			backup.setStatus("Error: " + ex.getMessage());
		} finally {
			// The finally block runs on every exit, including abort and restart, so the count
			// logged is what was uploaded up to that point.
			writeBackupLog("Finished. " + uploadedFiles + " files uploaded");
			// Still null when the run failed before a connection was obtained.
			if (chuncksSender != null)
				chuncksSender.close();
			// The snapshot thread may still be walking folders if the run failed or stopped before
			// waiting for it, so it is stopped and joined here.
			if (snapshotThread != null) {
				snapshotThread.requestStop();
				Common.tryJoin(snapshotThread);
			}
			backupManager.remove(backup.guid, this);
			backup.backupEnded();
		}

	}

	/**
	 * Sends the line to the listener as its current-file text and to the backup's own log.
	 */
	private void writeBackupLog(String line) {
		if (listener != null)
			listener.currentFile(line);
		backup.log(line);
	}

	/**
	 * Indexing overlaps with connecting because the snapshot thread starts before the wait for the
	 * host. An abort returns normally, and then finished() and the "Done" status are skipped.
	 */
	public void runBackup() throws Exception {
		backup.backupStarted();
		Log.write("Starting FileSnapshot thread " + backup);
		snapshotThread = new FileSnapshotThread(backup, settings);
		snapshotThread.start();
		backup.isConnecting = true;
		// This check comes after the snapshot thread starts, so run's finally block still stops
		// that thread.
		if (backup.backupHost == null)
			throw new Exception("Backup not attached to Friend");
		connection = ConnectionManager.instance
				.getOnlineConnectionAndWait(backup.backupHost);
		chuncksSender = new ChuncksSender(connection, backup);
		backup.isConnecting = false;
		// Checked before joining the snapshot thread, so a stop or a rejected host does not wait
		// for indexing; run's finally block stops the thread instead.
		if (hasBeenAborted())
			return;
		// An indexing error is rethrown here as a plain Exception and reaches run's general catch.
		snapshot = snapshotThread.waitToFinishAndThrowExceptionOnError();
		// Persists the file count and size that the snapshot thread wrote into the setting.
		DomainRepository.instance.flushBackupSettings();

		if (hasBeenAborted())
			return;

		snapshot.trimMemory();
		writeBackupLog("Total files in backup is " + snapshot.totalFiles);

		// doBackup returns false only when hasBeenAborted fires inside the file loop, which leaves
		// the status that hasBeenAborted set.
		boolean finished = doBackup();
		if (finished) {
			backup.finished();
			DomainRepository.instance.flushBackupSettings();
			String summary = uploadedFiles + " files uploaded";
			if (uploadedFiles == 1)
				summary = "1 file uploaded";

			backup.setStatus("Done. " + summary);
		}
		return;

	}

	/**
	 * Called before every file and every chunk. It requires backupHost to be non-null, which
	 * runBackup checks first. An incompatible host or a failed authentication also sets the
	 * status.
	 */
	private boolean hasBeenAborted() {
		if (!running)
			return true;
		if (backup.backupHost.clientAndServerIsNotCompatible != null) {
			backup.setStatus(backup.backupHost.clientAndServerIsNotCompatible);
			return true;
		}
		if (!backup.backupHost.isAuthenticatedRemote) {
			backup.setStatus("Wrong access key");
			return true;
		}
		return false;
	}

	/**
	 * Two round trips in this order: the first creates the version and yields its id and number,
	 * the second returns the hashes already stored. It must run after the snapshot exists, since
	 * the results are applied to it.
	 */
	private void requestServerState() throws Exception {
		Log.write("Starting new backup on server ...");
		NewBackupVersion newBackup = new NewBackupVersion();
		newBackup.backupGuid = backup.guid;
		newBackup.startTime = Common.getNow().getTime();
		newBackup.computerName = Common.getComputerName();
		newBackup.encryptedName = stringEncrypter
				.encrypt("PREFIX" + backup.name);
		NewBackupVersion newBackupResponse = (NewBackupVersion) connection
				.sendWithRetryAwaitResponse(newBackup);
		// Set as soon as the server answers, before the snapshot request.
		backup.isCreatedRemote = true;
		backupVersioNo = newBackupResponse.backupVersion;
		backupIdOnServer = newBackupResponse.backupId;
		writeBackupLog("Backup version: " + backupVersioNo);
		Log.write("Backup version on server " + backupVersioNo);
		Log.write("Requesting server state ...");
		PacketSnapshotRequest request = new PacketSnapshotRequest();
		request.backupGuid = backup.guid;
		PacketSnapshot serverSnapshot = (PacketSnapshot) connection
				.sendWithRetryAwaitResponse(request);
		Log.write("Received " + serverSnapshot.hashesInServerStore.size()
				+ " hashes");
		backup.setStatus("Decrypting backup state");
		// The server hashes let isOnServerAddIfNot skip chunks later; the decrypter goes to
		// markCompletedOnServer along with the server's packet.
		snapshot.setServerHashes(serverSnapshot.hashesInServerStore);
		snapshot.markCompletedOnServer(serverSnapshot, stringDecrypter);

	}

	/**
	 * Files refer to their folder by its position in snapshot.folders, with no hashes at this
	 * stage. Example: folders A with two files and B with one give names [A, B] and file indexes
	 * 0, 0, 1.
	 */
	private void sendPathsToServer() throws Exception {
		Log.write("Sending paths to server");
		ArrayList<byte[]> encryptedFolders = new ArrayList<byte[]>();
		ArrayList<EncryptedFileInfo> encryptedFiles = new ArrayList<>();
		int folderIndex = 0;
		for (FolderInfo f : snapshot.folders) {
			encryptedFolders.add(stringEncrypter.encryptToBytes(f.path));
			for (FileInfo fi : f.fileInfos)
				encryptedFiles.add(fi.getEncrypted(stringEncrypter, folderIndex,
						null));
			++folderIndex;
		}
		PacketSnapshot snapshotPacket = new PacketSnapshot();
		snapshotPacket.backupGuid = backup.guid;
		snapshotPacket.filesEncrypted = encryptedFiles;
		snapshotPacket.folderNamesEncrypted = encryptedFolders;
		snapshotPacket.backupVersion = backupVersioNo;
		snapshotPacket.trim();
		PacketAck ack = (PacketAck) connection
				.sendWithRetryAwaitResponse(snapshotPacket);
		writeBackupLog(ack.message);
		Log.write("Done");
	}

	/**
	 * The order is: flush settings, fetch server state, send paths, run the per-file loop, then
	 * send the final drain, batch and BackupEnd. Returns true once the server answers BackupEnd.
	 */
	private boolean doBackup() throws Exception {
		backup.lastStart = Common.getNow();
		if (scheduled)
			backup.lastScheduledStart = Common.getNow();

		// Persists lastStart before any network work, so the value is kept even if the run then
		// fails.
		DomainRepository.instance.flushBackupSettings();

		backup.setStatus("Downloading backup state");
		requestServerState();
		backup.setStatus("Sending paths");
		sendPathsToServer();

		long totalBytesWhenHashing = 0;
		FileHashAndEncrypter encrypterAndHasher = new FileHashAndEncrypter(
				backup.getCleanTextPassword());
		backup.setStatus(null);
		int filesProcessed = 0;
		// Built only after requestServerState, because it needs the server id and version.
		FileInfoBatcher batcher = new FileInfoBatcher(backupIdOnServer,
				connection, stringEncrypter, backupVersioNo);
		for (FolderInfo folderInfo : snapshot.folders) {
			for (FileInfo fileInfo : folderInfo.fileInfos) {
				boolean currentFileIsUploaded = false;
				if (hasBeenAborted())
					return false;

				boolean forceHashCalculation = false;
				// With a positive modulus, a file whose folder-computed modulus equals
				// modulusCheckNo is hashed again even if the server already has it. Example:
				// modulus 7, getModulus result 3, modulusCheckNo 3 forces hashing.
				if (backup.strategi.modulus > 0) {
					int modulus = folderInfo.getModulus(fileInfo,
							backup.strategi.modulus);
					forceHashCalculation = modulus == backup.modulusCheckNo;
				}

				// Other files the server already has complete with the same last-modified time are
				// skipped, and only their size is counted.
				if (forceHashCalculation || !fileInfo.isOnServerCompletedWithSameLastModified) {
					try {
						// Called for every file; the batcher ignores a repeat of the same folder,
						// so a run of files shares one folder entry.
						batcher.addFolder(folderInfo.path);
						File file = folderInfo.getFile(fileInfo);
						backup.currentFile = file.getAbsolutePath() + " / "
								+ Common.bytesToString(fileInfo.size);
						if (listener != null)
							listener.currentFile(backup.currentFile);
						HashList hashes = new HashList();
						encrypterAndHasher.setFile(file, 0);

						// Every chunk's hash is added to the file's list in order, whether it is
						// uploaded or not, so the file record lists all its chunks.
						while (encrypterAndHasher.ReadNextChunck()) {
							Hash hash = encrypterAndHasher.currentHash;
							// Checked per chunk so that a large file does not delay a stop.
							if (hasBeenAborted())
								return false;
							totalBytesWhenHashing += encrypterAndHasher.bytesReadInCurrentChunck;
							hashes.add(hash);
							// The hash is added to the snapshot's set, so a chunk that appears
							// again later in this backup, in any file, is sent only once.
							boolean isOnServer = snapshot.isOnServerAddIfNot(hash);
							// Counted before the skip decision, so progress includes both skipped
							// and uploaded chunks.
							backup.addToBytesBackedUp(encrypterAndHasher.bytesReadInCurrentChunck);
							if (isOnServer) {
								if (listener != null)
									listener.uploading("already in backup "
											+ Common.bytesToString(encrypterAndHasher.bytesReadInCurrentChunck)
											+ ", " + encrypterAndHasher.getProgress());
								continue;
							}

							currentFileIsUploaded = true;
							FileChunckTransfer chunkTransfer = new FileChunckTransfer(
									backupIdOnServer);
							chunkTransfer.data = encrypterAndHasher.compressAndEncryptCurrentChunck();
							chunkTransfer.alder32 = encrypterAndHasher.currentAlder32;
							chunkTransfer.hash = hash;
							// May block while three chunks are still waiting for acknowledgement.
							chuncksSender.send(chunkTransfer);
							if (listener != null)
								listener.uploading("uploading " + Common.bytesToString(chunkTransfer.data.length)
										+ ", " + encrypterAndHasher.getProgress());
						}
						// Replaced with the bytes actually read, since the file can change between
						// indexing and hashing.
						fileInfo.size = encrypterAndHasher.totalBytesRead;
						batcher.addFile(fileInfo, 0, hashes);
						// Every 20 seconds all pending chunks are drained first, so the chunks
						// that a file record lists have been acknowledged before the record is
						// sent.
						if (batcher.timeToSend()) {
							Log.write("Sending batch. Files processed: "
									+ (filesProcessed + 1));
							chuncksSender.drain();
							batcher.send();
						}
						if (currentFileIsUploaded)
							uploadedFiles++;
					} catch (InterruptedException ex) {
						throw ex;
					} catch (RestartException ex) {
						throw ex;
					} catch (Exception ex) {
						String log = "Could not backup file " + folderInfo.getFile(fileInfo);
						log += ". Error was " + ex.getMessage();
						logFailingFiles(log);
						Log.write(ex);
					} finally {
						// Runs on every path, including the returns inside the chunk loop, so the
						// file handle is always released.
						encrypterAndHasher.closeCurrentFile();
					}
				} else {
					// A skipped file adds its recorded size, so the byte progress still covers
					// every file.
					backup.addToBytesBackedUp(fileInfo.size);
				}
				++filesProcessed;
				backup.setFilesProcessed(filesProcessed);
			}
		}
		// Flushes the last partial batch once every chunk has been acknowledged.
		chuncksSender.drain();
		batcher.send();
		BackupEnd request = new BackupEnd();
		request.backupId = backupIdOnServer;
		BackupEnd response = (BackupEnd) connection
				.sendWithRetryAwaitResponse(request);
		writeBackupLog("Ending " + response.status);
		Log.write("Status: " + response.status);
		Log.write("Progress: " + backup.currentProgress);
		Log.write("Bytes In Backup: " + backup.totalBytesInBackup);
		Log.write("Bytes snapshothashed: " + backup.totalSizeInBytes);
		Log.write("Bytes hashed: " + totalBytesWhenHashing);
		Log.write("Used ms: " + (System.currentTimeMillis() - startTime));
		return true;
	}

	/**
	 * Appends a timestamped line to "<guid>failing.log" in the logs folder. An IOException is
	 * swallowed, so this logging cannot abort the backup.
	 */
	public void logFailingFiles(String line) {
		try {
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String datestr = df.format(Common.getNow());
			File file = new File(Common.logsFolder, backup.guid + "failing.log");
			Common.appendLine(file, datestr + " " + line);
		} catch (IOException e) {
		}
	}
}
