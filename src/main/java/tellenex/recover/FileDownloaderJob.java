/*
 * Download state of one file: its id, chunk hashes, relative path, chunks written so far and done
 * flag.
 */
package tellenex.recover;

import tellenex.Common;

public class FileDownloaderJob {
	int fileId;
	int[] hashes;
	String path;
	int currentIndex;
	boolean isDone;
	
	public String getOutputPath(String outputFolder){
		return Common.makeRelativePath(path, outputFolder);
	}

}
