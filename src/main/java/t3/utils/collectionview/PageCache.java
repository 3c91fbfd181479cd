package t3.utils.collectionview;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/**
 * The documents of a query read so far, from firstIndex on, so that pages already read are shown
 * without asking the server again.
 */
public class PageCache {

    private int firstIndex;
    private final List<Document> documents = new ArrayList<>();

    /** Starts over with documents read from the given index. */
    public void reset(final int from, final List<Document> read) {
        firstIndex = from;
        documents.clear();
        documents.addAll(read);
    }

    /** Adds documents read right after the last cached one. */
    public void append(final List<Document> read) {
        documents.addAll(read);
    }

    public void clear() {
        reset(0, List.of());
    }

    public int getFirstIndex() {
        return firstIndex;
    }

    /** The index of the last cached document; firstIndex - 1 when none is cached. */
    public int getLastIndex() {
        return firstIndex + documents.size() - 1;
    }

    public boolean contains(final int from, final int size) {
        return from >= firstIndex && from + size - 1 <= getLastIndex();
    }

    /** How many documents of the page are cached. */
    public int getCachedCount(final int from, final int size) {
        return Math.max(0, Math.min(from + size - 1, getLastIndex()) - Math.max(from, firstIndex) + 1);
    }

    /** The cached documents of the page; fewer when the cache ends within it. */
    public List<Document> get(final int from, final int size) {
        final int start = Math.max(0, from - firstIndex);
        return start >= documents.size() ? List.of() : new ArrayList<>(documents.subList(start, Math.min(documents.size(), start + size)));
    }
}
