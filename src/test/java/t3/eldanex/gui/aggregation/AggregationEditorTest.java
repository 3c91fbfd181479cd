/*
 * Opens the aggregation editor on agg.orders, builds a two-stage pipeline, runs it and waits for
 * the grouped total in its output. It then saves the pipeline as a query named pens, loads that
 * query into a second editor and compares stage count and script text. Finally it answers the
 * Create View and View Creation dialogs and checks that the view exists. Dialogs are answered
 * through handlers registered before the call that opens them.
 */
package t3.eldanex.gui.aggregation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection3;
import t3.AppHarness;
import t3.common.license.NoLicense;
import t3.eldanex.gui.bookmark.BookmarkManager;
import t3.eldanex.gui.bookmark.HistoryItem;

/** J23: a pipeline built stage by stage runs, is saved as a query and loaded again, and becomes a view. */
class AggregationEditorTest {

    @AfterEach
    void free() throws Exception {
        AppHarness.setLicense(NoLicense.INSTANCE);
    }

    @Test
    void pipelineRunsSavesLoadsAndMakesAView() throws Exception {
        AppWindow window = AppHarness.licensedWindow();
        Connection3 c = AppHarness.connect("agg");
        List<Document> docs = new ArrayList<>();
        for (int i = 1; i <= 6; i++) {
            // Six orders with qty 1 to 6; the even ones are pens, so the pen total is 2+4+6 = 12.
            docs.add(new Document("qty", i).append("kind", i % 2 == 0 ? "pen" : "book"));
        }
        c.getDatabase("agg").getCollection("orders").insertMany(docs);
        AggregationComposite editor = window.openAggregationEditor(window.getTabs().getFocusedFolder(), c, "agg", "orders");

        editor.addStage(false);
        // The first stage keeps the operator it starts with; only its body is set to a filter on
        // kind.
        AppHarness.first((StageTab) editor.stageTabs.get(0), StyledText.class).setText("{ kind: 'pen' }");
        editor.addStage(false);
        StageTab group = (StageTab) editor.stageTabs.get(1);
        Combo operator = AppHarness.first(group, Combo.class);
        operator.select(operator.indexOf("$group"));
        // select does not fire Selection, so the listeners are called by hand to switch the stage
        // to $group.
        operator.notifyListeners(SWT.Selection, null);
        AppHarness.first(group, StyledText.class).setText("{ _id: '$kind', total: { $sum: '$qty' } }");
        editor.runFullPipeline();
        // All whitespace is removed from the editor's texts, so output formatting does not matter;
        // the match expects the pen group with total 12.
        assertTrue(AppHarness.pump(() -> AppHarness.styledTexts(editor).replaceAll("\\s", "").contains("\"_id\":\"pen\",\"total\":12"), 20000));

        // The flag stops the handler from matching any later Save query dialogs once this save is
        // done.
        boolean[] saving = {true};
        // asyncExec delays filling in the name and pressing Save until the dialog runs its own
        // event loop.
        AppHarness.answer(shell -> saving[0] && shell.getText().equals("Save query"), shell -> shell.getDisplay().asyncExec(() -> {
            AppHarness.first(shell, Text.class).setText("pens");
            AppHarness.click(shell, "Save");
        }));
        assertTrue(editor.saveQuery());
        saving[0] = false;
        // The saved entry is looked up by name among PROCEDURES; get throws if it is absent, which
        // fails the test.
        HistoryItem saved = BookmarkManager.PROCEDURES.listAll().stream().filter(b -> "pens".equals(b.getName())).findFirst().get();
        AggregationComposite loaded = window.openAggregationEditor(window.getTabs().getFocusedFolder(), c, "agg", "orders");
        loaded.loadFromHistory(saved, false);
        // Two stages and identical script text show that the pipeline survived saving and loading.
        assertEquals(2, loaded.stageEntries.size());
        assertEquals(editor.getScriptText(), loaded.getScriptText());

        AppHarness.answer("Create View", shell -> shell.getDisplay().asyncExec(() -> {
            AppHarness.first(shell, Text.class).setText("pen_totals");
            AppHarness.click(shell, "OK");
        }));
        boolean[] created = new boolean[1];
        AppHarness.answer("View Creation", shell -> {
            // A dialog with child controls is taken as proof that the view creation result was
            // shown; the dialog is then closed.
            created[0] = shell.getChildren().length > 0;
            shell.getDisplay().asyncExec(shell::close);
        });
        editor.createView();
        assertTrue(AppHarness.pump(() -> created[0], 20000));
        assertTrue(c.getDatabase("agg").listCollectionNames().into(new ArrayList<>()).contains("pen_totals"));
    }
}
