/*
 * Holds a backup version's number, its start time and a summary shown after the locale date.
 */
package tellenex.storage;

import java.util.Date;

public class Version {

	public int id;
	public Date date;
	public String info;

	public Version(int id, long time) {
		this.id = id;
		this.date = new Date(time);
	}

	public String getText() {
		return date.toLocaleString() + ", " + info;
	}
}
