/*
 * Runs a background worker that deletes users and backups flagged for deletion. Callers set the
 * flag, persist it with a flush and push a wake-up token. The loop blocks on the queue, then
 * sweeps users, removing each flagged user's backups before the user. It then sweeps flagged
 * backups, recalculating the owner's storage use and dropping the owner's connection. A failed
 * sweep is queued again after a pause, and calculateBytesUsed caches its total on the user.
 */
package tellenex;

import java.sql.SQLException;
import java.util.concurrent.LinkedBlockingQueue;

import tellenex.communication.ConnectionManager;
import tellenex.domain.Backup;
import tellenex.domain.User;
import tellenex.storage.DomainRepository;

public class UserBackupManager extends InterruptibleThread {
	
	/**
	 * Holds wake-up tokens only; the Boolean value is never read. The queue is unbounded, so add
	 * never blocks.
	 */
	static LinkedBlockingQueue<Boolean> jobs = new LinkedBlockingQueue<Boolean>();

	public UserBackupManager() {
		super("UserBackupManager", false, 10000);
		// Queues one token so the first loop does a full sweep at start-up.
		workToBeDone();
	}
	
	@Override
	public void loopImpl () throws Exception {
		
		// Each token causes one full sweep, so a token added during a sweep triggers another sweep
		// afterwards.
		jobs.take();
		
		Log.write("Start working");
		
		// First go through all users and remove their data and the users
		for (User user : DomainRepository.instance.users) {
			if (user.markedForDelete) {
				// Each backup's resources go before its repository entry, and all of the user's
				// backups go before the user.
				for (Backup backup : DomainRepository.instance.getBackupsByUserId(user.id)) {
					Log.write("Deleting backup " + backup);
					backup.deleteResources();
					DomainRepository.instance.deleteBackup(backup);
				}
				Log.write("Deleting User " + user);
				DomainRepository.instance.deleteUser(user);
			}
		}
		
		// Second go through all backups seperately
		for (Backup backup : DomainRepository.instance.backups) {
			if (backup.markedForDelete) {
				Log.write("Deleting backup " + backup);
				backup.deleteResources();
				DomainRepository.instance.deleteBackup(backup);
				User user = DomainRepository.instance.getUserById(backup.userId);
				// Force recomputes even when a cached total exists.
				calculateBytesUsed(user, true);
				ConnectionManager.instance.removeConnection(user);
			}
		}
		
		Log.write("All done");
		
	}
	
	
	@Override
	public void onException () {
		// Waits ten seconds before re-queuing, so a repeating failure retries at most about every
		// ten seconds.
		Common.trySleep(10000);
		jobs.add(true); // Just in case this was the work that got messed up, run it again later instead of waiting for
						// a new work unit
	}
	
	
	/**** API METHODS ****/
	
	public static void workToBeDone() {
		jobs.add(true);
	}
	
	public static void markBackupForDeletion(Backup backup) throws Exception {
		backup.markedForDelete = true;
		// Only the flag is saved here; the deletion itself happens on a later sweep of the worker
		// thread.
		DomainRepository.instance.flushBackups();
		workToBeDone();
	}
	
	public static void markUserForDeleteAndDisconnect(User user) throws Exception {
		user.markedForDelete = true;
		DomainRepository.instance.flushUsers();
		// The connection is dropped at once, without waiting for the sweep.
		ConnectionManager.instance.removeConnection(user);
		workToBeDone();
	}
	
	public static void calculateBytesUsed (User user, boolean force) throws SQLException, Exception {
		synchronized (user) {
			// Values above -1 are cached totals: with bytesUsed 500 and force false it returns,
			// while -1 always recomputes.
			if (user.bytesUsed > -1 && ! force) return;
			if (force) Log.write("Start recalculating used bytes. Before: " + bytesToString(user.bytesUsed));
			
			long bytes = 0;
			for (Backup backup : DomainRepository.instance.getBackupsByUserId(user.id)) {
				// A user with no backups gets 0.
				bytes += backup.getHashStore().getSumSize();
			}
			Log.write("User " + user.id + " used storage is " + bytesToString(bytes));
			user.bytesUsed = bytes;
		}
	}
	
	private static String bytesToString(long bytes) {
		return bytes + " bytes (" + Common.bytesToString(bytes) + ")";
	}

}
