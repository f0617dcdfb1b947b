/*
 * Builds a plain text report on one friend's backups in a scrolling text area. init computes the
 * user's total used bytes, then lists each stored backup's guid, computer name, last start and
 * info.
 */
package tellenex.gui.panels;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import tellenex.Common;
import tellenex.UserBackupManager;
import tellenex.domain.Backup;
import tellenex.domain.User;
import tellenex.storage.DomainRepository;

public class PanelFriendBackups extends JPanel {

	private final JTextArea textPane = new JTextArea();

	public PanelFriendBackups() {
		setLayout(new BorderLayout(0, 0));
		JScrollPane sp = new JScrollPane(textPane);
		this.add(sp);
	}

	public void init(User user) {
		// An id of 0 marks an unsaved user; the area then keeps its previous text.
		if (user.id == 0) {
			return;
		}

		String report = "";
		
		try {
			UserBackupManager.calculateBytesUsed(user, false);
			
			report += "Total used bytes " + Common.bytesToString(user.bytesUsed) + "\n";
		} catch (Exception ex) {
			report += "Error getting total used bytes: " + ex.getMessage() + "\n";
		}
		List<Backup> backups = DomainRepository.instance.getBackupsByUserId(user.id); 
			

		for (Backup backup : backups) {
			try {
				report += "Backup: " + backup.guid + "\n";
				report += "ComputerName: " + backup.computerName + "\n";
				report += "LastStart: " + backup.lastStart + "\n";

				report += backup.getInfo() + "\n";
				report += "****************************************\n";
			} catch (Exception e) {
				report += "Error getting info: " + e.getMessage();
			}
		}
		
		// An empty list replaces the whole report, including the used-bytes line or its error.
		if (backups.isEmpty()) {
			report = "User has no backups";
		}
		textPane.setText(report);
	}
}
