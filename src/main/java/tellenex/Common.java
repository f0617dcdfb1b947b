/*
 * Holds process-wide settings and static helpers for paths, command-line flags, files, validation,
 * dialogs and number formatting. The constructor must run once at start-up: it keeps the arguments
 * for the flag lookups, finds the application folder, derives the data and logs folders from it
 * and records whether the OS is Windows. Most helpers are stateless; relativeToAppFolder and the
 * flag methods depend on the state the constructor sets.
 */
package tellenex;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class Common {

	/**
	 * Read by getFlagValue and isFlagSet; null until the constructor runs.
	 */
	private static String[] args;
	
	public static String appFolderName = "tellenex-appdata";
	public static String appFolder;
	public static String appDataFolder;	
	public static String logsFolder;	
	public static String version = "1.0";
	public static String protocolVersion = "1.3";
	public static String storageVersion = "1.0";
	public static String releaseDate = "2019-03-09";	
	public static int defaultPort = 41543;

	public static boolean isWindows;	

	public static String programName = "Mutal Backup " + version;
	
	public static String programGuid;

	public static String nl = "\r\n";
	
	public static Locale local = Locale.GERMAN;

	public Common(String[] args) throws Exception {
		Common.args = args;
		setApplicationPath();
		setLookAndFeel();				
		// Must follow setApplicationPath, because appFolder is the base of the data folder.
		appDataFolder = StringFunc.pathCombine(appFolder, appFolderName);		
		logsFolder = StringFunc.pathCombine(Common.appDataFolder, "logs");			
		new File(logsFolder).mkdirs();
		
		String os = System.getProperty("os.name");
		if (os != null) {
			// Case-insensitive match on the os.name property; isWindows stays false when the
			// property is missing.
			if (os.toLowerCase().indexOf("windows") > -1) {	isWindows = true; }
		}
	}	

	public static void setLookAndFeel() throws Exception {
		for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
			if ("Nimbus".equals(info.getName())) {
				UIManager.setLookAndFeel(info.getClassName());
				break;
			}
		}
	}

	public static Date getNow() {
		return new Date();
	}
	
	// Places the path below folder; a drive root becomes a sub folder,
	// e.g. C:\data\1 with folder "other" gives other\C\data\1
	public static String makeRelativePath(String orgPath, String folder) {
		
		Path path = Paths.get(orgPath);
		Path pathFolder = Paths.get(folder);
		
		Path root = path.getRoot();
		
		if (root != null) { // Absolute path		
			Path pathWithoutRoot = root.relativize(path);		
			// Removes ":", "\" and "/" so that a drive root such as C:\ becomes the folder name C
			// and the root / becomes no folder at all; either way the result stays relative.
			String deviceLetterAsFolder = root.toString().replace(":", "").replace("\\", "").replace("/", "");		
			return pathFolder.resolve(Paths.get(deviceLetterAsFolder).resolve(pathWithoutRoot)).toString();
		}
		
		// A relative path is placed directly below folder, e.g. data\1 with "other" gives
		// other\data\1.
		return pathFolder.resolve(path).toString();
	}

	public static String relativeToAppFolder(String path) {	
		// Only paths starting with ".\" or "./" are treated as relative, e.g. "./logs" becomes
		// appFolder joined with "logs"; anything else is returned unchanged.
		if ((path.startsWith(".\\") || (path.startsWith("./")))) {
			path = path.substring(2);
			return StringFunc.pathCombine(appFolder, path);
		} else {
			return path;
		}
	}
	
	private void setApplicationPath() {
		try
		{
		    // The code source location is the jar or class folder, so its parent is taken as the
		    // application folder; any failure falls back to the working directory.
		    CodeSource codeSource = Common.class.getProtectionDomain().getCodeSource(); 
		    URI sourceURI = new URI(codeSource.getLocation().toString());
		    File folder = new File(sourceURI);		    
		    appFolder = folder.getParentFile().getAbsolutePath();		    
		}		
		catch(Exception ex) { appFolder = System.getProperty("user.dir"); }
	}

	public static boolean secondsElapsed(int seconds, long oldTime) {
		// True only once strictly more than the given seconds have passed since oldTime, a
		// millisecond timestamp.
		if ((System.currentTimeMillis() - oldTime) > seconds * 1000) {
			return true;
		} else {
			return false;
		}
	}

	public static void trySleep(long millisconds) {
		try { Thread.sleep(millisconds); } catch (InterruptedException ex) {}
	}
	
	public static void tryJoin(Thread thread) {
		try { thread.join(); Log.write("Joined " + thread.getName()); } catch (InterruptedException ex) {}
	}
	
	public static void tryDelete(File file, int retries) throws Exception {		
		// Tries retries + 1 times in all, e.g. retries 2 means three delete attempts with 500 ms
		// pauses, then an exception; a missing file counts as success.
		while (file.exists() && !file.delete()) {
			if (--retries < 0) throw new Exception("Could not delete file " + file);
			Common.trySleep(500);			
		}
	}
	
	public static void tryRename(File from, File to, int retries) throws Exception {		
		// The target is removed first, since renameTo may fail when it already exists.
		Common.tryDelete(to, retries);		
		while (from.exists() && !from.renameTo(to)) {									
			Log.write("Renaming will retry");
			if (--retries < 0) throw new Exception("Could not rename file " + from);
			Common.trySleep(1000);			
		}
	}

	public String getFlagValue(String flag) {
		return getFlagValue(flag, null);
	}
	
	public String getFlagValue(String flag, String defaultValue) {
		for (int i = 0; i < args.length; i++) {
			String arg =  args[i];
			
			// A flag given as the last argument has no value, so the default is returned.
			if (arg.equals(flag) && i < args.length - 1)
				return args[i + 1];
		}		
		return defaultValue;
	}
	
	public static boolean isFlagSet(String flag) {
		// Guards against use before the constructor has stored the arguments.
		if (args == null) return false;
		
		for (String arg : args) {
			if (arg.equals(flag))
				return true;
		}
		return false;
	}

	public static String getComputerName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception ex) {
			return "NoName";
		}
	}

	public static String newGuid() {
		return UUID.randomUUID().toString();
	}

	public static void infoBox(String infoMessage, String title) {
		JOptionPane.showMessageDialog(null, infoMessage, title, JOptionPane.INFORMATION_MESSAGE);
	}

	public static boolean confirm(String text) {
		int r = JOptionPane.showConfirmDialog(null, text, "Confrim", JOptionPane.YES_NO_OPTION);
		// 0 is JOptionPane.YES_OPTION; No or closing the dialog gives false.
		if (r == 0)
			return true;
		return false;
	}

	public static boolean isNullOrEmpty(String value) {
		if (value == null || value.trim().length() == 0)
			return true;
		else
			return false;
	}

	public static boolean validateString(String value, int minSize, int maxSize) {
		// Length limits apply to the trimmed text; a null value throws.
		value = value.trim();
		if (value.length() < minSize)
			return false;
		if (value.length() > maxSize)
			return false;
		return true;
	}

	public static boolean validatePort(String v) {
		return Common.validateInt(v, 1025, 65535, false);
	}

	public static boolean validateInt(String value, int from, int to, boolean allowEmpty) {
		try {
			// Empty input passes only when allowEmpty is set; otherwise it fails parsing and
			// returns false.
			if (allowEmpty && (value == null || value.trim().length() == 0))
				return true;
			int v = Integer.parseInt(value);
			if (v < from || v > to)
				return false;
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public static String dateToText(Date date) {		
		if (date == null) return "Never";		
		
		// Whole minutes since date, rounded down, e.g. 3000 minutes gives 50 hours, which is not
		// below 48, so "2 days ago".
		long minutes = (Common.getNow().getTime() - date.getTime()) / 1000 / 60;

		if (minutes < 1)
			return "< 1 minutes ago";
		if (minutes < 60)
			return minutes + " minutes ago";

		long hours = minutes / 60;
		if (hours < 48)
			return hours + " hours ago";

		long days = hours / 24;
		return days + " days ago";
	}

	public static long bytesFromStringMinusOneIfUnParsable(String value) {
		try {
			value = value.trim().toUpperCase();

			// Text without a unit is read as megabytes, e.g. "2" gives 2097152 and "2KB" gives
			// 2048.
			int factor = 1024 * 1024;

			if (value.endsWith("KB"))
				factor = 1024;
			if (value.endsWith("MB"))
				factor = 1024 * 1024;
			if (value.endsWith("GB"))
				factor = 1024 * 1024 * 1024;

			value = value.replace("KB", "");
			value = value.replace("MB", "");
			value = value.replace("GB", "");

			// Parsing uses the default locale's number format, and a BigDecimal keeps fractions
			// such as 1.5 before scaling.
			DecimalFormat df = (DecimalFormat) (NumberFormat.getInstance());
			df.setParseBigDecimal(true);			
			BigDecimal bd = (BigDecimal) df.parseObject(value);			
			long r = bd.multiply(new BigDecimal(factor)).longValue();
			// Negative amounts are reported as unparsable.
			if (r >= 0)
				return r;
			return -1;
		} catch (Exception ex) {
			return -1;
		}
	}
	
	public static String longToStr(long d) { return doubleToStr(d, 0); }
	
	public static String doubleToStr(double d, int fractionDigits) {		
		// Formats with the German locale, so the decimal separator is a comma.
		NumberFormat formatter = NumberFormat.getInstance(local);
		formatter.setMaximumFractionDigits(fractionDigits);
		return formatter.format(d);		
	}

	public static String bytesToString(long bytes) {
		// Picks the largest unit below 1024, e.g. 5000000 bytes is 4882.8 KB, so it is shown as
		// "4,8 MB".
		double kb = bytes / 1024.0;
		
		if (bytes == 0) { return "0 KB"; }
		if (Math.abs(kb) < 1024) { return doubleToStr(kb, 0) + " KB"; }				
		
		double mb = bytes / 1024.0 / 1024.0;

		if (Math.abs(mb) < 1024) { return doubleToStr(mb, 1) + " MB"; }				
		
		double gb = bytes / 1024.0 / 1024.0 / 1024.0;		
		return doubleToStr(gb, 2) + " GB";
	}
	
	public static byte[] longsToByteArray(long value, long value2) {
		// Packs both values big-endian into 16 bytes, value first.
		return new byte[]{
				(byte) (value >> 56),
				(byte) (value >> 48),
				(byte) (value >> 40),
				(byte) (value >> 32),
				(byte) (value >> 24),
				(byte) (value >> 16),
				(byte) (value >> 8),
				(byte) value,				
				
				(byte) (value2 >> 56),
				(byte) (value2 >> 48),
				(byte) (value2 >> 40),
				(byte) (value2 >> 32),
				(byte) (value2 >> 24),
				(byte) (value2 >> 16),
				(byte) (value2 >> 8),
				(byte) value2
		};
	}
	
	public static long getUsedMemory() {
		// Requests a collection first so the figure is closer to memory still in use.
		System.gc();
        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();  
	}	
	
	public static void appendLine(File file, String line) throws IOException {
		
		// Opens the file in append mode with UTF-8 and closes it after each line.
		OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
		osw.write(line + Common.nl);		
		osw.close();
		
	}
	
	
	public static void deletePath(String path) throws IOException {
		File entry = new File(path);
		delete(entry);
	}
	
	public static void delete(File f) throws IOException {
		if (f.isDirectory()) {
			// Children are removed first because a directory can only be deleted once it is empty.
			for (File c : f.listFiles())
				delete(c);
		}
		if (f.exists() && !f.delete())
			throw new IOException("Failed to delete file: " + f);
	}
	
	public static int versionToInt(String v) {
		String[] tokens = v.split("\\.");
		if (tokens.length != 2) throw new RuntimeException("Version must contain 1 dot");
		// The minor part is padded to three digits so versions compare as integers, e.g. "1.3"
		// gives 1003 and "1.10" gives 1010.
		if (tokens[1].length() == 1) tokens[1] = "00" + tokens[1];
		else if (tokens[1].length() == 2) tokens[1] = "0" + tokens[1];
		else if (tokens[1].length() > 3) throw new RuntimeException("Second sub version cannot be higher than 999");
		return Integer.parseInt(tokens[0] + tokens[1]);
	}
	
	public static void toClipboard(String str) {
		StringSelection stringSelection = new StringSelection(str);
		Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
		clpbrd.setContents(stringSelection, null);
	}
	
}
