package t3.utils.collectionview;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bson.Document;

import t3.eldanex.gui.bookmark.BookmarkManager;
import t3.eldanex.gui.bookmark.BoundedHistory;
import t3.eldanex.gui.bookmark.HistoryItem;
import t3.eldanex.gui.bookmark.HistoryStore;
import t3.utils.format.SlotColorsPanel;

/**
 * A collection query (filter, projection, sort, skip, limit, disk use and collation) kept in the
 * query history or saved as a bookmark. Its text is the query as one line of JSON.
 */
public class JsonText extends HistoryItem {

    private static final String TYPE = "query";

    /** A query from its JSON text; null stands for the empty query. */
    public JsonText(final String json) {
        super(json == null ? "{}" : json, Instant.now(), null);
    }

    public static String folderType() {
        return TYPE;
    }

    public static String getTypeId() {
        return TYPE;
    }

    public static String getTypeName() {
        return TYPE;
    }

    /** Reads the stored form; sets idRestored when the stored query had no id and got a new one. */
    public static JsonText fromMap(final Map map, final AtomicBoolean idRestored) {
        final JsonText item = new JsonText((String) map.get(TYPE));
        final Object timestamp = map.get(getTimestampKey());
        if (timestamp instanceof Number) {
            item.setTimestamp(Instant.ofEpochMilli(((Number) timestamp).longValue()));
        }
        item.setName((String) map.get(getNameKey()));
        final String id = (String) map.get(getIdKey());
        if (id == null || id.isEmpty()) {
            idRestored.set(true);
        } else {
            item.setId(UUID.fromString(id));
        }
        final String parent = (String) map.get(getParentIdKey());
        item.setParentId(parent == null || parent.isEmpty() ? null : UUID.fromString(parent));
        return item;
    }

    public Map getStorageMap() {
        return toRawMap();
    }

    /** The query with its name, ids and time, as a document. */
    public Document toDocument() {
        return new Document(getStorageMap());
    }

    public static JsonText fromDocument(final Document document, final AtomicBoolean idRestored) {
        return fromMap(document, idRestored);
    }

    private Document query() {
        return Document.parse(text);
    }

    public String getJsonText() {
        return text;
    }

    public String getQuery() {
        return query().get(QueryHistoryField.QUERY.getFieldValue(), "{}");
    }

    public String getProjection() {
        return query().get(QueryHistoryField.PROJECTION.getFieldValue(), "{}");
    }

    public String getSort() {
        return query().get(QueryHistoryField.SORT.getFieldValue(), "{}");
    }

    public int getSkip() {
        return query().get(QueryHistoryField.SKIP.getFieldValue(), 0);
    }

    public int getLimit() {
        return query().get(QueryHistoryField.LIMIT.getFieldValue(), 0);
    }

    public boolean isAllowDiskUse() {
        return query().get(QueryHistoryField.ALLOW_DISK_USE.getFieldValue(), false);
    }

    public String getCollationJson() {
        return query().getString(QueryHistoryField.COLLATION.getFieldValue());
    }

    /** True when both are the same query; name, ids and time don't count. */
    public boolean matches(final JsonText other) {
        final Document a = query();
        final Document b = other.query();
        a.remove(QueryHistoryField.TIMESTAMP.getFieldValue());
        b.remove(QueryHistoryField.TIMESTAMP.getFieldValue());
        return Objects.equals(a, b);
    }

    public UUID getFolderId() {
        return getParentId2();
    }

    public void setFolderId(final UUID folderId) {
        setParentId(folderId);
    }

    public String getDisplayName() {
        return getName() != null ? getName() : getQuery();
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public HistoryStore getHistory() {
        return SlotColorsPanel.getStore();
    }

    @Override
    public BoundedHistory getBoundedHistory() {
        return QueryHistoryStore.instance();
    }

    @Override
    public BookmarkManager getRegistry() {
        return BookmarkManager.QUERIES;
    }

    @Override
    public void reset() {
        getRegistry().add2(this);
    }
}
