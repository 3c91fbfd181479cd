/*
 * Keeps a per-scope list of recently opened file paths, at most five, in a settings file named
 * after the scope. Reading drops paths that are no longer regular files and rewrites the file when
 * anything was dropped. Adding merges the path into the list through BoundedSet, oldest first, and
 * writes it back.
 */
package t3.eldanex.gui.bookmark;

import java.io.File;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import t3.utils.AppDirectories;
import t3.utils.SettingsFiles;

public class RecentFiles {

    private static final int MAX_RECENT = 5;
    private static final String RECENT_KEY = "recent_elements";

    private final String scope;

    public RecentFiles(String scope) {
        this.scope = scope;
    }

    public List<String> getRecent() {
        return loadRecent();
    }

    /**
     * A null path is ignored. Each call reads, updates and writes back the whole file.
     */
    public void addRecent(String path) {
        if (path != null) {
            BoundedSet<String> recent = new BoundedSet<>(MAX_RECENT, getRecent());
            recent.addRecent(path);
            saveRecent(recent.toList());
        }
    }

    /**
     * Example: if two of five stored paths were deleted, the three left are returned and saved.
     * The list from toList is unmodifiable.
     */
    private List<String> filterExisting(List<String> list) {
        List<String> filtered = list.stream()
                .filter((i) -> new File(i).isFile())
                .toList();
        if (filtered.size() != list.size()) {
            saveRecent(filtered);
        }
        return filtered;
    }

    private List<String> loadRecent() {

        final Map map = SettingsFiles.read(getSettingsFile());

        // A missing file, or a value under the key that is not a list, yields an empty list.
        if (map != null && map.get(RECENT_KEY) instanceof List) {
            return filterExisting((List) map.get(RECENT_KEY));
        }
        return Collections.emptyList();
    }

    private void saveRecent(List<String> list) {
        final Map map = new LinkedHashMap<>();
        map.put(RECENT_KEY, list);
        SettingsFiles.write(getSettingsFile(), map);
    }

    private Path getSettingsFile() {
        // Example: scope "sql" gives recent-files-sql.settings.
        return AppDirectories.getSettingsPath(String.format("recent-files-%s.settings", scope));
    }
}
