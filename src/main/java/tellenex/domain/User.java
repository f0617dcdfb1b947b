/*
 * Describes one remote system and its link to this program, mixing fields saved to XML with
 * runtime connection state. With XmlAccessType.NONE only the @XmlElement fields are bound, so the
 * unannotated ones start from their defaults on each load. Access keys live only in encrypted form
 * and pass through PasswordEncrypter on every get and set. The icon, tooltip and connect-error
 * text are all derived from the same compatibility, online and authentication flags, checked in a
 * fixed priority order.
 */
package tellenex.domain;

import javax.swing.ImageIcon;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import tellenex.Log;
import tellenex.cryptography.PasswordEncrypter;
import tellenex.gui.other.Images;

/*
 * User 
 * 
 * Remote system
 * 
 * 
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
public class User implements IToolTipText {
	
	@XmlElement
	public int id;
	@XmlElement
	public String name;
	@XmlElement
	public String accessKeyEncrypted;
	@XmlElement
	public String accessKeyRemoteEncrypted;
	@XmlElement
	public long bytesAllowed;
	@XmlElement
	public long bytesAllowedRemote;
	/**
	 * Not annotated, so never written to XML; it starts at -1 and addToUsedBytes adds deltas onto
	 * whatever it holds.
	 */
	public long bytesUsed = -1;
	@XmlElement
	public long bytesUsedRemote = -1;
	@XmlElement
	public String ip;
	@XmlElement
	public int port;
	@XmlElement
	public String programGuid;
	@XmlElement
	/** Set when deleting */
	public volatile boolean markedForDelete;
	
	// ----- Volatile data ------
	
	/** Does remote have access to THIS */
	public boolean isAuthenticatedRemote;
	
	/** Does THIS have access to remote ? */
	public boolean isAuthenticated;
	
	/** If set then we know.  (Version)*/
	public String clientAndServerIsNotCompatible;
	
	/** If the remote is online or not */
	public volatile boolean isOnline;
	
	/** This user is system */
	public boolean isSelf;
	
	public String protocolVersion;
	
	/**
	 * Decrypts on every call rather than caching plain text; a decryption failure propagates as
	 * the declared Exception.
	 */
	public String getAccessKey() throws Exception {
		return PasswordEncrypter.instance.decrypt(accessKeyEncrypted);
	}
	
	/**
	 * Stores only the encrypted form; the plain key is not kept on the object.
	 */
	public void setAccessKey(String v) throws Exception {
		accessKeyEncrypted = PasswordEncrypter.instance.encrypt(v);
	}
	
	public String getAccessKeyRemote() throws Exception {
		return PasswordEncrypter.instance.decrypt(accessKeyRemoteEncrypted);
	}
	
	public void setAccessKeyRemote(String v) throws Exception {
		accessKeyRemoteEncrypted = PasswordEncrypter.instance.encrypt(v);
	}
	
	/** Update cached information about remote disk usage */
	public synchronized void addToUsedBytesRemote(long bytes) {
		// Synchronized so concurrent updates don't lose increments; a negative bytes value lowers
		// the cached total.
		bytesUsedRemote += bytes;
	}
	
	/** Update cached information about local disk usage */
	public synchronized void addToUsedBytes(long bytes) {
		bytesUsed += bytes;
	}

	/** The icon */
	public ImageIcon getIcon() {
		// Order matters: an incompatibility wins over everything, then an online remote that has
		// not authenticated us still shows as an error, and only then does online versus offline
		// decide.
		if (clientAndServerIsNotCompatible != null) return Images.error;
		if (isOnline && !isAuthenticatedRemote) return Images.error;
		if (isOnline) return Images.online;
		return Images.offline;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("User [id=");
		sb.append(id);
		sb.append(", ");
		if (name != null) {
			sb.append("name=");
			sb.append(name);
			sb.append(", ");
		}
		if (accessKeyEncrypted != null) {
			sb.append("accessKeyEncrypted=");
			sb.append(accessKeyEncrypted);
			sb.append(", ");
		}
		if (accessKeyRemoteEncrypted != null) {
			sb.append("accessKeyRemoteEncrypted=");
			sb.append(accessKeyRemoteEncrypted);
			sb.append(", ");
		}
		sb.append("bytesAllowed=");
		sb.append(bytesAllowed);
		sb.append(", bytesAllowedRemote=");
		sb.append(bytesAllowedRemote);
		sb.append(", bytesUsed=");
		sb.append(bytesUsed);
		sb.append(", bytesUsedRemote=");
		sb.append(bytesUsedRemote);
		sb.append(", ");
		if (ip != null) {
			sb.append("ip=");
			sb.append(ip);
			sb.append(", ");
		}
		sb.append("port=");
		sb.append(port);
		sb.append(", ");
		if (programGuid != null) {
			sb.append("programGuid=");
			sb.append(programGuid);
			sb.append(", ");
		}
		sb.append("isAuthenticatedRemote=");
		sb.append(isAuthenticatedRemote);
		sb.append(", isAuthenticated=");
		sb.append(isAuthenticated);
		sb.append(", ");
		if (clientAndServerIsNotCompatible != null) {
			sb.append("clientAndServerIsNotCompatible=");
			sb.append(clientAndServerIsNotCompatible);
			sb.append(", ");
		}
		sb.append("isOnline=");
		sb.append(isOnline);
		sb.append(", markedForDelete=");
		sb.append(markedForDelete);
		sb.append(", isSelf=");
		sb.append(isSelf);
		sb.append(", ");
		if (protocolVersion != null) {
			sb.append("protocolVersion=");
			sb.append(protocolVersion);
		}
		sb.append("]");
		return sb.toString();
	}

	
	/** Ip+port */
	public String getAddress() {
		return ip+":"+port;
	}
	
	/** How many bytes we exceed our allowed limit */
	public long missingBytesInStorage() {
		// Positive means over quota, negative means headroom; with bytesUsed 150 and bytesAllowed
		// 100 the result is 50.
		return bytesUsed - bytesAllowed;
	}
	
	/** Return a dummy user */
	public static User createNonUser() {
		Log.write("NON USER");
		return new User();
	}
	
	public boolean hasIp() {
		// Whitespace-only addresses count as absent, so "  " returns false.
		if (ip != null && ip.trim().length() > 0) return true;
		return false;
	}


	@Override
	public String getToolTip() {
		// The incompatibility text replaces the full toString dump when set.
		if (clientAndServerIsNotCompatible != null) return clientAndServerIsNotCompatible;
		return toString();
	}

	/** Explains why connect failed */
	public String getConnectError() {
		// Checks run in priority order and null means none of them blocks the connection; only
		// isAuthenticated, our access to the remote, is tested here, not isAuthenticatedRemote.
		if (clientAndServerIsNotCompatible != null) return clientAndServerIsNotCompatible;
		if (!isOnline) return "not online";
		if (!isAuthenticated) return "not authenticated";
		return null;
	}

}
