/*
 * Updates the program in two processes. A normal run waits 10 s, deletes any leftover tmp.jar and
 * polls the version text once a minute. When the remote version is higher, it downloads
 * newversion.jar, copies it to tmp.jar, starts tmp.jar with -upgrade and exits. In that process
 * the constructor renames newversion.jar to FriendsBackup.jar, launches it and exits, so the
 * thread never starts there.
 */
package tellenex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.channels.FileChannel;

public class VersionCheckerThread extends Thread {
	/**
	 * Read once, when the object is constructed.
	 */
	boolean isInUpgradeMode = Common.isFlagSet("-upgrade");
	String checkUrl = "https://updates.example/backup/currentversion.txt";
	String programUrl = "https://updates.example/backup/Backup.jar";
	File tmpFile = new File("tmp.jar");
	
	public VersionCheckerThread() {
		setName("VersionCheckerThread");
		// This branch always ends in System.exit, so the constructor does not return.
		if (isInUpgradeMode) upgradeApplicationJar();
	}

	public void run () {
		Log.write("started");
		Common.trySleep(10000);
		// tmp.jar is the launcher copy left by an earlier upgrade; any failure to delete it is
		// ignored.
		try { Common.tryDelete(tmpFile, 50); } catch (Exception e) {}
		check();
	}
	
	public void upgradeApplicationJar () {
		try {
			File f1 = new File("newversion.jar");
			File f2 = new File("FriendsBackup.jar");
			Log.write("Renaming newversion.jar to FriendsBackup.jar");
			Common.tryRename(f1, f2, 3);
			Log.write("Starting app again");
			// The new process is launched before this one exits; the error path below also exits
			// with status 0.
			Runtime.getRuntime().exec("java -jar FriendsBackup.jar");
			System.exit(0);
		} catch (Exception ex) {
			Log.write("upgradeApplicationJar", ex);
			System.exit(0);
		}
	}
	
	public void check () {
		while (true) {
			try {
				// Trim strips surrounding whitespace such as a trailing newline before the version
				// is parsed.
				String s = getAsSting(checkUrl).trim();
				if (firstIsLower(Common.version, s)) {
					Log.write("Newest version is " + s);
					Log.write("This version is " + Common.version);
					Log.write("Preparing for new version");
					File newVersionFile = new File("newversion.jar");
					Common.tryDelete(newVersionFile, 10);
					Log.write("Downloading new version from " + programUrl);
					getAsFile(programUrl, newVersionFile);
					// The upgrade step runs from this copy rather than from FriendsBackup.jar,
					// which it then replaces.
					copyFile(newVersionFile, tmpFile);
					Log.write("Starting app again in upgrade mode");
					Runtime.getRuntime().exec("java -jar tmp.jar -upgrade");
					System.exit(0);
				}
			} catch (Exception ex) {
				Log.write(ex);
			} finally {
				// Runs after every attempt, so polling stays one minute apart on success or
				// failure.
				Common.trySleep(60 * 1000);
			}
		}
	}
	
	private String getAsSting(String url) throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		download(url, os);
		return new String(os.toByteArray(), "UTF-8");
	}
	
	private void getAsFile(String url, File file) throws Exception {
		OutputStream os = new FileOutputStream(file);
		os = new BufferedOutputStream(os);
		download(url, os);
		os.close();
	}
	
	private void download(String url, OutputStream os) throws Exception {
		BufferedInputStream in = new BufferedInputStream(new URL(url).openStream());
		byte data[] = new byte[1024];
		int x = 0;
		while ((x = in.read(data, 0, 1024)) >= 0) os.write(data, 0, x);
		// The passed stream is closed here, so getAsFile's later close is a second close.
		os.close();
		in.close();
	}
	
	public static void copyFile(File sourceFile, File destFile) throws IOException {
	    if(!destFile.exists()) {
	        destFile.createNewFile();
	    }

	    FileChannel source = null;
	    FileChannel destination = null;

	    try {
	        source = new FileInputStream(sourceFile).getChannel();
	        destination = new FileOutputStream(destFile).getChannel();
	        // Copies the whole source in one transferFrom call from position 0; FileOutputStream
	        // has already truncated the destination.
	        destination.transferFrom(source, 0, source.size());
	    }
	    finally {
	        if(source != null) {
	            source.close();
	        }
	        if(destination != null) {
	            destination.close();
	        }
	    }
	}
	
	/**
	 * Compares dot-separated numbers left to right and returns at the first difference: "1.11" vs
	 * "1.20" ties on 1, then 11 < 20 gives true. Non-numeric parts throw NumberFormatException,
	 * which check logs before retrying.
	 */
	public boolean firstIsLower (String v1, String v2) {
		String[] v1a = v1.split("\\.");
		String[] v2a = v2.split("\\.");
		for (int i = 0; i < v1a.length; i++) {
			if (Integer.parseInt(v1a[i]) < Integer.parseInt(v2a[i])) return true;
			if (Integer.parseInt(v1a[i]) > Integer.parseInt(v2a[i])) return false; // NEWER AS SERVER VERSION WHICH SHOULDNT HAPPEN
		}
		return false; //SAME VERSION
	}
	
	/**
	 * Manual check of firstIsLower; the thread is constructed but not started.
	 */
	public static void main (String[] args) {
		VersionCheckerThread v = new VersionCheckerThread();
		Log.write(":" + v.firstIsLower("1.0", "1.1"));	// true
		Log.write(":" + v.firstIsLower("1.1", "1.0"));	// false
		Log.write(":" + v.firstIsLower("1.11", "1.20"));	// true
		Log.write(":" + v.firstIsLower("3.11", "1.20"));	// false
		Log.write(":" + v.firstIsLower("3.11", "4.9"));	// true
	}

}
