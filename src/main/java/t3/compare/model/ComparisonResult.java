package t3.compare.model;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import t3.compare.ui.DiffStatus;

/**
 * The outcome of comparing two collections: the documents that are not equal (conflicts), up to
 * the limit the comparison was given, and the count of documents of each status (details).
 */
public class ComparisonResult {
    private final List<DocumentDiff> conflicts;
    private final Map<DiffStatus, Long> details;

    public ComparisonResult(List<DocumentDiff> conflicts, Map<DiffStatus, Long> details) {
        this.conflicts = conflicts;
        this.details = details;
    }

    public List<DocumentDiff> getConflicts() {
        return conflicts;
    }

    public Map<DiffStatus, Long> getDetails() {
        return details;
    }

    /** E.g. "120 equal, 3 differing, 1 source only". */
    public String getSummary() {
        return details.isEmpty() ? "No documents" : details.entrySet().stream()
                .map(entry -> entry.getValue() + " " + entry.getKey().getLabel().toLowerCase()).collect(Collectors.joining(", "));
    }
}
