/*
 * Adds a reschema unit for rs30.people through runImport. An answer fills the dialog's enabled
 * text fields that show the hint "Same as the source" with "slim" and then presses OK. The test
 * passes if any top-level item of any tree in the main shell shows, in its third column, a target
 * ending in "rs30 > slim".
 */
package t3.eldanex.gui.reschema;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.bson.Document;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection3;
import t3.AppHarness;
import t3.common.license.NoLicense;
import t3.schedule.model.ItemType;
import t3.utils.NodeTarget;

/** J30: a new reschema unit writes into the target collection typed in its dialog. */
class ReschemaTest {

    @AfterEach
    void free() throws Exception {
        AppHarness.clearAnswers();
        AppHarness.setLicense(NoLicense.INSTANCE);
    }

    @Test
    void unitTargetsTheCollectionChosenInTheDialog() throws Exception {
        AppWindow window = AppHarness.licensedWindow();
        Connection3 connection = AppHarness.connect("reschema30");
        connection.getDatabase("rs30").getCollection("people").insertOne(new Document("n", 1));
        AppHarness.answer("Add new reschema unit", shell -> {
            // Only enabled fields with that placeholder message are typed in; disabled ones keep
            // their state.
            AppHarness.all(shell, Text.class).stream().filter(t -> "Same as the source".equals(t.getMessage()) && t.isEnabled())
                    .forEach(t -> t.setText("slim"));
            AppHarness.click(shell, "OK");
        });

        // The answer above must be registered before this call, because the dialog opens during
        // it.
        assertTrue(window.runImport(ItemType.RESCHEMA, new NodeTarget(connection, "rs30", "people"), window.getTabs().getFocusedFolder()));

        // Only each tree's top-level items are checked, not nested ones; column index 2 is the
        // third column.
        assertTrue(AppHarness.all(window.getShell(), Tree.class).stream().flatMap(t -> Arrays.stream(t.getItems()))
                .anyMatch((TreeItem i) -> i.getText(2).endsWith("rs30 > slim")));
    }
}
