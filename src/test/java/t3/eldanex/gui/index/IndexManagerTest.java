/*
 * Creates idx.stock with one document through a separate MongoClient, connects the app and selects
 * the collection in the connection tree. Add Index is answered with the field units, then the test
 * waits for units_1 on the server and in the view's index tree. From the tree's Index menu it
 * checks which items are enabled, opens and closes Edit Index, and drops the index, confirming in
 * the Drop dialog. The separate client reads index names directly from the server to compare with
 * what the app shows.
 */
package t3.eldanex.gui.index;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;

import app.eldanex.gui.AppWindow;
import t3.AppHarness;

/** J24: an index added in the index manager shows with its keys; from the tree's Index menu it opens for editing and is dropped. */
class IndexManagerTest {

    @Test
    void indexIsAddedEditedAndDroppedFromTheTree() throws Exception {
        AppWindow window = AppHarness.window();
        // A separate client connected straight to the server checks indexes independently of the
        // app's own connection.
        MongoClient client = MongoClients.create(AppHarness.mongo().getConnectionString());
        MongoCollection<Document> stock = client.getDatabase("idx").getCollection("stock");
        // Inserting a document creates the collection, so it can appear in the connection tree.
        stock.insertOne(new Document("units", 1));
        AppHarness.connect("idx");
        Shell shell = window.getShell();
        select(window, "stock");
        AppHarness.menu(shell, "Collection", "Add Index...");
        IndexManagerView view = (IndexManagerView) window.getTabs().getFocusedFolder().getSelectedTab().getTabControl();

        // The dialog handler sets the field combo to units, runs the Add field tool item, then
        // clicks Create index.
        AppHarness.answer("Add index", dialog -> dialog.getDisplay().asyncExec(() -> {
            ((Combo) find(dialog, Combo.class, null)).setText("units");
            find(dialog, ToolBar.class, "Add field");
            AppHarness.click(dialog, "Create index");
        }));
        // Runs the view's Add index tool item, which opens the dialog answered above.
        find(view, ToolBar.class, "Add index");
        // Two rows are expected, the _id index and units_1, and the server must list units_1.
        assertTrue(AppHarness.pump(() -> names(stock).contains("units_1") && view.indexTree.getItemCount() == 2, 20000));
        assertTrue(view.indexTree.getItem(1).getText(1).contains("\"units\": 1"));

        select(window, "units_1");
        Menu index = AppHarness.openMenu(shell, "Index");
        // For this index every item must be enabled except those starting with Unhide.
        assertTrue(Arrays.stream(index.getItems()).allMatch(i -> i.isEnabled() == !i.getText().startsWith("Unhide")), "the menu follows the index");
        // The menu is sent Hide by hand before the next menu action.
        index.notifyListeners(SWT.Hide, null);
        boolean[] edited = new boolean[1];
        AppHarness.answer("Edit index", dialog -> {
            edited[0] = true;
            dialog.getDisplay().asyncExec(dialog::close);
        });
        AppHarness.menu(shell, "Index", "Edit Index...");
        assertTrue(AppHarness.pump(() -> edited[0], 10000));

        select(window, "units_1");
        // The flag stops the handler from answering later Drop dialogs once the drop is done.
        boolean[] dropping = {true};
        AppHarness.answer(dialog -> dropping[0] && "Drop".equals(dialog.getText()),
                dialog -> dialog.getDisplay().asyncExec(() -> AppHarness.click(dialog, "Drop")));
        AppHarness.menu(shell, "Index", "Drop Index");
        assertTrue(AppHarness.pump(() -> !names(stock).contains("units_1"), 20000));
        // The index must disappear from the server and then from the connection tree.
        assertTrue(AppHarness.pump(() -> AppHarness.item(window.getConnectionTree().getTree().getItems(), "units_1") == null, 10000));
        dropping[0] = false;
        // The _id index remains, so the list of names is still not empty.
        assertFalse(names(stock).isEmpty());
    }

    private static List<String> names(MongoCollection<Document> collection) {
        return collection.listIndexes().map(d -> d.getString("name")).into(new ArrayList<>());
    }

    /** Expands the connection tree until the item shows, then selects it. */
    private static void select(AppWindow window, String text) {
        Tree tree = window.getConnectionTree().getTree();
        TreeItem found = null;
        for (int i = 0; i < 60 && found == null; i++) {
            window.getConnectionTree().getTreeViewer().expandAll();
            AppHarness.pump(() -> false, 300);
            found = AppHarness.item(tree.getItems(), text);
        }
        tree.setSelection(found);
        tree.setFocus();
    }

    /** The first control of the type; for a tool bar, runs its item with the text. */
    private static Control find(Control control, Class<?> type, String item) {
        if (type.isInstance(control)) {
            if (item == null) {
                return control;
            }
            for (ToolItem i : ((ToolBar) control).getItems()) {
                if (item.equals(i.getText())) {
                    // The tool item's Selection listeners are fired directly, and the tool bar is
                    // returned to mark the search as done.
                    i.notifyListeners(SWT.Selection, null);
                    return control;
                }
            }
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                Control found = find(child, type, item);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
