/*
 * Names each kind of shareable resource, gives its JSON type string and supplies the
 * ResourceFactory that rebuilds it from text; the TASK and UNKNOWN factories always return null.
 */
package app.sharing;

import java.util.Arrays;

import t3.eldanex.gui.bookmark.HistoryItem;
import app.utils.connman.ConnectionItem;

public enum ResourceType {
    MONGODB_CONNECTION("mongodb_connection", ConnectionItem::fromSharedResource),
    SQL_CONNECTION("sql_connection", ConnectionItem::fromSharedResource),
    BOOKMARK("bookmark", HistoryItem::deserialize),
    TASK("task", (content, metadata) -> null),
    UNKNOWN("unknown", (content, metadata) -> null);

    private final String jsonType;
    private final ResourceFactory constructor;

    ResourceType(String jsonType, ResourceFactory constructor){
        this.jsonType = jsonType;
        this.constructor = constructor;
    }


    public String getJsonType() {
        return jsonType;
    }

    public ResourceFactory getConstructor() {
        return constructor;
    }


    /**
     * Matching is exact and case-sensitive; any other string, null included, gives UNKNOWN rather
     * than an exception.
     */
    public static ResourceType fromJsonString(String jsonTypeP) {
        return Arrays.stream(ResourceType.values())
                    .filter(t -> t.getJsonType().equals(jsonTypeP))
                    .findFirst()
                    .orElse(UNKNOWN);
    }
}
