/*
 * Edits the copy mode of TreeNode rows in the owner's tree. The current value comes from
 * resolveCopyState, and a chosen mode goes to applyCopyState, followed by a refresh. The option
 * labels depend on whether the owner shares tasks or connections.
 */
package app.sharing.access;

import app.resourcetree.TreeNode;
import app.sharing.ResourceType;
import t3.utils.docking.CellEditorSupport;

/**
 * Drop-down editing of a node's copy mode; the chosen mode also applies to the node's subtree.
 */
class MappingEditingSupport extends CellEditorSupport {
    final ShareTreeComposite owner;

    MappingEditingSupport(ShareTreeComposite owner) {
        super(owner.treeViewer);
        this.owner = owner;
    }

    @Override
    protected boolean canEdit(Object element) {
        return element instanceof TreeNode;
    }

    @Override
    protected Object[] getOptions(Object element) {
        return new CopyMode[] {CopyMode.COPY, CopyMode.DONT_COPY};
    }

    @Override
    protected Object getSelectedOption(Object element) {
        return owner.resolveCopyState((TreeNode) element);
    }

    @Override
    protected void applyOption(Object element, Object option) {
        owner.applyCopyState((TreeNode) element, (CopyMode) option);
        // Refreshes the whole tree rather than this row, so every row that applyCopyState changed
        // is redrawn.
        owner.treeViewer.refresh();
    }

    @Override
    protected String getOptionLabel(Object option) {
        CopyMode mode = (CopyMode) option;
        return owner.getConnectionType() == ResourceType.TASK ? mode.getTaskDisplayString() : mode.getConnectionDisplayString();
    }
}
