/*
 * Fills an items collection in each of the databases cmpa and cmpb on one connection, opens the
 * compare form through runImport with ItemType.DCS, picks both sides in its combos and runs
 * Compare. The result table must list exactly the three differing _id values. Selecting all rows
 * and running Copy to target, confirmed in a dialog, must then leave the target equal to the
 * source. After each test the licence is set back to NoLicense.
 */
package t3.compare.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoCollection;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection3;
import t3.AppHarness;
import t3.common.license.NoLicense;
import t3.schedule.model.ItemType;

/** J18: two collections are compared document by document, and the target is synced to the source. */
class CompareSyncTest {

    @AfterEach
    void free() throws Exception {
        AppHarness.setLicense(NoLicense.INSTANCE);
    }

    @Test
    void differencesAreListedAndCopiedToTheTarget() throws Exception {
        AppWindow window = AppHarness.licensedWindow();
        Connection3 connection = AppHarness.connect("compare");
        MongoCollection<Document> source = connection.getDatabase("cmpa").getCollection("items");
        MongoCollection<Document> target = connection.getDatabase("cmpb").getCollection("items");
        // The source holds ids 1, 2 (a=2) and 3; the target holds ids 1, 2 (a=20) and 4. So id 1
        // matches, id 2 differs in field a, id 3 exists only in the source and id 4 only in the
        // target, which makes three rows.
        source.insertMany(List.of(new Document("_id", 1).append("a", 1), new Document("_id", 2).append("a", 2), new Document("_id", 3)));
        target.insertMany(List.of(new Document("_id", 1).append("a", 1), new Document("_id", 2).append("a", 20), new Document("_id", 4)));

        assertTrue(window.runImport(ItemType.DCS, null, window.getTabs().getFocusedFolder()));
        Composite form = (Composite) window.getTabs().getSelectedTab().getTabControl();
        // The four combos are used by position: the source connection and database, then the
        // target connection and database.
        List<Combo> combos = AppHarness.all(form, Combo.class);
        choose(combos.get(0), "compare");
        choose(combos.get(1), "cmpa");
        choose(combos.get(2), "compare");
        choose(combos.get(3), "cmpb");
        List<org.eclipse.swt.widgets.List> lists = AppHarness.all(form, org.eclipse.swt.widgets.List.class);
        lists.get(0).setSelection(new String[] {"items"});
        AppHarness.click(form, "Compare");

        // The tab control is read again after Compare, so the table is taken from whatever tab
        // Compare left selected.
        Composite panel = (Composite) window.getTabs().getSelectedTab().getTabControl();
        Table table = AppHarness.first(panel, Table.class);
        assertTrue(AppHarness.pump(() -> table.getItemCount() == 3, 10000));
        // Each row joins columns 0 to 2 with spaces, so rows with no field name end in a space.
        // Comparing as sets ignores the order of the rows.
        assertEquals(Set.of("2 Differing a", "3 Source only ", "4 Target only "),
                List.of(table.getItems()).stream().map(i -> i.getText(0) + " " + i.getText(1) + " " + i.getText(2)).collect(Collectors.toSet()));

        table.selectAll();
        table.notifyListeners(SWT.Selection, new Event());
        boolean[] asked = {false};
        // The flag lets the handler answer only the first matching confirmation dialog; it is held
        // in an array so the lambda can change it.
        AppHarness.answer(shell -> !asked[0] && shell.getText().startsWith("Copy to target"), shell -> asked[0] = AppHarness.click(shell, "OK"));
        AppHarness.tool(panel, "Copy to target").notifyListeners(SWT.Selection, new Event());
        // The sync counts as finished when the table is empty and the target holds three
        // documents. The equality check that follows shows these are ids 1 to 3 with a=2 copied,
        // and that id 4 is gone.
        assertTrue(AppHarness.pump(() -> table.getItemCount() == 0 && target.countDocuments() == 3, 10000));
        assertEquals(source.find().sort(new Document("_id", 1)).into(new ArrayList<>()), target.find().sort(new Document("_id", 1)).into(new ArrayList<>()));
    }

    /**
     * Selecting an item programmatically does not fire Selection, so the listeners are notified by
     * hand.
     */
    private static void choose(Combo combo, String item) {
        combo.select(combo.indexOf(item));
        combo.notifyListeners(SWT.Selection, new Event());
    }
}
