package t3.recovery.history.model;

import java.time.LocalDateTime;

import t3.operations.store.model.OperationSummary;

/**
 * One entry of a collection's history: a delete whose documents were kept. Its id is the
 * timestamp the delete was registered under.
 */
public class HistoryEntry {
    private final OperationSummary summary;

    public HistoryEntry(OperationSummary summary) {
        this.summary = summary;
    }

    public long getId() {
        return summary.getId();
    }

    public long getTimestamp() {
        return summary.getId();
    }

    public long getDeletedCount() {
        return summary.getCount();
    }

    public long getDocumentCount() {
        return summary.getCount();
    }

    public long getSize() {
        return summary.getSize();
    }

    public LocalDateTime getTime() {
        return summary.getTime();
    }
}
