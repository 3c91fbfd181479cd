/*
 * Renders the source column as styled text, and resume point rows draw their own text.
 */
package t3.utils.export.gui.incremental.columns;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;

import t3.utils.export.gui.incremental.ExportUnitItem;
import t3.utils.export.incremental.ResumePointElement;
import t3.utils.export.source.ExportSource;

/**
 * The source column: connection in plain text, then database and collection as qualifiers.
 */
public class SourceLabelProvider extends LabelProvider implements IStyledLabelProvider {

    @Override
    public StyledString getStyledText(Object element) {
        if (element instanceof ResumePointElement) {
            return ((ResumePointElement) element).getStyledText();
        }
        // Any element other than a resume point must be an ExportUnitItem, or the cast throws.
        ExportSource source = ((ExportUnitItem) element).getUnit().getSource();
        StyledString text = new StyledString(source.getRootName());
        // Null parts are skipped. For root local, database shop and collection orders, the cell
        // reads local > shop > orders, with the last two parts in qualifier style.
        if (source.getDatabaseName() != null) {
            text.append(" > " + source.getDatabaseName(), StyledString.QUALIFIER_STYLER);
        }
        if (source.getCollectionName() != null) {
            text.append(" > " + source.getCollectionName(), StyledString.QUALIFIER_STYLER);
        }
        return text;
    }
}
