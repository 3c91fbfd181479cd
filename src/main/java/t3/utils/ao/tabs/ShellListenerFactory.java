package t3.utils.ao.tabs;

import java.util.function.Function;

import org.eclipse.swt.events.ShellListener;

/**
 * Builds the listener a tab manager adds to the shell of each of its folders.
 */
public interface ShellListenerFactory extends Function<DockTabFolder, ShellListener> {
}
