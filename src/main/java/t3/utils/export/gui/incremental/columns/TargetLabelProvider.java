/*
 * Renders the target column from the row's detail text and marks units whose target fails
 * validation.
 */
package t3.utils.export.gui.incremental.columns;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;

import t3.utils.export.gui.incremental.ExportUnitItem;

/**
 * The target column: file path, clipboard or collection; an invalid target is shown as such.
 */
public class TargetLabelProvider extends LabelProvider implements IStyledLabelProvider {

    @Override
    public StyledString getStyledText(Object element) {
        if (!(element instanceof ExportUnitItem)) {
            return new StyledString();
        }
        ExportUnitItem item = (ExportUnitItem) element;
        // The text is String.valueOf of the target, so a null target reads null. An invalid target
        // gets ' (invalid)' appended, and the whole text is drawn in decoration style.
        return item.getUnit().hasValidTarget() ? new StyledString(item.getDetailText())
                : new StyledString(item.getDetailText() + " (invalid)", StyledString.DECORATIONS_STYLER);
    }
}
