package tellenex.gui.subelements;

import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * The tree cell renderer of the file viewer. Each node shows its FileTreeNode's text: folder
 * names, and files with their size and how much of them is stored. The viewer's model asks
 * allowsChildren, so empty folders still get the folder icon.
 */
public class FileTreeNodeRender extends DefaultTreeCellRenderer {
	private static final long serialVersionUID = 1L;
}
