package t3.eldanex.gui.migrationtosql;

import t3.utils.docking.WidgetUtils;
import t3.utils.sqlexport.ExportResult;
import t3.utils.sqlexport.ExportUnit;

/**
 * Shows the outcome of each unit run on its own, in the overview and in the open unit tabs.
 */
class SelectedMapper extends OverviewMapper {

    SelectedMapper(MigrationToSqlTab tab) {
        super(tab);
    }

    @Override
    public void onUnitDone(ExportUnit unit, ExportResult result) {
        super.onUnitDone(unit, result);
        WidgetUtils.runIfAlive(tab, tab::refreshAllTabs);
    }
}
