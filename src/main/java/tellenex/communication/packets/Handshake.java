/*
 * Logon packet that carries program GUID, version, salt, salted hash, status and quota figures
 * between server and client.
 */
package tellenex.communication.packets;

import tellenex.Common;

public class Handshake extends SocketPacket {
	public String programGuid;
	public String version;
	public String salt;
	public String saltAndPasswordHashed;
	public String status;
	public long bytesAllowed;
	public long bytesUsed;
	
	public Handshake(String status) {
		// A null status leaves the field null. Kryo creates received copies without this
		// constructor, so their GUID and version come from the sender.
		if(status!=null)
		this.status=status;	
		
		programGuid = Common.programGuid;
		version = Common.version;
	}

	@Override
	public String toString() {
		return "Handshake [programGuid=" + programGuid + ", version=" + version + ", salt=" + salt
				+ ", saltAndPasswordHashed=" + saltAndPasswordHashed + ", status=" + status + ", bytesAllowed="
				+ bytesAllowed + ", bytesUsed=" + bytesUsed + "]";
	}

	/**
	 * okay must not be null; a null status simply gives false.
	 */
	public boolean is(String okay) {
		return okay.equals(status);
	}
}
