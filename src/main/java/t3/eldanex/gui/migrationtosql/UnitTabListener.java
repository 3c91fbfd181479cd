/*
 * Reacts to change notices of one unit: it refreshes that unit's UnitTab, sets the title of the
 * CTabItem holding the page to the unit's name, updates the unit's row in the owner's unitTable
 * and asks the owner for a refresh. All of this runs through WidgetUtils.runIfAlive for the panel.
 * The unit passed to accept is not used; the one given at construction is.
 */
package t3.eldanex.gui.migrationtosql;

import java.util.function.Consumer;

import org.eclipse.swt.custom.CTabItem;

import t3.utils.docking.WidgetUtils;
import t3.utils.sqlexport.ExportUnit;

/**
 * Shows a unit's changes in its tab, its tab title and the overview.
 */
class UnitTabListener implements Consumer<ExportUnit> {
    private final MigrationToSqlTab tab;
    private final ExportUnit unit;
    private final UnitTab panel;

    UnitTabListener(MigrationToSqlTab tab, ExportUnit unit, UnitTab panel) {
        this.tab = tab;
        this.unit = unit;
        this.panel = panel;
    }

    @Override
    public void accept(ExportUnit changed) {
        WidgetUtils.runIfAlive(panel, () -> {
            panel.refreshView();
            // The item is found by its control, because the listener keeps the page, not its tab
            // item.
            for (CTabItem item : ((org.eclipse.swt.custom.CTabFolder) panel.getParent()).getItems()) {
                if (item.getControl() == panel) item.setText(unit.getName());
            }
            tab.unitTable.update(unit, null);
            tab.requestRefresh();
        });
    }
}
