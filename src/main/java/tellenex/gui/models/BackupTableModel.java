/*
 * Adapts a shared list of BackupSetting objects to a seven-column Swing table: a per-row button,
 * name with icon, status, progress, file count, size and last full backup date. The list is kept
 * by reference, so RowsHasChanged must be called after rows are added or removed. A Swing timer
 * separately marks every row updated twice a second, so live progress repaints without explicit
 * notification.
 */
package tellenex.gui.models;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Timer;
import javax.swing.table.AbstractTableModel;

import tellenex.Common;
import tellenex.domain.BackupSetting;
import tellenex.gui.subelements.TextAndIcon;

public class BackupTableModel extends AbstractTableModel {
	public List<BackupSetting> backups;
	String[] headers = new String[] {"" ,  "Name" ,  "Status",  "Progress", "Files", "Size",  "Last Full Backup"};

	public void RowsHasChanged() {
		fireTableDataChanged();
	}

	public BackupTableModel(List<BackupSetting> list) {
		backups = list;
		final AbstractTableModel model = this;

		// Periodically refresh all rows so progress and status stay current
		Timer timer = new Timer(500, new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
					model.fireTableRowsUpdated(0, backups.size()-1);
				}
		});

		timer.start();
	}

	public int getColumnCount() {
		return headers.length;
	}

	public int getRowCount() {
		return backups.size();
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		// Only column 0, which shows buttonText, can be edited, and setValueAt discards whatever
		// value is stored.
		if (col==0) {
			return true;
		}
		return false;
	}

	@Override
	public void setValueAt(Object value, int row, int col) {

	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return super.getColumnClass(columnIndex);
	}

	@Override
	public Object getValueAt(int row, int column) {
		// The post-increment counter ties each if block to the next column index, so the block
		// order must match headers; adding a column means changing both.
		int columnNr = 0;
		BackupSetting entity = backups.get(row);

		if (column==columnNr++) {
			return entity.buttonText;
		}

		if (column==columnNr++) {
			return new TextAndIcon(entity.name, entity.getIcon(), entity, entity.onlyRestore);
		}

		if (column==columnNr++) {
			return entity.getStatus();
		}

		if (column==columnNr++) {
			return backupStateInPercentage(entity);
		}
		
		
		if (column==columnNr++) {
			return getFiles(entity);
		}
		
		if (column==columnNr++) {
			return getBackupSize(entity);
		}



		if (column==columnNr++) {
			return Common.dateToText(entity.lastFullBackup);
		}


		return "";
	}

	private String getFiles(BackupSetting entity) {
		if (entity.getFiles() < 0) return "n/a";
		return Common.doubleToStr(entity.getFiles(), 0);
	}
	
	private String getBackupSize(BackupSetting entity) {
		if (entity.totalSizeInBytes < 0) return "n/a";
		return Common.bytesToString(entity.getSize());
	}
		
	private String backupStateInPercentage(BackupSetting entity) {
		// An idle backup shows an empty cell, while a running one with progress 0.4567 shows 45.67
		// passed to doubleToStr with precision 2, followed by a percent sign.
		if (!entity.isRunning) return "";
		if (entity.totalSizeInBytes < 0) return "n/a";
		double p = entity.currentProgress * 100;

		return Common.doubleToStr(p, 2) + " %";
	}

	@Override
	public String getColumnName(int col) {
		return headers[col];
	}
}
