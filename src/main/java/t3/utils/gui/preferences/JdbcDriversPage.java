/*
 * Builds a preferences page with a wrapping hint label above a two-column table whose rows are
 * added in JdbcDriver.values() order, so a driver's ordinal is also its row index. The
 * package-private select methods rely on that to highlight and scroll to one driver's row.
 * createControl must run before any select call, because it creates the table they use.
 */
package t3.utils.gui.preferences;

import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import t3.sqlnosql.JdbcDriver;
import t3.sqlnosql.SqlFormat;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;

/**
 * Lists the JDBC drivers the SQL features use, one row per JdbcDriver in its order, and whether
 * each is on the class path.
 */
class JdbcDriversPage implements PreferencePage {

    private Table table;

    @Override
    public Composite createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(LayoutBuilder.fillDefaults().columns(1).margins(10, 10).spacing(10, 10).build());

        Label label = new Label(composite, SWT.WRAP);
        label.setLayoutData(LayoutDataBuilder.create().grab(true, false).hint(300, -1).build());
        label.setText("JDBC drivers are loaded from the class path. To use a database whose driver is missing, "
                + "add the vendor's JDBC driver JAR to the class path and restart.");

        table = new Table(composite, SWT.BORDER | SWT.FULL_SELECTION);
        table.setHeaderVisible(true);
        table.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        new TableColumn(table, SWT.NONE).setText("Database");
        new TableColumn(table, SWT.NONE).setText("Driver");
        for (JdbcDriver driver : JdbcDriver.values()) {
            // Several formats may share one driver; the first matching format in SqlFormat order
            // names the row, and a driver that no format uses falls back to its constant name.
            String name = Stream.of(SqlFormat.values()).filter(f -> f.getDriverInfo() == driver)
                    .findFirst().map(SqlFormat::getDisplayName).orElse(driver.name());
            // Availability is checked once per driver while the page is built; the status text is
            // not refreshed afterwards.
            new TableItem(table, SWT.NONE).setText(new String[] {name, driver.checkAvailable() ? "Installed" : "Not found"});
        }
        // Packing after all rows exist sizes each column to fit its header and widest cell.
        for (TableColumn column : table.getColumns()) {
            column.pack();
        }
        return composite;
    }

    void selectDb2Drivers() {
        select(JdbcDriver.DB2_DRIVER);
    }

    void selectOracleDrivers() {
        select(JdbcDriver.ORACLE_DRIVER);
    }

    void selectSybaseDrivers() {
        select(JdbcDriver.SYBASE);
    }

    private void select(JdbcDriver driver) {
        // The ordinal works as a row index only while every driver has exactly one row, in enum
        // order.
        table.setSelection(driver.ordinal());
        table.showSelection();
    }
}
