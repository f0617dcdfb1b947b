package tellenex.storage;

import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.BitSet;

import tellenex.Log;
import tellenex.domain.Hash;
import tellenex.domain.HashList;

/*
 * Memory help to avoid check on disk for hash exist.
 */
public class HashCache {
	public BitSet bits;
	public TObjectIntHashMap<Hash> hashToIdMap;
	
	public HashCache(HashList hashList)
	{
		buildMap();
		Log.write("HashCache remember :" + hashList.size());
		bits = new BitSet(1024*1024-1);
		for(Hash hash : hashList)
			bits.set(getBitIndex(hash));
	}
	
	private void buildMap()
	{
		// mapToId returns HashStore.NOHASH for hashes not in the map.
		hashToIdMap = new TObjectIntHashMap<Hash>(512, 0.5f, HashStore.NOHASH);
	}
	
	public void add(Hash hash, int id)
	{
		if(bits == null)
			return;
		
		bits.set(getBitIndex(hash));
		hashToIdMap.put(hash, id);
		
		// Start over with an empty map once it grows beyond 20000 entries
		if(hashToIdMap.size() > 20000)
		{
			Log.write("HashCache to many, build new map");
			buildMap();
		}
	}

	public void clearHashMap()
	{
		hashToIdMap.clear();
	}
	
	public int mapToId(Hash hash)
	{
		return hashToIdMap.get(hash);
	}
	
	/**
	 * A clear bit proves the hash was never added. A set bit may come from another hash sharing
	 * the index. Returns false when bits is null.
	 */
	public boolean guaranteeNotPresent(Hash hash)
	{
		if(bits == null)
			return false;
		return !bits.get(getBitIndex(hash));
	}

	// Index from the lowest 20 bits of the first three hash bytes
	private int getBitIndex(Hash hash)
	{
		// For example, bytes 0x12, 0x34, 0xAB give 0x0B3412. The range is 0 to 1048575.
		return (hash.bytes[0] & 0xff) | 
				((hash.bytes[1] & 0xff) << 8) | 
				((hash.bytes[2] & 0x0f) << 16);
	}
	
	public void print()
	{
		if(bits == null)
			return;
		
		Log.write("bits cardinality: " + bits.cardinality());
		Log.write("bits size: " + bits.length());
		Log.write("bits size: " + bits.size());
	}
}
