/*
 * Runs one worker thread per connection that takes each packet from the connection's inbound queue
 * and handles it according to its packet type. Most handlers first look up a backup and check that
 * it exists, is not marked for deletion and belongs to the connection's user. They then read or
 * update that backup's path store and hash store, and reply on the same connection. Handlers for
 * PacketSnapshot and EncryptedFolderList only proceed when the packet carries the version id that
 * NewBackupVersion last returned. A ProcessException from any handler is sent back as a
 * PacketError; other exceptions reach InterruptibleThread.run, which logs them and keeps looping.
 */
package tellenex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Random;

import tellenex.communication.Connection;
import tellenex.communication.packets.BackupEnd;
import tellenex.communication.packets.BackupList;
import tellenex.communication.packets.BackupListRequest;
import tellenex.communication.packets.DeleteBackup;
import tellenex.communication.packets.EncryptedFileInfo;
import tellenex.communication.packets.EncryptedFolderInfo;
import tellenex.communication.packets.EncryptedFolderList;
import tellenex.communication.packets.FileChunckTransfer;
import tellenex.communication.packets.FileDownloadAbort;
import tellenex.communication.packets.FileDownloadRequest;
import tellenex.communication.packets.NewBackupVersion;
import tellenex.communication.packets.PacketAck;
import tellenex.communication.packets.PacketBackup;
import tellenex.communication.packets.PacketError;
import tellenex.communication.packets.PacketSnapshot;
import tellenex.communication.packets.PacketSnapshotRequest;
import tellenex.communication.packets.Ping;
import tellenex.communication.packets.RequestBackup;
import tellenex.communication.packets.SocketPacket;
import tellenex.domain.Backup;
import tellenex.recover.FileSender;
import tellenex.recover.FileSenderJob;
import tellenex.storage.DomainRepository;
import tellenex.storage.HashStore;
import tellenex.storage.NFile;
import tellenex.storage.NFolder;
import tellenex.storage.PathStore;

public class InQueueWorker extends InterruptibleThread {

	/**
	 * Source of incoming packets, target of every reply, and provider of the user used for access
	 * and quota checks.
	 */
	Connection connection;

	public InQueueWorker(Connection connection) {
		// stopOnError is false, so an exception while handling one packet does not end this
		// worker's loop.
		super("InQueueWorker-U" + connection.user.id, false);
		this.shutDownGraceFullyOnExit = true;
		connection.addWorkerThreads(this);
		this.connection = connection;
	}

	@Override
	public void loopImpl() throws Exception {
		SocketPacket message = connection.getFromInQueue();
		try {
			work(message);
		} catch (ProcessException ex) {
			Log.write("Processing failed: " + ex.getMessage());
			Log.write("Sending PacketError");
			PacketError error = new PacketError();
			error.errorText = ex.getMessage();
			// A zero correlation id leaves the error unlinked, so it goes out as a standalone
			// packet instead of a reply.
			if (message.correlationId != 0) {
				error.setAsResponseTo(message);
			}
			connection.send(error);
		}
	}

	Random rnd = new Random();

	public void work(SocketPacket message) throws Exception {
		// Packets from an unauthenticated user are dropped with only a log line; the sender gets
		// no reply.
		if (connection.user.isAuthenticated == false) {
			Log.write("Ignoring unauthenticated message " + message + " from user " + connection.user);
			return;
		}
		if (message instanceof Ping) {
			Ping ping = (Ping) message;
			answerWithAck(ping, ping.message);
		} else if (message instanceof BackupEnd) {
			BackupEnd backupEnd = (BackupEnd) message;
			Backup backup = getBackup(backupEnd.backupId);
			// The incoming packet itself is reused as the reply, linked to itself and filled with
			// the backup's status.
			backupEnd.setAsResponseTo(backupEnd);
			backupEnd.status = backup.getInfo();
			connection.send(backupEnd);
		} else if (message instanceof FileDownloadAbort) {
			FileDownloadAbort abort = (FileDownloadAbort) message;
			FileSender.abort(abort.downloadGuid);
		} else if (message instanceof FileChunckTransfer) {
			FileChunckTransfer chunck = (FileChunckTransfer) message;
			Backup backup = getBackup(chunck.backupId);

			// Rejects the chunk before storing anything when missingBytesInStorage is positive;
			// the client sees this as a PacketError.
			if (connection.user.missingBytesInStorage() > 0)
				throw new ProcessException(
						"Max space " + Common.bytesToString(connection.user.bytesAllowed) + " exceeded");

			HashStore hashStore = backup.getHashStore();
			int hashId = hashStore.add(chunck.hash, chunck.alder32, chunck.data);
			// Usage grows by the chunk length only when add returns an id other than NOHASH.
			if (hashId != HashStore.NOHASH) {
				connection.user.addToUsedBytes(chunck.data.length);
			}
			// The ack carries the chunk id as text.
			answerWithAck(chunck, chunck.id + "");
		} else if (message instanceof FileDownloadRequest) {
			FileDownloadRequest downloadRequest = (FileDownloadRequest) message;
			// to confirm access for user
			getBackup(downloadRequest.backupId);
			FileSenderJob job = new FileSenderJob();
			job.correlationId = downloadRequest.correlationId;
			job.downloadSession = downloadRequest.downloadSession;
			job.fileId = downloadRequest.fileId;
			job.backupId = downloadRequest.backupId;
			job.hashes = downloadRequest.hashes;
			job.fromIndex = downloadRequest.fromIndex;
			job.connection = this.connection;
			// The reply is not sent here: FileSender, started as its own thread in Main, receives
			// the job with the request's correlation id and this connection.
			FileSender.add(job);
		} else if (message instanceof PacketSnapshotRequest) {
			PacketSnapshotRequest snapshotRequest = (PacketSnapshotRequest) message;
			Backup backup = getBackup(snapshotRequest.backupGuid);
			PathStore pathStore = backup.getPathStore();

			ArrayList<byte[]> folders = new ArrayList<>();
			// Maps each folder id to its position in the folders list, so that files can refer to
			// their folder by index.
			HashMap<Integer, Integer> folderIndexMap = new HashMap<>();
			int index = 0;
			for (NFolder folder : pathStore.folders) {
				folderIndexMap.put(folder.id, index);
				folders.add(folder.name);
				index++;
			}

			ArrayList<EncryptedFileInfo> files = new ArrayList<>();

			for (NFile file : pathStore.files) {
				// Every file's folderId must appear among pathStore.folders; otherwise unboxing
				// the null from get throws NullPointerException.
				int folderIndex = folderIndexMap.get(file.folderId);
				EncryptedFileInfo pfi = EncryptedFileInfo.buildFrom(file, folderIndex);
				files.add(pfi);
			}
			// sort files by folder index
			Collections.sort(files, new Comparator<EncryptedFileInfo>() {
				@Override
				public int compare(EncryptedFileInfo o1, EncryptedFileInfo o2) {
					return Integer.compare(o1.folderIndex, o2.folderIndex);
				}
			});
			PacketSnapshot response = new PacketSnapshot();
			response.setAsResponseTo(snapshotRequest);
			response.backupGuid = snapshotRequest.backupGuid;
			response.folderNamesEncrypted = folders;
			response.filesEncrypted = files;
			// Also reports every hash the server already holds for this backup.
			response.hashesInServerStore = backup.getHashStore().getAllHashes();
			response.trim();
			connection.send(response);
		} else if (message instanceof RequestBackup) {
			RequestBackup requestBackup = (RequestBackup) message;
			Backup backup = getBackup(requestBackup.backupGuid);
			requestBackup.setAsResponseTo(requestBackup);
			requestBackup.backupIdOnServer = backup.id;
			requestBackup.response = backup.getPathStore().getFileAsBytes();
			connection.send(requestBackup);
		} else if (message instanceof NewBackupVersion) {
			NewBackupVersion newVersion = (NewBackupVersion) message;
			// A backup that did not exist yet is created for this user; checkBackup still rejects
			// one that another user owns or that is marked for deletion.
			Backup backup = DomainRepository.instance.getOrCreateBackupByGuid(newVersion.backupGuid, connection.user);
			checkBackup(backup, newVersion.backupGuid);
			backup.encryptedName = newVersion.encryptedName;
			backup.computerName = newVersion.computerName;
			backup.lastStart = Common.getNow();
			// The updated name, computer name and start time are flushed before the new version is
			// opened.
			DomainRepository.instance.flushBackups();
			PathStore nb = backup.getPathStore();
			nb.setNewVersion(newVersion.startTime);
			Log.write("New version started " + nb.currentVersion);
			newVersion.setAsResponseTo(newVersion);
			// The client has to echo this version id in its later PacketSnapshot and
			// EncryptedFolderList.
			newVersion.backupVersion = nb.currentVersion.id;
			newVersion.backupId = backup.id;
			connection.send(newVersion);
		} else if (message instanceof PacketSnapshot) {
			PacketSnapshot snapshot = (PacketSnapshot) message;
			Backup backup = getBackup(snapshot.backupGuid);
			PathStore pathStore = backup.getPathStore();
			if (pathStore.currentVersion.id != snapshot.backupVersion) {
				// makeWrongVersionException always throws, so a version mismatch ends the handler
				// here.
				ProcessException.makeWrongVersionException();
			}
			Log.write("before: " + pathStore.getCurrentStatus());
			// Mark and sweep: the store is prepared, each folder and file the client lists is
			// confirmed, and only then is everything left unconfirmed removed, so this order must
			// be kept.
			pathStore.prepareStoreForNewFiles();
			int index = 0;
			// folderIds[i] holds the store id of the client's i-th folder name, which lets
			// fi.folderIndex be resolved in the client's list order.
			int[] folderIds = new int[snapshot.folderNamesEncrypted.size()];
			for (byte[] folder : snapshot.folderNamesEncrypted) {
				folderIds[index] = pathStore.addOrConfirmFolder(folder).id;
				++index;
			}

			for (EncryptedFileInfo fi : snapshot.filesEncrypted) {
				int folderId = folderIds[fi.folderIndex];
				pathStore.addOrConfirmFile(fi.encryptedFileName, folderId, fi.lastModified, fi.size);
			}
			pathStore.removeFilesAndFoldersNotConfirmed();
			pathStore.flushToDisk();
			Log.write(pathStore.getChangesStatus());
			answerWithAck(snapshot, pathStore.getChangesStatus());
		} else if (message instanceof EncryptedFolderList) {
			EncryptedFolderList folderList = (EncryptedFolderList) message;
			Backup backup = getBackup(folderList.backupId);
			PathStore pathStore = backup.getPathStore();
			if (pathStore.currentVersion.id != folderList.backupVersion) {
				ProcessException.makeWrongVersionException();
			}
			HashStore hashStore = backup.getHashStore();
			// Pending hash inserts are flushed before any hash is translated to an id below.
			hashStore.flushInserts();

			// For checking only
			int newHashCount = 0;
			int changedHashCount = 0;
			for (EncryptedFolderInfo folder : folderList.folders) {
				for (EncryptedFileInfo fi : folder.files) {
					NFile file = pathStore.getFileOrThrow(folder.encryptedName, fi.encryptedFileName);
					int[] hashIds = hashStore.transfromToIds(fi.hashes);
					for (int i = 0; i < hashIds.length; i++) {
						if (hashIds[i] == HashStore.NOHASH) {
							// Any hash that has no id in the store aborts the whole list, and the
							// client receives a PacketError with the text RESTART.
							throw new ProcessException("RESTART");
						}
					}
					// For a file that already has hashes, the list is resized when the count
					// differs, then only changed positions are written. Old ids 5,7,9 and new ids
					// 5,8 give a resize to 2 and one change at index 1, 7 to 8.
					if (file.hashIds != null) {
						if (fi.hashes.size() != file.hashIds.length) {
							pathStore.resizeHash(file, fi.hashes.size());
						}
						for (int i = 0; i < hashIds.length; i++) {
							if (file.hashIds[i] != hashIds[i]) {
								changedHashCount++;
								pathStore.changeHash(file, i, hashIds[i]);
							}
						}
					} else {
						pathStore.setFirstHashes(file, hashIds);
						// Counts files that received hashes for the first time, not individual
						// hashes.
						newHashCount++;
					}
					pathStore.setFileSize(file, fi.size);
					pathStore.setLastModfied(file, fi.lastModified);
				}
			}
			pathStore.flushToDisk();
			// The hash cache is cleared once the whole list is processed.
			hashStore.hashCache.clearHashMap();
			Log.write("newHashCount " + newHashCount + ", changedHashCount " + changedHashCount);
			answerWithAck(folderList, null);
		} else if (message instanceof DeleteBackup) {
			DeleteBackup deleteBackup = (DeleteBackup) message;
			Backup backup = getBackup(deleteBackup.backupGuid);
			// After this, getBackup fails for this backup, because checkBackup rejects anything
			// marked for deletion.
			UserBackupManager.markBackupForDeletion(backup);
			answerWithAck(deleteBackup, null);
		} else if (message instanceof BackupListRequest) {
			// Lists the user's backups by guid, computer name and encrypted name without any
			// access check, since they are fetched by the connection's own user id.
			BackupList list = new BackupList();
			for (Backup backup : DomainRepository.instance.getBackupsByUserId(connection.user.id)) {
				PacketBackup packetBackup = new PacketBackup();
				packetBackup.backupGuid = backup.guid;
				packetBackup.computerName = backup.computerName;
				packetBackup.encryptedName = backup.encryptedName;
				list.backups.add(packetBackup);
			}
			list.setAsResponseTo(message);
			connection.send(list);
		} else {
			// Unknown packet types are only logged and get no reply.
			Log.write("UNHANDLED PACKET " + message);
		}
	}

	/**
	 * Looks up a backup by numeric id; the id goes into error messages as text.
	 */
	private Backup getBackup(int id) throws ProcessException {
		Backup backup = DomainRepository.instance.getBackupById(id);
		return checkBackup(backup, "" + id);
	}

	private Backup getBackup(String guid) throws ProcessException {
		Backup backup = DomainRepository.instance.getBackupByGuid(guid);
		return checkBackup(backup, guid);
	}

	/**
	 * Throws ProcessException when the backup is missing, marked for deletion or owned by another
	 * user; the identifier only serves the error text.
	 */
	private Backup checkBackup(Backup backup, String indentifyer) throws ProcessException {
		if (backup == null || backup.markedForDelete) {
			throw new ProcessException("Backup doesn't exists " + indentifyer);
		}
		if (connection.user.id != backup.userId) {
			throw new ProcessException("User " + connection.user.id + " has no access to backup " + indentifyer);
		}
		return backup;
	}

	/**
	 * Replies with a PacketAck linked to the given packet; message may be null.
	 */
	private void answerWithAck(SocketPacket reponseTo, String message) throws InterruptedException {
		PacketAck ack = new PacketAck();
		ack.setAsResponseTo(reponseTo);
		ack.message = message;
		connection.send(ack);
	}

}
