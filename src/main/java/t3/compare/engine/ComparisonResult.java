package t3.compare.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import t3.compare.model.ComparisonItem;

/**
 * The collection pairs of a data compare and sync run, each compared in a tab of its own.
 */
public class ComparisonResult {
    private final List<ComparisonItem> items;

    public ComparisonResult(List<ComparisonItem> items) {
        this.items = items;
    }

    public List<ComparisonItem> getItems() {
        return items;
    }

    public List<ComparisonItem> getPairs() {
        return items;
    }

    /** The ids of the source connections, each once, in the order of the pairs. */
    public List<UUID> getSourceConnectionIds() {
        return ids(true);
    }

    public List<UUID> getTargetConnectionIds() {
        return ids(false);
    }

    private List<UUID> ids(boolean source) {
        List<UUID> ids = new ArrayList<>();
        for (ComparisonItem item : items) {
            UUID id = (source ? item.getLeft() : item.getRight()).getId();
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    public List<Map> toMap() {
        List<Map> pairs = new ArrayList<>();
        items.forEach(item -> pairs.add(item.toMap()));
        return pairs;
    }

    public static ComparisonResult fromMap(List<Map> pairs) {
        List<ComparisonItem> items = new ArrayList<>();
        pairs.forEach(pair -> items.add(ComparisonItem.fromMap(pair)));
        return new ComparisonResult(items);
    }
}
