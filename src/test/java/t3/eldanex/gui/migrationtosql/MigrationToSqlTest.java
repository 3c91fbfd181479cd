/*
 * Seeds a MongoDB collection with two documents, one with a two-element tags array and one with a
 * one-element array, empties the MariaDB target tables, and saves a MySQL-format connection
 * settings entry. It then selects the collection in the connection tree, opens a migration-to-SQL
 * tab and runs it three times. The first run writes a script file. The second runs into MariaDB
 * after the saved connection is picked and connected. The third runs into the tables left by the
 * second. The helpers read a file, count rows over a fresh JDBC connection and search a widget
 * tree; read and count return "" and -1 on failure, so the polled conditions keep retrying instead
 * of throwing.
 */
package t3.eldanex.gui.migrationtosql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.bson.Document;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection3;
import app.utils.connman.ProductLicense;
import t3.AppHarness;
import t3.common.license.NoLicense;
import t3.schedule.model.ItemType;
import t3.sqlnosql.SqlFormat;
import t3.sqlnosql.b.ConnectionSettings;

/** J28: a collection selected in the tree is migrated to a SQL script file, then into MariaDB tables, twice. */
class MigrationToSqlTest {

    /**
     * Resets the licence and drops the dialog answers registered here, so later tests start
     * without them.
     */
    @AfterEach
    void free() throws Exception {
        AppHarness.setLicense(NoLicense.INSTANCE);
        AppHarness.clearAnswers();
    }

    @Test
    void collectionGoesToScriptFileThenToMariaDb() throws Exception {
        // The documents are inserted through a separate plain driver client on the harness's
        // MongoDB port, so they exist before the app's connection lists the tree.
        try (MongoClient client = MongoClients.create("mongodb://127.0.0.1:" + AppHarness.mongo().getPort())) {
            client.getDatabase("mig28").getCollection("j28_items").insertMany(List.of(
                    new Document("_id", 1).append("name", "pen").append("tags", List.of("a", "b")),
                    new Document("_id", 2).append("name", "ink").append("tags", List.of("c"))));
        }
        // Both tables are dropped so the counts start from zero: the tags table should hold 2 + 1
        // = 3 rows after one migration into MariaDB and 6 after two.
        try (Connection sql = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test", "root", "");
                Statement st = sql.createStatement()) {
            st.execute("DROP TABLE IF EXISTS j28_items_tags");
            st.execute("DROP TABLE IF EXISTS j28_items");
        }
        AppWindow window = AppHarness.licensedWindow();
        Connection3 connection = AppHarness.connect("migration28");
        ConnectionSettings maria = new ConnectionSettings();
        maria.setName("maria28");
        maria.setFormat(SqlFormat.MYSQL);
        maria.setHost("127.0.0.1");
        maria.setPort(3306);
        maria.setUsername("root");
        maria.setDatabaseName("test");
        // Saving the settings is what later lets the tab's target combo offer "maria28".
        ProductLicense.getInstance().save(maria);
        var controller = window.getController();
        // Expands the tree and waits, up to 40 rounds of 300 ms (about 12 seconds), until findNode
        // stops returning null for the collection node.
        for (int i = 0; i < 40 && controller.findNode(connection, "mig28", "j28_items") == null; i++) {
            window.getConnectionTree().getTreeViewer().expandAll();
            AppHarness.pump(() -> false, 300);
        }
        // The import action works on the selected tree node, so the node must be selected before
        // it runs.
        window.getConnectionTree().getTreeViewer().setSelection(new StructuredSelection(controller.findNode(connection, "mig28", "j28_items")));

        assertTrue(window.runImportAction(ItemType.MIGRATION_TO_SQL, window.getTabs().getFocusedFolder()));
        MigrationToSqlTab tab = window.getTabs().getContentOfType(MigrationToSqlTab.class);
        assertTrue(AppHarness.pump(() -> tab.getSourceConnection() != null, 10000)); // the tab opens its source connection
        AppHarness.tool(tab, "Run migration").notifyListeners(SWT.Selection, null);
        // With no target connection chosen yet, the run writes a script named
        // database_collection.sql under the home directory's Documents/migration folder.
        Path script = Path.of(System.getProperty("user.home"), "Documents", "migration", "mig28_j28_items.sql");
        // The expected INSERT for the second document lists only _id and name, so the tags array
        // is not written into the j28_items insert.
        assertTrue(AppHarness.pump(() -> read(script).contains("INSERT INTO `j28_items` (`_id`, `name`) VALUES (2, 'ink');"), 20000));

        // The target combo is found as the first Combo, in depth-first order, whose text is empty.
        Combo target = find(tab, Combo.class, "");
        target.select(target.indexOf("maria28"));
        target.notifyListeners(SWT.Selection, null);
        // The connection is confirmed by a label that shows the name, the server type and the
        // address, not by a return value.
        assertTrue(AppHarness.click(tab, "Connect"));
        assertTrue(AppHarness.pump(() -> find(tab, Label.class, "maria28 (MySQL Server 127.0.0.1:3306/test)") != null, 20000));
        AppHarness.tool(tab, "Run migration").notifyListeners(SWT.Selection, null);
        // 3 tag rows come from "pen" with a and b plus "ink" with c.
        assertTrue(AppHarness.pump(() -> count("SELECT COUNT(*) FROM j28_items_tags") == 3, 20000));
        assertEquals(2, count("SELECT COUNT(*) FROM j28_items WHERE name IN ('pen', 'ink')"));

        AppHarness.answer("Migration to SQL", Shell::close); // a failed unit's message
        AppHarness.tool(tab, "Run migration").notifyListeners(SWT.Selection, null); // "Drop existing" off: the tables are kept
        // The third run adds the same rows again: 3 + 3 = 6 tag rows.
        assertTrue(AppHarness.pump(() -> count("SELECT COUNT(*) FROM j28_items_tags") == 6, 20000));
    }

    /**
     * A missing or unreadable file reads as "", so the contains check in the poll fails and is
     * retried.
     */
    private static String read(Path file) {
        try {
            return Files.exists(file) ? Files.readString(file) : "";
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /**
     * Opens a new connection for each call and returns -1 on any error or empty result, a value
     * that never equals an awaited count.
     */
    private static int count(String query) {
        try (Connection sql = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test", "root", "");
                Statement st = sql.createStatement(); ResultSet rs = st.executeQuery(query)) {
            return rs.next() ? rs.getInt(1) : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Depth-first search that returns the first control of the given type whose text equals text,
     * or null. Only Combo and Label texts are compared. Other controls yield null, and
     * text.equals(null) is false, so they never match.
     */
    private static <T extends Control> T find(Control control, Class<T> type, String text) {
        if (type.isInstance(control) && text.equals(control instanceof Combo ? ((Combo) control).getText()
                : control instanceof Label ? ((Label) control).getText() : null)) {
            return type.cast(control);
        }
        if (control instanceof Composite) {
            for (Control c : ((Composite) control).getChildren()) {
                T found = find(c, type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
