/*
 * Singleton store for folder bookmarks, persisted to folder-bookmark.settings. Loading rebuilds
 * folders from the stored maps, moves parentless or orphaned folders under a synthetic root
 * folder, and reports whether ids or timestamps had to be filled in. Saving writes each folder's
 * stored map under sequential string keys.
 */
package t3.eldanex.gui.bookmark;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import t3.utils.FeatureFlags;
import t3.utils.AppDirectories;

public class FolderBookmarks extends HistoryStore {

    public static final String LOCAL_RESOURCES_NAME = "Local Resources";

    /**
     * Numbers the generated names of blank folders; it is reset on each load and incremented by
     * FolderBookmark.fromMap.
     */
    static int newFolderCounter = 0;

    private static volatile FolderBookmarks instance;
    private FolderBookmark rootFolder;

    private FolderBookmarks() {
    }

    /**
     * Double-checked locking; because the field is volatile, other threads see the instance fully
     * built once it is set.
     */
    public static FolderBookmarks getInstance() {
        if (instance == null) {
            synchronized (FolderBookmarks.class) {
                if (instance == null) {
                    instance = new FolderBookmarks();
                }
            }
        }
        return instance;
    }

    public FolderBookmark getRootFolder() {
        // The root is created lazily. Its id is a name-based UUID of LOCAL_RESOURCES_NAME, so it
        // is the same on every run and reparented folders keep pointing at it.
        if (rootFolder == null) {
            rootFolder = new FolderBookmark(LOCAL_RESOURCES_NAME, Instant.now(), null);
            rootFolder.setId(UUID.nameUUIDFromBytes(LOCAL_RESOURCES_NAME.getBytes(StandardCharsets.UTF_8)));
        }
        return rootFolder;
    }

    @Override
    protected LoadResult getState() {
        List<Map> deserialized = loadEntries();
        List<FolderBookmark> state = new ArrayList<>();
        // When no entries are stored, the result is empty and not marked incomplete.
        if (deserialized == null) {
            return new LoadResult(state, false);
        }
        newFolderCounter = 0;

        final AtomicBoolean idRestored = new AtomicBoolean(false);
        for (Map i : deserialized) {
            FolderBookmark deserializedFolder = FolderBookmark.fromMap(i, idRestored);

            final UUID parentId = deserializedFolder.getParentId2();
            // The orphan check scans the ids stored in the raw maps. A parent whose entry had no
            // id, and so received a random one, is not found, and its child moves under the root.
            final boolean orphaned = parentId != null && !containsUuid(deserialized, parentId);
            if (parentId == null || orphaned) {
                deserializedFolder.setParentId(getRootFolder().getId());
            }

            state.add(deserializedFolder);
        }

        // Checked before assignTimestamps, while missing timestamps are still visible. The result
        // is incomplete when any timestamp was missing or any id was generated.
        boolean timestampsAdded = state.stream().anyMatch((ub) -> ub.getTimestamp() == null);
        List<FolderBookmark> timestamped = assignTimestamps(state);

        return new LoadResult(timestamped, timestampsAdded || idRestored.get());
    }

    private boolean containsUuid(List<Map> repo, UUID id) {
        for (Map i : repo) {
            String idText = (String) i.get(HistoryItem.getIdKey());
            UUID recordId = idText != null && !idText.isEmpty() ? UUID.fromString(idText) : null;
            if (id.equals(recordId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean save() {
        Map<String, Map> serialized = new LinkedHashMap<>();

        // Keys run "0", "1" and so on, counted over written folders only, so skipped items leave
        // no gaps.
        int key = 0;
        for (Object item : items) {
            if (item instanceof FolderBookmark) {
                FolderBookmark folder = (FolderBookmark) item;
                // With team sharing on, top-level folders are not written.
                if (FeatureFlags.TEAM_SHARING.isEnabled() && folder.isTopLevel()) {
                    continue;
                }
                serialized.put(Integer.toString(key++), folder.toStoredMap());
            }
        }

        return saveMap(serialized);
    }

    @Override
    protected Path getFile() {
        return AppDirectories.getSettingsPath("folder-bookmark.settings");
    }

}
