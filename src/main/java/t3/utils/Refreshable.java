package t3.utils;

/**
 * Tab content that can reload what it shows.
 */
public interface Refreshable {

    void refresh();
}
