/*
 * Maps a tab item to an event type and listener, reapplied after moves.
 */
package t3.utils.ao.tabs;

import java.util.function.Function;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.widgets.Listener;

public interface ListenerCallback extends Function<DTabItem, Pair<Integer, Listener>> {
}
