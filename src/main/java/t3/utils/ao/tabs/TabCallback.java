/*
 * Action run on a tab item; DTabItem stores these by name.
 */
package t3.utils.ao.tabs;

import java.util.function.Consumer;

public interface TabCallback extends Consumer<DTabItem> {
}
