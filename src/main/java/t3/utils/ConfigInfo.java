package t3.utils;

/**
 * Marks a settings object that is copied into and out of a plain map and compared by value.
 */
public interface ConfigInfo {
}
