package app.eldanex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.bson.Document;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import app.utils.connman.Connection3;
import t3.AppHarness;
import t3.utils.opentree.ConnectionNode;
import t3.utils.opentree.TreeData;

/** J7: Refresh All reopens every connection of the tree, whose first node is Starred Items; Refresh Selected Item reads a database again. */
class RefreshAllTest {

    @Test
    void refreshAllKeepsEachConnectionOnce() throws Exception {
        AppWindow window = AppHarness.window();
        Connection3 connection = AppHarness.connect("Refreshed");
        ConnectionTree tree = window.getConnectionTree();
        assertTrue(tree.getTree().getItem(0).getData() instanceof TreeData, "Starred Items comes first");

        tree.refreshAll();

        assertTrue(AppHarness.pump(() -> shown(tree, connection) == 1 && window.getController().isConnectionOpen(connection.getId()), 10000));
        AppHarness.pump(() -> false, 500);
        assertEquals(1, shown(tree, connection));
    }

    @Test
    void refreshingADatabaseListsACollectionMadeElsewhere() throws Exception {
        AppWindow window = AppHarness.window();
        MongoClient client = MongoClients.create(AppHarness.mongo().getConnectionString());
        client.getDatabase("refreshed").getCollection("first").insertOne(new Document("a", 1));
        AppHarness.connect("RefreshedDb");
        ConnectionTree tree = window.getConnectionTree();
        assertTrue(shows(tree, "first"));
        client.getDatabase("refreshed").getCollection("second").insertOne(new Document("b", 1));

        tree.getTree().setSelection(AppHarness.item(tree.getTree().getItems(), "refreshed"));
        tree.refreshSelectedItem();

        assertTrue(shows(tree, "second"));
    }

    /** Expands the tree until an item with the text shows, for some seconds. */
    private static boolean shows(ConnectionTree tree, String text) {
        for (int i = 0; i < 40; i++) {
            tree.getTreeViewer().expandAll();
            AppHarness.pump(() -> false, 300);
            if (AppHarness.item(tree.getTree().getItems(), text) != null) {
                return true;
            }
        }
        return false;
    }

    private static long shown(ConnectionTree tree, Connection3 connection) {
        TreeItem[] items = tree.getTree().getItems();
        return Arrays.stream(items).filter(i -> i.getData() instanceof ConnectionNode n
                && n.getConnection().getId().equals(connection.getId())).count();
    }
}
