package app.eldanex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

import app.utils.connman.Connection3;
import t3.AppHarness;
import t3.utils.opentree.ConnectionNode;
import t3.utils.opentree.TreeData;

/** J7: Refresh All reopens every connection of the tree, whose first node is Starred Items. */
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

    private static long shown(ConnectionTree tree, Connection3 connection) {
        TreeItem[] items = tree.getTree().getItems();
        return Arrays.stream(items).filter(i -> i.getData() instanceof ConnectionNode n
                && n.getConnection().getId().equals(connection.getId())).count();
    }
}
