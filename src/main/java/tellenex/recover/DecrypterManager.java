package tellenex.recover;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;

import tellenex.cryptography.FileHashAndDecrypter;
import tellenex.cryptography.FileHashAndEncrypter;

/**
 * Contains instances of FileHashAndDecrypter.
 */

/**
 * This singleton will ensure that only one write access can exists to a file on disk
 * It will also make sure we don't keep too many FileHashAndDecrypter open
 */
public class DecrypterManager {
	int max = 10;
	
	ArrayList<Row> items = new ArrayList<Row>();
	
	private DecrypterManager(){}
	
	public static DecrypterManager instance = new DecrypterManager();
	
	public synchronized FileHashAndDecrypter getDecrypter(FileDownloaderJob job, 
			String downloadSession,
			String password,
			String outputFolder
			) throws Exception{
		
		// A job keeps its open decrypter, so all its chunks append to the same file.
		for (Row row : items)
			if (row.job == job)
				return row.decrypter;
		
		// Evicts rows, oldest by creation time, until there is room for the new row. An evicted
		// job that gets another chunk opens a new row, which cuts its file back as addNew does.
		while (items.size() >= max){
			Row row = Collections.min(items, new RowCompByDate());
			row.decrypter.close();
			items.remove(row);
		}
		
		return addNew(job,downloadSession,password, outputFolder).decrypter;
	}
	
	Row addNew(FileDownloaderJob job, 
			String session,
			String password,
			String outputFolder) throws Exception{
		String path = job.getOutputPath(outputFolder);
		// The decrypter appends, so the file is first cut back to the chunks this job has written
		// (cut as FileHashAndEncrypter cuts them). That drops an earlier restore's file and any
		// part of a chunk left by a stopped session. It runs on the thread that writes the chunks.
		long written = job.currentIndex == 0 ? 0 : FileHashAndEncrypter.CHUNCK_SIZE_FIRST + (job.currentIndex - 1L) * FileHashAndEncrypter.CHUNCK_SIZE;
		try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
			file.setLength(Math.min(file.length(), written));
		}
		
		Row row = new Row();
		row.job = job;
		row.downloadSession = session;
		row.decrypter = new FileHashAndDecrypter(new File(path), password);
		items.add(row);
		return row;
	}
	
	
	public synchronized void removeSession(String downloadSession){
		// Rows are collected first, because removing from items while iterating it would throw
		// ConcurrentModificationException.
		ArrayList<Row> toRemove = new ArrayList<Row>();
		for (Row row : items)
			if (row.downloadSession.equals(downloadSession)){
				toRemove.add(row);
			}
		
		// Close errors are ignored so every row of the session is still removed.
		for (Row row : toRemove){
			try {
				row.decrypter.close();
			} catch (IOException e) {}
			items.remove(row);
		}
		
	}
	
	/**
	 * Precondition: the decrypter must still be tracked here, since toRemove is used without a
	 * null check.
	 */
	public synchronized void finished(FileHashAndDecrypter decrypter) throws IOException{
		Row toRemove = null;
		for (Row row : items)
			if (row.decrypter == decrypter){
				toRemove = row;
				break;
			}
		toRemove.decrypter.close();
		items.remove(toRemove);
		
		
	}



}
