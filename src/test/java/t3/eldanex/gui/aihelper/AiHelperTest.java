package t3.eldanex.gui.aihelper;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import app.utils.connman.Connection3;
import standin.AiCompletionStandIn;
import t3.eldanex.gui.editor.QueryBuilderPanel;
import t3.eldanex.gui.editor.ShellMode;
import t3.AppHarness;
import t3.common.license.NoLicense;
import t3.common.license.standalone.StandaloneLicense;
import t3.utils.Edition;
import t3.utils.connman.intellishell.IntelliShellPreferenceSection;

/** J34: with the API key set in Preferences > IntelliShell, a question in IntelliShell's AI helper becomes a query for its editor. */
class AiHelperTest {

    @AfterEach
    void free() throws Exception {
        AppHarness.setLicense(NoLicense.INSTANCE);
    }

    @Test
    void questionBecomesQuery() throws Exception {
        AppHarness.window();
        AppHarness.setLicense(new StandaloneLicense(Edition.PRO, LocalDate.now().plusDays(30), false));
        Connection3 connection = AppHarness.connect("ai");
        connection.getDatabase("shop").getCollection("orders").insertMany(List.of(new Document("item", "pen").append("qty", 3)));
        AiCompletionStandIn service = new AiCompletionStandIn(0);
        System.setProperty("ai.server.url", service.getUrl());
        Shell shell = new Shell();
        try {
            IntelliShellPreferenceSection page = new IntelliShellPreferenceSection();
            page.createControl(shell);
            AppHarness.all(shell, Text.class).get(0).setText("sk-test");
            page.validate();

            // IntelliShell opened on the collection, as the tree's IntelliShell opens it; its AI helper asks about it.
            QueryBuilderPanel intelliShell = QueryBuilderPanel.create(shell, null, connection, "shop", ShellMode.COLLECTION_FIND, "orders",
                    null, null, false);
            StyledText script = AppHarness.all(intelliShell.getEditor(), StyledText.class).get(0);
            script.setText("");
            AiHelperPanel panel = AppHarness.all(intelliShell, AiHelperPanel.class).get(0);
            AppHarness.all(panel, StyledText.class).get(0).setText("all orders");
            assertTrue(AppHarness.click(panel, "Generate query"));
            assertTrue(AppHarness.pump(() -> !script.getText().isEmpty(), 20000));
            assertTrue(script.getText().contains("orders") && script.getText().contains("find({})"), script.getText());
        } finally {
            shell.dispose();
            System.clearProperty("ai.server.url");
            service.stop();
        }
    }

    /** The prompt lists the fields of all sampled documents, not only of the last one. */
    @Test
    void promptHasTheFieldsOfEverySampledDocument() throws Exception {
        AppHarness.window();
        AppHarness.setLicense(new StandaloneLicense(Edition.PRO, LocalDate.now().plusDays(30), false));
        Connection3 connection = AppHarness.connect("ai fields");
        connection.getDatabase("shop").getCollection("people").insertMany(List.of(new Document("name", "Ann"), new Document("age", 40)));
        Shell shell = new Shell();
        try {
            AiHelperPanel panel = new AiHelperPanel(shell, 0, null, null);
            panel.setSourceCollection(connection, "shop", "people");
            Map<?, ?> fields = (Map<?, ?>) panel.fieldTypesByCollection.get("people");
            assertTrue(fields.containsKey("name") && fields.containsKey("age"), fields.toString());
        } finally {
            shell.dispose();
        }
    }
}
