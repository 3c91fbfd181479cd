package t3.utils.data;

/**
 * Marks the source that tabs reach connections and their data through (the application's
 * workspace).
 */
public interface DataSource {
}
