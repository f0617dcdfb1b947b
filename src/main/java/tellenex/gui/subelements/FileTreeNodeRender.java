package tellenex.gui.subelements;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import tellenex.domain.FileTreeNode;

/**
 * Shows each node's FileTreeNode text: folder names, and files with their size and how much of
 * them is stored. Folders get the folder icon even when they are empty.
 */
public class FileTreeNodeRender extends DefaultTreeCellRenderer {
	private static final long serialVersionUID = 1L;

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		Object userObject = ((DefaultMutableTreeNode) value).getUserObject();
		if (userObject instanceof FileTreeNode) {
			FileTreeNode node = (FileTreeNode) userObject;
			setText(node.toString());
			if (node.isFolder)
				setIcon(expanded ? getOpenIcon() : getClosedIcon());
			else
				setIcon(getLeafIcon());
		}
		return this;
	}
}
