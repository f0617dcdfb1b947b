/*
 * Persists one backup's identity and owner through JAXB, where only fields marked @XmlElement are
 * written, and opens that backup's PathStore and HashStore lazily on first request. getInfo reads
 * every chunk from the hash store and every file from the path store, counts how often each chunk
 * id is referenced, and turns those counts into a text report of size, deduplication, unused
 * chunks and checksum results. closeHashStoreAndPathStore drops both stores so the next getter
 * call reopens them, and deleteResources opens them if needed and removes their data.
 */
package tellenex.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import tellenex.Common;
import tellenex.Log;
import tellenex.storage.Chunck;
import tellenex.storage.HashStore;
import tellenex.storage.NFile;
import tellenex.storage.PathStore;

@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
public class Backup
{
    @XmlElement
    public int id;
    
    @XmlElement
    public String guid;

    @XmlElement
    public String computerName;

    @XmlElement
    public String encryptedName;

    @XmlElement
    public int userId;

    @XmlElement
    public Date lastStart;

    /**
     * Volatile so that a flag set on one thread is seen by other threads that read it without
     * locking.
     */
    @XmlElement    
    public volatile boolean markedForDelete;
    
    private PathStore pathStore;
	/**
	 * Synchronized so that concurrent first calls create a single store; the instance is reused
	 * until closeHashStoreAndPathStore clears the field.
	 */
	public synchronized PathStore getPathStore() throws Exception
	{
		if (pathStore == null)
		{
			pathStore = PathStore.create(this, null);
		}
		return pathStore;
	}
	
    private HashStore hashStore;
    public synchronized HashStore getHashStore() throws Exception
    {
    	if (hashStore == null)
    	{
    		hashStore = new HashStore(this, null, null);
    	}
    	return hashStore;
    }
    
    public String getInfo() throws Exception
    {
		/**
		 * Lightweight chunk record kept sorted by id for binary searching
		 */
		class HashClass
		{
			public int size;
			public int id;
			public int count;
			public int alder32state; // 0 not checked, 1 ok, 2 error
		}
	
		Comparator<HashClass> c = new Comparator<HashClass>()
		{
		    @Override
		    public int compare(final HashClass u1, final HashClass u2)
		    {
		        return Integer.compare(u1.id, u2.id);
		    }
		};

		long timing = Log.newTime("Collecting backup info");
    	ArrayList<String> errors = new ArrayList<>();
    	ArrayList<HashClass> list = new ArrayList<>(1024);
    	long totalSize = 0;
    	long savedBytes = 0;
    	int deduplications = 0;
    	int notused = 0;
    	int nohash = 0;
    	int incompleteFiles = 0;
    	
    	int alder32ok = 0;
    	int alder32corrupted = 0;
    	
    	int totalFiles = getPathStore().files.size();
		
		// Records are appended in the order returned, and the binary search below only finds ids
		// correctly if that order is ascending by id.
		ArrayList<Chunck> chuncks = getHashStore().getAllOrderedById();
		for(Chunck c2: chuncks)
		{	
			HashClass hc = new HashClass();
			hc.id = c2.id;
			hc.size = c2.size;
			hc.alder32state = c2.alder32checked;
			list.add(hc);
			totalSize += hc.size;
		}
		chuncks.clear();
		
    	HashClass searcher = new HashClass();
    	for(NFile file : getPathStore().files)
    	{
    		// A file counts as incomplete when it has no hash list or any NOHASH entry; a
    		// reference to an id that is absent from the list is reported as an error instead.
    		boolean fileIsMissingOneOrMoreHashes = file.hashIds == null;
    		
	    	if (file.hashIds != null) for(int hash : file.hashIds)
	    	{
	    		if (hash == HashStore.NOHASH)
	    		{
	    			nohash++;
	    			fileIsMissingOneOrMoreHashes = true;
	    		}
	    		else
	    		{
		    		searcher.id = hash;
		    		int index = Collections.binarySearch(list, searcher, c);
		    				
		    		if (index < 0)
		    		{
		    			errors.add("File " + file.id + " is pointing to missing Hash " + hash);
		    		}
		    		else
		    		{
		    			list.get(index).count++;
		    		}
	    		}
	    	}
	    	
	    	if (fileIsMissingOneOrMoreHashes)
	    	{ 
	    		incompleteFiles++;
	    	}
    	}
		
    	for(HashClass hc : list)
    	{
    		if (hc.alder32state == 1) alder32ok++;
    		else if (hc.alder32state == 2) alder32corrupted++;
    		
    		// A chunk referenced by n files is stored once, so n-1 of the references are savings:
    		// a 1000-byte chunk used by 3 files adds 2 deduplications and 2000 saved bytes.
    		if (hc.count > 1)
			{
				deduplications += hc.count - 1;
				savedBytes += (hc.count - 1) * hc.size;
			}
			if (hc.count == 0)
			{
				notused ++;
			}
    	}
    	
    	StringBuilder sb = new StringBuilder();
    	sb.append("Backup Info");

		// totalSize sums every stored chunk, including chunks that no file references.
		sb.append("\r\nused space: " + Common.bytesToString(totalSize));
		sb.append("\r\ntotal files / incomplete files: " + totalFiles + " / " + incompleteFiles);
		
		sb.append("\r\ndeduplicatated chuncks: " + deduplications + ", saving " + Common.bytesToString(savedBytes));
		sb.append("\r\nchunks total / not in use / missing: " + list.size() + " / " + notused + " / " + nohash);
		sb.append("\r\nchunks alder32 ok / corrupted: " + alder32ok + " / " + alder32corrupted);

		for (String str : errors)
    	{
    		sb.append("\r\nError detected: " + str);
    	}
		
		Log.writeTiming("Done", timing);
		return sb.toString();
    }
    
    public void closeHashStoreAndPathStore()
	{
		// Each store closes in its own try, so a failure on the path store still lets the hash
		// store close; each field is cleared only when its close returns normally.
		try {
			if (pathStore != null) pathStore.close();
			pathStore = null;
		}catch(Exception ex) {
			Log.write(ex);
		}
		
		try {
			if (hashStore != null) hashStore.close();
			hashStore = null;
		}catch(Exception ex) {
			Log.write(ex);
		}
	}
    
    public void deleteResources() throws Exception
    {
    	// The getters open a store that is not open yet, so deletion works whether or not the
    	// stores were in use.
    	PathStore ps = getPathStore();
		ps.close();
		ps.delete();
		HashStore hs = getHashStore();
		hs.deleteChuncks();
		hs.deleteDb();
    }
    
    @Override
	public String toString() {
		return "Backup [id=" + id + ", guid=" + guid + ", computerName=" + computerName + ", userId=" + userId
				+ ", lastStart=" + lastStart + ", markedForDelete=" + markedForDelete + "]";
	}

}
