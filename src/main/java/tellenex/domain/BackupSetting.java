/*
 * Holds one backup job's configuration, persisted through JAXB for the @XmlElement fields only,
 * together with unannotated runtime state that a running job and its display update. backupStarted
 * resets the run counters and status, addToBytesBackedUp and addToBytesSend accumulate progress,
 * getStatus builds the text shown for the job, and backupEnded and finished close out a run.
 * modulusCheckNo advances once per finished run and wraps back to zero at the start of a run once
 * it reaches strategi.modulus.
 */
package tellenex.domain;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import tellenex.Common;
import tellenex.Log;
import tellenex.cryptography.PasswordEncrypter;
import tellenex.gui.other.Images;

@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
public class BackupSetting implements IToolTipText
{
	@XmlElement
	public int id;
	
	@XmlElement
	public boolean excludeHiddenFiles;
	
	@XmlElement
	public String guid;
	
	@XmlElement
	public BackupSchedule schedule;
	
	@XmlElement
	public String name;
	
	@XmlElement
	public String passwordEncrypted;
	
	@XmlElement
	public String paths;
	
	@XmlElement
	public String filterFile;
	
	@XmlElement
	public String filterFolder;
	
	@XmlElement
	public boolean onlyRestore;
	
	@XmlElement
	public int modulusCheckNo;
	
	@XmlElement
	public BackupStrategi strategi;
	
	@Override
	public String toString() {
		
		return "BackupSetting ["
			+(name != null ? "name=" + name + ", " : "")
		    + "files="+files+", "
		    + (lastStart != null ? "lastStart=" + lastStart + ", " : "")
		    + (lastFullBackup != null ? "lastFullBackup=" + lastFullBackup + ", " : "")
		    + "totalSizeInBytes=" + totalSizeInBytes + "]";
	}

	/**
	 * New settings get a fresh guid and creation time, the hash5pct strategy and a daily schedule;
	 * strategi must be set before backupStarted runs, because that method reads it.
	 */
	public static BackupSetting BuildNew()
	{
		BackupSetting bs = new BackupSetting();
		bs.guid = Common.newGuid();
		bs.created = Common.getNow();
		bs.strategi = BackupStrategi.hash5pct;
		bs.schedule = BackupSchedule.Daily;
		
		return bs;
	}
	
	public String buttonText = "Start";
	public volatile long filesIndexing;
	public volatile long sizeInBytesIndexing;
	
	public String currentFile;

	private String status;
	public String statusIndexing;
	
	@XmlElement
	public Date created;
	
	@XmlElement
	public Date lastStart;
	
	@XmlElement
	public Date lastScheduledStart;
	
	@XmlElement
	public Date lastFullBackup;
	
	/**
	 * Stays -1 until a count is stored; getFiles and getSize fall back to these fields when no
	 * indexing count is positive.
	 */
	@XmlElement
	public long files = -1;
	
	@XmlElement
	public long totalSizeInBytes = -1;
	@XmlElement
	public boolean isCreatedRemote;
	
	public double currentProgress;
	public long totalBytesInBackup;
	public boolean isRunning;
	public boolean isIndexing;
	public boolean isConnecting;
	public User backupHost;
	@XmlElement
	public int userId;
	private long sendBytes;
	private int filesProcessed;
	
	public long getSize()
	{
		if (sizeInBytesIndexing > 0) return sizeInBytesIndexing;
		return totalSizeInBytes;
	}
	
	public long getFiles()
	{
		if (filesIndexing > 0) return filesIndexing;
		return files;
	}
	
	public ImageIcon getIcon()
	{
		if (backupHost == null) return Images.offline;
		return backupHost.getIcon();
	}
	
	public String getNameForRecoverList()
	{
		String s = name;
		if (backupHost != null)
		{
			s += " on " + backupHost.name;
		}
		return s;
	}
	
	public void backupStarted()
	{
		status = null;
		isRunning = true;
		isIndexing = false;
		isConnecting = false;
		sendBytes = 0;
		filesProcessed = 0;
		totalBytesInBackup = 0;
		currentProgress = 0.0;
		buttonText = "Stop";
		currentFile = null;
		// With hash5pct (modulus 20) the counter runs 0 to 19 across finished runs, and a start
		// with the counter at 20 resets it to 0; strategies with modulus 0 reset it on every
		// start.
		if (modulusCheckNo >= strategi.modulus)
			modulusCheckNo = 0;
		Log.write("modulusCheckNo is " + modulusCheckNo);
	}
	
	public String getCleanTextPassword() throws Exception
	{
		return PasswordEncrypter.instance.decrypt(passwordEncrypted);
	}
	
	public void setCleanTextPassword(String cleanPassword) throws Exception
	{
		this.passwordEncrypted = PasswordEncrypter.instance.encrypt(cleanPassword);
	}
	
	public void backupEnded()
	{
		isRunning = false;
		buttonText = "Start";
	}
	
	public synchronized void addToBytesBackedUp(long bytes)
	{
		totalBytesInBackup += bytes;
		// Progress is the share of the stored total size sent so far, so 512 of 2048 bytes gives
		// 0.25; it is left unchanged while the total is zero.
		if (totalSizeInBytes != 0)
		{
			currentProgress = (double) totalBytesInBackup / totalSizeInBytes;
		}
	}
	
	public String[] getPaths()
	{
		if (paths == null) return new String[]{};
		
		// Paths are stored one per line, with LF and CRLF endings both accepted; a null field
		// gives an empty array.
		return paths.split("\\r?\\n");
	}
	
	public synchronized void addToBytesSend(long bytes)
	{
		sendBytes += bytes;
	}
	
	public synchronized void setFilesProcessed(int files)
	{
		filesProcessed = files;
	}
	
	public synchronized String getStatus()
	{
		// Priority order: an incompatibility message from the host, then an explicit status, then
		// the restore-only note, then empty when idle, then the indexing and connecting phases,
		// and finally the file and upload counters.
		if (backupHost != null && backupHost.clientAndServerIsNotCompatible != null)
		{
			return backupHost.clientAndServerIsNotCompatible;
		}
		
		if (status != null) return status;
		
		if (onlyRestore) return "Only for restoring";
		
		if (!isRunning) return "";
		
		String str = "";
		if (isIndexing) str = "Indexing";
		if (isConnecting)
		{
			if (str.length() > 0) str += " + ";
			str += "Connecting";
		}
		if (str.length() > 0) return str;
		
		return Common.doubleToStr(filesProcessed, 0) + " files done / "  + Common.bytesToString(sendBytes) + " uploaded"; 
	}
	
	public void setStatus(String status)
	{
		this.status = status;
		
		if (status != null)
		{
			Log.write(getLogName() + " : " + status);
		}
	}
	
	public String getLogName()
	{
		return name + "/" + id;
	}

	@Override
	public String getToolTip()
	{
		if (Common.isNullOrEmpty(currentFile)) return "";
		return "Current File: " + currentFile;
	}

	public void log(String line)
	{
			    		
    	// Appends a timestamped line to a log file named after the guid in the logs folder; write
    	// failures are ignored.
    	try {
    		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    		String datestr = df.format(Common.getNow());
    		
    		File file = new File(Common.logsFolder, guid + ".log");
    		Common.appendLine(file, datestr + " " + line);
    		
		} catch (IOException e) {
			// if this happends not much to do
		}
	}
	
	public BackupSetting cloneNew() throws CloneNotSupportedException
	{
		// The copy gets its own guid and creation time from BuildNew and a name suffixed with the
		// current time; id, run state, timestamps and counters are not copied.
		BackupSetting bs = BackupSetting.BuildNew();
		bs.backupHost = backupHost;
		bs.excludeHiddenFiles = excludeHiddenFiles;
		bs.filterFile = filterFile;
		bs.filterFolder = filterFolder;
		bs.name = name + "-" + Common.getNow();
		bs.paths = paths;
		bs.passwordEncrypted = passwordEncrypted;
		bs.userId = userId;
		bs.schedule = schedule;
		bs.strategi = strategi;
		
		return bs;
	}
	
	public void finished()
	{
		lastFullBackup = Common.getNow();
		modulusCheckNo++;
	}
}
