/*
 * Column label provider that shows each row's target path text, taken from the element, which must
 * be a UnitDisplayable or the cast throws ClassCastException.
 */
package t3.eldanex.gui.script.labels;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Color;

import t3.eldanex.gui.script.model.UnitDisplayable;

/**
 * Target path label provider
 */
public class TargetPathLabelProvider extends ColumnLabelProvider {
    @Override
    public String getText(Object element) {
        UnitDisplayable displayable=(UnitDisplayable)element;
        return displayable.getTargetPath();
    }

    @Override
    public Color getForeground(Object element) {
        return super.getForeground(element);
    }
}
