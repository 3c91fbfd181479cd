package t3.utils.state;

/**
 * What a tab is built with when it is restored: its parent, tab item and window, by name.
 */
public interface TabParams {

    Object get(String key);
}
