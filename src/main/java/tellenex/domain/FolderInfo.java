/*
 * One folder's path and its file entries in insertion order; lookups by name scan linearly and
 * return the first match.
 */
package tellenex.domain;

import java.io.File;
import java.util.ArrayList;

public class FolderInfo
{
	public String path;
	public ArrayList<FileInfo> fileInfos = new ArrayList<FileInfo>();
	
	public void add(FileInfo fi)
	{
		fileInfos.add(fi);
	}
	
	public FileInfo getFileInfo(String fileName)
	{
		for(FileInfo fi : fileInfos)
		{
			if (fi.fileName.equals(fileName)) return fi;
		}
		
		return null;
	}
	
	public File getFile(FileInfo file)
	{
		return new File(path, file.fileName);
	}
	
	public int getModulus(FileInfo file, int mod)
	{
		// The sum of two String hash codes can be negative, so the result ranges from -(mod-1) to
		// mod-1.
		return (this.path.hashCode() + file.fileName.hashCode()) % mod;
	}
}
