/*
 * Edits the type column of the field table for editable rows, using a read-only combo whose items
 * are the descriptions of TYPES. The combo works with list indexes, so getValue and setValue
 * translate between a row's FieldType and its position in TYPES.
 */
package t3.utils.export.f.sqlimport;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;

import t3.utils.document.FieldType;

/**
 * Chooses the type of the field a column becomes.
 */
class MongoTypeEditingSupport extends EditingSupport {

    /**
     * The list order is the combo's item order; index 2, for example, is NUMBER_LONG.
     */
    private static final List<FieldType> TYPES = Arrays.asList(FieldType.STRING, FieldType.NUMBER_INT,
            FieldType.NUMBER_LONG, FieldType.NUMBER, FieldType.NUMBER_DECIMAL, FieldType.BOOLEAN, FieldType.DATE,
            FieldType.OBJECT_ID);

    private final SqlImportTab tab;
    private final CellEditor editor;

    MongoTypeEditingSupport(SqlImportTab tab, ColumnViewer viewer) {
        super(viewer);
        this.tab = tab;
        editor = new ComboBoxCellEditor(((TableViewer) viewer).getTable(),
                TYPES.stream().map(FieldType::getDescription).toArray(String[]::new), SWT.READ_ONLY);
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
        // A type not in TYPES gives indexOf -1, which is shown as 0, the STRING item.
        return Math.max(0, TYPES.indexOf(((FieldRow) element).mongoType));
    }

    @Override
    protected void setValue(Object element, Object value) {
        ((FieldRow) element).mongoType = TYPES.get((Integer) value);
        getViewer().update(element, null);
        // The tab reapplies its selection and is marked modified even when the same type is picked
        // again.
        tab.applyFieldSelection();
        tab.markModified();
    }
}
