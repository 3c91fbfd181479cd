package t3.utils.export.f.sqlimport;

import org.eclipse.jface.viewers.ICheckStateProvider;

/**
 * Checks the included columns; rows that cannot be changed are grayed.
 */
class FieldStateProvider implements ICheckStateProvider {

    private final SqlImportTab tab;

    FieldStateProvider(SqlImportTab tab) {
        this.tab = tab;
    }

    @Override
    public boolean isChecked(Object element) {
        return ((FieldRow) element).included;
    }

    @Override
    public boolean isGrayed(Object element) {
        return !((FieldRow) element).isEditable() || tab.sqlConnection == null;
    }
}
