/*
 * Runs as a background loop that verifies stored chunks of every backup against their saved
 * Adler-32 checksums. Every five minutes it compares a shared version counter, raised by moreWork,
 * with the value seen on the last pass and checks all backups only when it has changed. check
 * reads each chunk from the byte store, marks it 1 when the checksum matches and 2 when it
 * differs, and can be throttled by msSleep between chunks.
 */
package tellenex;

import bytestore.StoreInfo;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import tellenex.domain.Backup;
import tellenex.storage.Chunck;
import tellenex.storage.DomainRepository;
import tellenex.storage.HashStore;

public class HashStoreChecker extends InterruptibleThread {
	
	int msSleep;
	/**
	 * Cleared after its first use, so only the first check call on this instance fetches chunks in
	 * state 2; every later call fetches state 0.
	 */
	int stateToCheck = 2;
	
	static int lastVersion = -1;	
	static AtomicInteger currentVersion = new AtomicInteger();

	public HashStoreChecker(int msSleep) {
		super("HashStoreChecker", false, 300000);
		this.msSleep = msSleep;
	}

	@Override
	public void loopImpl() throws Exception {
		Thread.sleep(300000);
			
		// Nothing to do unless moreWork was called since the previous pass.
		if (currentVersion.get() == lastVersion) return;		
		lastVersion = currentVersion.get();					
		for (Backup backup : DomainRepository.instance.backups) { check(backup); }
	}

	public boolean check(Backup backup) throws Exception {
		
		HashStore hs = backup.getHashStore();
		ArrayList<Chunck> list = hs.getChuncksInState(stateToCheck);
		stateToCheck = 0;
	
		// False tells the caller no chunks were fetched.
		if (list.size() == 0) return false;
		
		Checksum checksum = new Adler32();
		
		Log.write("Start alder32 check on backup  " + backup.id);		
		Log.write("Chuncks to check " + list.size());
		
		int succeeded = 0;
		for (Chunck c : list) {			
			if (msSleep > 0) Thread.sleep(msSleep);
			StoreInfo si = new StoreInfo();
			si.length = c.size;
			si.id = c.appendToId;
			si.offset = c.appendOffset;
			
			// Chunks still in the file being appended to are skipped and keep their state for a
			// later pass.
			if (hs.byteStore.isStoredInCurrentAppendToFile(si)) continue;
			
			byte[] bytes = hs.byteStore.getBytes(si);		
			checksum.reset();
			checksum.update(bytes, 0, bytes.length);			
			
			// Adler-32 values fit in 32 bits, so the cast allows comparison with the stored int.
			int alder32bytes = (int) checksum.getValue();
			
			if (c.alder32 == alder32bytes) {
				hs.setAlder32Checked(c.id, 1);
				succeeded++;
			} else {
				Log.write("Chunck corrupted " + c.id);					
				hs.setAlder32Checked(c.id, 2);				
			}
			
		}		
		Log.write("Finished. " + succeeded + " succeeded");
		return true;
	}
	
	public static void moreWork() {
		currentVersion.incrementAndGet();
	}

}
