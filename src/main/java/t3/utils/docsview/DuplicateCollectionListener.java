package t3.utils.docsview;

import t3.utils.export.ExportOptions;

/**
 * Results that can be exported. Implementers override one method of each pair; the other one
 * forwards to it.
 */
public interface DuplicateCollectionListener {

    default void exportResults() {
        export();
    }

    default void export() {
        exportResults();
    }

    default void exportWith(final ExportOptions options) {
        exportTo(options);
    }

    default void exportTo(final ExportOptions options) {
        exportWith(options);
    }
}
