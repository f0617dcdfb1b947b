/*
 * Shows the application's stored settings in a Swing form, lets the user edit them and saves them
 * back to the shared DomainRepository settings object. init copies the stored values into the
 * fields; it runs on Reset and after each successful save. Save updates the startup shortcut,
 * checks each field, writes the values into the settings, flushes them and then hands the settings
 * to NoSleep. A new backup location is only recorded as pending, and only after the user confirms
 * and a test file can be created there. The startup checkbox follows whether a shortcut file
 * exists in the Windows Startup folder, not the settings.
 */
package tellenex.gui.panels;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;

import mslinks.ShellLink;

import tellenex.Common;
import tellenex.Log;
import tellenex.NoSleep;
import tellenex.communication.Server;
import tellenex.domain.Settings;
import tellenex.storage.DomainRepository;

@SuppressWarnings("serial")
public class PanelSettings extends JPanel {

	private final String serverStartServerLabel = "Start server";
	private final JLabel lblNewLabel = new JLabel("Backup data location");
	private final JTextField txtBackupLocation = new JTextField();
	private final JLabel lblNewLabel_1 = new JLabel("Max bytes/s");
	private final JTextField txtMaxMbPerSec = new JTextField();
	private final JButton btnNewButton = new JButton("Save");
	private final JTextField txtPort = new JTextField();
	private final JLabel lblPort = new JLabel("Port");
	private final JCheckBox chkRunServer = new JCheckBox(serverStartServerLabel);
	private final JLabel lblAppendToThreshold = new JLabel("Append to threshold ");
	private final JTextField txtAppendToThreshold = new JTextField();
	private final JButton btnReset = new JButton("Reset");
	private final JCheckBox chkNoSleep = new JCheckBox("Prevent system sleep");
	private final JCheckBox chkStartup = new JCheckBox("Start TelleNex on startup");
	
	/**
	 * Per-user Windows Startup folder, built from the user.name system property; Windows launches
	 * shortcuts placed here at login.
	 */
	File startupFolder = new File("C:/Users/" + System.getProperty("user.name") +  "/AppData/Roaming/Microsoft/Windows/Start Menu/Programs/Startup");
	/**
	 * The shortcut name includes the hash of the app folder, so installs in different folders get
	 * different shortcut files.
	 */
	File startupLinkFullPath = new File(startupFolder, "TelleNex" +  Common.appFolder.hashCode() + ".lnk");
	
	public PanelSettings() {
		// The startup option is disabled when the Startup folder is absent. Its tick shows whether
		// the shortcut exists now, and init never touches it, so Reset leaves it as it is.
		chkStartup.setEnabled(startupFolder.exists());
		chkStartup.setSelected(startupLinkFullPath.exists());
		btnReset.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Reset drops unsaved edits by reloading every other field from the stored
				// settings.
				init();
			}
		});
		txtAppendToThreshold.setColumns(10);
		txtPort.setColumns(10);
		btnNewButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					Settings settings = DomainRepository.instance.settings;
					String existingPath = settings.backupDataLocation;
					String newPath = txtBackupLocation.getText();
					// The shortcut is created or deleted before any field is checked, so it
					// changes even when a later check aborts the save; its own errors are shown
					// separately and do not stop the save.
					toggleStartup(chkStartup.isSelected());
						
					
					// There are three cases. A path that differs from both the current and the
					// pending location starts a change. Typing the current path back cancels any
					// pending change. Saving the already pending path again changes nothing.
					// Example: with current C:\a and pending C:\b, a field holding C:\a clears the
					// pending value.
					if (!existingPath.equals(newPath) && !newPath.equals(settings.newBackupDataLocation)) {
						changeBackupDataLocation(settings, newPath);
					} else if (existingPath.equals(newPath)) {
						settings.newBackupDataLocation = null;
					}
					
					// A negative result, or a value above Integer.MAX_VALUE, is rejected, which
					// keeps the int cast further down from overflowing.
					long mbPerSec = Common.bytesFromStringMinusOneIfUnParsable(txtMaxMbPerSec.getText());
					if (mbPerSec < 0 || mbPerSec > Integer.MAX_VALUE) {
						txtMaxMbPerSec.requestFocus();
						throw new Exception(txtMaxMbPerSec.getText() + " is not a valid value");
					}
					
					if (!Common.validatePort(txtPort.getText())) {
						txtPort.requestFocus();
						throw new Exception("Port must be an integer between 1 and 65535");
					}
					
					long appendToThreshold = Common.bytesFromStringMinusOneIfUnParsable(txtAppendToThreshold.getText());
					// The threshold may be at most 10485760, which also keeps its int cast in
					// range.
					if (appendToThreshold < 0 || appendToThreshold > 10485760L) {
						txtAppendToThreshold.requestFocus();
						throw new Exception(txtAppendToThreshold.getText() + " is not a valid value");
					}
					
					boolean newRunAsServer = chkRunServer.isSelected();
					// Parsing happens only after validatePort has accepted the same text.
					int newPortNo = Integer.parseInt(txtPort.getText());
					// The restart notice appears only when server mode, port or append threshold
					// differ from the stored values. The comparison must run before the
					// assignments below overwrite them.
					if (settings.runAsServer != newRunAsServer || settings.serverPort != newPortNo || settings.byteStoreAppendThreshold != appendToThreshold) {
						Common.infoBox("You need to restart your program for the changes to take affect", "Info");
					}
					
					settings.throttleHashing = (int)mbPerSec;
					settings.byteStoreAppendThreshold = (int)appendToThreshold;
					settings.serverPort = newPortNo;
					settings.runAsServer = chkRunServer.isSelected();
					settings.noSleep = chkNoSleep.isSelected();
					
					// Values are assigned only after every check has passed, and are then
					// persisted. init then redisplays them, so a typed size comes back in the
					// format produced by bytesToString.
					DomainRepository.instance.flushSettings();
					init();
					// NoSleep receives the settings after the flush, so it reads the newly saved
					// noSleep value.
					NoSleep.readSettingsAndStartIfOn(settings);
				} catch (Exception e2) {
					// Every failed check and a declined location change end here as a dialog,
					// before flushSettings is reached.
					Common.infoBox(e2.getMessage(), "Save Error");
				}
			}

			// Throws when the user declines, which aborts the whole save through the catch above.
			// On success it only stores the path as pending and leaves backupDataLocation
			// unchanged.
			private void changeBackupDataLocation(Settings settings, String path) throws IOException, Exception {
				if (!Common.confirm("Warning: You are about to change backup data location!\nYou should manually move all files in existing location to the new location.\nAfter confirming this dialog you should:\n\n\t1. Exit this program\n\t2. Move the files\n\t3. Start the program again\n\nExisting path and new path will be copied to your clipboard.\nShould we continue?")) {
					throw new Exception("Aborting, nothing was saved");
				}
				Common.toClipboard("Existing: " + settings.backupDataLocation + "\nNew: " + path);
				
				// confirm we have write access
				File file = new File(path);
				// The result of mkdirs is ignored; creating the test file below is the actual
				// check.
				file.mkdirs();
				file = new File(path, "dummy.txt");
				// A leftover dummy.txt is deleted first because createNewFile returns false for an
				// existing file, which would read as no access. The test file is left in place
				// afterwards.
				file.delete();
				if (!file.createNewFile()) {
					throw new Exception("Cannot access " + path);
				}
				settings.newBackupDataLocation = path;
			}
		});
		txtMaxMbPerSec.setColumns(10);
		txtBackupLocation.setColumns(10);
		// Lays out label and field rows for location, speed and threshold, then the port field
		// with the server, no-sleep and startup checkboxes, then the Save and Reset buttons.
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(lblAppendToThreshold, GroupLayout.PREFERRED_SIZE, 114, GroupLayout.PREFERRED_SIZE)
								.addComponent(lblNewLabel)
								.addComponent(lblNewLabel_1))
							.addPreferredGap(ComponentPlacement.RELATED)
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(txtBackupLocation, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 312, Short.MAX_VALUE)
								.addComponent(txtMaxMbPerSec, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 312, Short.MAX_VALUE)
								.addComponent(txtAppendToThreshold, GroupLayout.DEFAULT_SIZE, 312, Short.MAX_VALUE)))
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(lblPort, GroupLayout.PREFERRED_SIZE, 59, GroupLayout.PREFERRED_SIZE)
							.addGap(59)
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(chkNoSleep, GroupLayout.PREFERRED_SIZE, 281, GroupLayout.PREFERRED_SIZE)
								.addGroup(groupLayout.createSequentialGroup()
									.addComponent(txtPort, GroupLayout.PREFERRED_SIZE, 58, GroupLayout.PREFERRED_SIZE)
									.addPreferredGap(ComponentPlacement.UNRELATED)
									.addComponent(chkRunServer))
								.addComponent(chkStartup))
							.addGap(164))
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(btnNewButton, GroupLayout.PREFERRED_SIZE, 88, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(btnReset, GroupLayout.PREFERRED_SIZE, 86, GroupLayout.PREFERRED_SIZE)))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblNewLabel)
						.addComponent(txtBackupLocation, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblNewLabel_1)
						.addComponent(txtMaxMbPerSec, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
							.addGap(21)
							.addComponent(lblAppendToThreshold))
						.addGroup(groupLayout.createSequentialGroup()
							.addGap(18)
							.addComponent(txtAppendToThreshold, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
					.addGap(18)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(txtPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(chkRunServer)
						.addComponent(lblPort))
					.addGap(6)
					.addComponent(chkNoSleep)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(chkStartup)
					.addGap(35)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(btnNewButton)
						.addComponent(btnReset))
					.addContainerGap(46, Short.MAX_VALUE))
		);
		setLayout(groupLayout);
	}
	
	/**
	 * When unticked, it deletes the shortcut, and a missing file is simply not deleted. When
	 * ticked, it writes a shortcut to TelleNex.jar in the app folder with the --osstart argument.
	 * Failures show a dialog instead of reaching the Save handler.
	 */
	private void toggleStartup(boolean enable) {
		try
		{
			if (!enable) {
				Log.write("Deleting startup link");
				startupLinkFullPath.delete();				
			} else {
				Log.write("Creating startup link: " + startupLinkFullPath.getAbsolutePath());
				
				String jarPath = Common.appFolder + "\\TelleNex.jar";
				ShellLink sl = ShellLink.createLink(jarPath).setCMDArgs("--osstart");
				sl.saveTo(startupLinkFullPath.getAbsolutePath());
			}
		}
		catch(Exception e)
		{
			Common.infoBox(e.getMessage(), "Error");
		}
	}

	public void init()
	{
		Settings st = DomainRepository.instance.settings;
		// The server checkbox label is rebuilt on each call with the current server status in
		// brackets.
		chkRunServer.setText(serverStartServerLabel + " ("+Server.getStatus()+")");
		txtBackupLocation.setText(st.backupDataLocation);
		// A pending new location, when set, replaces the active one in the field, so the field
		// matches what Save compares against.
		if (st.newBackupDataLocation != null) {
			txtBackupLocation.setText(st.newBackupDataLocation);
		}
		txtMaxMbPerSec.setText(Common.bytesToString(st.throttleHashing));
		txtPort.setText(st.serverPort + "");
		txtAppendToThreshold.setText(Common.bytesToString(st.byteStoreAppendThreshold));
		chkRunServer.setSelected(st.runAsServer);
		chkNoSleep.setSelected(st.noSleep);
	}
}
