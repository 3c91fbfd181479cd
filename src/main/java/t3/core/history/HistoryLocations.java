package t3.core.history;

import java.nio.file.Path;

import t3.utils.AppDirectories;

/**
 * Where Collection history items are kept: the folder collection-history in the app folder.
 */
public final class HistoryLocations {

    public static final Path HISTORY_DIRECTORY = AppDirectories.resolveFile("collection-history");

    private HistoryLocations() {
    }
}
