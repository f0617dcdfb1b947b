/*
 * Shows an editor dialog for one backup setting, either a new one or an existing one, and carries
 * out save, clone and delete from its buttons. The constructor only builds the layout and wires
 * listeners; initAndShow must then be called, which stores the setting shared by every listener
 * and fills the settings and advanced panels. Save copies panel input into the setting and inserts
 * or flushes it through DomainRepository. Delete can first send a DeleteBackup packet to the
 * backup host and then either remove the setting or just reset its run timestamps.
 */
package tellenex.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.LayoutStyle;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import tellenex.Common;
import tellenex.Log;
import tellenex.communication.Connection;
import tellenex.communication.ConnectionManager;
import tellenex.communication.packets.DeleteBackup;
import tellenex.communication.packets.PacketError;
import tellenex.communication.packets.SocketPacket;
import tellenex.domain.AppException;
import tellenex.domain.BackupSetting;
import tellenex.gui.other.Images;
import tellenex.gui.panels.PanelBackupAdvanced;
import tellenex.gui.panels.PanelBackupFailing;
import tellenex.gui.panels.PanelBackupLog;
import tellenex.gui.panels.PanelBackupSettings;
import tellenex.gui.panels.PanelCheckBackup;
import tellenex.gui.subelements.NewDialog;
import tellenex.storage.DomainRepository;

/**
 * Backup settings
 * 
 */
public class DialogBackups extends NewDialog {
	private static final long serialVersionUID = 2436194682473093294L;

	/**
	 * Shared by every button listener; after initAndShow it is never null because a null argument
	 * is replaced by BuildNew.
	 */
	BackupSetting backupSetting; // We keep a reference to enable dialog to clone etc
	
	private final JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
	private final PanelBackupSettings pnlSettings = new PanelBackupSettings();
	private final PanelBackupAdvanced pnlAdvanced = new PanelBackupAdvanced();
	private final PanelBackupLog pnlLog = new PanelBackupLog();
	private final PanelBackupFailing pnlFailing = new PanelBackupFailing();
	private final PanelCheckBackup pnlCheck = new PanelCheckBackup();
	private final JPanel panel = new JPanel();
	private final JButton btnSave = new JButton("Save");
	private final JButton btnDelete = new JButton("Delete");
	private final JButton btnCancel = new JButton("Cancel");
	private final JButton btnClone = new JButton("Clone");
	
	/** 
	 * Opens and wait for user to complete
	 */
	public void initAndShow(BackupSetting bs) {
		backupSetting = bs;
		pnlSettings.init(backupSetting);
		pnlAdvanced.init(backupSetting);
		
		tabbedPane.addTab("Settings",  null, pnlSettings, null);
		tabbedPane.addTab("Advanced",  null, pnlAdvanced, null);
		
		// A null argument means a new backup: a fresh setting is built, and delete and clone stay
		// disabled. Only existing backups get the Log, Failing files and Check Backup tabs, which
		// the change listener addresses by index 2 to 4.
		if (backupSetting == null) {
			backupSetting = BackupSetting.BuildNew();
			btnDelete.setEnabled(false);
			btnClone.setEnabled(false);
		} else {
			tabbedPane.addTab("Log",  null, pnlLog, null);
			tabbedPane.addTab("Failing files",  null, pnlFailing, null);
			tabbedPane.addTab("Check Backup",  null, pnlCheck, null);
		}

		pack();
		setIconImage(Images.logo);
		setTitle(backupSetting.name);
		setSize(600,400);
		setResizable(true);
		showCentered(true);
	}
	
	/**
	 * Create the dialog.
	 */
	public DialogBackups() {

		
		GroupLayout groupLayout = new GroupLayout(getContentPane());
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
						.addComponent(panel, GroupLayout.DEFAULT_SIZE, 447, Short.MAX_VALUE)
						.addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE, 447, Short.MAX_VALUE))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE, 286, Short.MAX_VALUE)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(panel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addGap(12))
		);
		
		{
			
			panel.add(btnSave);
			
			// Cloning copies the setting through cloneNew and adds the copy to the repository;
			// panel edits are not copied into the setting on this path, so only what the setting
			// already holds is cloned.
			btnClone.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						if (!Common.confirm("Clone this backup?")) return;
						BackupSetting clone = backupSetting.cloneNew();
						DomainRepository.instance.addBackupSettings(clone);
						closeWindow();
					}
					catch(Exception ex) {
						Log.write(ex);
						JOptionPane.showMessageDialog(null, "Clone failed "+ex.getMessage(),"Warning",JOptionPane.INFORMATION_MESSAGE);
					}
				}
			});
			panel.add(btnClone);
			
			panel.add(btnDelete);
			panel.add(btnCancel);
			
			btnSave.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Both panels must validate before anything is written, so a failed check
					// leaves the setting untouched.
					if (!pnlSettings.validateInput()) return;
					if (!pnlAdvanced.validateInput()) return;
					try {
						// An id of 0 marks a setting that was never stored and is added to the
						// repository; an existing one was edited in place and only needs flushing.
						boolean isInsert = backupSetting.id == 0;
						pnlSettings.updateDomain(isInsert, backupSetting);
						pnlAdvanced.updateDomain(isInsert, backupSetting);
						
						if (isInsert) DomainRepository.instance.addBackupSettings(backupSetting);
						else DomainRepository.instance.flushBackupSettings();
						closeWindow();
					} catch(Exception ex) {
						Log.write(ex);
						JOptionPane.showMessageDialog(null, "Saved failed "+ex.getMessage(),"Warning",JOptionPane.INFORMATION_MESSAGE);
					}					
				}
			});
			btnDelete.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						// showOptionDialog returns the index of the chosen button: 0 Delete, 1
						// Only delete remote, 2 Cancel, or CLOSED_OPTION when the window is
						// dismissed.
						String[] buttons = { "Delete", "Only delete remote", "Cancel" };
						String str = "Delete this backup "+backupSetting.name+"?";
						if (!backupSetting.isCreatedRemote) str+="\n\n(has never been started)";
						int rc = JOptionPane.showOptionDialog(null, str,
								"Confirmation", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE, null, buttons, buttons[2]);
						if (rc == 2 || rc == JOptionPane.CLOSED_OPTION) return; // Cancel
						if (!Common.confirm("Really delete?")) return;
						
						// --- REMOTE ---
						
						boolean skipRemoteDelete = !backupSetting.isCreatedRemote && rc == 0;
						
						// The remote call is skipped only for a full delete of a backup never
						// started remotely; with isCreatedRemote false and rc 1 the remote delete
						// is still sent. Without a backup host nothing remote is attempted, and
						// any exception while getting the connection reaches the outer catch
						// before any local change.
						if (!skipRemoteDelete && backupSetting.backupHost != null) {
							Connection connection = ConnectionManager.instance.getOnlineConnectionOrThrow(backupSetting.backupHost);
							DeleteBackup del = new DeleteBackup();
							del.backupGuid = backupSetting.guid;
							try {
								// A PacketError reply lets the user abort or continue; declining
								// returns before the local setting is touched.
								SocketPacket response = connection.sendOnceAwaitResponseOrThrow(del, 20);
								if (response instanceof PacketError) {
									String msg = ((PacketError)response).errorText;
									if (!Common.confirm(msg+"\n\nDelete anyway?")) return;
								}
								backupSetting.log("Deleted remote");
							} catch (AppException e1) {
								// On AppException the remote state is unknown, so it is logged as
								// maybe deleted and rethrown as a plain Exception, which the outer
								// catch reports while the local setting stays as it was.
								backupSetting.log("Maybe deleted remote (!)");
								throw new Exception("Host did not response on delete command"); 
							}
						}
						
						// Delete removes the setting locally; Only delete remote keeps it but
						// clears lastStart and lastFullBackup before flushing.
						if (rc==0) DomainRepository.instance.removeBackupSettings(backupSetting);
						if (rc==1) {
							backupSetting.lastStart = null;
							backupSetting.lastFullBackup = null;
							DomainRepository.instance.flushBackupSettings();
						}
						Common.infoBox("Succeded", "Info");
						closeWindow();
						
					} catch (Exception e1) {
						Log.write(e1);
						Common.infoBox("Delete failed : "+e1.getMessage(),"Warning");
					}					
				}
			});
			btnCancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					closeWindow();
				}
			});
		}
		getContentPane().setLayout(groupLayout);
		
		
		tabbedPane.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				// Tab panels load their data each time their tab is selected rather than at
				// construction, so reselecting a tab refreshes it; indexes follow the order tabs
				// are added in initAndShow.
				if (e.getSource() instanceof JTabbedPane) {
					JTabbedPane pane = (JTabbedPane)e.getSource();
					if (pane.getSelectedIndex() == 2) pnlLog.init(backupSetting);
					if (pane.getSelectedIndex() == 3) pnlFailing.init(backupSetting);
					if (pane.getSelectedIndex() == 4) pnlCheck.init(backupSetting);
				}
			}
		});
		
	}
}
