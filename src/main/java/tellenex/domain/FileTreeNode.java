/*
 * Node in a browsable file tree: folders come from the three-argument constructor, and files come
 * from the five-argument one, which carries chunk hash ids. Files with equal hash arrays count as
 * equal, so content duplicates can be grouped in hash-based collections.
 */
package tellenex.domain;

import java.util.Arrays;

import tellenex.Common;
import tellenex.StringFunc;

public class FileTreeNode
{
	public int id;
	public String name;
	public String folder;
	public boolean isFolder;
	public long lastModified;
	public long size;
	public int[] hashes;
	public int folderId;

	public FileTreeNode(int id, String folder, String file)
	{
		this.id = id;
		this.folder = folder;
		this.name = file;
		this.isFolder = true;
	}
	
	public FileTreeNode(int id, String folder, String file, int[] hashes, int folderId)
	{
		this.id = id;
		this.folder = folder;
		this.name = file;
		this.folderId = folderId;
		this.hashes = hashes;
	}
	
	public double getStoragePercent()
	{
		// Share of hash ids that are not -1: [5, -1, 7, 9] gives 0.75, and no hashes gives 0.
		if (hashes == null || hashes.length == 0) return 0;
			
		double countInStorage = 0;
		for(int hashId : hashes)
		{
			if (hashId != -1) countInStorage ++;
		}
		
		return countInStorage / hashes.length;
	}
	
	public String getFullPath()
	{
		return StringFunc.pathCombine(folder, name);
	}
	
	public boolean isSubFolder(FileTreeNode other)
	{
		String p1 = getFullPath();
		String p2 = other.getFullPath();
		
		if (p2.startsWith(p1))
		{
			String extra = p2.substring(p1.length());
			// Requiring a separator after the prefix keeps /a/bc from counting as inside /a/b.
			if (extra.startsWith("\\") || extra.startsWith("/"))
			{
				return true;
			}
		}
		
		return false;
	}

	@Override
	public String toString()
	{
		if (isFolder) return name;
		StringBuilder sb = new StringBuilder(name);
		double completness = getStoragePercent();
		// Negative sizes are left out of the label, and a percentage is added unless every chunk
		// is stored.
		if (size >= 0 || completness != 1)
		{
			sb.append(" (");
			if (size >= 0 && size < 1024) sb.append(size + " bytes");
			else if (size >= 1024) sb.append(Common.bytesToString(size));

			if (completness != 1)
				sb.append(" / " + Common.doubleToStr(getStoragePercent() * 100, 0) + "%");
			sb.append(")");
		}
		
		return sb.toString();
	}
	
	public boolean hasSameContent(FileTreeNode that)
	{
		if (this.hashes == null || that.hashes == null) return false;
		
		return Arrays.equals(this.hashes, that.hashes);
	}
	
	@Override
	public int hashCode()
	{
		// Uses the first hash id, which agrees with equals because equal arrays share it; nodes
		// without hashes never compare equal.
		if (this.hashes == null || this.hashes.length == 0) return -1;
		return this.hashes[0]; // We use the id of the first hash
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof FileTreeNode)) return false;
		return hasSameContent((FileTreeNode)obj);
	}
}
