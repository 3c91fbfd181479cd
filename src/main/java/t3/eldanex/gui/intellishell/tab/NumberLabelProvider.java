/*
 * Draws the first column of the unit tree as an icon only: an error icon with a tooltip for a unit
 * whose source is invalid or whose script is null or empty, and nothing for the others.
 */
package t3.eldanex.gui.intellishell.tab;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;

import t3.eldanex.gui.script.model.NumberedUnit;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;

/**
 * The first column of the unit tree: an error mark for units that can't run.
 */
class NumberLabelProvider extends ColumnLabelProvider {

    NumberLabelProvider(IntelliShellScriptTab tab) {
    }

    @Override
    public String getText(Object element) {
        return "";
    }

    @Override
    public Image getImage(Object element) {
        NumberedUnit unit = (NumberedUnit) element;
        // A script of only spaces is not empty, so it passes this check.
        boolean valid = unit.getUnit().isSourceValid() && unit.getUnit().getScript() != null && !unit.getUnit().getScript().isEmpty();
        return valid ? null : IconLoader.load(IconName.ErrorSmall);
    }

    @Override
    public String getToolTipText(Object element) {
        // The tooltip is derived from the image, so the two always agree.
        return getImage(element) == null ? null : "The source or the script of this unit is invalid.";
    }
}
