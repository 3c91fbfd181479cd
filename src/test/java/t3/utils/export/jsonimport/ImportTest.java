package t3.utils.export.jsonimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoDatabase;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection3;
import t3.AppHarness;
import t3.common.license.NoLicense;
import t3.schedule.model.ItemType;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.NodeTarget;

/** J26: JSON pasted from the clipboard is imported into a collection, and that collection is copied into another. */
class ImportTest {

    @AfterEach
    void free() throws Exception {
        AppHarness.setLicense(NoLicense.INSTANCE);
    }

    @Test
    void clipboardJsonIsImportedAndTheCollectionCopied() throws Exception {
        AppWindow window = AppHarness.licensedWindow();
        Connection3 connection = AppHarness.connect("import26");
        MongoDatabase db = connection.getDatabase("imp26");

        Clipboard clipboard = new Clipboard(window.getShell().getDisplay());
        clipboard.setContents(new Object[] {"{\"_id\": 1, \"n\": \"a\"}\n{\"_id\": 2, \"n\": {\"$numberLong\": \"7\"}}"},
                new Transfer[] {TextTransfer.getInstance()});
        clipboard.dispose();
        assertTrue(window.runImport(ItemType.JSON_IMPORT, new NodeTarget(connection, "imp26", "src"), window.getTabs().getFocusedFolder()));
        Composite json = (Composite) window.getTabs().getSelectedTab().getTabControl();
        assertTrue(AppHarness.all(json, Link.class).stream().anyMatch(l -> l.getText().contains("Change target")), "target section shown");
        AppHarness.tool(json, "Paste from clipboard").notifyListeners(SWT.Selection, null);
        AppHarness.tool(json, "Run").notifyListeners(SWT.Selection, null);
        assertTrue(AppHarness.pump(() -> db.getCollection("src").countDocuments() == 2, 10000));
        assertEquals(7L, db.getCollection("src").find(new Document("_id", 2)).first().get("n"));

        assertTrue(window.runImport(ItemType.COLLECTION_IMPORT, new NodeTarget(connection, "imp26", "copy"), window.getTabs().getFocusedFolder()));
        Composite copy = (Composite) window.getTabs().getSelectedTab().getTabControl();
        AppHarness.answer("Import source", shell -> {
            Tree tree = AppHarness.all(shell, Tree.class).get(0);
            TreeItem item = List.of(tree.getItems()).stream().filter(i -> i.getText().equals("import26")).findFirst().get();
            tree.setSelection(item);
            tree.notifyListeners(SWT.Selection, null);
            AppHarness.all(shell, Text.class).get(0).setText("imp26");
            AppHarness.all(shell, Text.class).get(1).setText("src");
            AppHarness.click(shell, "OK");
        });
        AppHarness.all(copy, Link.class).stream().filter(l -> l.getText().contains("Select source")).findFirst().get()
                .notifyListeners(SWT.Selection, null);
        AppHarness.tool(copy, "Run").notifyListeners(SWT.Selection, null);
        assertTrue(AppHarness.pump(() -> db.getCollection("copy").countDocuments() == 2, 10000));
        assertEquals(db.getCollection("src").find().into(new ArrayList<>()), db.getCollection("copy").find().into(new ArrayList<>()));
    }

    @Test
    void savingTheTabStateLeavesACleanTabClean() throws Exception {
        AppWindow window = AppHarness.licensedWindow();
        Connection3 connection = AppHarness.connect("clean26");
        assertTrue(window.runImport(ItemType.JSON_IMPORT, new NodeTarget(connection, "imp26", "clean"), window.getTabs().getFocusedFolder()));
        DTabItem item = window.getTabs().getSelectedTab();
        JsonImportTab tab = (JsonImportTab) item.getTabControl();
        assertEquals(false, tab.captureState().get("unsavedChanges"));
        assertFalse(item.getText().endsWith("*"));
        tab.close(true);
    }
}
