package t3.compare.engine;

import java.time.Instant;
import java.util.List;

import app.utils.connman.Connection3;
import t3.utils.ao.tabs.TabManager;

/**
 * Shows the comparisons of a data compare and sync run, each pair in a tab of its own, with the
 * connections of the sources (left) and targets (right).
 */
public abstract class ComparisonHandler {

    public abstract void runComparison(List<Connection3> left, List<Connection3> right, ComparisonResult result, TabManager tabManager);

    /** select selects the new tabs; a non-empty name and the time label them. */
    public abstract void runComparisonAt(List<Connection3> left, List<Connection3> right, ComparisonResult result, TabManager tabManager,
            boolean select, String name, Instant instant);

    /** Called when a comparison has ended. */
    public abstract void onComplete();

    public void runComparisons(List<Connection3> left, List<Connection3> right, ComparisonResult result, TabManager tabManager,
            boolean select, String name, Instant instant) {
        runComparisonAt(left, right, result, tabManager, select, name, instant);
    }
}
