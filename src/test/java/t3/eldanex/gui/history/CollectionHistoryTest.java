package t3.eldanex.gui.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.bson.types.Decimal128;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoCollection;

import app.deletion.DeletionWorker;
import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection3;
import t3.AppHarness;
import t3.common.license.NoLicense;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.ao.tabs.DockTabFolder;
import t3.utils.ao.tabs.TabContent;
import t3.utils.state.CopyOperation;
import t3.utils.state.JsonReader;
import t3.utils.state.ParamMap;

/** J15: documents deleted with a copy kept come back from Collection History with their types. */
class CollectionHistoryTest {

    @AfterEach
    void free() throws Exception {
        AppHarness.setLicense(NoLicense.INSTANCE);
    }

    @Test
    void deletedDocumentIsRestoredWithItsTypes() throws Exception {
        AppWindow window = AppHarness.licensedWindow();
        Connection3 connection = AppHarness.connect("history");
        MongoCollection<Document> items = connection.getDatabase("hist").getCollection("items");
        Document original = new Document("_id", 1).append("small", 7L).append("price", new Decimal128(new BigDecimal("9.99")))
                .append("when", new Date(86400000L));
        items.insertOne(original);
        // What the collection tab's delete runs when the copy is to be kept.
        new DeletionWorker().startDeletion(new Document("_id", 1), connection, "hist", "items").get(20, TimeUnit.SECONDS);
        assertEquals(0, items.countDocuments());

        DockTabFolder folder = window.getTabs().getFocusedFolder();
        CollectionHistoryTab tab = CollectionHistoryTab.create(folder, window.getTabs().addTabAtEnd(folder), AppHarness.controller(),
                connection, "hist", "items");
        assertTrue(AppHarness.pump(() -> tab.historyTable.getItemCount() == 1, 10000));
        tab.historyTable.setSelection(0);
        tab.historyTable.notifyListeners(SWT.Selection, new Event());
        AppHarness.answer("Restore documents", shell -> AppHarness.click(shell, "OK"));
        tab.onRestore();
        assertTrue(AppHarness.pump(() -> items.countDocuments() == 1, 20000));
        assertEquals(original, items.find().first());
    }

    @Test
    void aRestoredTabReloadsItsEntriesAndIsKeptAgain() throws Exception {
        AppWindow window = AppHarness.licensedWindow();
        Connection3 connection = AppHarness.connect("restored history");
        connection.getDatabase("hist").getCollection("kept").insertOne(new Document("_id", 1));
        new DeletionWorker().startDeletion(new Document("_id", 1), connection, "hist", "kept").get(20, TimeUnit.SECONDS);
        DockTabFolder folder = window.getTabs().getFocusedFolder();
        CollectionHistoryTab tab = CollectionHistoryTab.create(folder, window.getTabs().addTabAtEnd(folder), AppHarness.controller(),
                connection, "hist", "kept");
        assertTrue(AppHarness.pump(() -> tab.historyTable.getItemCount() == 1, 10000));
        String id = tab.getMemento().getId();
        JsonReader.getInstance().save(); // the session ends; the next one reads its states and builds the tab layout again
        tab.getTabItem().dispose();
        JsonReader.getInstance().load();

        DTabItem item = window.getTabs().addTabAtEnd(folder);
        CollectionHistoryTab restored = (CollectionHistoryTab) CopyOperation.restore(TabContent.class, JsonReader.getInstance().load(id),
                new ParamMap("parent", folder, "tabItem", item));
        item.setControl(restored);
        assertTrue(AppHarness.pump(() -> restored.getConnection() != null, 5000));
        restored.reloadButton.notifyListeners(SWT.Selection, new Event());
        assertTrue(AppHarness.pump(() -> restored.historyTable != null && restored.historyTable.getItemCount() == 1, 10000));
        assertEquals("kept", restored.getMemento().get("CollectionHistoryTabState.collectionName"), "kept for the next start");
    }

    @Test
    void theConflictsPageShowsItsEmptyStateAgainAfterARefresh() throws Exception {
        AppWindow window = AppHarness.licensedWindow();
        Connection3 connection = AppHarness.connect("conflicts history");
        connection.getDatabase("hist").getCollection("scanned").insertOne(new Document("_id", 1));
        new DeletionWorker().startDeletion(new Document("_id", 1), connection, "hist", "scanned").get(20, TimeUnit.SECONDS);
        DockTabFolder folder = window.getTabs().getFocusedFolder();
        CollectionHistoryTab tab = CollectionHistoryTab.create(folder, window.getTabs().addTabAtEnd(folder), AppHarness.controller(),
                connection, "hist", "scanned");
        assertTrue(AppHarness.pump(() -> tab.historyTable.getItemCount() == 1, 10000));
        tab.pageBook.setSelection(1); // "Calculate restore conflicts"
        tab.historyTable.setSelection(0);
        tab.historyTable.notifyListeners(SWT.Selection, new Event()); // the conflicts of the entry are calculated
        tab.onRefresh();
        assertTrue(AppHarness.all(tab.scanPanel, Label.class).stream()
                .anyMatch(l -> l.getText().startsWith("Please select an action") && l.getParent().getVisible()));
    }
}
