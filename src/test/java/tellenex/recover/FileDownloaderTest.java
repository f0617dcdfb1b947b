package tellenex.recover;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tellenex.communication.packets.FileDownloadChunckTransfer;
import tellenex.cryptography.FileHashAndEncrypter;
import tellenex.cryptography.PasswordEncrypter;
import tellenex.cryptography.Throttler;
import tellenex.domain.BackupSetting;
import tellenex.domain.Settings;

public class FileDownloaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aRestoreResumedAfterAStopMidChunkWritesTheOriginalFile() throws Exception {
		PasswordEncrypter.init();
		Throttler.init(new Settings());
		byte[] original = new byte[FileHashAndEncrypter.CHUNCK_SIZE_FIRST + 1000];
		new Random(1).nextBytes(original);
		File source = folder.newFile("source.bin");
		Files.write(source.toPath(), original);
		FileHashAndEncrypter encrypter = new FileHashAndEncrypter("secret");
		encrypter.setFile(source, 1);
		encrypter.ReadNextChunck();

		BackupSetting backup = BackupSetting.BuildNew();
		backup.setCleanTextPassword("secret");
		FileDownloadListener listener = new FileDownloadListener();
		FileDownloader downloader = new FileDownloader(backup, listener);
		downloader.outputFolder = folder.newFolder("restore").getPath();
		downloader.add(7, new int[2], "restored.bin");
		// Chunk 0 was written; the stop came while chunk 1 was being written.
		downloader.jobs.get(7).currentIndex = 1;
		File restored = new File(downloader.outputFolder, "restored.bin");
		Files.write(restored.toPath(), Arrays.copyOf(original, original.length - 400));

		FileDownloadChunckTransfer chunk = new FileDownloadChunckTransfer();
		chunk.fileId = 7;
		chunk.index = 1;
		chunk.isLast = true;
		chunk.data = encrypter.compressAndEncryptCurrentChunck();
		downloader.readResponse(chunk);

		assertEquals(1, listener.completed);
		assertArrayEquals(original, Files.readAllBytes(restored.toPath()));
	}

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
