/*
 * Starts the application. It builds Common from the arguments, enables file logging and
 * initializes encryption, the repository, the throttler and the backup manager. It then registers
 * a shutdown hook, opens the main window and starts the background threads.
 */
package tellenex;

import java.io.IOException;

import tellenex.backupengine.BackupManager;
import tellenex.backupengine.BackupScheduler;
import tellenex.communication.ClientConnector;
import tellenex.communication.ConnectionChecker2;
import tellenex.communication.ConnectionManager;
import tellenex.communication.Server;
import tellenex.cryptography.PasswordEncrypter;
import tellenex.cryptography.Throttler;
import tellenex.domain.Backup;
import tellenex.domain.Settings;
import tellenex.gui.FrameMainWindow;
import tellenex.logging.MyLogManager;
import tellenex.recover.FileSender;
import tellenex.storage.DomainRepository;
import tellenex.storage.HashStore;

public class Main {

	public static void main(String[] args) throws Exception {
		new Common(args);
		Log.EnableFileLogging(); // now init log files
		Log.write("Starting. Version " + Common.version + ", Args: " + String.join(",", args));
		Log.write("APPDATA is " + System.getenv("APPDATA"));
		Log.write("LOCALAPPDATA is" + System.getenv("LOCALAPPDATA"));
		Log.write("user.dir is " + System.getProperty("user.dir"));
		Log.write(new SystemInfo().Info());
		
		PasswordEncrypter.init();
		DomainRepository.init();
		// Settings come from the repository, so DomainRepository.init must run before the
		// throttler and the program guid are set up.
		Settings settings = DomainRepository.instance.settings;
		Throttler.init(settings);
		BackupManager.init();
		Common.programGuid = settings.guid;
		// On exit, connections are cleaned up, each backup's stores are closed, then the Derby
		// database and the list store are closed. Logging is reset last so the earlier steps can
		// still log.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				setName("ShutdownHook");
				Log.write("Start");
				ConnectionManager.instance.cleanupBeforeExit();
				for (Backup b : DomainRepository.instance.backups) {
					Log.write("Closing storage for Backup " + b.guid);
					b.closeHashStoreAndPathStore();
				}
				HashStore.shutdownDerbyDb();
				try {
					DomainRepository.instance.listStore.close();
				} catch (IOException e) {
					// nothing to do
				}
				MyLogManager.instance.resetFinally();
			}
		});
		// The --osstart flag opens the window minimized.
		boolean minimized = Common.isFlagSet("--osstart");
		FrameMainWindow.start(minimized);
		new Server().startIfEnabled();
		new ClientConnector().start();
		new FileSender().start();
		new ConnectionChecker2().start();
		new HashStoreChecker(100).start();
		new UserBackupManager().start();
		new BackupScheduler().start();
		// Starts the keep-awake thread only when the setting is on.
		NoSleep.readSettingsAndStartIfOn(settings);
	}

	static {
		// Runs before main, so the custom log manager is selected before Log first uses
		// java.util.logging.
		System.setProperty("java.util.logging.manager", MyLogManager.class.getName());
	}
}
