/*
 * Wraps a comparison result with a unit type string. From the result it derives deduplicated
 * connection id lists and a one-line summary, and it converts to and from a map with "unitType"
 * and "pairs" keys.
 */
package t3.utils.export.units;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import t3.compare.engine.ComparisonResult;

/**
 * The collection pairs of a saved compare and sync task, with the connections they use.
 */
public class ComparisonSet {

    private final String unitType;
    private final ComparisonResult comparisons;

    public ComparisonSet(String unitType, ComparisonResult comparisons) {
        this.unitType = unitType;
        this.comparisons = comparisons;
    }

    public ComparisonResult getComparisons() {
        return comparisons;
    }

    public ComparisonResult getComparison() {
        return comparisons;
    }

    /** The distinct source connections, in pair order. */
    public List<UUID> getSourceIds() {
        // LinkedHashSet drops repeats but keeps the order in which ids first appear, so [A, A, B]
        // gives [A, B].
        return new ArrayList<>(new LinkedHashSet<>(comparisons.getSourceConnectionIds()));
    }

    public List<UUID> getTargetIds() {
        return new ArrayList<>(new LinkedHashSet<>(comparisons.getTargetConnectionIds()));
    }

    public String getDescription() {
        // Counts distinct connections, so 3 pairs over sources [A, A, B] read "3 collection
        // pair(s) on 2 source and ...".
        return comparisons.getPairs().size() + " collection pair(s) on " + getSourceIds().size() + " source and "
                + getTargetIds().size() + " target connection(s)";
    }

    public Map toMap() {
        Map map = new HashMap();
        map.put("unitType", unitType);
        map.put("pairs", comparisons.toMap());
        return map;
    }

    public static ComparisonSet fromMap(String unitType, Map map) {
        // The unit type comes from the argument; the map's own "unitType" entry is not read.
        return new ComparisonSet(unitType, ComparisonResult.fromMap((List<Map>) map.get("pairs")));
    }
}
