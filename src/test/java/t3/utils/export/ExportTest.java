/*
 * The first test seeds two people documents and selects the collection in the connection tree. It
 * exports them through the Export wizard, answered with JSON and Finish, which opens an export
 * tab. Incremental execution is switched on and a run writes two lines. Once the resume point is
 * stored, a third document is inserted and a second run rewrites the file with only that document.
 * The second test renders CSV from an in-memory source and checks that the header holds every
 * field seen.
 */
package t3.utils.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bson.Document;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection3;
import t3.AppHarness;
import t3.common.license.NoLicense;
import t3.utils.export.formatui.ExportFormatPanel;
import t3.utils.export.options.CsvOptions;
import t3.utils.export.source.InMemorySource;
import t3.utils.export.unit.ExportUnit;
import t3.utils.tasks.export.resume.ResumePointStore;

/**
 * J25: a collection exported from the connection tree to a JSON file; run again incrementally, only new
 * documents are written. A CSV export without chosen columns has the fields of all documents.
 */
public class ExportTest {

    @AfterEach
    void free() throws Exception {
        AppHarness.setLicense(NoLicense.INSTANCE);
    }

    @Test
    void treeExportWritesJsonAndResumesAfterTheLastExportedId() throws Exception {
        AppWindow window = AppHarness.licensedWindow();
        // The documents are inserted with a separate driver client before the app connects.
        try (MongoClient client = MongoClients.create("mongodb://127.0.0.1:" + AppHarness.mongo().getPort())) {
            client.getDatabase("exp25").getCollection("people").insertMany(List.of(new Document("_id", 1).append("n", "a"),
                    new Document("_id", 2).append("n", "b")));
        }
        Connection3 connection = AppHarness.connect("export");
        MongoCollection<Document> people = connection.getDatabase("exp25").getCollection("people");
        var controller = AppHarness.controller();
        // Up to 40 rounds of expanding and waiting 300 ms, about 12 seconds, until the collection
        // node is found.
        for (int i = 0; i < 40 && controller.findNode(connection, "exp25", "people") == null; i++) {
            window.getConnectionTree().getTreeViewer().expandAll();
            AppHarness.pump(() -> false, 300);
        }
        window.getConnectionTree().getTreeViewer().setSelection(new StructuredSelection(controller.findNode(connection, "exp25", "people")));
        AppHarness.answer("Export", shell -> {
            AppHarness.click(shell, "JSON");
            AppHarness.click(shell, "Finish");
        });
        window.getConnectionTree().exportSelectedConnections();
        // The export tab opened by the wizard is the selected tab once the export call returns.
        Composite tab = (Composite) window.getTabs().getSelectedTab().getTabControl();

        AppHarness.answer("Incremental execution options", shell -> {
            AppHarness.click(shell, "Enable incremental execution for this unit");
            AppHarness.click(shell, "OK");
        });
        // The answer above is registered before this press, which opens the options dialog.
        AppHarness.tool(tab, "Configure incremental execution").notifyListeners(SWT.Selection, null);
        // The export is expected as people.json in the home directory.
        Path file = Path.of(System.getProperty("user.home"), "people.json");
        AppHarness.tool(tab, "Run").notifyListeners(SWT.Selection, null);
        // Waits for two non-blank lines, one for each seeded document.
        assertTrue(AppHarness.pump(() -> lines(file) == 2, 10000));
        assertTrue(Files.readString(file).startsWith("{\"_id\": 1, \"n\": \"a\"}"));
        // The run ends when the unit has stored its resume point.
        ExportUnit unit = AppHarness.first(tab, ExportFormatPanel.class).getUnit();
        // Without this wait, the second Run could start before the first has stored where it
        // stopped.
        assertTrue(AppHarness.pump(() -> ResumePointStore.getInstance().getResumePoint(unit.getId()) != null, 10000));

        people.insertOne(new Document("_id", 3).append("n", "c"));
        AppHarness.tool(tab, "Run").notifyListeners(SWT.Selection, null);
        // One line means the second run replaces the file instead of appending, and writes only
        // _id 3.
        assertTrue(AppHarness.pump(() -> lines(file) == 1, 10000));
        assertEquals("{\"_id\": 3, \"n\": \"c\"}", Files.readString(file).trim());

    }

    @Test
    void csvColumnsComeFromAllDocuments() {
        CsvOptions csv = new CsvOptions(new InMemorySource("rows", List.of(), null, "db", "rows"));
        // The header is the union of fields, a then b; the first document has no b, so its row is
        // "1," with an empty cell.
        assertEquals("a,b\n1,\n2,x\n", csv.render(List.of(new Document("a", 1), new Document("a", 2).append("b", "x"))));
    }

    /**
     * Counts non-blank lines, or -1 when the file is missing or unreadable, so the polled count
     * keeps retrying.
     */
    private static long lines(Path file) {
        try {
            return Files.exists(file) ? Files.readAllLines(file).stream().filter(l -> !l.isBlank()).count() : -1;
        } catch (Exception e) {
            return -1;
        }
    }
}
