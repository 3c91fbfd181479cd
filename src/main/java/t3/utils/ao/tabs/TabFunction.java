package t3.utils.ao.tabs;

import java.util.function.Function;

import org.eclipse.swt.custom.CTabFolder2Listener;

/**
 * Builds the tab folder listener a tab manager adds to each of its folders.
 */
public interface TabFunction extends Function<DockTabFolder, CTabFolder2Listener> {
}
