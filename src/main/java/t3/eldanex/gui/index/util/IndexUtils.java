package t3.eldanex.gui.index.util;

import org.bson.Document;

/**
 * Rules for reading index definitions and usage statistics.
 */
public final class IndexUtils {

    /** Days without use after which an index counts as stale. */
    public static final int STALE_DAYS = 30;

    private IndexUtils() {
    }

    /** The _id index is unique even though listIndexes does not say so. */
    public static boolean isUnique(Document index) {
        return "_id_".equals(index.get("name")) || Boolean.TRUE.equals(index.get("unique"));
    }

    public static boolean isStale(long daysSinceUse) {
        return daysSinceUse > STALE_DAYS;
    }
}
