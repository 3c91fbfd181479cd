/*
 * Lets a chart bookmark's toString text be edited in an SQL-highlighted editor titled "SQL Query",
 * and builds a ChartBookmark from the edited text.
 */
package t3.utils.t.history.ui.edit;

import java.time.Instant;

import org.eclipse.swt.widgets.Composite;

import t3.eldanex.gui.bookmark.HistoryItem;
import t3.eldanex.gui.sqltab.ChartBookmark;
import t3.utils.editor.AnalysisService;

/**
 * Editor of a SQL query bookmark.
 */
public class ChartBookmarkEditor extends TextBookmarkEditor {

    public ChartBookmarkEditor(Composite parent, ChartBookmark source) {
        super(parent, "SQL Query", AnalysisService.SQL, source, source.toString());
    }

    @Override
    public HistoryItem createItem() {
        // The new bookmark is stamped with the current time, then given the source's ids.
        return withIdentity(new ChartBookmark(getContent(), Instant.now()));
    }
}
