/*
 * Supplies a table column's text: the element's number as a decimal string for ExportUnitItem
 * elements, and an empty string for any other element.
 */
package t3.utils.export.gui.incremental.columns;

import org.eclipse.jface.viewers.ColumnLabelProvider;

import t3.utils.export.gui.incremental.ExportUnitItem;

/**
 * The unit number column of the export overview.
 */
public class UnitNumberLabelProvider extends ColumnLabelProvider {

    @Override
    public String getText(Object element) {
        return element instanceof ExportUnitItem ? String.valueOf(((ExportUnitItem) element).getNumber()) : "";
    }
}
