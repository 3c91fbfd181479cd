/*
 * Handles the "Select all" tool item: it checks every root node of the share tree and, through
 * setSubtreeChecked, all their descendants in both the viewer and the stored check states.
 */
package app.sharing.access;

import java.util.ArrayList;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.resourcetree.TreeNode;

class SelectAllListener extends SelectionAdapter {

    final ShareTreeComposite sharingTree;

    SelectAllListener(ShareTreeComposite tree) {
        this.sharingTree = tree;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        for (TreeNode root : new ArrayList<TreeNode>(sharingTree.getContentProvider().getNodes())) {
            sharingTree.setSubtreeChecked(root, true);
        }
    }
}
