package t3.eldanex.gui.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import app.utils.connman.Connection3;
import t3.AppHarness;
import t3.common.license.NoLicense;

/** J20: IntelliShell's Visual Query Builder rewrites the statement at the caret as its form changes, keeping the statement's own semicolons. */
class VisualQueryBuilderTest {

    @AfterEach
    void free() throws Exception {
        AppHarness.setLicense(NoLicense.INSTANCE);
    }

    @Test
    void builderRewritesTheStatementAtTheCaret() throws Exception {
        AppHarness.licensedWindow();
        Connection3 connection = AppHarness.connect("vqb");
        connection.getDatabase("zoo").getCollection("pets").insertOne(new Document("kind", "cat"));
        Shell shell = new Shell();
        try {
            QueryBuilderPanel tab = QueryBuilderPanel.create(shell, null, connection, "zoo", null, null, null, null, false);
            StyledText script = AppHarness.all(tab.getEditor(), StyledText.class).get(0);
            script.setText("db.nothing.find({})");
            script.setCaretOffset(script.getCharCount());
            AppHarness.pump(() -> false, 500);
            AppHarness.tool(tab, "Visual Query Builder").notifyListeners(SWT.Selection, null);
            VisualQueryBuilder builder = AppHarness.first(tab, VisualQueryBuilder.class);
            Combo collections = AppHarness.first(builder, Combo.class);
            assertTrue(AppHarness.pump(() -> Arrays.asList(collections.getItems()).contains("pets"), 20000));
            collections.select(Arrays.asList(collections.getItems()).indexOf("pets"));
            collections.notifyListeners(SWT.Selection, null);
            AppHarness.all(builder, Combo.class).get(1).setText("kind");
            AppHarness.all(builder, Text.class).get(0).setText("\"cat\"");
            assertTrue(AppHarness.click(builder, "Add"));
            assertEquals("db.pets.find({\"kind\": {$eq: \"cat\"}})", script.getText());

            script.setText(script.getText() + ";");
            script.setCaretOffset(script.getCharCount());
            AppHarness.pump(() -> false, 500);
            assertTrue(AppHarness.click(builder, "Insert into script"));
            assertEquals("db.pets.find({\"kind\": {$eq: \"cat\"}});", script.getText());
        } finally {
            shell.dispose();
        }
    }
}
