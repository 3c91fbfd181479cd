package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import app.utils.connman.Connection3;
import t3.AppHarness;
import t3.common.license.NoLicense;
import t3.utils.sqlexport.model.SqlIdentifier;
import t3.utils.sqlexport.model.SqlIdentifierKind;

/** A masking unit's source change, undone and redone, puts back the source and the target of each side. */
class SourceChangeUndoTest {

    @AfterEach
    void free() throws Exception {
        AppHarness.clearAnswers();
        AppHarness.setLicense(NoLicense.INSTANCE);
    }

    @Test
    void undoingASourceChangeBringsBackTheTarget() throws Exception {
        AppHarness.licensedWindow();
        Connection3 connection = AppHarness.connect("masking source");
        connection.getDatabase("shop").getCollection("orders").insertOne(new Document("_id", 1));
        connection.getDatabase("shop").getCollection("clients").insertOne(new Document("_id", 1));
        DataMaskingJob job = new DataMaskingJob(UUID.randomUUID());
        job.setSourceConnectionId(connection.getId());
        job.setTargetConnectionId(connection.getId());
        DataMaskingUnit unit = DataMaskingUnit.create(job, "shop", "orders");
        unit.setTarget(new NamespaceEndpoint("backup", "orders_copy", connection.getId()));
        unit.setMapping(new SourceCollectionRef(new SqlIdentifier(null, "orders", SqlIdentifierKind.OBJECT)));
        Shell shell = new Shell();
        try {
            UnitTab tab = new UnitTab(shell, unit, null);
            AppHarness.answer("Data Masking: Source Change", dialog -> AppHarness.click(dialog, "OK"));
            AppHarness.answer("Select source collection", dialog -> {
                Combo collection = AppHarness.all(dialog, Combo.class).get(2);
                collection.setText("clients");
                AppHarness.click(dialog, "OK");
            });
            AppHarness.tool(tab, "Change source").notifyListeners(SWT.Selection, null);
            assertEquals("shop > clients_masked", unit.getTarget().toDisplayString());

            AppHarness.tool(tab, "Undo").notifyListeners(SWT.Selection, null);
            assertEquals("shop > orders", unit.getSource().toDisplayString());
            assertEquals("backup > orders_copy", unit.getTarget().toDisplayString());

            AppHarness.tool(tab, "Redo").notifyListeners(SWT.Selection, null);
            assertEquals("shop > clients", unit.getSource().toDisplayString());
            assertEquals("shop > clients_masked", unit.getTarget().toDisplayString());
        } finally {
            shell.dispose();
        }
    }
}
