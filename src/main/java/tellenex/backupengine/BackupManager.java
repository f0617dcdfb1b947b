/*
 * Keeps at most one running BackupThread per backup setting guid in a shared map. init must run
 * before instance is used, and it exposes the repository's settings list. startBackup registers
 * the thread with putIfAbsent, so a second start for a running setting returns false. stopBackup
 * unregisters and waits, and startWhenReady retries every two seconds on its own thread until a
 * start succeeds.
 */
package tellenex.backupengine;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import tellenex.Common;
import tellenex.domain.BackupSetting;
import tellenex.storage.DomainRepository;

/*** SINGLETON ***/
public class BackupManager {
	public static List<BackupSetting> backups;
	static ConcurrentHashMap<String, BackupThread> backupThreads = new ConcurrentHashMap<String, BackupThread>();
	
	public static BackupManager instance;
	
	public static void init() throws Exception {
		instance = new BackupManager();
		backups = DomainRepository.instance.backupSettings;
	}
	
	public boolean startBackup (BackupSetting bs, boolean scheduled) {
		// The thread is created before the check and is dropped unstarted if the guid is already
		// registered.
		BackupThread thread = new BackupThread(bs, this, scheduled);
		if (backupThreads.putIfAbsent(bs.guid, thread) != null) return false;
		thread.start();
		return true;
	}
	
	public void stopBackup (BackupSetting bs) {
		BackupThread thread = backupThreads.remove(bs.guid);
		if (thread == null) return;
		// The entry is removed before stopping, so a new run can register while the old one is
		// still stopping.
		thread.stopAndWait();
	}
	
	public void remove (String guid, BackupThread thread) {
		// Only the given thread's entry, so a run registered since then stays.
		backupThreads.remove(guid, thread);
	}
	
	public boolean addListener (BackupSetting bs, IBackupListener listener) {
		BackupThread thread = backupThreads.get(bs.guid);
		if (thread == null) return false;
		thread.setListener(listener);
		return true;
	}
	
	public void removeListener (BackupSetting bs) {
		BackupThread thread = backupThreads.get(bs.guid);
		if (thread == null) return;
		thread.setListener(null);
	}
	
	public void startWhenReady(final BackupSetting bs) {
		(new Thread(new Runnable() {
			public void run() {
				do {
					// Retries with no limit until this setting's running backup has been removed
					// from the map.
					Common.trySleep(2* 1000);
				} while (! instance.startBackup(bs, false));
			}
		})).start();
	}

}
