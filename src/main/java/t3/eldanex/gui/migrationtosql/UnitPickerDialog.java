package t3.eldanex.gui.migrationtosql;

import java.util.List;

import org.eclipse.swt.widgets.Shell;

import app.utils.connman.Connection3;
import t3.eldanex.gui.migration.MigrationToSqlDialog;

/**
 * Picks the source collections of migration units.
 */
class UnitPickerDialog extends MigrationToSqlDialog {

    UnitPickerDialog(Shell shell, Connection3 connection) {
        super(shell, connection);
    }

    /** Picks the new source of a unit, starting at its current one. */
    UnitPickerDialog(Shell shell, Connection3 connection, UnitSpec current) {
        super(shell, connection, current);
    }

    List<UnitSpec> getSelectedItems() {
        return getSelectedCollections();
    }
}
