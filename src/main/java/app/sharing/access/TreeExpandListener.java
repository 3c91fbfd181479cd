/*
 * When a node expands, each of its children is put back to its recorded check state with no grey
 * mark, through ShareTreeComposite.restoreChecked. Collapsing a node does nothing.
 */
package app.sharing.access;

import java.util.Collection;

import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;

import app.resourcetree.TreeNode;

class TreeExpandListener implements ITreeViewerListener {

    final ShareTreeComposite sharingTree;

    TreeExpandListener(ShareTreeComposite tree) {
        this.sharingTree = tree;
    }

    @Override
    public void treeCollapsed(TreeExpansionEvent event) {

    }

    @Override
    public void treeExpanded(TreeExpansionEvent event) {
        for (TreeNode child : (Collection<TreeNode>) ((TreeNode) event.getElement()).getChildren()) {
            sharingTree.restoreChecked(child);
        }
    }
}
