/*
 * Loads settings, users, backup settings and backups from one ListStore file into copy-on-write
 * lists held by a single static instance, and writes a whole list back to the store after each
 * change. init must run first: it creates the store, seeds defaults on a first run, fills in
 * missing fields, links each backup setting to its user, sets the id counters and saves settings.
 * Add and delete methods change a list and then flush that type; getOrCreateBackupByGuid changes
 * only memory.
 */
package tellenex.storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import liststore.ListStore;
import liststore.ListStoreException;

import tellenex.Common;
import tellenex.Log;
import tellenex.StringFunc;
import tellenex.cryptography.CryptoHelper;
import tellenex.domain.Backup;
import tellenex.domain.BackupSchedule;
import tellenex.domain.BackupSetting;
import tellenex.domain.BackupStrategi;
import tellenex.domain.Settings;
import tellenex.domain.User;

public class DomainRepository {
	
	// Shared file where domain data are stored
	public ListStore listStore;
	
	public Settings settings;
	public CopyOnWriteArrayList<BackupSetting> backupSettings;
	public CopyOnWriteArrayList<User> users;
	public CopyOnWriteArrayList<Backup> backups;
	
	/**
	 * Next ids handed out by addUser, addBackupSettings and getOrCreateBackupByGuid; set by
	 * initNextCounters and post-incremented on each use.
	 */
	public int nextUserId;
	public int nextBackupSettingsId;
	public int nextBackupId;
	
	/**
	 * Set by init, which also publishes it before calling flushSettings, since that method reads
	 * settings through instance rather than this.
	 */
	public static DomainRepository instance;
	
	public static void init() throws Exception
	{
		long timingValue = Log.newTime(null);
		String filename = StringFunc.pathCombine(Common.appDataFolder, "entities");
		// When no Settings record exists, firstTimeRun saves defaults, and the store is closed and
		// reopened so the loads below read from a freshly opened store.
		ListStore l = ListStore.Create(filename);
		Settings s = l.loadSingle(Settings.class);
		if(s == null)
		{
			firstTimeRun(l);
			l.close();
			l = ListStore.Create(filename);
		}
		Settings settings = l.loadSingle(Settings.class);
		settings.version = Common.version;
		
		// A pending change of data location takes effect at startup: the new location replaces the
		// old one and is cleared, then both are stored by the flushSettings call at the end.
		if(settings.newBackupDataLocation != null)
		{
			settings.backupDataLocation = settings.newBackupDataLocation;
			settings.newBackupDataLocation = null;
		}
		
		List<User> users = l.load(User.class);
		List<BackupSetting> backupSettings = l.load(BackupSetting.class);
		List<Backup> backups = l.load(Backup.class);
		
		// Name order set here is kept by addBackupSettings; a null name would throw in this
		// comparator.
		Collections.sort(backupSettings, new Comparator<BackupSetting>(){
			public int compare(BackupSetting a, BackupSetting b) {
				return a.name.compareTo(b.name);
			}});
		
		// backupHost becomes the user whose id equals userId; with duplicate user ids the last
		// match wins, and with no match the field keeps its loaded value.
		for(BackupSetting bs : backupSettings)
			for(User u : users)
				if(bs.userId == u.id)
					bs.backupHost = u;
		
		// Defaults for records saved without these fields; they reach the store only when backup
		// settings are next flushed.
		for(BackupSetting bs : backupSettings)
		{
			if(bs.schedule == null)
				bs.schedule = BackupSchedule.Inactive;
			
			if(bs.strategi == null)
				bs.strategi = BackupStrategi.hash5pct;
			
			if(bs.created == null)
				bs.created = Common.getNow();
		}
		
		DomainRepository dr = new DomainRepository();
		instance = dr;
		dr.listStore = l;
		dr.settings = settings;
		dr.users = new CopyOnWriteArrayList<User>(users);
		dr.backupSettings = new CopyOnWriteArrayList<BackupSetting>(backupSettings);
		dr.backups = new CopyOnWriteArrayList<Backup>(backups);
		dr.initNextCounters();
		instance.flushSettings();
		
		Log.writeTiming("DomainRepository initialized", timingValue);
	};
	
	public void initNextCounters() throws Exception
	{
		// The next id is the last element's id plus one. For example, a last user id of 7 gives 8,
		// and an empty list gives 1. Backup settings are kept in name order, so theirs follows
		// the highest id instead.
		nextUserId = users.size() == 0 ? 1 : users.get(users.size() - 1).id + 1;
		nextBackupSettingsId = backupSettings.size() == 0 ? 1 : Collections.max(backupSettings, (a, b) -> Integer.compare(a.id, b.id)).id + 1;
		nextBackupId = backups.size() == 0 ? 1 : backups.get(backups.size() - 1).id + 1;
		
		// A last id of -1 gives 0, and a last id of Integer.MAX_VALUE overflows to a negative
		// value; either case aborts init.
		if (nextUserId <= 0 || nextBackupSettingsId <= 0 || nextBackupId <= 0)
			throw new Exception("initNextCounters cannot be <= 0");
	}
	
	/**
	 * Each user's access key is prefixed with the caller's salt and hashed, so the cost grows with
	 * the user count; the first user whose hash equals the given value is returned, otherwise
	 * null.
	 */
	public synchronized User getUserByAccesskey(String salt, String accesskeySaltedAndHashed) throws Exception
	{
		// Brute force to find the user with accesskey. 
		for(User user : users)
		{
			String check = CryptoHelper.getHash(salt + user.getAccessKey());
			if(check.equals(accesskeySaltedAndHashed))
				return user;
		}
		return null;
	}
	
	public synchronized User getUserByProgramId(String programId) throws Exception
	{
		// Brute force to find the user with programId . 
		for(User user : users)
			if(user.programGuid != null)
				if(user.programGuid.equals(programId))
					return user;
		return null;
	}
	
	/**
	 * Not synchronized; iterating the copy-on-write list reads a snapshot, so a concurrent add or
	 * delete is not seen.
	 */
	public User getUserById(int id)
	{
		for(User u : users)
		{
			if(u.id == id)
				return u;	
		}
		return null;
	}
	
	/*
	 * Add new backupSettings, kept sorted by name.
	 */
	public synchronized void addBackupSettings(BackupSetting backupSettings) throws ListStoreException
	{
		Log.write("Inserting : " + backupSettings);
		// The id is taken before the name position is found, so ids do not follow list order.
		backupSettings.id = this.nextBackupSettingsId++;
		
		// Inserts before the first entry whose name is equal or greater: with names A and C, a new
		// B gets position 1; a duplicate name goes before the existing one.
		int pos = 0;
		for(BackupSetting b : this.backupSettings)
		{
			if(b.name.compareTo(backupSettings.name) >= 0)
				break;
			pos++;
		}
		this.backupSettings.add(pos, backupSettings);
		this.flushBackupSettings();
		backupSettings.log("Created");
	}
	
	public synchronized void removeBackupSettings(BackupSetting backupSettings) throws ListStoreException
	{
		Log.write("Deleting :  " + backupSettings);
		// remove matches by equals; an absent entry leaves the list unchanged, but it is still
		// flushed and logged as deleted.
		this.backupSettings.remove(backupSettings);
		this.flushBackupSettings();
		backupSettings.log("Deleted");
	}
	
	public synchronized void addUser(User user) throws ListStoreException
	{
		user.id = this.nextUserId++;
		users.add(user);
		this.flushUsers();
	}
	
	public void deleteBackup(Backup backup) throws ListStoreException
	{
		Log.write("Deleting : " + backup);
		this.backups.remove(backup);
		flushBackups();
	}
	
	public synchronized void deleteUser(User u) throws ListStoreException
	{
		Log.write("Deleting : " + u);
		this.users.remove(u);
		this.flushUsers();
	}
	
	/**
	 * A new backup is only added in memory; flushBackups must be called to store it. currentUser
	 * must not be null when the guid is unknown.
	 */
	public synchronized Backup getOrCreateBackupByGuid(String backupGuid, User currentUser) throws Exception
	{
		Backup backup = getBackupByGuid(backupGuid);
		if(backup == null)
		{
			backup = new Backup();
			backup.id = this.nextBackupId++;
			backup.guid = backupGuid;
			backup.userId = currentUser.id;
			this.backups.add(backup);
			Log.write("New backup created : " + backup);
		}
		return backup; 
	}
	
	public synchronized ArrayList<Backup> getBackupsByUserId(int userId)
	{
		// A new list is returned, so callers can change it without touching the repository.
		ArrayList<Backup> backups = new ArrayList<Backup>();
		for(Backup backup : this.backups)
			if(backup.userId == userId)
				backups.add(backup);
		return backups;
	}
	
	public synchronized BackupSetting getBackupSettingByGuid(String guid)
	{
		for(BackupSetting bs : backupSettings)
			if(bs.guid.equals(guid))
				return bs;
		return null;
	}
	
	public synchronized Backup getBackupByGuid(String guid)
	{
		for(Backup backup : backups)
			if(backup.guid.equals(guid))
				return backup;
		return null;
	}
	
	public synchronized Backup getBackupById(int id)
	{
		for(Backup backup : backups)
			if(backup.id == id)
				return backup;
		return null;
	}
	
	/**
	 * isChanged is the result of the store's save call.
	 */
	private void log(boolean isChanged, Class type) {
		Log.write("Flushed " + type.getSimpleName() + ", change detected: "  + isChanged);
	}
	
	public void flushSettings() throws ListStoreException
	{
		log(listStore.saveSingle(instance.settings), Settings.class);
	}
	
	public void flushBackupSettings() throws ListStoreException
	{
		log(listStore.save(backupSettings, BackupSetting.class), BackupSetting.class);
	}
	
	public void flushUsers() throws ListStoreException
	{
		log(listStore.save(users, User.class), User.class);
	}
	
	public void flushBackups() throws ListStoreException
	{
		log(listStore.save(backups, Backup.class), Backup.class);
	}
	
	private static void firstTimeRun(ListStore l) throws Exception
	{
		Log.write("firstTimeRun");
		
		Settings s = new Settings();
		s.guid = Common.newGuid();
		s.runAsServer = true;
		s.serverPort = Common.defaultPort;
		s.backupDataLocation = "." + System.getProperty("file.separator") + Common.appFolderName;
		s.version = Common.version;
		// 2 * 1024 * 1024 = 2097152.
		s.throttleHashing = 2 * 1024 * 1024;
		
		if(Common.isWindows)
			s.restoreOutputFolder = "c:\\temp";
		
		l.saveSingle(s);
		
		// No data, make some for the test. 
		if(Common.isFlagSet("-testdata"))
		{
			s.serverPort++;
			l.saveSingle(s);
			
			User u = new User();
			u.id = 1;
			u.name = "my friend";
			u.setAccessKey("123");
			u.setAccessKeyRemote("123");
			u.bytesAllowed = 1024 * 1024 * 1024;
			u.ip = "127.0.0.1";
			u.port = s.serverPort;
		
			l.saveSingle(u);
			
			BackupSetting bs = BackupSetting.BuildNew();
			bs.id = 1;
			bs.created = Common.getNow();
			bs.name = "Mine dokumenter";
			bs.userId = 1;
			bs.paths = "c:\\" + "data";
			bs.filterFile = "+.java;+.class;+.asp";
			bs.setCleanTextPassword("1234");
			l.saveSingle(bs);
		}
	}
}
