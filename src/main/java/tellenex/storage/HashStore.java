/*
 * Keeps a per-backup table of content hashes in an embedded Derby database, mapping each hash's
 * four int parts to a sequential id, while the chunk bytes go into a ByteStore folder named after
 * the backup guid. The constructor opens the connection, creates the table and index when probing
 * it fails, and prepares the statements that add, getId and getStoreInfo reuse. add calls getId
 * first, writes the bytes, inserts the row and registers the hash in hashCache. Auto-commit is
 * off, so inserted rows are only committed by flushInserts or close. getId builds hashCache from
 * every stored row the first time it runs.
 */
package tellenex.storage;

import bytestore.ByteStore;
import bytestore.StoreInfo;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;

import tellenex.Common;
import tellenex.HashStoreChecker;
import tellenex.Log;
import tellenex.StringFunc;
import tellenex.domain.Backup;
import tellenex.domain.Hash;
import tellenex.domain.HashList;
import tellenex.domain.Settings;

import org.apache.derby.jdbc.EmbeddedDriver;

public class HashStore {

	private boolean dbIsDeleted;
	private boolean chuncksAreDeleted;
	/**
	 * Id meaning "not stored"; real ids start at 1, so they never equal it.
	 */
	public static int NOHASH = 0;

	String hashTableName;
	Connection connection;
	private PreparedStatement stmGetById;
	private PreparedStatement stmInsertHash;
	private PreparedStatement stmGetStoreInfo;
	private PreparedStatement stmGetSumSize;

	public ByteStore byteStore;
	public ByteStore readByteStore;
	/**
	 * Next id that add hands out; the constructor sets it to max(id)+1, so stored ids 1..40 give
	 * 41, and on an empty table max(id) is NULL, getInt reads 0 and it stays 1.
	 */
	private int nextId = 1;

	/**
	 * Null until cacheExistingHashes fills it from all stored hashes; add then keeps it in step
	 * with new rows.
	 */
	public HashCache hashCache;
	static String pathDerby;
	
	/**
	 * Must use this to clean up after multiple instances of HashStore is created.
	 * See shutdown method below.
	 */
	static volatile boolean connectionIsOpen;

	
	public HashStore(Backup backup, Settings st, String appFolder) throws Exception {
		long startTime = Log.newTime("Initializing HashStore " + backup);
		if (st == null)
			st = DomainRepository.instance.settings;

		// Streams
		String path = appFolder != null ? appFolder : Common.relativeToAppFolder(st.backupDataLocation);
		String pathByteStore = StringFunc.pathCombine(path,"file-chunks", backup.guid);
		// Both stores are opened on the same folder with the same append threshold and maximum
		// file size.
		byteStore = new ByteStore(pathByteStore, st.byteStoreAppendThreshold , st.byteStoreAppendMaxFileSize);
		readByteStore = new ByteStore(pathByteStore, st.byteStoreAppendThreshold , st.byteStoreAppendMaxFileSize);
		Log.write("ByteStore created/" + st.byteStoreAppendThreshold +" at " + pathByteStore);

		// Database
		String pathDerbyBase = appFolder != null ? appFolder : Common.appDataFolder;
		String pathDerbyHome = StringFunc.pathCombine(pathDerbyBase,"derby");
		// Derby reads derby.system.home when the embedded engine boots, so it is set before the
		// connection is opened.
		System.setProperty("derby.system.home", pathDerbyHome);
		pathDerby = StringFunc.pathCombine(pathDerbyHome, "db");
		openDerbyConnection(pathDerby);
		// Guid characters '-' and ' ' are replaced so the table and index names are plain SQL
		// identifiers, e.g. guid "ab-cd" gives table hashesab_cd.
		String guid = backup.guid.replace('-', '_').replace(' ', '_');
		String indexName = "index" + guid;
		hashTableName = "hashes" + guid;
		try (Statement s = connection.createStatement()) {
			// This query doubles as an existence check: if it throws for any reason, the catch
			// block creates the table and index.
			try (ResultSet rs = s.executeQuery("select max(id), count(1) from " + hashTableName)) {
				if (rs.next()) {
					nextId = rs.getInt(1) + 1;
					Log.write("Hash count in db is " + rs.getInt(1) + " and next ID is " + nextId);
				}
			}
		} catch (Exception e) {
			Log.write("Creating table " + hashTableName);
			// append_to_id and append_offset locate a chunk inside another chunk's file when the
			// ByteStore appended it; alder32checked holds a check state.
			String sql = "CREATE TABLE " + hashTableName +
					"(" + "id INT not null primary key" +
					", part1 INT, part2 INT, part3 INT, part4 INT" +
					", size INT, alder32 INT, alder32checked SMALLINT" +
					", append_to_id INT, append_offset INT"+
					")";
			connection.createStatement().execute(sql);
			// Only part1 is indexed, so the lookup by four parts narrows on part1 first.
			sql = "CREATE INDEX " + indexName + " ON " + hashTableName + " (part1)";
			connection.createStatement().execute(sql);
		}
		String sql = "select id from " + hashTableName + " where part1 = ? and part2 = ? and part3 = ? and part4 = ?";
		stmGetById = connection.prepareStatement(sql);
		sql = "insert into " + hashTableName + " (id, part1, part2, part3, part4, size, alder32, alder32checked, append_to_id, append_offset)" +
				" values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		stmInsertHash = connection.prepareStatement(sql);
		sql = "select size, append_to_id, append_offset from " + hashTableName + " where id = ?";
		stmGetStoreInfo = connection.prepareStatement(sql);
		// The cast to bigint keeps the sum of int sizes from overflowing an int.
		sql = "select sum(CAST(size as bigint)) from " + hashTableName;
		stmGetSumSize = connection.prepareStatement(sql);
		// Commits the table creation, since auto-commit is off.
		connection.commit();
		Log.writeTiming("HashStore initialized", startTime);
	}

	void openDerbyConnection(String pathDerby) throws SQLException {
		long startTime= Log.newTime("Creating derby connection " + pathDerby);
		DriverManager.registerDriver(new EmbeddedDriver());
		connection = DriverManager.getConnection("jdbc:derby:" + pathDerby + ";create=true");
		// With auto-commit off, inserts accumulate until flushInserts or close commits them.
		connection.setAutoCommit(false);
		// Lets shutdownDerbyDb skip the engine shutdown when no instance has opened a connection.
		connectionIsOpen = true;
		Log.writeTiming("Connection open", startTime);

	}
	
	/**
	 * Shuts down the whole embedded Derby engine; Derby signals a successful system shutdown by
	 * throwing an SQLException with state XJ015 and error code 50000, so only other exceptions are
	 * logged as failures.
	 */
	public static void shutdownDerbyDb()  {
		if (!connectionIsOpen) return;
		try {
			DriverManager.getConnection("jdbc:derby:;shutdown=true");
		} catch (SQLException ex) {
			if (ex.getErrorCode() == 50000 && "XJ015".equals(ex.getSQLState())) {
				Log.write("Derby was shutdown");
				return;
			}
			Log.write("Derby did not shutdown normally",ex);
		}
	}

	/**
	 * Pending inserts are committed first; an SQL failure is logged and byteStore is still closed.
	 */
	public void close() throws IOException {
		try {
			connection.commit();
			connection.close();
		} catch (SQLException e) {
			Log.write(e);
		}
		byteStore.close();
	}

	/**
	 * Returns the new id, or NOHASH when the hash is already stored, so callers need getId to
	 * learn an existing id. Being synchronized keeps nextId unique across threads.
	 */
	public synchronized int add(Hash hash, int alder32, byte[] data) throws Exception {
		if (getId(hash) != NOHASH)
			return NOHASH;

		int id = nextId++;
		StoreInfo si = byteStore.store(id, data);
		int index = 0;
		stmInsertHash.setInt(++index, id);
		stmInsertHash.setInt(++index, hash.getPart(0));
		stmInsertHash.setInt(++index, hash.getPart(1));
		stmInsertHash.setInt(++index, hash.getPart(2));
		stmInsertHash.setInt(++index, hash.getPart(3));
		stmInsertHash.setInt(++index, data.length);
		stmInsertHash.setInt(++index, alder32);
		// alder32checked starts at 1 for a chunk stored in its own file and 0 for one appended
		// into a shared file.
		stmInsertHash.setInt(++index, si.isSingleFile() ? 1 : 0);
		// NULL append columns mark a single-file chunk; getStoreInfo later reads them as 0.
		if (si.isSingleFile()) {
			stmInsertHash.setNull(++index, Types.INTEGER);
			stmInsertHash.setNull(++index, Types.INTEGER);
		} else {
			stmInsertHash.setInt(++index, si.id);
			stmInsertHash.setInt(++index, si.offset);
		}
		stmInsertHash.executeUpdate();
		// Keeps the cache in step so later getId calls find this hash without querying.
		hashCache.add(hash, id);
		return id;
	}

	public void flushInserts() throws SQLException {
		Log.write("Flushing inserts");
		connection.commit();
		// Called after the commit so HashStoreChecker is told only once the new rows are visible.
		HashStoreChecker.moreWork();
	}

	public ArrayList<Chunck> getAllOrderedById() throws SQLException {
		ArrayList<Chunck> list = new ArrayList<Chunck>();
		try (Statement st = connection.createStatement()) {
			try (ResultSet res = st.executeQuery("select id, size, alder32checked from " + hashTableName + " order by id")) {
				while (res.next()) {
					Chunck e = new Chunck();
					e.id = res.getInt(1);
					e.size = res.getInt(2);
					e.alder32checked = res.getInt(3);
					list.add(e);
				}
			}
		}
		return list;
	}

	/**
	 * Ordering by append_to_id then append_offset groups chunks that share a file and lists them
	 * in byte order.
	 */
	public ArrayList<Chunck> getChuncksInState(int state) throws SQLException {
		ArrayList<Chunck> list = new ArrayList<Chunck>();
		String sql = "select id, size, alder32, append_to_id, append_offset from " + hashTableName + " where alder32checked = " + state +
				" order by append_to_id, append_offset";
		try (Statement st = connection.createStatement()) {
			try (ResultSet res = st.executeQuery(sql)) {
				while (res.next()) {
					Chunck e = new Chunck();
					e.id = res.getInt(1);
					e.size = res.getInt(2);
					e.alder32 = res.getInt(3);
					e.appendToId = res.getInt(4);
					e.appendOffset = res.getInt(5);
					list.add(e);
				}
			}
		}
		return list;
	}

	/**
	 * Returns the number of rows updated: 1 when the id exists, 0 otherwise, since id is the
	 * primary key.
	 */
	public int setAlder32Checked(int id, int state) throws SQLException {
		try (Statement st = connection.createStatement()) {
			return st.executeUpdate("update " + hashTableName + " set alder32checked = " + state + " where id =" + id);
		}
	}

	/**
	 * A NULL append_to_id reads as 0 and is replaced by the chunk's own id: single-file chunk 7 of
	 * size 100 gives id 7, offset 0, length 100, while a chunk appended into 3 at offset 4096
	 * gives id 3, offset 4096. An unknown id throws RuntimeException.
	 */
	public StoreInfo getStoreInfo(int id) throws SQLException {
		int index = 0;
		stmGetStoreInfo.setInt(++index, id);
		try (ResultSet res = stmGetStoreInfo.executeQuery()) {
			if (res.next()) {
				StoreInfo si = new StoreInfo();
				si.length = res.getInt(1);
				si.id = res.getInt(2);
				si.offset = res.getInt(3);
				if (si.id == 0)
					si.id = id;
				return si;
			}
		}
		throw new RuntimeException("Cannot find " + id + " in db");
	}

	/**
	 * The cache answers first: if it guarantees absence, NOHASH is returned without a query;
	 * otherwise mapToId is tried and, when it yields NOHASH, the database is queried by the four
	 * parts.
	 */
	public synchronized int getId(Hash hash) throws SQLException {

		if (hashCache == null)
			cacheExistingHashes( null);

		if (!hashCache.guaranteeNotPresent(hash)){
			int iid = hashCache.mapToId( hash);
			if (iid != NOHASH)
				return iid;
		}
		else
			return NOHASH;  // hash is not present when cache is complete
		
		int index = 0;
		stmGetById.setInt(++index, hash.getPart(0));
		stmGetById.setInt(++index, hash.getPart(1));
		stmGetById.setInt(++index, hash.getPart(2));
		stmGetById.setInt(++index, hash.getPart(3));
		try (ResultSet res = stmGetById.executeQuery()) {
			if (res.next()) {
				return res.getInt(1);
			}
		}
		return NOHASH;
	}

	public synchronized void deleteDb() throws SQLException {
		if (dbIsDeleted)
			return;
		// The rollback discards uncommitted inserts, and auto-commit makes the drop take effect at
		// once.
		connection.rollback();
		connection.setAutoCommit(true);
		// Derby stores unquoted identifiers in upper case, so the metadata lookup uppercases the
		// name.
		try (ResultSet res = connection.getMetaData().getTables(null, null, hashTableName.toUpperCase(), null)){
			if (res.next()){
				Log.write("Dropping table " + hashTableName);
				try (Statement s = connection.createStatement()) {
					s.execute("drop table " + hashTableName);
					Log.write("Drop done");
				}
			}
		}
		// The flag makes repeat calls no-ops, since the connection is closed on the next line.
		dbIsDeleted = true;
		connection.close();
	}

	public synchronized void deleteChuncks() throws IOException {
		if (chuncksAreDeleted)
			return;
		Log.write("Deleting files");
		// The writing store is closed before its files are deleted; the flag makes repeat calls
		// no-ops.
		byteStore.close();
		byteStore.deleteAllFiles();
		chuncksAreDeleted = true;
		Log.write("Delete done");
	}

	/**
	 * Builds the cache once, from the given list or, when it is null, from a fresh read of all
	 * rows.
	 */
	private void cacheExistingHashes( HashList listin) throws SQLException {
		if (hashCache == null) {
			HashList list;
			if (listin!=null) list = listin;
			else list = getAllHashesNoCache();
			hashCache = new HashCache( list );
		}
	}

	public HashList getAllHashesNoCache() throws SQLException {
		HashList list = new HashList();
		String sql = "select part1, part2, part3, part4 from " + hashTableName;
		try (PreparedStatement st = connection.prepareStatement(sql)) {
			try (ResultSet res = st.executeQuery()) {
				while (res.next()) {
					Hash hash = new Hash(res.getInt(1), res.getInt(2), res.getInt(3), res.getInt(4));
					list.add(hash);
				}
			}
		}
		return list;
	}
	
	/**
	 * Returns a fresh list and reuses it to seed the cache when no cache exists yet.
	 */
	public synchronized HashList getAllHashes() throws SQLException {
		HashList list = getAllHashesNoCache();
		cacheExistingHashes( list);
		return list;
	}

	public synchronized long getSumSize() throws SQLException {
		try (ResultSet res = stmGetSumSize.executeQuery()) {
			// SUM over an empty table is NULL, which getLong reads as 0.
			res.next();
			return res.getLong(1);
		}
	}
	

	/**
	 * Maps each hash to its id in the store, NOHASH where it is not stored.
	 * @param newHashes
	 * @return
	 * @throws SQLException
	 */
	public int[] transfromToIds( HashList newHashes) throws SQLException {
		
		// Positions in the result match positions in the input; each lookup goes through the
		// synchronized getId, so the first one may build the cache.
		int[] hashIds = new int[newHashes.size()];
		
		for (int i=0; i<newHashes.size(); i++){
			hashIds[i] = getId( newHashes.get( i));
		}

		return hashIds;
	}
}
