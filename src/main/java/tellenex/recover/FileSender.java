/*
 * Server-side thread that answers download requests. add queues jobs, and loopImpl takes them one
 * at a time. For each job, sendFileFromServer reads each requested chunk from the backup's hash
 * store and sends it on the job's connection, tagged with the correlation id, file id, index and a
 * last flag. abort records a session id, which is checked before the file starts and before each
 * chunk, so an aborted session stops between chunks. Failures other than interruption are sent
 * back as a PacketError.
 */
package tellenex.recover;

import bytestore.StoreInfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import tellenex.InterruptibleThread;
import tellenex.Log;
import tellenex.communication.packets.FileDownloadChunckTransfer;
import tellenex.communication.packets.PacketError;
import tellenex.domain.Backup;
import tellenex.storage.DomainRepository;
import tellenex.storage.HashStore;

/**
 * FileSender sends the requested file to user
 */
public class FileSender extends InterruptibleThread {
	/**
	 * Static, so it is shared by all senders. Ids are added here and never removed.
	 */
	private static Set<String> abortedDownloadSessions =  Collections.synchronizedSet(new HashSet<String>());
	private static  LinkedBlockingQueue<FileSenderJob> requests = new LinkedBlockingQueue<FileSenderJob>();
	
	public FileSender() {
		super("FileSender",false);
	}
	
	public static void add(FileSenderJob job) throws InterruptedException{
		requests.put(job);
	}
	
	public static void abort(final String downloadSession) throws InterruptedException{
		if (abortedDownloadSessions.add(downloadSession))
			Log.write("Aborting " + downloadSession);
	}

	@Override
	public void loopImpl() throws Exception {
		
		FileSenderJob job = requests.take();
		
		sendFileFromServer(job);
	}
	
	private void sendFileFromServer(final FileSenderJob job) throws Exception {
		try{
			if (abortedDownloadSessions.contains(job.downloadSession))
				return;
			
			Backup backup = DomainRepository.instance.getBackupById(job.backupId);

			HashStore hs = backup.getHashStore();

			int index = 0;
			for (int hash : job.hashes) {
				if (abortedDownloadSessions.contains(job.downloadSession))
					return;
				
				// Chunks before fromIndex were already received by the client
				if (index >= job.fromIndex){
					StoreInfo si = hs.getStoreInfo(hash);
					
					FileDownloadChunckTransfer ft = new FileDownloadChunckTransfer();
					ft.setAsResponseTo(job.correlationId);
					ft.fileId = job.fileId;
					ft.downloadSession = job.downloadSession;
					ft.data = hs.readByteStore.getBytes(si);
					ft.index = index;
					// For example, with 4 hashes and fromIndex 2, only indexes 2 and 3 are sent,
					// and index 3 is flagged as the last.
					ft.isLast = index == job.hashes.length - 1;
					job.connection.send(ft);
				}
				
				index++;
			}
			
		} catch (InterruptedException ex){
			throw ex;
		} catch (Exception ex){
			
			PacketError error = new PacketError();
			error.setAsResponseTo(job.correlationId);
			error.errorText = ex.getMessage();
			job.connection.send(error);
		}
		
		
	}

}
