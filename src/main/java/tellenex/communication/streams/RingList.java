/*
 * An ArrayList of Sample that keeps only the five most recent entries.
 */
package tellenex.communication.streams;

import java.util.ArrayList;

public class RingList extends ArrayList<Sample> {
	private static final long serialVersionUID = 1L;

	public boolean add(Sample s) {
		boolean out = super.add(s);
		// Adding a sixth entry evicts the oldest, at index 0.
		if (size() > 5) {
			remove(0);
		}
		return out;
	}

}
