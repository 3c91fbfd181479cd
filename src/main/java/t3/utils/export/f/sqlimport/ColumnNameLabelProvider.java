package t3.utils.export.f.sqlimport;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/**
 * The column name of a field table row.
 */
class ColumnNameLabelProvider extends ColumnLabelProvider {

    @Override
    public String getText(Object element) {
        FieldRow row = (FieldRow) element;
        return row.column;
    }
}
