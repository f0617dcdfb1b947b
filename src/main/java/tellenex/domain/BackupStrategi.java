/*
 * Ways to detect changed files, each with a description and a modulus that
 * BackupSetting.backupStarted uses to wrap modulusCheckNo. The hash percentages map to a modulus
 * of roughly 100 divided by the percentage, so 5% gives 20; onlytimestamp and hasheverytime both
 * use 0 and differ only by constant.
 */
package tellenex.domain;

public enum BackupStrategi
{
	onlytimestamp("Only check difference when file modify date changes", 0),
	hash1pct("Check modify date + recalculate hash on 1% the files", 100),
	hash2pct("Check modify date + recalculate hash on 2% the files", 50),
	hash5pct("Check modify date + recalculate hash on 5% the files", 20),
	hash10pct("Check modify date + recalculate hash on 10% the files", 10),
	hash20pct("Check modify date + recalculate hash on 20% the files", 5),
	hash33pct("Check modify date + recalculate hash on 33% the files", 3),
	hash50pct("Check modify date + recalculate hash on 50% the files", 2),
	hasheverytime("Recalculate hash for every file every time" , 0);
		
	public String name;
	public int modulus;
	
	private BackupStrategi(String name, int modulus)
	{
		this.name = name;
		this.modulus = modulus;
	}
}
