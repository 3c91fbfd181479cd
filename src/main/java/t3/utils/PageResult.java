package t3.utils;

/**
 * Marks tab content that shows its results page by page.
 */
public interface PageResult {
}
