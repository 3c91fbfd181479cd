package t3.eldanex.gui.script.labels;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Color;

import t3.eldanex.gui.script.model.UnitDisplayable;

/**
 * Provide label, style, tooltip
 */
public class StyledTooltipLabelProvider extends ColumnLabelProvider implements DelegatingStyledCellLabelProvider.IStyledLabelProvider{

    /**
     * @param element the displayable element
     * @return Return tooltip for Displayable element
     */
    @Override
    public String getToolTipText(Object element) {
        // The viewer's input must hold only UnitDisplayable elements, or this cast throws
        // ClassCastException.
        UnitDisplayable displayable = (UnitDisplayable)element;
        return displayable.getTooltip();
    }

    @Override
    public Color getForeground(Object element) {
        return super.getForeground(element);
    }

    /**
     * Returns the styled text of the displayable element.
     *
     * @param element the element for which to provide the styled label text
     * @return the styled text
     */
    @Override
    public StyledString getStyledText(Object element) {
        // Styling comes entirely from the element, so this provider keeps no state of its own.
        UnitDisplayable displayable=(UnitDisplayable)element;
        return displayable.getStyledText();
    }
}
