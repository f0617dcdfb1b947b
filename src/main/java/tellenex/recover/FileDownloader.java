/*
 * Downloads a set of backup files from the backup host chunk by chunk and writes each one under
 * outputFolder, using a decrypter obtained from DecrypterManager. Callers register jobs with add,
 * fill foldersToMake, serverBackupId and outputFolder, and then call startDownloading. The
 * thread's run makes the folders, sends one request per unfinished job, and then waits until a new
 * session starts or shutdown is called. Responses come back through readResponse, which appends
 * each chunk in order, advances the job's currentIndex and marks the job done on the last chunk.
 * abortDownloading ends the current pass, closes the session's decrypters and tells the server to
 * stop sending.
 */
package tellenex.recover;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tellenex.Common;
import tellenex.Log;
import tellenex.communication.Connection;
import tellenex.communication.ConnectionManager;
import tellenex.communication.IResponseReader;
import tellenex.communication.packets.FileDownloadAbort;
import tellenex.communication.packets.FileDownloadChunckTransfer;
import tellenex.communication.packets.FileDownloadRequest;
import tellenex.communication.packets.PacketError;
import tellenex.communication.packets.SocketPacket;
import tellenex.cryptography.FileHashAndDecrypter;
import tellenex.domain.BackupSetting;

/**
 * This single threaded class for downloading multiple files from a backup
 */

public class FileDownloader extends Thread implements IResponseReader {
	int correlationId;
	BackupSetting backupSetting;
	IDownloadListener listener;
	Connection connection;
	/**
	 * Identifies the current pass to the server and to DecrypterManager. startDownloading replaces
	 * it, so a restart counts as a new session.
	 */
	volatile String downloadSessionId = Common.newGuid();
	/**
	 * running ends the thread loop in run(); requesting only stops the current pass of
	 * requestAllFiles.
	 */
	volatile boolean running = true;
	volatile boolean requesting = true;
	
	/**
	 * Makes sure Thread.start is called only once. Later calls to startDownloading wake the
	 * waiting run loop instead.
	 */
	volatile boolean hasBeenStarted;
	
	volatile boolean ended;
	
	/**
	 * Keyed by file id, so adding the same id twice replaces the earlier job. The map is read by
	 * the request loop and updated through readResponse.
	 */
	Map<Integer, FileDownloaderJob> jobs = new ConcurrentHashMap<>();
	
	public HashSet<String> foldersToMake = new HashSet<String>();

	public int serverBackupId;
	
	public String outputFolder;
	
	public FileDownloader(BackupSetting backupSetting,IDownloadListener listener){
		this.backupSetting = backupSetting;
		this.listener = listener;
	}
	
	public void add(int fileId, int[] hashes, String path){
		FileDownloaderJob job = new FileDownloaderJob();
		job.fileId = fileId;
		job.path = path;
		job.hashes = hashes;
		jobs.put(fileId, job);
	}
	
	
	public void startDownloading(){
		// The id changes before start or notify, so run's check sees the new session and starts
		// another pass instead of waiting.
		downloadSessionId = Common.newGuid();
		if (!hasBeenStarted){
			hasBeenStarted = true;
			start();
		}
		else
			synchronized (this) {
				notify();
			}
	}
	
	public void abortDownloading(String error){
		requesting = false;
		DecrypterManager.instance.removeSession(downloadSessionId);
		listener.sendError(error);
		if (connection != null){
			FileDownloadAbort abort = new FileDownloadAbort();
			abort.downloadGuid = downloadSessionId;
			try {
				connection.send(abort);
			} catch (InterruptedException e) {}
			
		}
	}
	
	

	@Override
	public void run() {
		try {
			makeFolderStructure();
			while (running){
				requesting = true;
				// Captured before the pass so the wait check below can tell whether
				// startDownloading was called in the meantime.
				String session = downloadSessionId;
				requestAllFiles();
				Log.write("requestAllFiles() is done");
				requesting = false;
				// A start or shutdown that came during the pass has already notified, so it is seen
				// here instead of waited for.
				synchronized (this) {
					if (running && session.equals(downloadSessionId))
						wait();
				}
			}
	
		} catch (InterruptedException e) {
			listener.sendMessage("Aborted");
		} catch (Exception ex){
			listener.sendError("Unexpected error " + ex.getMessage());
		}
	}
	
	public void makeFolderStructure(){
		listener.sendMessage("Making " + foldersToMake.size() + " directories");
		for (String folder : foldersToMake){
			String fullPath = Common.makeRelativePath(folder, outputFolder);
			File f = new File(fullPath);
			f.mkdirs();
		}
		listener.sendMessage("Done");
	}
	
	public void requestAllFiles() throws Exception{
		connection = ConnectionManager.instance.getOnlineConnectionOrThrow(backupSetting.backupHost);
	
		
		int filesCompleted = 0;
		int filesRequested = 0;
		
		listener.sendMessage("Recovering " + jobs.size() + " files");
		
		for (FileDownloaderJob job : jobs.values()){
			if (!requesting)
				return;
			
			// Finished jobs are only counted. Unfinished ones are requested from currentIndex, so
			// a restarted download asks only for the chunks it lacks.
			if (job.isDone){
				filesCompleted++;
				continue;
			}
			
			String dic = new File(job.path).getParent();
			// Folders already in foldersToMake were made by makeFolderStructure. Any other parent
			// directory is created here before its file is requested.
			if (!foldersToMake.contains(dic)){
				listener.sendMessage("Making directory " + dic);
				new File(job.getOutputPath(outputFolder)).getParentFile().mkdirs();
			}
			
			
			FileDownloadRequest request = new FileDownloadRequest();
			request.downloadSession = downloadSessionId;
			request.backupId = serverBackupId;
			request.fileId = job.fileId;
			request.hashes = job.hashes;
			request.fromIndex = job.currentIndex;
			connection.sendExpectResponse(this, request);
			
			filesRequested++;
		}
		
		listener.sendMessage(filesRequested + " files have been requested");
		if (filesCompleted > 0)
			listener.sendMessage(filesCompleted + " files already downloaded");
		
	}

	@Override
	public void readResponse(SocketPacket sp) {
		if (sp instanceof PacketError) {
			PacketError error = (PacketError) sp;
			listener.sendMessage(error.errorText);
			listener.fileNotCompleted();
		}
		else if (sp instanceof FileDownloadChunckTransfer) {
			FileDownloadChunckTransfer chunk = (FileDownloadChunckTransfer) sp; 
			
			try{
				if (!jobs.containsKey(chunk.fileId))
					return;
				
				FileDownloaderJob job = jobs.get(chunk.fileId);
				
				
				// Chunks must arrive in order. For example, with currentIndex 3, a chunk with
				// index 4 aborts the whole download.
				if (chunk.index != job.currentIndex){
					abortDownloading("Unexpected chunck index. Download will abort");
					return;
				}
				
				
				String pass = backupSetting.getCleanTextPassword();
				// Returns the job's open decrypter, or opens a new one. A new one cuts the output
				// file back to the chunks already written.
				FileHashAndDecrypter decrypter = DecrypterManager.instance.getDecrypter(
							job, 
							downloadSessionId,
							pass,
							outputFolder
							);
				
				
				if (decrypter != null){
					decrypter.appendToFile(chunk.data);
					
					// currentIndex counts the chunks written, so it is also the index of the next
					// chunk expected and the fromIndex of any re-request.
					job.currentIndex++;
					listener.sendMessage("Chunck " + (chunk.index + 1) + " written to " + job.getOutputPath(outputFolder) );
				} else {
					Log.write("Ignoring FileDownloadChunckTransfer - probably aborted");
					return;
				}
				
				
					
				if (chunk.isLast){
					// Closes the decrypter and drops its row, so the next file of this session
					// gets a fresh slot.
					DecrypterManager.instance.finished(decrypter);
					listener.fileDownloadCompleted();
					job.isDone = true;
				}
				
			}catch (Exception ex){
				abortDownloading("Unexpected Error " + ex.getMessage());
			}
			
		}
	}
	
	/**
	 * Order matters: abort the pass, stop taking responses, clear running, then notify so a
	 * waiting run loop wakes, sees running false and exits.
	 */
	public void shutdown(){
		abortDownloading("User closing window");
		if (connection != null)
			connection.unregisterReponseReader(this);
		running = false;
		synchronized (this) {
			notify();
		}
		
	}

	@Override
	public int getCorrelationId() {
		return correlationId;
	}

	@Override
	public void setCorrelationId(int correlationId) {
		this.correlationId = correlationId;
	}


}
