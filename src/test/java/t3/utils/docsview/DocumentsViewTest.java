/*
 * Shows a DocumentsView in table mode inside a 900×300 child shell. It feeds the view one document
 * with sku, then the same document with an added color field. The test then expects two columns
 * and a first column narrower than the table's client area, so the new column falls inside the
 * visible width.
 */
package t3.utils.docsview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bson.Document;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;

import app.eldanex.gui.AppWindow;
import t3.AppHarness;

/** J14: the table view shows a field that the documents gained since they were last shown. */
class DocumentsViewTest {

    @Test
    void aNewFieldGetsAVisibleColumn() throws Exception {
        AppWindow window = AppHarness.window();
        Shell shell = new Shell(window.getShell());
        shell.setLayout(new FillLayout());
        shell.setSize(900, 300);
        DocumentsView view = new DocumentsView(shell, null);
        view.showTable();
        shell.open();
        view.setDocuments(List.of(new Document("sku", "c1")));
        // A condition that never holds makes pump serve as a 300 ms wait for the table to lay out.
        AppHarness.pump(() -> false, 300);

        view.setDocuments(List.of(new Document("sku", "c1").append("color", "red")));
        AppHarness.pump(() -> false, 300);

        Table table = view.table.getTable();
        // One column for sku and one for the added color.
        assertEquals(2, table.getColumnCount());
        assertTrue(table.getColumn(0).getWidth() < table.getClientArea().width, "the new column lies inside the table");
        shell.dispose();
    }
}
