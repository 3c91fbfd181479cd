package t3.utils.ao.tabs;

import java.util.function.Function;

import org.eclipse.swt.events.PaintListener;

/**
 * Builds the paint listener a tab manager adds to each of its folders.
 */
public interface PaintListenerFactory extends Function<DockTabFolder, PaintListener> {
}
