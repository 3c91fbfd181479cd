package t3.eldanex.gui.aihelper;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import app.utils.connman.Connection3;
import standin.AiCompletionStandIn;
import t3.AppHarness;
import t3.common.license.NoLicense;
import t3.common.license.standalone.StandaloneLicense;
import t3.utils.Edition;
import t3.utils.connman.intellishell.IntelliShellPreferenceSection;

/** J34: with the API key set in Preferences > IntelliShell, a question becomes a query for the editor. */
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
            find(shell, Text.class).get(0).setText("sk-test");
            page.validate();

            AtomicReference<String> query = new AtomicReference<>();
            AiHelperPanel panel = new AiHelperPanel(shell, SWT.NONE, q -> query.set((String) q), () -> { });
            panel.setSourceCollection(connection, "shop", "orders");
            find(panel, StyledText.class).get(0).setText("all orders");
            assertTrue(AppHarness.click(panel, "Generate query"));
            assertTrue(AppHarness.pump(() -> query.get() != null, 20000));
            assertTrue(query.get().contains("orders") && query.get().contains("find({})"), query.get());
        } finally {
            shell.dispose();
            System.clearProperty("ai.server.url");
            service.stop();
        }
    }

    private static <T> List<T> find(Control control, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(control)) found.add(type.cast(control));
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) found.addAll(find(child, type));
        }
        return found;
    }
}
