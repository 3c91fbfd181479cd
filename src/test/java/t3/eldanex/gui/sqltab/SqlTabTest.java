package t3.eldanex.gui.sqltab;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection3;
import t3.AppHarness;
import t3.common.license.NoLicense;

/** J21: the SQL tab runs the statement at the caret as a find or an aggregation and shows documents and query code. */
class SqlTabTest {

    @AfterEach
    void free() throws Exception {
        AppHarness.setLicense(NoLicense.INSTANCE);
    }

    @Test
    void statementsRunAsFindAndAggregation() throws Exception {
        AppWindow window = AppHarness.licensedWindow();
        Connection3 c = AppHarness.connect("sql");
        List<Document> docs = new ArrayList<>();
        for (int i = 1; i <= 6; i++) {
            docs.add(new Document("item", "i" + i).append("qty", i).append("kind", i % 2 == 0 ? "pen" : "book"));
        }
        c.getDatabase("shop").getCollection("orders").insertMany(docs);
        SqlTabPanel tab = window.openSqlTab(window.getTabs().getFocusedFolder(), c, "shop", "orders");
        StyledText sql = AppHarness.first(tab, StyledText.class);

        sql.setText("select item, qty from orders where kind = 'pen' and qty > 2 order by qty desc");
        run(tab);
        assertTrue(AppHarness.pump(() -> AppHarness.styledTexts(tab).contains("\"item\": \"i6\""), 20000));
        String shown = AppHarness.styledTexts(tab);
        assertTrue(shown.contains("\"item\": \"i4\"") && !shown.contains("\"item\": \"i2\""));
        assertTrue(shown.contains("db.getSiblingDB(\"shop\").getCollection(\"orders\").find({\"$and\""), "query code");

        sql.setText("select kind, count(*) as n, sum(qty) as total from orders group by kind");
        run(tab);
        assertTrue(AppHarness.pump(() -> AppHarness.styledTexts(tab).replaceAll("\\s", "").contains("\"kind\":\"pen\",\"n\":3,\"total\":12"), 20000));
    }

    /** An aggregation still opening when a find is run next shows its own results. */
    @Test
    void aggregationStillRunningWhenAFindRunsShowsItsResults() throws Exception {
        AppWindow window = AppHarness.licensedWindow();
        Connection3 c = AppHarness.connect("sql overlap");
        c.getDatabase("shop").getCollection("stock").insertMany(List.of(new Document("item", "a").append("kind", "pen"),
                new Document("item", "b").append("kind", "pen")));
        SqlTabPanel tab = window.openSqlTab(window.getTabs().getFocusedFolder(), c, "shop", "stock");
        StyledText sql = AppHarness.first(tab, StyledText.class);

        sql.setText("select kind, count(*) as n from stock group by kind");
        run(tab);
        sql.setText("select item from stock where item = 'a'");
        run(tab);
        assertTrue(AppHarness.pump(() -> AppHarness.styledTexts(tab).replaceAll("\\s", "").contains("\"kind\":\"pen\",\"n\":2"), 20000));
    }

    private static void run(SqlTabPanel tab) {
        AppHarness.tool(tab, "Run statement").notifyListeners(SWT.Selection, null);
    }
}
