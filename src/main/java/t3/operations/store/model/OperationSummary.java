/*
 * Holds one operation's summary and converts it to and from the JSON document that the history
 * files keep for it.
 */
package t3.operations.store.model;

import java.time.LocalDateTime;

import org.bson.Document;

import t3.operations.store.OperationType;

/**
 * The summary row of one operation: when it ran, how many documents it kept and their size, and
 * its status ("begin", "success", "deleted_nothing" or "failure").
 */
public class OperationSummary {
    private final long id;
    private final LocalDateTime time;
    private final int count;
    private final long size;
    private final OperationType type;
    private final String status;

    public OperationSummary(long id, LocalDateTime time, int count, long size, OperationType type, String status) {
        this.id = id;
        this.time = time;
        this.count = count;
        this.size = size;
        this.type = type;
        this.status = status;
    }

    /**
     * Reads id and size as Number because JSON parsing gives an Integer for values that fit in an
     * int, such as a size of 512, and a Long only for larger ones. A missing field or an unknown
     * type name throws a runtime exception.
     */
    public static OperationSummary parse(String json) {
        Document d = Document.parse(json);
        return new OperationSummary(d.get("id", Number.class).longValue(), LocalDateTime.parse(d.getString("time")),
                d.getInteger("count"), d.get("size", Number.class).longValue(), OperationType.valueOf(d.getString("type")),
                d.getString("status"));
    }

    /**
     * Stores time as its ISO text, which parse reads back with LocalDateTime.parse, and stores
     * type by its enum name.
     */
    public String toJson() {
        return new Document("id", id).append("time", time.toString()).append("count", count).append("size", size)
                .append("type", type.name()).append("status", status).toJson();
    }

    public long getId() {
        return id;
    }

    public LocalDateTime getTime() {
        return time;
    }

    public int getCount() {
        return count;
    }

    public long getSize() {
        return size;
    }

    public String getStatus() {
        return status;
    }
}
