/*
 * Asks the user's remote side for its list of backups and turns each backup not known locally into
 * a restore-only setting, using the password to decrypt its name. start rejects a user with a
 * connect error, needs an online connection and waits for the BackupList reply with a limit of 10.
 * It then hands the reply to decryptBackupList, which fills the public counters and
 * backupsNotFoundLocal for the caller to read.
 */
package tellenex;

import java.util.ArrayList;

import tellenex.communication.Connection;
import tellenex.communication.ConnectionManager;
import tellenex.communication.packets.BackupList;
import tellenex.communication.packets.BackupListRequest;
import tellenex.communication.packets.PacketBackup;
import tellenex.cryptography.StringEncrypter;
import tellenex.domain.BackupSchedule;
import tellenex.domain.BackupSetting;
import tellenex.domain.User;
import tellenex.storage.DomainRepository;

public class BackupRestoreManager {

	public int totalBackups;
	public int totalBackupsPresent;
	public int totalBackupsWithWrongPassword;
	public ArrayList<BackupSetting> backupsNotFoundLocal = new ArrayList<>();	

	public void start(User user, String password) throws Exception {
		if (user.getConnectError() != null)
			throw new Exception("Cannot recover from '" + user.name + "' when " + user.getConnectError());		
		
		Connection connection = ConnectionManager.instance.getOnlineConnectionOrThrow(user);
		
		BackupListRequest request = new BackupListRequest();
		BackupList list = (BackupList) connection.sendOnceAwaitResponseOrThrow(request, 10);
		
		decryptBackupList(user, list, password);
	}	
	
	private void decryptBackupList(User user, BackupList list, String password) {
		// Assigned rather than added to, while the other two counters and the list only grow on
		// this instance.
		totalBackups = list.backups.size();
		for (PacketBackup backup : list.backups) {
			BackupSetting existing = DomainRepository.instance.getBackupSettingByGuid(backup.backupGuid);			
			// A guid already in the repository is only counted; it is never decrypted or added
			// again.
			if (existing != null)
				totalBackupsPresent++;
			else {
				try {
					StringEncrypter dec = new StringEncrypter(password, false);
					String name = dec.decrypt(backup.encryptedName);

					// An empty decrypted name is replaced with the marker so it passes the check
					// below and ends up as "[NO NAME]".
					if (Common.isNullOrEmpty(name))
						name = "PREFIX[NO NAME]";

					// The prefix is how a correct password is recognised: text decrypted with a
					// wrong password is not expected to start with it.
					if (!name.startsWith("PREFIX")) {
						throw new Exception("Wrong password");											
					}

					// Drops the six marker characters, e.g. "PREFIXPhotos" becomes "Photos".
					name = name.substring(6);

					BackupSetting backupSetting = BackupSetting.BuildNew();

					backupSetting.guid = backup.backupGuid;
					backupSetting.setCleanTextPassword(password);
					backupSetting.name = name;
					backupSetting.backupHost = user;
					backupSetting.userId = user.id;
					backupSetting.onlyRestore = true;
					backupSetting.schedule = BackupSchedule.Inactive;
					backupSetting.isCreatedRemote = true;

					backupsNotFoundLocal.add(backupSetting);
												
				} catch (Exception ex) {					
					// Any failure here, from decryption or the prefix check, counts as a wrong
					// password and leaves the backup out of backupsNotFoundLocal.
					Log.write("decryptBackupList error: " + ex.getMessage());					
					totalBackupsWithWrongPassword++;
				}
			}
		}		
	}
	
}
