package t3.utils.ao.tabs;

import java.util.function.Function;

/**
 * Function from one tab item to a tab item.
 */
public interface TabFunction extends Function<DTabItem, DTabItem> {
}
