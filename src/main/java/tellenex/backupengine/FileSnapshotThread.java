/*
 * Builds a BackupSnapshot of the local files on its own thread, walking each configured path with
 * NIO and following links. Folders that pass the folder filter are added and pushed on a stack.
 * Files that pass the hidden and name filters are added to the folder on top, and leaving a folder
 * pops it. An error is kept as text and rethrown by waitToFinishAndThrowExceptionOnError after the
 * join.
 */
package tellenex.backupengine;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.EnumSet;
import java.util.Stack;

import tellenex.Log;
import tellenex.domain.BackupSetting;
import tellenex.domain.BackupSnapshot;
import tellenex.domain.FolderInfo;
import tellenex.domain.Settings;

public class FileSnapshotThread extends Thread implements FileVisitor<Path> {

	/**
	 * Mirrors the walk depth, so the top of the stack is always the folder whose files are being
	 * visited.
	 */
	Stack<FolderInfo> foldersStack = new Stack<FolderInfo>();
	volatile boolean running = true;
	private BackupSnapshot snapshot = new BackupSnapshot();
	private BackupSetting backup;
	private String error;
	private boolean excludeHiddenFiles;
	private FilterEngine fileFilter;
	private FilterEngine folderFilter;
	private Settings settings;

	public FileSnapshotThread(BackupSetting backup, Settings settings) {
		this.setName("BackupSnapshotThread");
		this.backup = backup;
		this.settings = settings;

	}

	public void requestStop() {
		running = false;
		this.interrupt();
	}

	public void run() {
		this.fileFilter = new FilterEngine(backup.filterFile);
		this.folderFilter = new FilterEngine(backup.filterFolder);
		this.excludeHiddenFiles = backup.excludeHiddenFiles;
		backup.isIndexing = true;
		try {
			Log.write("Creating backup snapshot");
			GetTotalState();
			Log.write("Backup snapshot done " + snapshot);
			backup.filesIndexing = 0;
			backup.sizeInBytesIndexing = 0;
			// Totals are copied to the setting only when no stop was requested.
			if (running) {
				backup.files = snapshot.totalFiles;
				backup.totalSizeInBytes = snapshot.totalSizeInBytes;
			}
		} catch (Exception ex) {
			Log.write("Backup snapshot error ", ex);
			// Only the message is kept, or the exception's name when it has none;
			// waitToFinishAndThrowExceptionOnError rethrows it on the caller's thread after the join.
			error = ex.getMessage() == null ? ex.toString() : ex.getMessage();
		} finally {
			Log.write("FileSnapshotThread ended");
			backup.isIndexing = false;
		}
	}

	public BackupSnapshot waitToFinishAndThrowExceptionOnError()
			throws Exception {
		this.join();
		if (error != null)
			throw new Exception(error);
		return this.snapshot;
	}

	private void GetTotalState() throws Exception {
		for (String path : backup.getPaths()) {
			Log.write("Indexing folder: " + path);
			File folder = new File(path);
			// Paths that are not existing directories are skipped without a log entry;
			// Integer.MAX_VALUE places no limit on depth.
			if (folder.isDirectory()) {
				Files.walkFileTree(Paths.get(path),
						EnumSet.of(FileVisitOption.FOLLOW_LINKS),
						Integer.MAX_VALUE, this);
			}
		}
	}

	@Override
	public FileVisitResult preVisitDirectory(Path dir,
			BasicFileAttributes attrs) throws IOException {
		String path = dir.toString();
		// A rejected folder is skipped along with its subtree. Since it is never pushed,
		// postVisitDirectory is not called for it either.
		if (!folderFilter.validate(path))
			return FileVisitResult.SKIP_SUBTREE;
		FolderInfo folder = this.snapshot.addFolder(path);
		foldersStack.push(folder);
		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
			throws IOException {
		FolderInfo folder = foldersStack.peek();
		// The file filter sees only the file name, while the folder filter sees the full path.
		if (excludeHiddenFiles && Files.isHidden(file))
			return FileVisitResult.CONTINUE;
		String fileName = file.getFileName().toString();
		if (fileFilter.validate(fileName)) {
			this.snapshot.addFile(folder, file.getFileName().toString(),
					attrs.size(), attrs.lastModifiedTime().toMillis());
		}
		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult visitFileFailed(Path file, IOException exc)
			throws IOException {
		// Unreadable files, directories that cannot be opened and link cycles found through
		// FOLLOW_LINKS come here. They are logged and skipped, and nothing is pushed for them, so
		// the stack stays balanced.
		Log.write("visitFileFailed " + file);
		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult postVisitDirectory(Path dir, IOException exc)
			throws IOException {
		// Pops the folder pushed in preVisitDirectory.
		foldersStack.pop();
		return FileVisitResult.CONTINUE;
	}
}
