package t3.utils.ao.tabs;

import java.util.function.Function;

import org.eclipse.swt.events.DisposeListener;

/**
 * Builds the dispose listener a tab manager adds to each of its folders.
 */
public interface DisposeListenerFactory extends Function<DockTabFolder, DisposeListener> {
}
