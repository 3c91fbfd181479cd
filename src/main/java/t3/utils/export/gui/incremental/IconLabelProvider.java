/*
 * Fills a column with a warning icon and tooltip for overview rows whose unit cannot run. The
 * tooltip text decides whether the icon appears.
 */
package t3.utils.export.gui.incremental;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;

import t3.utils.export.unit.ExportUnit;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;

/**
 * Marks units that cannot run as they are: stale, or with an invalid source or target.
 */
class IconLabelProvider extends ColumnLabelProvider {

    private final ResultsPanel owner;

    IconLabelProvider(ResultsPanel owner) {
        this.owner = owner;
    }

    @Override
    public String getText(Object element) {
        return "";
    }

    @Override
    public Image getImage(Object element) {
        return getToolTipText(element) == null ? null : IconLoader.load(IconName.Warning);
    }

    @Override
    public String getToolTipText(Object element) {
        // Rows other than units, such as resume points, and a disposed owner give no tooltip and
        // therefore no icon.
        if (!(element instanceof ExportUnitItem) || owner.isDisposed()) {
            return null;
        }
        ExportUnit unit = ((ExportUnitItem) element).getUnit();
        // The checks run in this order and only the first failing one is reported, so a stale unit
        // shows the stale message even if its target is also invalid.
        return unit.isStale() ? "The source of this unit could not be restored"
                : !unit.hasValidSource() ? "The source of this unit is invalid"
                        : !unit.hasValidTarget() ? "The target of this unit is invalid" : null;
    }
}
