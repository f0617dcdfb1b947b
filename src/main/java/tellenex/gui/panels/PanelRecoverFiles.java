/*
 * Offers two recovery actions over data held in DomainRepository: browsing the files of a chosen
 * backup setting in DialogFileViewer, and reattaching to backups found on a friend's host. init
 * fills both combo boxes from the repository's backupSettings and users lists; until it runs, both
 * lists are empty. The attach action runs a BackupRestoreManager with a typed password and shows
 * its counts. It then asks, for each unmatched backup, whether to add it to the repository. Custom
 * renderers show each setting's recover-list name and each user's name.
 */
package tellenex.gui.panels;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListCellRenderer;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

import tellenex.BackupRestoreManager;
import tellenex.Common;
import tellenex.domain.BackupSetting;
import tellenex.domain.User;
import tellenex.gui.DialogFileViewer;
import tellenex.storage.DomainRepository;

public class PanelRecoverFiles extends JPanel {

	private JComboBox cbBackups = new JComboBox();
	private JComboBox cbUsers;

	public PanelRecoverFiles() {
		JButton btnBrowseFiles = new JButton("Browse Files");
		btnBrowseFiles.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The raw combo box returns Object, so the selection is cast. The same setting
				// goes both to the dialog constructor and to initAndShow, and any exception from
				// initAndShow is shown in a message box.
				BackupSetting bs = (BackupSetting)cbBackups.getSelectedItem();
				DialogFileViewer frame = new DialogFileViewer(bs);
				try {
					frame.initAndShow(bs);
				} catch (Exception e1) {
					Common.infoBox(e1.getMessage(), "Error");
				}
				
			}
		});
		
		cbUsers = new JComboBox();
		
		JButton btnRecreateBackup = new JButton("Attach to Backup");
		btnRecreateBackup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {	
				User user = (User)cbUsers.getSelectedItem();
				// showInputDialog returns null when the dialog is cancelled, and that value is
				// passed to start unchanged.
				String password = JOptionPane.showInputDialog("Please type the password for the backup(s) to recover");
				// One try covers the whole flow, so an exception stops the loop below while
				// settings already added stay in the repository.
				try {
					BackupRestoreManager manager = new BackupRestoreManager();
						
					manager.start(user, password);
					
					String summary = "Total Backups on remote host: " + manager.totalBackups;
					summary += "\nBackups with correct password and not connected to: " + manager.backupsNotFoundLocal.size();
					summary += "\nBackups with incorrect password: " + manager.totalBackupsWithWrongPassword;
					
					Common.infoBox(summary, "Info");
					
					// With no unmatched backups, a second box follows the summary and the loop
					// below does nothing.
					if (manager.backupsNotFoundLocal.size() == 0) {
						Common.infoBox("Nothing to recover", "Info");
					}
					
					for (BackupSetting bs : manager.backupsNotFoundLocal) {
						String ask = "Do you want to restore connection to backup '" + bs.name + "'?";
						
						int dialogButton = JOptionPane.YES_NO_OPTION;
						// A null parent centres the dialog on the screen. Only a Yes answer adds
						// the setting; No or closing the dialog skips it.
						int dialogResult = JOptionPane.showConfirmDialog (null, ask, "Create?", dialogButton);
						if(dialogResult == JOptionPane.YES_OPTION) {
							DomainRepository.instance.addBackupSettings(bs);
						}
					}				
				}
				catch(Exception ex) {
					Common.infoBox(ex.getMessage(), "Error");
				}
			}
		});
		
		JLabel lblNewLabel = new JLabel("<html>\r\nIf you lost all data you can attach to existing backups here.<br> \r\nYou need to set up Friend again (use Friends tab)<br>\r\nYour friend has to be online.\r\n</html>");
		// The instructions label is disabled, which draws its text greyed.
		lblNewLabel.setEnabled(false);
		
		
		JLabel lblIfYouLost = new JLabel("<html>\r\nIf you lost a file or want to browse the data in the backup choose you backup below.\r\n</html>");
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(lblIfYouLost)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(cbBackups, GroupLayout.PREFERRED_SIZE, 334, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
							.addComponent(btnBrowseFiles))
						.addComponent(lblNewLabel, GroupLayout.PREFERRED_SIZE, 384, GroupLayout.PREFERRED_SIZE)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(cbUsers, GroupLayout.PREFERRED_SIZE, 333, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
							.addComponent(btnRecreateBackup)))
					.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
				.addGroup(GroupLayout.Alignment.LEADING, groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(lblIfYouLost, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(cbBackups, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnBrowseFiles))
					.addGap(18)
					.addComponent(lblNewLabel)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(cbUsers, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnRecreateBackup))
					.addContainerGap(251, Short.MAX_VALUE))
		);
		setLayout(groupLayout);
		
		// Calling super first keeps the list's selection colours and focus border; only the text
		// is replaced. Values of other types keep the default text.
		cbBackups.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value instanceof BackupSetting) {
				   BackupSetting bs = (BackupSetting)value;
				   this.setText(bs.getNameForRecoverList());
				}
				return this;
			}
		});
		
		// Same pattern as the backup renderer, showing each user's name.
		cbUsers.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value instanceof User) {
				   User user = (User)value;
				   this.setText(user.name);
				}
				return this;
			}
		});
	}


	/**
	 * Clearing first lets init be called again without duplicating entries. The boxes show the
	 * repository lists as they are at the time of the call.
	 */
	public void init() {
		cbBackups.removeAllItems();
		cbUsers.removeAllItems();
		
		for (BackupSetting bs : DomainRepository.instance.backupSettings) {
			cbBackups.addItem(bs);
		}
		
		for (User user : DomainRepository.instance.users) {
			cbUsers.addItem(user);
		}
	}
}
