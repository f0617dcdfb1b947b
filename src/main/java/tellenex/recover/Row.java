/*
 * Entry in DecrypterManager holding one job's open decrypter, its session and its creation time.
 */
package tellenex.recover;

import java.util.Date;

import tellenex.Common;
import tellenex.cryptography.FileHashAndDecrypter;

class Row {
	String outputFolder;
	public String downloadSession;
	
	Date created = Common.getNow();
	FileHashAndDecrypter decrypter;
	
	FileDownloaderJob job;

}
