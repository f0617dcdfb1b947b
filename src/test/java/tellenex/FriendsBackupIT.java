/*
 * Runs a backup end to end between two installations. setUp builds the host's folder and settings
 * and starts the built jar as a separate process. It then switches Common's static folders to the
 * owner's installation and waits until the owner is online. The tests run in name order and depend
 * on each other: t1 uploads, t2 restarts the host and restores, t3 checks one stored file, t4
 * drops the local setting and reattaches it, and t5 deletes the hosted backup. They share static
 * fields and the program's singletons.
 */
package tellenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import tellenex.backupengine.BackupManager;
import tellenex.communication.ClientConnector;
import tellenex.communication.Connection;
import tellenex.communication.ConnectionManager;
import tellenex.communication.packets.DeleteBackup;
import tellenex.communication.packets.PacketAck;
import tellenex.communication.packets.RequestBackup;
import tellenex.communication.streams.OutputStreamMonitor;
import tellenex.cryptography.PasswordEncrypter;
import tellenex.cryptography.Throttler;
import tellenex.domain.BackupSetting;
import tellenex.domain.FileTreeNode;
import tellenex.domain.User;
import tellenex.recover.FileDownloader;
import tellenex.recover.FileDownloaderSingleCheck;
import tellenex.recover.IDownloadListener;
import tellenex.recover.PathsDecrypter;
import tellenex.storage.DomainRepository;

/**
 * Two installations on this machine: the friend's, the backup host, runs the real jar in its own
 * folder; this JVM is the owner's, and drives the jobs the way the windows do.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FriendsBackupIT {

	/**
	 * Files and their byte sizes, matched by index. content(i) refills file i with the same bytes
	 * on every call, so the source and restored copies can be compared later. big.bin is 3500 KiB,
	 * which t1 uses as the lower bound on bytes sent.
	 */
	static final String[] FILES = { "a.txt", "big.bin", "sub/numbers.txt", "sub/deeper/small.bin" };
	static final int[] SIZES = { 12, 3500 * 1024, 900 * 1024, 50000 };

	static File dir, data, hostFolder;
	static Process host;
	static User friend;
	static BackupSetting backup;

	@BeforeClass
	public static void setUp() throws Exception {
		dir = Files.createTempDirectory("tellenex-it").toFile();
		new Common(new String[0]);
		PasswordEncrypter.init();
		// The host's port is saved into the host's own settings, while the owner's port is stored
		// with the owner user kept at the host.
		int hostPort = freePort();

		// From here until the owner's installation call below, Common's folder fields point at the
		// host's folder.
		installation(hostFolder = new File(dir, "host"));
		DomainRepository.init();
		DomainRepository.instance.settings.serverPort = hostPort;
		DomainRepository.instance.flushSettings();
		// The keys are swapped relative to the friend user created for the owner below: the host
		// stores keyOwner as the owner's key and keyHost as its own.
		DomainRepository.instance.addUser(user("owner", "keyOwner", "keyHost", freePort()));
		DomainRepository.instance.listStore.close();
		// The jar path comes from the tellenex.jar system property. The copy is later started with
		// the host folder as its working directory.
		Files.copy(new File(System.getProperty("tellenex.jar")).toPath(), new File(hostFolder, "TelleNex.jar").toPath());
		startHost();

		installation(new File(dir, "owner"));
		DomainRepository.init();
		DomainRepository.instance.settings.throttleHashing = 0;
		friend = user("host", "keyHost", "keyOwner", hostPort);
		DomainRepository.instance.addUser(friend);
		data = new File(dir, "data");
		for (int i = 0; i < FILES.length; i++) {
			File file = new File(data, FILES[i]);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), content(i));
		}
		new File(data, "empty").mkdirs();
		backup = BackupSetting.BuildNew();
		backup.name = "Docs";
		backup.paths = data.getPath();
		backup.setCleanTextPassword("secret");
		backup.backupHost = friend;
		backup.userId = friend.id;
		DomainRepository.instance.addBackupSettings(backup);
		Common.programGuid = DomainRepository.instance.settings.guid;
		Throttler.init(DomainRepository.instance.settings);
		BackupManager.init();
		new ClientConnector().start();
		// setUp blocks, for up to the 90 seconds waitFor allows, until the owner is both connected
		// to and authenticated by the host. Every test therefore starts online.
		waitFor(() -> friend.isOnline && friend.isAuthenticatedRemote);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		host.destroy();
		host.waitFor();
		Common.delete(dir);
	}

	@Test
	public void t1_backupUploadsNewFilesAndSkipsUnchangedOnes() throws Exception {
		// speedTracker is static and counts every monitored stream, so only the increase over the
		// first run is measured.
		long sentBefore = OutputStreamMonitor.speedTracker.read.get();
		assertEquals("Done. 4 files uploaded", runBackup());
		// The bytes sent must exceed big.bin's size, which shows that contents really crossed the
		// connection. The second run finds nothing changed and uploads 0 files.
		assertTrue(OutputStreamMonitor.speedTracker.read.get() - sentBefore > 3500 * 1024);
		assertEquals("Done. 0 files uploaded", runBackup());
	}

	@Test
	public void t2_restoresAfterHostRestartWriteIdenticalFilesUnderTheOutputFolder() throws Exception {
		// Killing the host and waiting for friend.isOnline to drop forces the restore through a
		// fresh connection to a restarted host.
		host.destroy();
		host.waitFor();
		waitFor(() -> !friend.isOnline);
		startHost();
		// A client that connects and then says nothing must not keep the host from logging us on.
		Socket silent = null;
		// Retries every 50 ms until the restarted host accepts connections. The silent socket
		// stays open until the owner is online again.
		while (silent == null)
			try {
				silent = new Socket(friend.ip, friend.port);
			} catch (IOException notListeningYet) {
				Thread.sleep(50);
			}
		waitFor(() -> friend.isOnline);
		silent.close();

		RequestBackup response = requestBackup();
		PathsDecrypter paths = new PathsDecrypter();
		// The host's response is decrypted with the backup password into the folder and file nodes
		// that feed both restores below.
		paths.readAndDecrypt(paths.storeBytes(response.response), "secret", null);
		File out = new File(dir, "restore");
		out.mkdir();
		// The second restore goes into the folder that already holds the first one.
		for (int restore = 0; restore < 2; restore++) {
			Listener listener = new Listener();
			FileDownloader downloader = new FileDownloader(backup, listener);
			downloader.serverBackupId = response.backupIdOnServer;
			for (FileTreeNode folder : paths.folderNodes)
				downloader.foldersToMake.add(folder.getFullPath());
			for (FileTreeNode file : paths.fileNodes)
				downloader.add(file.id, file.hashes, file.getFullPath());
			downloader.outputFolder = out.getPath();
			downloader.startDownloading();
			// The wait ends when all 4 files complete or on the first error. shutdown runs before
			// the assert, so a failed restore still stops the downloader.
			waitFor(() -> listener.completed.size() == 4 || !listener.errors.isEmpty());
			downloader.shutdown();
			assertEquals(4, listener.completed.size());
		}
		// The restore rebuilds the whole data path under out, so the copies are expected at out
		// followed by data's path. Each source file and each copy is compared with regenerated
		// content.
		File restored = new File(out, data.getPath());
		for (int i = 0; i < FILES.length; i++) {
			assertArrayEquals(FILES[i], content(i), Files.readAllBytes(new File(data, FILES[i]).toPath()));
			assertArrayEquals(FILES[i], content(i), Files.readAllBytes(new File(restored, FILES[i]).toPath()));
		}
		// The empty folder has no file node, so it can only come from foldersToMake.
		assertTrue(new File(restored, "empty").isDirectory());
	}

	@Test
	public void t3_checkComparesARandomStoredFileWithTheLocalOne() throws Exception {
		Listener listener = new Listener();
		new FileDownloaderSingleCheck(backup, listener).start();
		// The stored file is chosen at random. All four files are unchanged, so any pick should
		// report OK with a path under the data folder. The errors list is the assertion message,
		// so a failure shows why.
		waitFor(() -> !listener.compared.isEmpty() || !listener.errors.isEmpty());
		assertEquals(listener.errors.toString(), 1, listener.compared.size());
		assertTrue(listener.compared.get(0).startsWith("OK: " + data.getPath()));
	}

	@Test
	public void t4_attachFindsTheHostedBackupByItsPassword() throws Exception {
		// With the local setting removed, the hosted backup is unknown locally and must turn up in
		// backupsNotFoundLocal.
		DomainRepository.instance.removeBackupSettings(backup);

		BackupRestoreManager wrong = new BackupRestoreManager();
		wrong.start(friend, "not the password");
		// A wrong password is counted, not thrown, and exactly one hosted backup fails to open
		// with it.
		assertEquals(1, wrong.totalBackupsWithWrongPassword);

		BackupRestoreManager manager = new BackupRestoreManager();
		manager.start(friend, "secret");
		assertEquals(1, manager.backupsNotFoundLocal.size());
		BackupSetting attached = manager.backupsNotFoundLocal.get(0);
		assertEquals("Docs", attached.name);
		assertEquals(backup.guid, attached.guid);
		assertTrue(attached.onlyRestore);
	}

	@Test
	public void t5_deleteRemovesTheHostedBackup() throws Exception {
		File chunks = new File(hostFolder, "tellenex-appdata/file-chunks/" + backup.guid);
		File pathStore = new File(hostFolder, "tellenex-appdata/paths/backup-" + backup.guid);
		// Checking that the chunk folder and path store exist before the delete proves the paths
		// polled afterwards are the right ones.
		assertTrue(chunks.isDirectory() && pathStore.isFile());

		Connection connection = ConnectionManager.instance.getOnlineConnectionOrThrow(friend);
		DeleteBackup delete = new DeleteBackup();
		delete.backupGuid = backup.guid;
		// The test polls for removal after the ack instead of checking at once.
		assertTrue(connection.sendOnceAwaitResponseOrThrow(delete, 20) instanceof PacketAck);
		waitFor(() -> !chunks.exists() && !pathStore.exists());
	}

	private static String runBackup() throws Exception {
		// Clearing the status keeps the wait below from accepting a Done or Error left by the
		// previous run.
		backup.setStatus(null);
		assertTrue(BackupManager.instance.startBackup(backup, false));
		// Waits until the run has ended with a status starting with Done or Error, then returns
		// that status for the test to compare.
		waitFor(() -> !backup.isRunning && backup.getStatus().matches("(Done|Error).*"));
		return backup.getStatus();
	}

	private static RequestBackup requestBackup() throws Exception {
		RequestBackup request = new RequestBackup();
		request.backupGuid = backup.guid;
		Connection connection = ConnectionManager.instance.getOnlineConnectionOrThrow(friend);
		return (RequestBackup) connection.sendOnceAwaitResponseOrThrow(request, 20);
	}

	/**
	 * Points Common's static folders at one installation and creates its logs folder. Everything
	 * run afterwards in this JVM uses that installation.
	 */
	private static void installation(File folder) {
		Common.appFolder = folder.getPath();
		Common.appDataFolder = new File(folder, Common.appFolderName).getPath();
		Common.logsFolder = new File(Common.appDataFolder, "logs").getPath();
		new File(Common.logsFolder).mkdirs();
	}

	private static User user(String name, String accessKey, String friendsAccessKey, int port) throws Exception {
		User user = new User();
		user.name = name;
		user.setAccessKey(accessKey);
		user.setAccessKeyRemote(friendsAccessKey);
		// 1 GiB, well above the 4,555,612 bytes of test data: 12 + 3,584,000 + 921,600 + 50,000.
		user.bytesAllowed = 1024 * 1024 * 1024;
		user.ip = "127.0.0.1";
		user.port = port;
		return user;
	}

	private static void startHost() throws Exception {
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		// The host's output and errors are appended to out.log in its folder, so the log from
		// before t2's restart is kept.
		host = new ProcessBuilder(java, "-jar", "TelleNex.jar").directory(hostFolder).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(hostFolder, "out.log"))).start();
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system pick a free port, and the socket is closed before the number is
		// used.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static byte[] content(int index) {
		byte[] bytes = new byte[SIZES[index]];
		// Seeded with the index, so content(0) always yields the same 12 bytes, and likewise for
		// every other index.
		new Random(index).nextBytes(bytes);
		return bytes;
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 100 ms for up to 90 seconds and throws an AssertionError on timeout. An
		// exception from the condition ends the wait at once.
		long end = System.currentTimeMillis() + 90000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Timed out");
			Thread.sleep(100);
		}
	}

	/**
	 * Collects the downloader's callbacks in copy-on-write lists, so the test thread can read them
	 * while callbacks add to them. Aborts and unfinished files are recorded as errors.
	 */
	static class Listener implements IDownloadListener {
		List<String> errors = new CopyOnWriteArrayList<>();
		List<String> compared = new CopyOnWriteArrayList<>();
		List<String> completed = new CopyOnWriteArrayList<>();

		public void sendMessage(String text) {
		}

		public void sendError(String text) {
			errors.add(text);
		}

		public void downloadAborted() {
			errors.add("aborted");
		}

		public void fileDownloadCompleted() {
			completed.add("file");
		}

		public void fileNotCompleted() {
			errors.add("not completed");
		}

		public void fileComparedStatus(String text) {
			compared.add(text);
		}
	}
}
