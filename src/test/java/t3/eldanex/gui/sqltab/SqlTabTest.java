package t3.eldanex.gui.sqltab;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection3;
import t3.AppHarness;
import t3.common.license.NoLicense;
import t3.common.license.standalone.StandaloneLicense;
import t3.utils.Edition;

/** J21: the SQL tab runs the statement at the caret as a find or an aggregation and shows documents and query code. */
class SqlTabTest {

    @AfterEach
    void free() throws Exception {
        AppHarness.setLicense(NoLicense.INSTANCE);
    }

    @Test
    void statementsRunAsFindAndAggregation() throws Exception {
        AppWindow window = AppHarness.window();
        AppHarness.setLicense(new StandaloneLicense(Edition.ENTERPRISE, LocalDate.now().plusDays(30), false));
        Connection3 c = AppHarness.connect("sql");
        List<Document> docs = new ArrayList<>();
        for (int i = 1; i <= 6; i++) {
            docs.add(new Document("item", "i" + i).append("qty", i).append("kind", i % 2 == 0 ? "pen" : "book"));
        }
        c.getDatabase("shop").getCollection("orders").insertMany(docs);
        SqlTabPanel tab = window.openSqlTab(window.getTabs().getFocusedFolder(), c, "shop", "orders");
        StyledText sql = (StyledText) find(tab, null);

        sql.setText("select item, qty from orders where kind = 'pen' and qty > 2 order by qty desc");
        run(tab);
        assertTrue(AppHarness.pump(() -> texts(tab).contains("\"item\": \"i6\""), 20000));
        String shown = texts(tab);
        assertTrue(shown.contains("\"item\": \"i4\"") && !shown.contains("\"item\": \"i2\""));
        assertTrue(shown.contains("db.getSiblingDB(\"shop\").getCollection(\"orders\").find({\"$and\""), "query code");

        sql.setText("select kind, count(*) as n, sum(qty) as total from orders group by kind");
        run(tab);
        assertTrue(AppHarness.pump(() -> texts(tab).replaceAll("\\s", "").contains("\"kind\":\"pen\",\"n\":3,\"total\":12"), 20000));
    }

    private static void run(SqlTabPanel tab) {
        for (ToolItem item : ((ToolBar) find(tab, "Run statement")).getItems()) {
            if ("Run statement".equals(item.getText())) {
                item.notifyListeners(SWT.Selection, null);
            }
        }
    }

    /** The first StyledText, or the tool bar holding the item with the text. */
    private static Control find(Control control, String item) {
        if (item == null ? control instanceof StyledText
                : control instanceof ToolBar && List.of(((ToolBar) control).getItems()).stream().anyMatch(i -> item.equals(i.getText()))) {
            return control;
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                Control found = find(child, item);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String texts(Control control) {
        String own = control instanceof StyledText ? ((StyledText) control).getText() + "\n" : "";
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                own += texts(child);
            }
        }
        return own;
    }
}
