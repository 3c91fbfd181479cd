package t3.utils.export.source;

import t3.utils.export.sources.SourceResolver;

/**
 * The export source for a selected tree item, or null when it cannot be exported.
 */
public final class ExportSourceFinder {

    private ExportSourceFinder() {
    }

    public static ScriptSourceFactory createSource(Object item) {
        return SourceResolver.resolve(item);
    }
}
