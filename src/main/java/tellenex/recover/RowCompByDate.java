/*
 * Orders rows oldest first by creation time, for eviction.
 */
package tellenex.recover;

import java.util.Comparator;

class RowCompByDate implements Comparator<Row>{

	@Override
	public int compare(Row e1, Row e2) {
		return e1.created.compareTo(e2.created);
	}

}
