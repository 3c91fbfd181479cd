package t3.datacompare.sync;

import org.eclipse.swt.widgets.Composite;

import app.schedule.DataCompareSyncTask;
import t3.compare.engine.ComparisonHandler;
import t3.compare.sync.CompareSyncComposite;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.docking.WidgetUtils;

/**
 * The data compare and sync tab of a saved task; load shows the task's collection pairs.
 */
public class DataCompareTab extends CompareSyncComposite {

    DataCompareTab(Composite parent, ComparisonHandler callback) {
        super(parent, callback);
    }

    /** editable false keeps the pairs as the task has them. */
    public static DataCompareTab create(Composite parent, DTabItem tabItem, DataCompareSyncTask task, ComparisonHandler callback,
            boolean editable) {
        DataCompareTab tab = new DataCompareTab(parent, callback);
        tab.setTitle(task.getName() + ": ");
        if (!editable) {
            WidgetUtils.setEnabledRecursively(tab, false);
        }
        tab.initialize();
        return tab;
    }
}
