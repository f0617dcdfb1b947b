/*
 * Shows the folder and file tree of a remote backup so the user can pick entries and hand them to
 * a downloader. initAndShow sends a RequestBackup over the backup host's connection and then shows
 * the dialog. The reply comes back through readResponse, which moves onto the Swing event thread,
 * keeps the response and calls readRequestPathHistory to decrypt the path data and rebuild the
 * tree. The first decryption also fills the version combo box, and picking another version later
 * reruns the decryption for that date against the stored path. The Download button walks the
 * selected tree nodes and queues their folders and files on a FileDownloader.
 */
package tellenex.gui;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;

import javax.swing.DefaultListCellRenderer;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import tellenex.Common;
import tellenex.Log;
import tellenex.communication.Connection;
import tellenex.communication.ConnectionManager;
import tellenex.communication.IResponseReader;
import tellenex.communication.packets.PacketError;
import tellenex.communication.packets.RequestBackup;
import tellenex.communication.packets.SocketPacket;
import tellenex.domain.BackupSetting;
import tellenex.domain.FileTreeNode;
import tellenex.gui.other.Images;
import tellenex.gui.subelements.FileTreeNodeRender;
import tellenex.gui.subelements.NewDialog;
import tellenex.recover.FileDownloader;
import tellenex.recover.PathsDecrypter;
import tellenex.storage.Version;

/**
 * Implementing IResponseReader lets the Connection route the reply to this dialog's readResponse,
 * with the correlation id stored through setCorrelationId.
 */
public class DialogFileViewer extends NewDialog implements IResponseReader {
	private static final long	serialVersionUID	= 1L;
	private JTree				tree;
	private JPanel				contentPane;
	private BackupSetting		backupSetting;
	public int					correlatonId;
	JComboBox<Version>			cbbVersions;
	JButton						btnDownload;
	
	/**
	 * Server reply holding the encrypted path data and the server-side backup id; null until
	 * readResponse receives a RequestBackup, and the Download handler refuses to act while it is
	 * null.
	 */
	RequestBackup				backupResponse;
	
	/**
	 * False until the first decryption has filled the combo box. It makes readRequestPathHistory
	 * add versions only once, and it keeps the item listener from reloading when addItem
	 * auto-selects the first entry of the empty combo box.
	 */
	private boolean				enableVersionChange;
	/**
	 * Location returned by storeBytes on the initial null-date load; every later version load
	 * decrypts from this same location.
	 */
	private String				path;
	/**
	 * Written by the connection through setCorrelationId and read back by getCorrelationId to
	 * match the reply to this reader.
	 */
	int							correlationId;
	private JLabel				lblStatus;

	public void initAndShow(BackupSetting backupSetting) throws Exception {
		this.backupSetting = backupSetting;
		// The renderer shows each Version through getText instead of its toString.
		cbbVersions.setRenderer(new DefaultListCellRenderer() {
			private static final long	serialVersionUID	= 1L;

			@Override
			public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index, final boolean isSelected,
					final boolean cellHasFocus) {
				// The super call still sets colours, font and selection state; only the text is
				// replaced afterwards.
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value instanceof Version) {
					Version v = (Version) value;
					setText(v.getText());
				}
				return this;
			}
		});
		// The request goes out before the dialog is shown, so an exception from connectToBackup
		// leaves initAndShow before anything is displayed. The tree stays hidden until
		// readResponse makes it visible.
		this.connectToBackup();
		lblStatus.setText("Connecting to backup ...");
		tree.setVisible(false);
		this.setIconImage(Images.logo);
		this.setResizable(true);
		pack();
		showCentered(true);
	}

	private void connectToBackup() throws Exception {
		Connection connection = ConnectionManager.instance.getOnlineConnectionOrThrow(backupSetting.backupHost);
		RequestBackup request = new RequestBackup();
		request.backupGuid = backupSetting.guid;
		// Passing this as the reader makes the reply arrive in readResponse.
		connection.sendExpectResponseNoQueueWait(this, request);
	}

	public void setTreeData(ArrayList<FileTreeNode> folderNodes, ArrayList<FileTreeNode> fileNodes) {
		// Sorting folders by full path, case-insensitively, places every folder after the folder
		// it belongs to. The walk below relies on that order, because it can only attach a folder
		// to one already placed.
		Collections.sort(folderNodes, new Comparator<FileTreeNode>() {
			@Override
			public int compare(FileTreeNode fi1, FileTreeNode fi2) {
				return fi1.getFullPath().compareToIgnoreCase(fi2.getFullPath());
			}
		});
		// Within each folder, files are then added in the same case-insensitive path order.
		Collections.sort(fileNodes, new Comparator<FileTreeNode>() {
			@Override
			public int compare(FileTreeNode fi1, FileTreeNode fi2) {
				return fi1.getFullPath().compareToIgnoreCase(fi2.getFullPath());
			}
		});
		// The synthetic root is not entered into folderNodesById, so file nodes are looked up only
		// among the folders placed in the loop.
		FileTreeNode root = new FileTreeNode(1, null, "Backup Root");
		DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(root, true);
		DefaultMutableTreeNode currentFolder = rootNode;
		TIntObjectMap<DefaultMutableTreeNode> folderNodesById = new TIntObjectHashMap<>(2000, 0.95f);
		// Example with "/a", "/a/b", "/c": "/a" goes under the root, "/b" goes under "/a" once
		// isSubFolder accepts it, and for "/c" the walk steps back from "/a/b" to "/a" and then to
		// the root, which is level 0, so "/c" is attached there.
		for (FileTreeNode node : folderNodes) {
			// Walk back through the already placed folders until the parent of this one is found
			while (currentFolder.getLevel() >= 0) {
				FileTreeNode currentNodeValue = (FileTreeNode) currentFolder.getUserObject();
				if (currentFolder.getLevel() == 0) {
					DefaultMutableTreeNode leaf = new DefaultMutableTreeNode(node, true);
					currentFolder.add(leaf);
					currentFolder = leaf;
					folderNodesById.put(node.id, leaf);
					break;
				}
				if (currentNodeValue.isSubFolder(node)) {
					DefaultMutableTreeNode leaf = new DefaultMutableTreeNode(node, true);
					currentFolder.add(leaf);
					currentFolder = leaf;
					folderNodesById.put(node.id, leaf);
					break;
				}
				// getPreviousNode steps backwards in preorder through the folders placed so far.
				// It ends at the root at the latest, where the level-0 branch attaches the folder.
				currentFolder = currentFolder.getPreviousNode();
			}
		}
		for (FileTreeNode node : fileNodes) {
			// allowsChildren false marks files as leaves. Because the model is built with
			// asksAllowsChildren true, an empty folder still renders as a folder and not as a
			// leaf.
			DefaultMutableTreeNode leaf = new DefaultMutableTreeNode(node, false);
			folderNodesById.get(node.folderId).add(leaf);
		}
		// Replacing the model discards any expansion and selection from the previously shown
		// version.
		tree.setModel(new DefaultTreeModel(rootNode, true));
	}

	/**
	 * Create the frame.
	 */
	public DialogFileViewer(BackupSetting backupSetting) {
		// Builds the layout with the combo box and the Download button disabled; readResponse
		// enables them once the backup data has been decrypted.
		this.backupSetting = backupSetting;
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setBounds(100, 100, 438, 500);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		tree = new JTree();
		tree.setCellRenderer(new FileTreeNodeRender());
		JScrollPane scrollPane = new JScrollPane(tree);
		JPanel pBottom = new JPanel();
		JPanel pTop = new JPanel();
		pTop.setLayout(new BorderLayout(0, 0));
		pTop.add(scrollPane, BorderLayout.CENTER);
		GroupLayout gl_contentPane = new GroupLayout(contentPane);
		gl_contentPane.setHorizontalGroup(
				gl_contentPane.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(gl_contentPane.createSequentialGroup()
								.addComponent(pBottom, GroupLayout.DEFAULT_SIZE, 420, Short.MAX_VALUE)
								.addContainerGap())
						.addComponent(pTop, GroupLayout.DEFAULT_SIZE, 420, Short.MAX_VALUE));
		gl_contentPane.setVerticalGroup(
				gl_contentPane.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(GroupLayout.Alignment.TRAILING, gl_contentPane.createSequentialGroup()
								.addComponent(pTop, GroupLayout.DEFAULT_SIZE, 424, Short.MAX_VALUE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(pBottom, GroupLayout.PREFERRED_SIZE, 33, GroupLayout.PREFERRED_SIZE)));
		
		lblStatus = new JLabel("New label");
		pTop.add(lblStatus, BorderLayout.NORTH);
		contentPane.setLayout(gl_contentPane);
		cbbVersions = new JComboBox<>();
		cbbVersions.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Only SELECTED events count, so the DESELECTED event fired for the old item on
				// each change does not trigger a second reload. Events arriving before the first
				// load finishes are ignored.
				if (e.getStateChange() == ItemEvent.SELECTED && enableVersionChange) {
					try {
						Version version = (Version) e.getItem();
						// A non-null date makes readRequestPathHistory reuse the stored path
						// instead of storing the response bytes again.
						readRequestPathHistory(version.date);
					} catch (Exception e1) {
					}
				}
			}
		});
		
		cbbVersions.setEnabled(false);
		pBottom.add(cbbVersions);
		
		btnDownload = new JButton("Download");
		btnDownload.setEnabled(false);
		
		btnDownload.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				try {
					if (backupResponse == null) {
						// Thrown here so the catch below reports it to the user in the same way as
						// any other failure.
						throw new Exception("No connected to any backup");
					}
					int serverBackupId = backupResponse.backupIdOnServer;
					TreePath[] paths = tree.getSelectionPaths();
					// Having nothing selected ends the handler without a message.
					if (paths == null || paths.length == 0) {
						return;
					}
					DialogDownloader frm = new DialogDownloader();
					FileDownloader fileDownloader = new FileDownloader(backupSetting, frm);
					fileDownloader.serverBackupId = serverBackupId;
					// For a selected folder, depthFirstEnumeration visits its whole subtree in
					// postorder and ends with the folder itself. Subfolders go to foldersToMake
					// and files go to the downloader with their ids and hashes.
					for (TreePath path : paths) {
						DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) path.getLastPathComponent();
						FileTreeNode ftNode = (FileTreeNode) dmtn.getUserObject();
						if (ftNode.isFolder) {
							fileDownloader.foldersToMake.add(ftNode.getFullPath());
							Enumeration<?> en = dmtn.depthFirstEnumeration();
							while (en.hasMoreElements()) {
								DefaultMutableTreeNode child = (DefaultMutableTreeNode) en.nextElement();
								ftNode = (FileTreeNode) child.getUserObject();
								if (ftNode.isFolder) {
									fileDownloader.foldersToMake.add(ftNode.getFullPath());
								} else {
									fileDownloader.add(ftNode.id, ftNode.hashes, ftNode.getFullPath());
								}
							}
						} else {
							fileDownloader.add(ftNode.id, ftNode.hashes, ftNode.getFullPath());
						}
					}
					// The download dialog is shown only after every selected path has been queued.
					frm.initAndShow(fileDownloader);
				} catch (Exception ex) {
					Common.infoBox(ex.toString(), "Error");
				}
			}
		});
		pBottom.add(btnDownload);
		contentPane.setLayout(gl_contentPane);
	}

	/**
	 * A null date means the initial load: the raw response bytes are stored and their location is
	 * kept in path. Any other date decrypts that version from the same stored data.
	 */
	public void readRequestPathHistory(Date date) throws Exception {
		Log.write("Descrypting date: " + date);
		PathsDecrypter decrypter = new PathsDecrypter();
		if (date == null) {
			path = decrypter.storeBytes(backupResponse.response);
		}
		decrypter.readAndDecrypt(path, backupSetting.getCleanTextPassword(), date);
		if (!enableVersionChange) {
			// Versions are reversed before they are added, so the combo box lists them in the
			// opposite order to decrypter.versions.
			ArrayList<Version> versions = new ArrayList<Version>(decrypter.versions);
			Collections.reverse(versions);
			for (Version version : versions) {
				cbbVersions.addItem(version);
			}
			enableVersionChange = true;
		}
		// The tree is rebuilt on every call, so choosing a version replaces the whole displayed
		// tree.
		setTreeData(decrypter.folderNodes, decrypter.fileNodes);
	}

	@Override
	public void readResponse(SocketPacket sp) {
		// All handling is posted with invokeLater so that every component update runs on the Swing
		// event thread. Packet types other than the two checked below are ignored.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (sp instanceof RequestBackup) {
					try {
						backupResponse = (RequestBackup) sp;
						// Only after decryption succeeds are the tree and the controls switched
						// on. On failure they stay hidden or disabled, and the error is logged and
						// shown.
						readRequestPathHistory(null);
						lblStatus.setText("Pick folders and/or files to download");
					    tree.setVisible(true);
						cbbVersions.setEnabled(true);
						btnDownload.setEnabled(true);
					} catch (Exception ex) {
						Log.write("RequestBackup response parse error", ex);
						Common.infoBox(ex.getMessage(), "Error");
					}
				}
				if (sp instanceof PacketError) {
					PacketError error = (PacketError) sp;
					Common.infoBox(error.errorText, "Error");
				}
			}
		});
	}

	@Override
	public int getCorrelationId() {
		return correlationId;
	}

	@Override
	public void setCorrelationId(int correlationId) {
		this.correlationId = correlationId;
	}
}
