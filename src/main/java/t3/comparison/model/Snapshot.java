package t3.comparison.model;

import java.util.List;
import java.util.Map;

import t3.compare.model.ComparisonResult;
import t3.compare.model.DocumentDiff;
import t3.compare.ui.DiffStatus;

/**
 * The outcome of a comparison kept for later use, such as the conflicts of a restore.
 */
public class Snapshot extends ComparisonResult {

    public Snapshot(List<DocumentDiff> conflicts, Map<DiffStatus, Long> details) {
        super(conflicts, details);
    }
}
