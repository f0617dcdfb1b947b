/*
 * Schedule choices, each tied to a fixed number from 1 to 6 that getValue returns.
 */
package tellenex.domain;

public enum BackupSchedule
{
	Inactive(1),
	EveryHour(2),
	Daily(3),
	EverySecondDay(4),
	Weekly(5),
	Monthly(6);
	
	private final int value;
	private BackupSchedule(int value) {
	    this.value = value;
	}

	public int getValue() {
		return value;
	}
}
