package t3.utils.export.f.sqlimport;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/**
 * The SQL type of a field table row.
 */
class SqlTypeLabelProvider extends ColumnLabelProvider {

    @Override
    public String getText(Object element) {
        FieldRow row = (FieldRow) element;
        return row.sqlType;
    }
}
