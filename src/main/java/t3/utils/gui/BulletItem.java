package t3.utils.gui;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * One entry of a BulletList: makes its control in the list and gives it the layout data.
 */
@FunctionalInterface
public interface BulletItem {
    void create(Composite parent, GridData layoutData);
}
