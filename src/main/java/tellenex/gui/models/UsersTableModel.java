/*
 * Presents a shared list of User objects as a read-only four-column table: name with icon, IP
 * address and free space on each side. Rows are read straight from the list. A Swing timer marks
 * all rows updated every 500 ms so changed values repaint, and RowsHasChanged must be called when
 * the row count changes.
 */
package tellenex.gui.models;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Timer;
import javax.swing.table.AbstractTableModel;

import tellenex.Common;
import tellenex.domain.User;
import tellenex.gui.subelements.TextAndIcon;

public class UsersTableModel extends AbstractTableModel {

	private static final long serialVersionUID = -6400920680220982821L;

	List<User> users;
	String[] headers = new String[] {"Name", "IP",  "Free space on your host",  "Free space on friends host"};

	
	public void RowsHasChanged() {
		fireTableDataChanged();
	}

	public UsersTableModel(List<User> list) {
		users = list;
		final AbstractTableModel model = this;

		// Periodically refresh all rows so the displayed values stay current
		Timer timer = new Timer(500, new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
					model.fireTableRowsUpdated(0, users.size()-1);
				}
		});

		timer.start();
	}

	public int getColumnCount() {
		return headers.length;
	}

	public int getRowCount() {
		return users.size();
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		return false;
	}

	@Override
	public void setValueAt(Object value, int row, int col) {

	}

	@Override
	public Object getValueAt(int row, int column) {
		User entity = users.get(row);
		int columnNr = 0;
		if (column==columnNr++) {
			// The name, icon, the user itself and its markedForDelete flag travel together as one
			// cell value.
			return new TextAndIcon(entity.name, entity.getIcon(), entity, entity.markedForDelete);
		}
		if (column==columnNr++) {
			return entity.ip;
		}
		if (column==columnNr++) {
			return makeFreeSpaceText(entity.bytesUsed, entity.bytesAllowed);
		}
		if (column==columnNr++) {
			return makeFreeSpaceText(entity.bytesUsedRemote, entity.bytesAllowedRemote);
		}

		return "";
	}
	
	
	private String makeFreeSpaceText(long used, long total) {
		// A used value of -1 means unknown and gives "? free of" the total; otherwise used 300
		// with total 1000 shows bytesToString(700) free of bytesToString(1000).
		if (used==-1) {
			return "? free of " + Common.bytesToString(total);
		} else {
			return Common.bytesToString(total - used) + " free of " + Common.bytesToString(total);
		}
	}

	public String getBytesOrNa(long v) {
		// Any negative value, not only -1, is shown as n/a.
		if (v<0) return "n/a";
		return Common.bytesToString(v);
	}
	
	@Override
	public String getColumnName(int col) {
		return headers[col];
	}
}
