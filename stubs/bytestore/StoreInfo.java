/*
 * Stand-in for the bytestore library, which no registry serves: only the members that TelleNex
 * calls. Where a chunk lies: the file named by id, at offset, length bytes.
 */
package bytestore;

public class StoreInfo {
	public int id;
	public int offset;
	public int length;
	boolean singleFile;

	/**
	 * True for a chunk stored in a file of its own.
	 */
	public boolean isSingleFile() {
		return singleFile;
	}
}
