/*
 * Models a bookmark folder as a history item that converts to and from a string-keyed map,
 * rebuilds itself from such a map, and resolves its ancestry by following parent ids. fromMap
 * fills in a generated name and id when the map lacks them, and reports a generated id through the
 * AtomicBoolean. toStoredMap clears parent links that the FOLDERS registry can't resolve or that
 * point at a top-level folder, and getContentText serializes that map as XML. Paths are built from
 * this folder upward, and a cycle or an unresolvable parent ends the walk with
 * IllegalStateException.
 */
package t3.eldanex.gui.bookmark;

import com.google.common.base.Strings;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

import t3.utils.TextUtils2;
import t3.utils.NounPair;
import t3.utils.JsonUtils;

public class FolderBookmark extends HistoryItem {

    public FolderBookmark(String folder, Instant timeStamp, UUID parentId) {
        super(folder, timeStamp, parentId);
    }

    /**
     * The folder name is stored under the type key "folder", and a null id becomes an empty string
     * so the key is always present.
     */
    public Map toStorageMap() {
        Map<String, Object> entry = new HashMap<>();
        entry.put(getType(), getDisplayName());
        entry.put(getTimestampKey(), getTimestamp().toEpochMilli());
        entry.put(getIdKey(), getId() != null ? getId().toString() : "");
        entry.put(getParentIdKey(), TextUtils2.convert(getParentId2()));
        return entry;
    }

    public Map toStoredMap() {
        final Map<String, Object> entry = toStorageMap();

        final String parentKey = getParentIdKey();
        final String parent = (String) entry.get(parentKey);
        if (!StringUtils.isBlank(parent)) {
            // UUID.fromString throws IllegalArgumentException if the stored parent text is not
            // UUID syntax.
            UUID uuid = UUID.fromString(parent);
            FolderBookmark folder = (FolderBookmark) BookmarkManager.FOLDERS.findById(uuid);
            // If folder C's parent A is itself top-level, C is written with an empty parent, the
            // same as when A is not registered.
            if (folder == null || folder.isTopLevel()) {
                entry.put(parentKey, "");
            }
        }

        return entry;
    }

    public static FolderBookmark fromMap(Map map, AtomicBoolean idRestored) {
        Object timestamp = map.get(getTimestampKey());
        Instant timeStamp = null;
        // Only a Long is accepted, so a missing or differently typed value leaves the timestamp
        // null.
        if (timestamp instanceof Long) {
            timeStamp = Instant.ofEpochMilli((long) timestamp);
        }
        String folder = Objects.toString(map.get(folderType()), "");
        final String parentIdText = (String) map.get(HistoryItem.getParentIdKey());
        UUID parentId = parentIdText != null && !parentIdText.isEmpty() ? UUID.fromString(parentIdText) : null;
        final FolderBookmark bookmark = new FolderBookmark(folder, timeStamp, parentId);

        // A blank name is replaced after construction using the shared counter: if the counter is
        // 2, it becomes 3 and the name ends in "3".
        if (StringUtils.isBlank(folder)) {
            FolderBookmarks.newFolderCounter++;
            folder = "Acme New Folder " + FolderBookmarks.newFolderCounter;
        }
        bookmark.setName(folder);

        final String idText = (String) map.get(HistoryItem.getIdKey());
        UUID id = idText != null && !idText.isEmpty() ? UUID.fromString(idText) : null;
        // A missing id gets a random one, and the flag tells the caller that at least one id had
        // to be generated.
        if (id == null) {
            idRestored.set(true);
            id = UUID.randomUUID();
        }
        bookmark.setId(id);

        return bookmark;
    }

    public FolderBookmark duplicate() {
        // Round-trips through the storage map, then replaces the copied id so the copy is distinct
        // from the original.
        final FolderBookmark sample = fromMap(toStorageMap(), new AtomicBoolean());
        sample.setId(UUID.randomUUID());
        return sample;
    }

    public boolean isTopLevel() {
        return getParentId2() == null;
    }

    @Override
    public String getType() {
        return folderType();
    }

    public static String folderType() {
        return "folder";
    }

    public String getDisplayName() {
        return name;
    }

    @Override
    public HistoryStore getHistory() {
        return FolderBookmarks.getInstance();
    }

    @Override
    public BoundedHistory getBoundedHistory() {
        return null;
    }

    @Override
    public BookmarkManager getRegistry() {
        return BookmarkManager.FOLDERS;
    }

    @Override
    public void reset() {
        getRegistry().add2(this);
    }

    @Override
    public NounPair getXmlNames() {
        return new NounPair("folder", "folders");
    }

    public String getPathString(List<FolderBookmark> collection) throws IllegalStateException {
        return resolvePath(collection).stream()
                .map(HistoryItem::getName)
                .collect(Collectors.joining(" / "));
    }

    /**
     * Collectors.toMap throws IllegalStateException when two folders share an id.
     */
    public List<FolderBookmark> resolvePath(Collection<FolderBookmark> collection) throws IllegalStateException {
        final Map<UUID, FolderBookmark> map = collection.stream()
                .collect(Collectors.toMap(HistoryItem::getId, Function.identity()));

        return buildPath(map::get);
    }

    public List<FolderBookmark> buildPath(Function<UUID, FolderBookmark> resolver) throws IllegalStateException {
        List<FolderBookmark> path = new ArrayList<>();
        FolderBookmark element = this;
        do {
            // contains relies on equals, which compares name and parent id rather than identity.
            if (path.contains(element)) {
                Logger.error("Detected folder path cycle");
                throw new IllegalStateException("Detected folder path cycle");
            }
            // Prepending leaves the list root-first: for C under B under A the result is [A, B,
            // C].
            path.add(0, element);
            if (element.getParentId2() == null) {
                break; // reached topmost element, path is fully resolved
            }
            final FolderBookmark prev = element;
            element = resolver.apply(element.getParentId2());
            // An unresolved parent falls back to the previous element, so the identity check below
            // turns it into a missing-parent error; a folder whose parent resolves to itself fails
            // the same way.
            if (element == null) {
                element = prev;
            }
            if (prev == element) {
                throw new IllegalStateException("Missing parent folder");
            }
        } while (true);

        return path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FolderBookmark folder = (FolderBookmark) o;
        // Null and empty names compare equal.
        return Objects.equals(Strings.nullToEmpty(name), Strings.nullToEmpty(folder.name))
                && Objects.equals(getParentId2(), folder.getParentId2());
    }

    @Override
    public int hashCode() {
        return Objects.hash(toString());
    }

    @Override
    public boolean isFolder() {
        return true;
    }

    @Override
    public String getContentText() {
        return JsonUtils.createXStream().toXML(toStoredMap());
    }

    @Override
    public Object getPayload() {
        // Each call returns a new copy with a fresh random id.
        return duplicate();
    }
}
