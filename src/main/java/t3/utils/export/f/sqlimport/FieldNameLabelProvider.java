package t3.utils.export.f.sqlimport;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/**
 * The field name of a field table row; with embedded documents on, a dotted name is shown as its
 * path.
 */
class FieldNameLabelProvider extends ColumnLabelProvider {

    private final SqlImportTab tab;

    FieldNameLabelProvider(SqlImportTab tab) {
        this.tab = tab;
    }

    @Override
    public String getText(Object element) {
        String name = ((FieldRow) element).fieldName;
        return tab.unit.getSqlOptions().isEmbeddedDocs() ? name.replace(".", " > ") : name;
    }

    @Override
    public String getToolTipText(Object element) {
        return ((FieldRow) element).isEditable() ? "Click to rename the field" : null;
    }
}
