/*
 * Records each finished unit's result summary and redraws that unit's row in the tab's unit table,
 * where statusOf supplies the status text.
 */
package t3.eldanex.gui.migrationtosql;

import java.util.Map;
import java.util.WeakHashMap;

import t3.utils.docking.WidgetUtils;
import t3.utils.sqlexport.ExportMapper;
import t3.utils.sqlexport.ExportResult;
import t3.utils.sqlexport.ExportUnit;

/**
 * Shows the outcome of each unit of a run in the overview's status column.
 */
class OverviewMapper implements ExportMapper {
    /**
     * Weak keys let an entry go once its unit is no longer referenced; units without a result show
     * empty text.
     */
    private static final Map<ExportUnit, String> STATUS = new WeakHashMap<>();
    final MigrationToSqlTab tab;

    OverviewMapper(MigrationToSqlTab tab) {
        this.tab = tab;
    }

    static synchronized String statusOf(ExportUnit unit) {
        return STATUS.getOrDefault(unit, "");
    }

    @Override
    public void onUnitDone(ExportUnit unit, ExportResult result) {
        // Locks the class object, the same monitor that the static synchronized statusOf uses.
        synchronized (OverviewMapper.class) {
            STATUS.put(unit, result.getSummary());
        }
        WidgetUtils.runIfAlive(tab.unitTable.getControl(), () -> tab.unitTable.update(unit, null));
    }
}
