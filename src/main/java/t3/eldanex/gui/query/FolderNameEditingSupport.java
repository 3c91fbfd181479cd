/*
 * Makes folder nodes of the query tree editable through one shared text cell editor. The edited
 * name is trimmed, and an unchanged name or one rejected by the panel's validateFolderName is
 * dropped without notice. An accepted name builds a new FolderBookmark from the old one's storage
 * map with the same id and the new name, replaces the old folder in BookmarkManager.FOLDERS and
 * refreshes the panel.
 */
package t3.eldanex.gui.query;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;

import app.resourcetree.ResourceNode;
import t3.eldanex.gui.bookmark.BookmarkManager;
import t3.eldanex.gui.bookmark.FolderBookmark;

/**
 * In-place rename of a folder in the folder tree of the Save Query dialog.
 */
class FolderNameEditingSupport extends EditingSupport {

    private final QueryTreePanel panel;
    private final TextCellEditor editor;

    FolderNameEditingSupport(QueryTreePanel panel, TreeViewer viewer) {
        super(viewer);
        this.panel = panel;
        this.editor = new TextCellEditor(viewer.getTree());
    }

    @Override
    protected boolean canEdit(Object element) {
        // Only nodes whose settings are a FolderBookmark can be edited.
        return element instanceof ResourceNode node && node.getSettings() instanceof FolderBookmark;
    }

    @Override
    protected CellEditor getCellEditor(Object element) {
        return editor;
    }

    @Override
    protected Object getValue(Object element) {
        return ((ResourceNode) element).getSettings().getName();
    }

    @Override
    protected void setValue(Object element, Object value) {
        FolderBookmark folder = (FolderBookmark) ((ResourceNode) element).getSettings();
        String name = String.valueOf(value).trim();
        // The comparison comes after trimming, so a name that only gained spaces counts as
        // unchanged.
        if (name.equals(folder.getName()) || !panel.validateFolderName(name, folder)) {
            return;
        }
        // Rebuilding from the storage map carries over all stored fields; the fresh
        // AtomicBoolean's value is not read here.
        FolderBookmark renamed = FolderBookmark.fromMap(folder.toStorageMap(), new AtomicBoolean());
        UUID id = folder.getId();
        // The old id is set again so the replacement keeps the folder's identity.
        renamed.setId(id);
        renamed.setName(name);
        BookmarkManager.FOLDERS.update(folder, renamed);
        panel.refresh();
    }
}
