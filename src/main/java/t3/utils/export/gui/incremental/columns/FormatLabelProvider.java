/*
 * Shows the description title of each unit row's format in the overview. Resume point rows and any
 * other rows stay blank.
 */
package t3.utils.export.gui.incremental.columns;

import org.eclipse.jface.viewers.ColumnLabelProvider;

import t3.utils.export.gui.incremental.ExportUnitItem;

/**
 * The format column of the export overview.
 */
public class FormatLabelProvider extends ColumnLabelProvider {

    @Override
    public String getText(Object element) {
        return element instanceof ExportUnitItem
                ? ((ExportUnitItem) element).getUnit().getFormat().getDescriptionTitle() : "";
    }
}
