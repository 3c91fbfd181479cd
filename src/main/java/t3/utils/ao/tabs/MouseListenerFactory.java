package t3.utils.ao.tabs;

import java.util.function.Function;

import org.eclipse.swt.events.MouseListener;

/**
 * Builds the mouse listener a tab manager adds to each of its folders.
 */
public interface MouseListenerFactory extends Function<DockTabFolder, MouseListener> {
}
