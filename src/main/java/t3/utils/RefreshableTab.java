package t3.utils;

/**
 * A tab that brings itself up to date when it becomes the active tab.
 */
public interface RefreshableTab {

    void onTabActivated();
}
