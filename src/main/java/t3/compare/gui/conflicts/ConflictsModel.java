package t3.compare.gui.conflicts;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import t3.compare.model.ComparisonResult;
import t3.compare.model.DocumentDiff;

/**
 * The rows of a comparison's results view: the documents that are not equal, ordered by status.
 */
public class ConflictsModel {
    private final ComparisonResult result;
    private final List<DocumentDiff> rows = new ArrayList<>();

    public ConflictsModel(ComparisonResult result) {
        this.result = result;
    }

    public void calculate() {
        rows.clear();
        rows.addAll(result.getConflicts());
        rows.sort(Comparator.comparing(DocumentDiff::getStatus));
    }

    public List<DocumentDiff> getRows() {
        return rows;
    }
}
