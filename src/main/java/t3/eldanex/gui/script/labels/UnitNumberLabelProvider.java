/*
 * Column label provider for a unit-number column: rows backed by a NumberedUnit show their number
 * as decimal text, and other UnitDisplayable rows show nothing.
 */
package t3.eldanex.gui.script.labels;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Color;

import t3.eldanex.gui.script.model.NumberedUnit;
import t3.eldanex.gui.script.model.UnitDisplayable;

public class UnitNumberLabelProvider extends ColumnLabelProvider {
    @Override
    public String getText(Object element) {
        UnitDisplayable displayable = (UnitDisplayable) element;
        if (displayable instanceof NumberedUnit) {
            return Integer.toString(((NumberedUnit) displayable).getUnitNumber());
        }
        // Other displayable kinds carry no number, so the cell gets no text.
        return null;
    }

    @Override
    public Color getForeground(Object element) {
        return super.getForeground(element);
    }
}
