/*
 * Exercises the restore side against real files and sockets. The first test encrypts the second
 * chunk of a random source file with FileHashAndEncrypter and feeds it to
 * FileDownloader.readResponse as if it came from the host, over a half-written restore file. The
 * second registers a loopback socket pair with ConnectionManager and holds the first download pass
 * inside the listener while start is pressed again. The third writes a path log with PathStore and
 * reads it back through PathsDecrypter to check how the filesystem root is named.
 */
package tellenex.recover;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tellenex.communication.ConnectionManager;
import tellenex.communication.packets.FileDownloadChunckTransfer;
import tellenex.cryptography.FileHashAndEncrypter;
import tellenex.cryptography.PasswordEncrypter;
import tellenex.cryptography.StringEncrypter;
import tellenex.cryptography.Throttler;
import tellenex.domain.Backup;
import tellenex.domain.BackupSetting;
import tellenex.domain.Settings;
import tellenex.domain.User;
import tellenex.storage.NFolder;
import tellenex.storage.PathStore;

public class FileDownloaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aRestoreResumedAfterAStopMidChunkWritesTheOriginalFile() throws Exception {
		// Both static initialisers run before the first FileHashAndEncrypter is built.
		PasswordEncrypter.init();
		Throttler.init(new Settings());
		// One full first chunk plus 1000 bytes, so the file spans two chunks and the last one is
		// 1000 bytes long.
		byte[] original = new byte[FileHashAndEncrypter.CHUNCK_SIZE_FIRST + 1000];
		// A fixed seed gives the same content on every run.
		new Random(1).nextBytes(original);
		File source = folder.newFile("source.bin");
		Files.write(source.toPath(), original);
		FileHashAndEncrypter encrypter = new FileHashAndEncrypter("secret");
		encrypter.setFile(source, 1);
		// The chunk read here is the one encrypted below and delivered as index 1.
		encrypter.ReadNextChunck();

		BackupSetting backup = BackupSetting.BuildNew();
		backup.setCleanTextPassword("secret");
		FileDownloadListener listener = new FileDownloadListener();
		FileDownloader downloader = new FileDownloader(backup, listener);
		// Set directly so the restored file lands in the temporary folder.
		downloader.outputFolder = folder.newFolder("restore").getPath();
		// File id 7 gets two hash slots, one for each chunk.
		downloader.add(7, new int[2], "restored.bin");
		// Chunk 0 was written; the stop came while chunk 1 was being written.
		downloader.jobs.get(7).currentIndex = 1;
		File restored = new File(downloader.outputFolder, "restored.bin");
		// The half-written state: the original minus its last 400 bytes, which is all of chunk 0
		// and 600 of chunk 1's 1000 bytes.
		Files.write(restored.toPath(), Arrays.copyOf(original, original.length - 400));

		FileDownloadChunckTransfer chunk = new FileDownloadChunckTransfer();
		chunk.fileId = 7;
		chunk.index = 1;
		chunk.isLast = true;
		chunk.data = encrypter.compressAndEncryptCurrentChunck();
		// Equality below holds only if chunk 1 is written at its own offset over the 600 partial
		// bytes, not appended after them.
		downloader.readResponse(chunk);

		// sendError throws, so any error reported during the write fails the test before this
		// point.
		assertEquals(1, listener.completed);
		assertArrayEquals(original, Files.readAllBytes(restored.toPath()));
	}

	@Test
	public void aStartPressedWhileFilesAreStillRequestedStartsAnotherPass() throws Exception {
		// Released once for each pass, detected by its "Recovering" message.
		Semaphore passes = new Semaphore(0);
		// Keeps the first pass blocked in sendMessage until the second start call has been made.
		CountDownLatch startedAgain = new CountDownLatch(1);
		BackupSetting backup = BackupSetting.BuildNew();
		backup.backupHost = new User();
		// Port 0 picks a free port on the loopback address.
		try (ServerSocket server = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
				Socket socket = new Socket(server.getInetAddress(), server.getLocalPort())) {
			server.accept();
			ConnectionManager.instance.addConnection(backup.backupHost, socket);
			FileDownloader downloader = new FileDownloader(backup, new FileDownloadListener() {
				public void sendMessage(String text) {
					if (text.startsWith("Recovering")) {
						passes.release();
						try {
							startedAgain.await();
						} catch (InterruptedException e) {
						}
					}
				}

				public void sendError(String text) {
				}
			});
			// Each start runs its pass off this thread, so the test can wait on the semaphore.
			downloader.startDownloading();
			assertTrue(passes.tryAcquire(10, TimeUnit.SECONDS));
			downloader.startDownloading();
			startedAgain.countDown();
			// Succeeds only if the start pressed during the first pass leads to a second
			// "Recovering" message.
			assertTrue(passes.tryAcquire(10, TimeUnit.SECONDS));
			downloader.shutdown();
		}
	}

	@Test
	public void aBackedUpFilesystemRootIsListedForRestore() throws Exception {
		Backup backup = new Backup();
		// The guid names the log file read below, paths/backup-root.
		backup.guid = "root";
		PathStore store = PathStore.create(backup, folder.getRoot().getPath());
		StringEncrypter encrypter = new StringEncrypter("secret", true);
		NFolder root = store.addOrConfirmFolder(encrypter.encryptToBytes("/"));
		store.addOrConfirmFile(encrypter.encryptToBytes("a.txt"), root.id, 1, 1);
		// Closing writes out the buffered records before the file is read.
		store.close();

		PathsDecrypter paths = new PathsDecrypter();
		paths.readAndDecrypt(new File(folder.getRoot(), "paths/backup-root").getPath(), "secret", null);
		assertEquals("/", paths.folderNodes.get(0).getFullPath());
		// The file under the root gets one separator, "/a.txt" and not "//a.txt".
		assertEquals("/a.txt", paths.fileNodes.get(0).getFullPath());
	}

	/**
	 * Counts completions and turns any reported error into a test failure; the other callbacks are
	 * ignored.
	 */
	static class FileDownloadListener implements IDownloadListener {
		int completed;

		public void sendMessage(String text) {
		}

		public void sendError(String text) {
			throw new AssertionError(text);
		}

		public void downloadAborted() {
		}

		public void fileDownloadCompleted() {
			completed++;
		}

		public void fileNotCompleted() {
		}

		public void fileComparedStatus(String text) {
		}
	}
}
