package t3.utils.ao.tabs;

import java.util.function.Function;

import org.eclipse.swt.events.FocusListener;

/**
 * Builds the focus listener a tab manager adds to each of its folders.
 */
public interface FocusListenerFactory extends Function<DockTabFolder, FocusListener> {
}
