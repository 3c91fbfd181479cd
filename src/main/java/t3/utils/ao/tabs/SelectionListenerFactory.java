package t3.utils.ao.tabs;

import java.util.function.Function;

import org.eclipse.swt.events.SelectionListener;

/**
 * Builds the selection listener a tab manager adds to each of its folders.
 */
public interface SelectionListenerFactory extends Function<DockTabFolder, SelectionListener> {
}
