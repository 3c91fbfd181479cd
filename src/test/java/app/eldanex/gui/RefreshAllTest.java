package app.eldanex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.bson.Document;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import app.utils.connman.Connection3;
import t3.AppHarness;
import t3.common.license.NoLicense;
import t3.eldanex.gui.buckets.BucketTab;
import t3.utils.opentree.ConnectionNode;
import t3.utils.opentree.DatabaseNode;
import t3.utils.opentree.TreeData;
import t3.utils.settings.AppSettings;

/**
 * J7: Refresh All reopens every connection of the tree, whose first node is Starred Items; Refresh Selected Item reads a database again.
 * J8/J9: the Users, Roles and Stored Functions folders follow the Appearance preferences; a bucket just added and then dropped leaves the
 * tree and its tab; collections copied with apply-to-all are each read from their own database.
 */
class RefreshAllTest {

    @AfterEach
    void free() throws Exception {
        AppHarness.setLicense(NoLicense.INSTANCE);
        AppHarness.clearAnswers();
    }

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

    @Test
    void usersRolesAndFunctionsFoldersFollowThePreferences() throws Exception {
        AppWindow window = AppHarness.window();
        MongoClients.create(AppHarness.mongo().getConnectionString()).getDatabase("folders").getCollection("first").insertOne(new Document("a", 1));
        AppHarness.connect("Folders");
        ConnectionTree tree = window.getConnectionTree();
        assertTrue(shows(tree, "Stored Functions"));
        assertTrue(shows(tree, "Users") && shows(tree, "Roles"));

        AppSettings.getInstance().setShowUsers(false);
        try {
            assertTrue(AppHarness.pump(() -> AppHarness.item(tree.getTree().getItems(), "Users") == null, 5000));
        } finally {
            AppSettings.getInstance().setShowUsers(true);
        }
    }

    @Test
    void aBucketJustAddedThenDroppedLeavesTheTreeAndItsTab() throws Exception {
        AppWindow window = AppHarness.licensedWindow();
        MongoClients.create(AppHarness.mongo().getConnectionString()).getDatabase("buckets").getCollection("first").insertOne(new Document("a", 1));
        Connection3 connection = AppHarness.connect("Buckets");
        ConnectionTree tree = window.getConnectionTree();
        assertTrue(AppHarness.pump(() -> tree.findDatabaseNode(connection, "buckets") != null, 10000));
        DatabaseNode database = tree.findDatabaseNode(connection, "buckets");
        tree.getTreeViewer().expandToLevel(database.getCollectionsFolder(), 1);
        assertTrue(AppHarness.pump(() -> AppHarness.item(tree.getTree().getItems(), "first") != null, 10000));
        AppHarness.answer("Add GridFS Bucket", shell -> {
            AppHarness.first(shell, Text.class).setText("pics");
            AppHarness.click(shell, "OK");
        });
        window.getController().addBucket(database);
        assertTrue(AppHarness.pump(() -> !AppHarness.all(window.getShell(), BucketTab.class).isEmpty(), 10000));
        tree.getTreeViewer().expandToLevel(database.getBucketsFolder(), 1);
        assertTrue(AppHarness.pump(() -> AppHarness.item(tree.getTree().getItems(), "pics") != null, 10000));

        tree.select(AppHarness.item(tree.getTree().getItems(), "pics").getData(), true);
        AppHarness.answer("Drop Bucket", shell -> AppHarness.click(shell, "Drop Bucket"));
        window.dropBuckets();

        assertTrue(AppHarness.pump(() -> AppHarness.item(tree.getTree().getItems(), "pics") == null, 5000), "the bucket leaves the tree");
        assertTrue(AppHarness.all(window.getShell(), BucketTab.class).isEmpty(), "its tab closes");
    }

    @Test
    void applyToAllCopiesEachCollectionFromItsOwnDatabase() throws Exception {
        AppWindow window = AppHarness.licensedWindow();
        MongoClient client = MongoClients.create(AppHarness.mongo().getConnectionString());
        client.getDatabase("copya").getCollection("one").insertOne(new Document("_id", 1));
        client.getDatabase("copyb").getCollection("two").insertOne(new Document("_id", 2));
        client.getDatabase("copyt").getCollection("target").insertOne(new Document("_id", 0));
        Connection3 connection = AppHarness.connect("Copies");
        ConnectionTree tree = window.getConnectionTree();
        assertTrue(shows(tree, "one") && shows(tree, "two") && shows(tree, "target"));
        AppHarness.answer("Copy collection", shell -> {
            AppHarness.click(shell, "Apply to all remaining collections");
            AppHarness.click(shell, "OK");
        });

        window.copyCollectionsToCollection(List.of(tree.findDatabaseNode(connection, "copya").findCollection("one"),
                tree.findDatabaseNode(connection, "copyb").findCollection("two")), tree.findDatabaseNode(connection, "copyt").findCollection("target"));

        // each source goes under its own name into the target's database, read from its own database
        assertTrue(AppHarness.pump(() -> client.getDatabase("copyt").getCollection("two").countDocuments() == 1, 10000));
        assertEquals(2, client.getDatabase("copyt").getCollection("two").find().first().get("_id"));
    }

    @Test
    void aCollectionCopiedGoesByItsOwnName() throws Exception {
        AppWindow window = AppHarness.window();
        MongoClients.create(AppHarness.mongo().getConnectionString()).getDatabase("named").getCollection("orders").insertOne(new Document("a", 1));
        Connection3 connection = AppHarness.connect("Named");
        ConnectionTree tree = window.getConnectionTree();
        assertTrue(shows(tree, "orders"));

        // the name the copy task is titled with
        assertEquals("orders", tree.findDatabaseNode(connection, "named").findCollection("orders").getDisplayName());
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
