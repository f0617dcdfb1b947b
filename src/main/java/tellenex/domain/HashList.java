package tellenex.domain;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A hashlist is a list of hashes identifying a file
 *
 */
public class HashList extends ArrayList<Hash> {
	private static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		// Prints the count first, then each Hash through its own toString.
		return "HashList ["+size()+"] "+Arrays.toString(toArray());
	}


}
