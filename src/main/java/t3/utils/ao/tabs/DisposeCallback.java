/*
 * Gives a tab item its dispose listener; kept across tab moves.
 */
package t3.utils.ao.tabs;

import java.util.function.Function;

import org.eclipse.swt.events.DisposeListener;

public interface DisposeCallback extends Function<DTabItem, DisposeListener> {
}
