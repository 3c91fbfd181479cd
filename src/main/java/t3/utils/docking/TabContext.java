package t3.utils.docking;

import org.eclipse.swt.graphics.Color;

/**
 * Docking details a tab is opened with: the colour of the tree node or tab it was opened from.
 */
@FunctionalInterface
public interface TabContext {

    Color getColor();
}
