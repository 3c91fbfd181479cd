package t3.eldanex.gui.editor;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;

import t3.eldanex.gui.bookmark.HistoryItem;

/**
 * A saved or recorded script text (shell script or SQL query) of the bookmark and history stores.
 */
public abstract class TextBookmark extends HistoryItem {

    protected TextBookmark(String text, Instant timestamp) {
        super(text, timestamp, null);
    }

    /** Sets the parent folder from its id text; blank means no parent. */
    public void setParentId(String parentId) {
        setParentId(parentId == null || parentId.isEmpty() ? null : UUID.fromString(parentId));
    }

    /** The id of the folder the bookmark is in. */
    public UUID getFolder() {
        return getParentId2();
    }

    public void setFolder(UUID folder) {
        setParentId(folder);
    }

    @Override
    public void reset() {
        getRegistry().add2(this);
    }

    /** A copy with a new id. */
    @Override
    public Object getPayload() {
        TextBookmark copy = read(toRawMap(), new AtomicBoolean(), getType(), (text, time) -> create(text, time));
        copy.setId(UUID.randomUUID());
        return copy;
    }

    protected abstract TextBookmark create(String text, Instant timestamp);

    /**
     * Reads a stored entry (the text under the type key). Sets idRestored when the id was missing
     * and had to be generated.
     */
    protected static <T extends TextBookmark> T read(Map map, AtomicBoolean idRestored, String type,
            BiFunction<String, Instant, T> factory) {
        Object time = map.get(getTimestampKey());
        T item = factory.apply(String.valueOf(map.getOrDefault(type, "")), time instanceof Number ? Instant.ofEpochMilli(((Number) time).longValue()) : null);
        item.setName((String) map.get(getNameKey()));
        item.setParentId((String) map.get(getParentIdKey()));
        String id = (String) map.get(getIdKey());
        if (id == null || id.isEmpty()) {
            idRestored.set(true);
            item.setId(UUID.randomUUID());
        } else {
            item.setId(UUID.fromString(id));
        }
        return item;
    }
}
