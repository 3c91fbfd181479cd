package t3.utils;

/**
 * Tab content that handles the save event of its tab.
 */
public interface TabEventHandler {

    void save();
}
