/*
 * Lets the field-name column of the field table be edited in place with one shared text editor.
 * Only rows whose isEditable is true can be edited: FieldEntry rows are, plain FieldRow rows are
 * not.
 */
package t3.utils.export.f.sqlimport;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;

/**
 * Renames the field a column becomes.
 */
class FieldNameEditingSupport extends EditingSupport {

    private final SqlImportTab tab;
    private final CellEditor editor;

    FieldNameEditingSupport(SqlImportTab tab, ColumnViewer viewer) {
        super(viewer);
        this.tab = tab;
        editor = new TextCellEditor(((TableViewer) viewer).getTable());
    }

    @Override
    protected CellEditor getCellEditor(Object element) {
        return editor;
    }

    @Override
    protected boolean canEdit(Object element) {
        return ((FieldRow) element).isEditable();
    }

    @Override
    protected Object getValue(Object element) {
        return ((FieldRow) element).fieldName;
    }

    @Override
    protected void setValue(Object element, Object value) {
        // A blank entry is ignored and the old name is kept. Otherwise surrounding spaces are
        // trimmed, so "  total " becomes "total", before the tab reapplies its field selection.
        if (!String.valueOf(value).isBlank()) {
            ((FieldRow) element).fieldName = String.valueOf(value).trim();
            getViewer().update(element, null);
            tab.applyFieldSelection();
            tab.markModified();
        }
    }
}
