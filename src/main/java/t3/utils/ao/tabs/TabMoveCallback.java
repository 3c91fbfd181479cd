/*
 * Receives the old and the replacing tab item after a move.
 */
package t3.utils.ao.tabs;

import java.util.function.BiConsumer;

public interface TabMoveCallback extends BiConsumer<DTabItem, DTabItem> { // (old, new)
}
