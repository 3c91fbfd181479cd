package t3.utils.gui;

/**
 * Something shown that can be redrawn to reflect a change.
 */
@FunctionalInterface
public interface ViewRefresher {
    void refresh();
}
