package t3.utils.sqlexport;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The outcome of a unit of a migration run: where it wrote, the rows per table, and the error
 * that stopped it.
 */
public class ExportResult {
    private volatile boolean done;
    private volatile String error;
    private volatile String target;
    private final Map<String, Integer> rows = new LinkedHashMap<>();

    public String getError() {
        return error;
    }

    public synchronized Map<String, Integer> getRows() {
        return new LinkedHashMap<>(rows);
    }

    void start(String target) {
        this.target = target;
    }

    synchronized void finish(Map<String, Integer> counts, String error) {
        rows.putAll(counts);
        this.error = error;
        done = true;
    }

    /** One line for the overview: running, failed with the error, or the rows written. */
    public String getSummary() {
        if (!done) return "Running...";
        if (error != null) return "Failed: " + error;
        return getRows().entrySet().stream().map(e -> e.getValue() + " rows in " + e.getKey()).collect(Collectors.joining(", ")) + " (" + target + ")";
    }
}
