package t3.utils.export.f.sqlimport;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/**
 * The field type of a field table row.
 */
class MongoTypeLabelProvider extends ColumnLabelProvider {

    @Override
    public String getText(Object element) {
        FieldRow row = (FieldRow) element;
        return row.mongoType.getDescription();
    }
}
