package tellenex.domain;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/*
 * Global settings
 * 
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
public class Settings {
	@XmlElement
	public String guid;
	@XmlElement
	public boolean runAsServer;
	@XmlElement
	public int serverPort;
	@XmlElement
	public String backupDataLocation;
	@XmlElement
	public String newBackupDataLocation;

	/** Version of the backupfile */
	@XmlElement
	public String version;

	/** paus in Ms between hashing when doing backups */
	@XmlElement
	public volatile int throttleHashing;
	
	/** Default output folder for recovery */
	@XmlElement
	public String restoreOutputFolder;
	
	/*
	 * MAIN WINDOW STATE
	 */
	@XmlElement
	public int mainWindowWidth;
	@XmlElement
	public int mainWindowHeight;
	@XmlElement
	public boolean mainWindowIsMaximized;

	/** less that this and we append data */
	@XmlElement
	public int byteStoreAppendThreshold = 128 * 1024;

	/** Max size of byte store data files */
	public int byteStoreAppendMaxFileSize = 100 * 1024 * 1024;
	
	@XmlElement
	public boolean noSleep;
	
	/** If the program is minimized on startup of operating system */
	@XmlElement
	public boolean minimizedOnOsStartUp = true;
	
}
