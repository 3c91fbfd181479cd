package t3.eldanex.gui.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.CollectionTab;
import t3.AppHarness;
import t3.common.license.NoLicense;
import t3.eldanex.gui.bookmark.BookmarkManager;
import t3.eldanex.gui.bookmark.FolderBookmark;
import t3.eldanex.gui.bookmark.FolderBookmarks;
import t3.utils.AppDirectories;
import t3.utils.collectionview.QueryHistoryStore;

/** J16: a query that ran is in the history, saved as a query, listed in the Query Manager and loaded back. */
class SavedQueriesTest {
    private AppWindow window;

    @BeforeEach
    void start() throws Exception {
        window = AppHarness.licensedWindow();
    }

    @AfterEach
    void free() throws Exception {
        AppHarness.setLicense(NoLicense.INSTANCE);
    }

    @Test
    void runQueryIsKeptSavedListedAndLoadedBack() throws Exception {
        var connection = AppHarness.connect("queries");
        connection.getDatabase("qdb").getCollection("orders").insertMany(List.of(new Document("qty", 1), new Document("qty", 5)));
        CollectionTab tab = window.openCollectionTab(connection, "qdb", "orders");
        assertTrue(AppHarness.pump(() -> tab.getDocumentsView().getDocuments().size() == 2, 10000));
        String query = "{\"qty\": {\"$gt\": 2}}";
        tab.setQueryText(query);
        press(AppHarness.tool(tab, "Run"));
        assertTrue(QueryHistoryStore.instance().getItems().stream().anyMatch(i -> i.toString().contains("$gt")));

        String[] shown = new String[2];
        AppHarness.answer(shell -> shown[1] == null && shell.getText().startsWith("Save query"), shell -> {
            shown[1] = shell.getText();
            AppHarness.first(shell, Text.class).setText("Big orders");
            AppHarness.click(shell, "Save");
        });
        press(AppHarness.tool(tab, "Save query"));
        assertTrue(Files.readString(AppDirectories.getSettingsPath("query-bookmark.settings")).contains("Big orders"));
        Composite manager = window.openQueryManager();
        assertTrue(AppHarness.pump(() -> AppHarness.item(AppHarness.first(manager, Tree.class).getItems(), "Big orders") != null, 5000));

        tab.setQueryText("{}");
        AppHarness.answer(shell -> shown[0] == null && shell.getText().startsWith("Query history"), shell -> {
            shown[0] = AppHarness.first(shell, CTabFolder.class).getSelection().getText();
            Tree tree = AppHarness.first(shell, Tree.class);
            tree.setSelection(AppHarness.item(tree.getItems(), "Big orders"));
            tree.notifyListeners(SWT.Selection, new Event());
            AppHarness.click(shell, "Load");
        });
        press(AppHarness.tool(tab, "Load query"));
        assertEquals("Query browser", shown[0]);
        assertEquals(query, tab.getQueryBase());
    }

    @Test
    void aFolderOpenedAfterTheSaveDialogBuiltItsTreeIsRemembered() throws Exception {
        UUID root = FolderBookmarks.getInstance().getRootFolder().getId();
        FolderBookmark first = new FolderBookmark("Opened first", Instant.now(), root);
        FolderBookmark second = new FolderBookmark("Opened second", Instant.now(), root);
        BookmarkManager.FOLDERS.add2(first);
        BookmarkManager.FOLDERS.add2(second);
        BookmarkManager.FOLDERS.add2(new FolderBookmark("Inside first", Instant.now(), first.getId()));
        BookmarkManager.FOLDERS.add2(new FolderBookmark("Inside second", Instant.now(), second.getId()));
        Tree tree = AppHarness.first(window.openQueryManager(), Tree.class);
        assertTrue(AppHarness.pump(() -> AppHarness.item(tree.getItems(), "Opened second") != null, 5000));
        expand(tree, "Opened first");

        var connection = AppHarness.connect("folders");
        connection.getDatabase("fdb").getCollection("items").insertOne(new Document("a", 1));
        CollectionTab tab = window.openCollectionTab(connection, "fdb", "items");
        boolean[] cancelled = new boolean[1];
        AppHarness.answer(shell -> !cancelled[0] && shell.getText().startsWith("Save query"), shell -> {
            cancelled[0] = true;
            AppHarness.click(shell, "Cancel");
        });
        press(AppHarness.tool(tab, "Save query"));
        assertTrue(cancelled[0]);
        expand(tree, "Opened second");

        assertTrue(Files.readString(AppDirectories.resolveFile("query-manager.settings")).contains(second.getId().toString()));
    }

    private static void expand(Tree tree, String folder) {
        Event event = new Event();
        event.item = AppHarness.item(tree.getItems(), folder);
        tree.notifyListeners(SWT.Expand, event);
    }

    private static void press(ToolItem item) {
        item.notifyListeners(SWT.Selection, new Event());
    }
}
