/*
 * Turns a downloaded path store into decrypted folder and file nodes. storeBytes writes the bytes
 * to a new temp file. readAndDecrypt opens that file with PathStore, closes it, and then decrypts
 * each folder and file name with the password. Nodes are appended to the lists, so calling
 * readAndDecrypt twice on one object adds the entries again. With a null version, it also keeps
 * the store's version list and current version.
 */
package tellenex.recover;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;

import tellenex.Common;
import tellenex.StringFunc;
import tellenex.cryptography.StringEncrypter;
import tellenex.domain.FileTreeNode;
import tellenex.storage.NFile;
import tellenex.storage.NFolder;
import tellenex.storage.PathStore;
import tellenex.storage.Version;

/**
 * Decrypt client database paths into folder and file nodes
 */

public class PathsDecrypter {
	public Version currentVersion;
	public ArrayList<Version> versions;
	public ArrayList<FileTreeNode> folderNodes = new ArrayList<FileTreeNode>();
	public ArrayList<FileTreeNode> fileNodes = new ArrayList<FileTreeNode>();


	public String storeBytes(byte[] bytes) throws IOException{
		// A fresh guid in the name keeps concurrent recoveries from sharing a temp file.
		String tmpFileName = "recovering-" + Common.newGuid();
		
		String root = StringFunc.pathCombine(Common.appDataFolder,"temp");
		new File(root).mkdirs();
		
		String path = StringFunc.pathCombine(root, tmpFileName);

		Files.write(Paths.get(path), bytes);
		return path;
	}

	public void readAndDecrypt(String path, String password, Date version) throws Exception{

		StringEncrypter decrypter = new StringEncrypter(password, false);
		
		PathStore ps = PathStore.openReadOnly(path, version) ;
		
		ps.close();
		
		
		if (version == null){
			versions = ps.versions;
			currentVersion = ps.currentVersion;
		}
		
		

		for (NFolder folder : ps.folders){
			String name = decrypter.decryptFromBytes(folder.name);
			
			// Each decrypted folder name is split into its parent directory and last element. A root
			// such as / has neither, so it is its own name, with no folder.
			Path p = Paths.get(name);
			String fileName = p.getFileName() == null ? name : p.getFileName().toString();
			String directory = p.getParent() == null ? null : p.getParent().toString();
			
			folderNodes.add(new FileTreeNode(
					folder.id,
					directory
					, fileName
					));
		}
		
		
		

		// Each file's folder is looked up by folderId and its name decrypted again, so the node
		// carries its folder's full path instead of just the last element.
		for (NFile file : ps.files){
			NFolder folder = ps.foldersById.get(file.folderId);
			
			
			String folderName = decrypter.decryptFromBytes(folder.name);
			String fileName = decrypter.decryptFromBytes(file.name);
			
			FileTreeNode node = new FileTreeNode(
					file.id,
					folderName
					, fileName
					,file.hashIds
					,file.folderId
					);
			node.lastModified = file.lastModified;
			node.size = file.size;
			
			fileNodes.add(node);
		}
	}



}
