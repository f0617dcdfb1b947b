/*
 * Describes one file inside a folder: size, modification time, name bytes and the ids of its hash
 * chunks in order. equals and hashCode use only folderId and the name contents, so entries match
 * by location whatever their size or hashes.
 */
package tellenex.storage;

import java.util.Arrays;

public class NFile {

	public int id;
	public int folderId;
	public long size;
	public long lastModified;
	public boolean isConfirmed;
	public byte[] name;
	public int [] hashIds;
	/**
	 * False for a null array or any NOHASH slot; an empty array returns true.
	 */
	public boolean hashCompleted(){
		if (hashIds==null) return false;
		for (int id:hashIds){
			if (id==HashStore.NOHASH) return false;
		}
		return true;
	}
	/**
	 * Keeps the leading ids and fills new slots with 0, i.e. NOHASH, e.g. [5,6] resized to 3 gives
	 * [5,6,0], which is not hashCompleted. hashIds must be non-null.
	 */
	public void resizeHashes(int size){
		int[] resized= new int[size];
		System.arraycopy( hashIds, 0, resized, 0, Math.min(size, hashIds.length));
		hashIds=resized;
	}
	
	public NFile(int folderId, byte[] name) {
		this.folderId = folderId;
		this.name = name;
	}
	@Override
	public int hashCode() {
		return folderId+Arrays.hashCode( name);
	}
	@Override
	public boolean equals( Object obj) {
		// Assumes obj is an NFile: another type throws ClassCastException and null throws
		// NullPointerException.
		if (Arrays.equals( name, ((NFile)obj).name) && folderId == ((NFile)obj).folderId ) return true;
		return false;
	}
	@Override
	public String toString() {
		return "NFile [id=" + id + ", folderId=" + folderId + ", size=" + size + ", lastModified=" + lastModified + ", isConfirmed=" + isConfirmed
				+ ", " + (name != null ? "name=" + Arrays.toString(name) + ", " : "") + (hashIds != null ? "hashIds=" + Arrays.toString(hashIds) : "") + "]";
	}
}
