package t3.utils;

/**
 * Content whose results can be exported.
 */
public interface Exportable {

    void export();
}
