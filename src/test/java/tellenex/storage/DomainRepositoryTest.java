/*
 * Checks that DomainRepository stores settings, users and backup settings in the entities file and
 * finds them again after a second init, and that Log writes timestamped, thread-tagged lines.
 * Before each test, setUp points Common's app-data and logs folders at a fresh temporary folder,
 * so every init starts empty or reloads what the same test wrote. The assertions expect a first
 * start to already hold a user with access key "123" and a backup setting "Mine dokumenter" with
 * password "1234".
 */
package tellenex.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tellenex.Common;
import tellenex.Log;
import tellenex.cryptography.PasswordEncrypter;
import tellenex.domain.BackupSetting;
import tellenex.domain.User;

/**
 * The start: settings, friends and backup settings stored in the entities file and loaded again.
 */
public class DomainRepositoryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		// The Common constructor runs first so the folder assignments after it are the ones that
		// stay.
		new Common(new String[] { "-testdata" });
		Common.appDataFolder = tmp.getRoot().getPath();
		Common.logsFolder = tmp.newFolder("logs").getPath();
		PasswordEncrypter.init();
	}

	@Test
	public void firstStartStoresWhatTheSecondStartLoads() throws Exception {
		DomainRepository.init();
		DomainRepository first = DomainRepository.instance;
		first.settings.serverPort = 45000;
		first.flushSettings();
		User friend = new User();
		friend.name = "friend";
		friend.setAccessKey("mine");
		first.addUser(friend);
		// ListStore writes each save at once, so this close has nothing left to write.
		first.listStore.close();

		// A second init reads the entities file the first one wrote.
		DomainRepository.init();
		DomainRepository second = DomainRepository.instance;
		assertEquals(first.settings.guid, second.settings.guid);
		assertEquals(45000, second.settings.serverPort);
		// The preloaded user plus the added friend; nextUserId of 3 follows the two stored users.
		assertEquals(2, second.users.size());
		assertEquals("123", second.users.get(0).getAccessKey());
		assertEquals("mine", second.users.get(1).getAccessKey());
		assertEquals(3, second.nextUserId);
		BackupSetting testBackup = second.backupSettings.get(0);
		assertEquals("1234", testBackup.getCleanTextPassword());
		// Identity, not equality: the loaded host is the same User object as the one in the users
		// list.
		assertTrue(testBackup.backupHost == second.users.get(0));
	}

	@Test
	public void backupSettingsAreKeptInNameOrder() throws Exception {
		DomainRepository.init();
		for (String name : new String[] { "c", "a", "b" }) {
			BackupSetting bs = BackupSetting.BuildNew();
			bs.name = name;
			DomainRepository.instance.addBackupSettings(bs);
		}
		// Added in the order c, a, b, yet the list comes back sorted by name after the preloaded
		// setting.
		assertEquals("[Mine dokumenter, a, b, c]", names(DomainRepository.instance.backupSettings));
		DomainRepository.instance.listStore.close();

		DomainRepository.init();
		assertEquals("[Mine dokumenter, a, b, c]", names(DomainRepository.instance.backupSettings));
		// c has id 2 and a id 3, so the next id comes after the highest, not after the last name
		assertEquals(5, DomainRepository.instance.nextBackupSettingsId);
	}

	@Test
	public void logLinesCarryTimeAndThread() throws Exception {
		Log.EnableFileLogging();
		// The thread name is what must appear in brackets in the log line.
		Thread thread = new Thread(() -> Log.write("saved", new Exception("disk full")), "Worker-7");
		thread.start();
		thread.join();

		String log = new String(Files.readAllBytes(new File(Common.logsFolder, "log.txt.0").toPath()), "UTF-8");
		// (?s) lets .* run across the stack-trace lines; the first line ends in CRLF and is
		// followed by the exception and frames from this class.
		assertTrue(log, log.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\[Worker-7\\] saved\r\n"
				+ "java.lang.Exception: disk full\\s+at tellenex.storage.DomainRepositoryTest.*"));
		assertFalse(log.contains("\n\n"));
	}

	/**
	 * Gives the List.toString form, e.g. "[a, b]".
	 */
	private static String names(List<BackupSetting> list) {
		return list.stream().map(bs -> bs.name).collect(Collectors.toList()).toString();
	}
}
