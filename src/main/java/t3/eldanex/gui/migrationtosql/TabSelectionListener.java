/*
 * On each tab switch, refreshes the page brought to front when it is a UnitTab, then asks the
 * owning tab for a refresh, which happens for every kind of tab.
 */
package t3.eldanex.gui.migrationtosql;

import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Shows the unit tab brought to front with the unit's current state.
 */
class TabSelectionListener extends SelectionAdapter {
    private final MigrationToSqlTab tab;

    TabSelectionListener(MigrationToSqlTab tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (((CTabItem) e.item).getControl() instanceof UnitTab) {
            ((UnitTab) ((CTabItem) e.item).getControl()).refreshView();
        }
        tab.requestRefresh();
    }
}
