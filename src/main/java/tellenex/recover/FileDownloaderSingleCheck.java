/*
 * Spot-checks a backup by downloading one random fully stored file and comparing it byte by byte
 * with the local copy. run fetches the backup's encrypted path data, decrypts it into file nodes,
 * picks the file and sends one download request. readResponse appends each received chunk to a
 * temp file through a decrypter. On the last chunk it closes the decrypter, compares the two
 * files, reports the result and deletes the temp file. If pd is already set, the path data is not
 * requested again.
 */
package tellenex.recover;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;

import tellenex.Common;
import tellenex.Log;
import tellenex.SocketHelper;
import tellenex.StringFunc;
import tellenex.communication.Connection;
import tellenex.communication.ConnectionManager;
import tellenex.communication.IResponseReader;
import tellenex.communication.packets.FileDownloadChunckTransfer;
import tellenex.communication.packets.FileDownloadRequest;
import tellenex.communication.packets.PacketError;
import tellenex.communication.packets.RequestBackup;
import tellenex.communication.packets.SocketPacket;
import tellenex.cryptography.FileHashAndDecrypter;
import tellenex.domain.BackupSetting;
import tellenex.domain.FileTreeNode;

/**
 * This thread picks a random completed file from a backup, downloads it
 * into a temp file and compares it to the local file.
 */


public class FileDownloaderSingleCheck extends Thread implements IResponseReader {
	int correlationId;
	BackupSetting backupSetting;
	IDownloadListener listener;
	Connection connection;
	String orgPath;
	String downloadSession;
	FileHashAndDecrypter decrypter;
	/**
	 * A fixed temp path. It is deleted before each request and again after the comparison.
	 */
	String fileToCheckPath = StringFunc.pathCombine(Common.appDataFolder, "temp", "single-file-to-compare");
	
	PathsDecrypter pd;
	RequestBackup res;
	
	public FileDownloaderSingleCheck(BackupSetting backupSetting,
			IDownloadListener listener){
		this.backupSetting = backupSetting;
		this.listener = listener;
	}
	
    /**
     * Unregisters first so no further chunks reach readResponse, then interrupts the thread and
     * waits for it to end.
     */
    public void kill() throws InterruptedException{
    	if (connection != null)
    		connection.unregisterReponseReader(this);
    	interrupt();
    	join();
    }
	

	@Override
	public void run() {
		try {

			downloadSession = Common.newGuid();
			connection = ConnectionManager.instance.getOnlineConnectionOrThrow(backupSetting.backupHost);

			

			
			
			if (pd == null){
				RequestBackup req = new RequestBackup();
				req.backupGuid = backupSetting.guid;
				
				listener.sendMessage("Requesting backup paths");
				// Waits for the reply with a limit of 20. The reply is cast to RequestBackup.
				SocketPacket sp = connection.sendOnceAwaitResponseOrThrow(req,20);
				res = (RequestBackup) sp;
				
				listener.sendMessage("Decrypting backup paths");

				
				String pass = backupSetting.getCleanTextPassword();
				
				pd = new PathsDecrypter();
				// The path data is written to a temp file because readAndDecrypt opens a path. The
				// finally block deletes that file even when decryption fails.
				String path = pd.storeBytes(res.response);
				try {
					pd.readAndDecrypt(path, pass, null);
				} finally {
					Common.deletePath(path);
				}
			}
			
			FileTreeNode f = null;
			
			
			Random random = new Random();
			// With no file nodes, nextInt throws, and the outer catch reports the message as an
			// error.
			int rndIndex = random.nextInt(pd.fileNodes.size());
			
			// Walk all files starting at a random index until a fully stored one is found
			for (int i =0;i< pd.fileNodes.size(); i++){
				// Wraps around the list. For example, with 5 nodes and rndIndex 3, it checks
				// indices 3, 4, 0, 1 and 2.
				int index = rndIndex + i;
				if (index >= pd.fileNodes.size())
					index -= pd.fileNodes.size();
				
				f = pd.fileNodes.get(index);
				if (f.getStoragePercent() == 1)
					break;
			}

			// After the loop, f is the last node examined, so this is true only when no node
			// reached full storage.
			if (f.getStoragePercent() != 1){
				listener.sendMessage("No completed files in backup");
				
				listener.downloadAborted();
				
				return;
			}
			
			

			orgPath = f.getFullPath();
			
			
			listener.sendMessage("Random File : " + orgPath);
			
			File orgFile = new File(orgPath);
			if (!orgFile.exists()){
				
				listener.sendMessage("File in backup is missing on local disk");
				
				listener.downloadAborted();
				return;
			}
			
			
			
			// Removes any leftover temp file so the decrypter's appends start from an empty file.
			Files.deleteIfExists(Paths.get(fileToCheckPath));
			
			
			long size = new File(orgPath).length();
			
			
			listener.sendMessage("Requesting " + Common.bytesToString(size) + " data");
			
			FileDownloadRequest request = new FileDownloadRequest();
			request.downloadSession = downloadSession;
			request.backupId = res.backupIdOnServer;
			// fromIndex is not set, so the whole file is requested.
			request.hashes = f.hashes;
			connection.sendExpectResponse(this, request);
			
			
		} catch (Exception e) {
			listener.sendError(e.getMessage());
		}

	}

	@Override
	public void readResponse(SocketPacket sp) {
		if (sp instanceof PacketError) {
			PacketError error = (PacketError) sp;
			listener.sendMessage(error.errorText);
			listener.fileNotCompleted();
		}
		else if (sp instanceof FileDownloadChunckTransfer) {
			try{
				FileDownloadChunckTransfer chunk = (FileDownloadChunckTransfer) sp; 
				
				File file = new File(fileToCheckPath);
				file.getParentFile().mkdirs();
				
				// Created on the first chunk and kept in the field, so later chunks append to the
				// same file.
				if (decrypter == null){
					decrypter = new FileHashAndDecrypter(file, backupSetting.getCleanTextPassword());
				}
				decrypter.appendToFile(chunk.data);

				listener.sendMessage("Recieved chunck " + Common.bytesToString(chunk.data.length));
				
				if (chunk.isLast){
					
					listener.sendMessage("Comparing...");
							
					// Closed before the comparison reads the temp file.
					decrypter.close();
					
					boolean check = SocketHelper.binaryDiff(orgPath, fileToCheckPath);
					if (check) {
						listener.sendMessage("OK. Files are identical");
						listener.fileComparedStatus("OK: " + orgPath);
					}
					else {
						listener.sendMessage("Failed! Downloaded file is not identical to local file");
						listener.fileComparedStatus("FAILED: " + orgPath);
					}
					
					Files.deleteIfExists(Paths.get(fileToCheckPath));
				}
			}catch (Exception ex){
				// On any failure, the decrypter is closed and errors from closing it are ignored,
				// then the failure is logged and reported.
				if (decrypter != null) {
					try {
						decrypter.close();
					} catch (IOException e) {}
				}
				
				Log.write(ex);
				listener.sendError(ex.getMessage());
				return;
			}
			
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
