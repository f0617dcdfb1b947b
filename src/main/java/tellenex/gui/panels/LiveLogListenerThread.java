/*
 * Relays live backup events for one BackupSetting into a PanelBackupCurrentLog, writing each
 * current file path as a line and indenting upload messages by three spaces.
 */
package tellenex.gui.panels;

import tellenex.InterruptibleThread;
import tellenex.backupengine.BackupManager;
import tellenex.backupengine.IBackupListener;
import tellenex.domain.BackupSetting;

class LiveLogListenerThread extends InterruptibleThread implements IBackupListener {
	BackupSetting bs;
	PanelBackupCurrentLog pnl;
	public LiveLogListenerThread(BackupSetting bs, PanelBackupCurrentLog pnl) {
		super("LiveLogListenerThread", true);
		this.bs = bs;
		this.pnl = pnl;
	}

	@Override
	public void loopImpl() throws Exception {
		// Each call registers this listener for bs again and then waits one second; close removes
		// it.
		BackupManager.instance.addListener(bs, this);
		Thread.sleep(1000);
	}

	public void close() {
		BackupManager.instance.removeListener(bs);
	}
	
	@Override
	public void currentFile(String path) {
		pnl.addLine(path);
	}
	@Override
	public void uploading(String text) {
		pnl.addLine("   " + text);
	}
}
