package app.sharing.access;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;

/**
 * The revoke column: clicking the delete icon of a row the user may change revokes that entry's
 * access. No cell editor is ever opened.
 */
class RevokeEditingSupport extends EditingSupport {
    final AccessListViewer owner;
    private final AccessLevelEditingSupport access;

    RevokeEditingSupport(AccessListViewer owner, ColumnViewer viewer) {
        super(viewer);
        this.owner = owner;
        this.access = new AccessLevelEditingSupport(owner);
    }

    @Override
    protected boolean canEdit(Object element) {
        if (element instanceof SharedEntry && access.canEdit(element)) {
            owner.revokeAccess((SharedEntry) element);
        }
        return false;
    }

    @Override
    protected CellEditor getCellEditor(Object element) {
        return null;
    }

    @Override
    protected Object getValue(Object element) {
        return null;
    }

    @Override
    protected void setValue(Object element, Object value) {
    }
}
