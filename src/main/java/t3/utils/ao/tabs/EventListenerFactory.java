package t3.utils.ao.tabs;

import java.util.function.Function;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.widgets.Listener;

/**
 * Gives the SWT event type and listener a tab manager adds to each of its folders.
 */
public interface EventListenerFactory extends Function<DockTabFolder, Pair<Integer, Listener>> {
}
