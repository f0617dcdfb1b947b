package tellenex.storage;

/*
 * Class used to store hash instruction set.
 */
public class Chunck {
	public int id;
	
	public int size;
	
	// Is used to check data integrity (after reading out data)
	public int alder32;
	
	public int appendToId;

	public int appendOffset;
	public int alder32checked;
}
