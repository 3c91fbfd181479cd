/*
 * Saved state of the migration to SQL tab: the type name and version identify it, it reports the
 * SQL migration feature, and createComponent rebuilds the tab from this bag.
 */
package t3.eldanex.gui.migrationtosql;

import java.util.Map;

import t3.utils.Feature;
import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;

/**
 * The saved state of a migration to SQL tab.
 */
public class MigrationState extends PropertyBag {

    public MigrationState() {
    }

    MigrationState(Map<String, Object> bag) {
        super(bag);
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String getType() {
        return "MigrationToSqlTab";
    }

    @Override
    public Feature getAppFeature() {
        return Feature.SQL_MIGRATION;
    }

    @Override
    public CopyOperation createComponent(ParamMap params) {
        return new MigrationToSqlTab(this, params);
    }
}
