/*
 * Once a minute, starts every scheduled backup whose interval has passed since its last scheduled
 * start, or since creation if it has none. BackupManager refuses a setting that is already
 * running, so scheduled runs never overlap.
 */
package tellenex.backupengine;

import java.util.Date;

import tellenex.Common;
import tellenex.InterruptibleThread;
import tellenex.Log;
import tellenex.domain.BackupSchedule;
import tellenex.domain.BackupSetting;
import tellenex.storage.DomainRepository;

public class BackupScheduler extends InterruptibleThread {

	public BackupScheduler() {
		super("BackupScheduler", false);
	}
	
	@Override
	public void loopImpl() throws Exception {
		// The sleep comes first, so the first check happens a minute after the thread starts.
		Thread.sleep(60 * 1000);
		// go through backups
		for (BackupSetting bs : DomainRepository.instance.backupSettings) {
			BackupSchedule schedule = bs.schedule;
			Date lastScheduledStart = bs.lastScheduledStart;
			// without a previous scheduled start, measure from the creation time
			if (lastScheduledStart == null) lastScheduledStart = bs.created;
			
			// "None" won't have an id above 1
			if (schedule.getValue() > 1) {
				//start backup
				long msDifference = Common.getNow().getTime() - lastScheduledStart.getTime();
				// elapsed time in hours
				double hours = msDifference / 1000.0 / 60.0 / 60.0;
				
				boolean start =
					schedule == BackupSchedule.Daily && hours > 24 ||
					schedule == BackupSchedule.Weekly && hours > 168 ||
					schedule == BackupSchedule.EveryHour && hours > 1;
				
				// startBackup is only called when the interval has passed, and it returns false if
				// this setting is already running.
				boolean started = start && BackupManager.instance.startBackup(bs, true);
				if (started) Log.write("BackupScheduler started " + bs);
			}
		}
	}

}
