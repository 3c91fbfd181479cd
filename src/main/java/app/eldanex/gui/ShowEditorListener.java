/*
 * Selection listener that opens query history for whichever panel the document host currently
 * shows. It asks the application window for a panel of each kind in a fixed order: query tab,
 * query builder, SQL tab, then aggregation. It opens the history of the first non-null panel only.
 * If all four lookups return null, the click does nothing.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.eldanex.gui.editor.QueryBuilderPanel;
import t3.eldanex.gui.sqltab.SqlTabPanel;
import t3.eldanex.gui.aggregation.AggregationComposite;

class ShowEditorListener extends SelectionAdapter {
    final MainMenuBuilder outer;

    ShowEditorListener(MainMenuBuilder hk) {
        outer = hk;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        CollectionTab2 collectionTab2 = outer.appWindow.getQueryPanel(outer.documentHost);
        // If more than one lookup could return a panel, the earlier kind in this chain wins and
        // the later ones are never queried.
        if (collectionTab2 != null) {
            collectionTab2.openQueryHistoryDialog();
        }
        else {
            QueryBuilderPanel qbp = outer.appWindow.getSearchPanel(outer.documentHost);

            if (qbp != null) {
                qbp.getQueryEditor().showHistory();
            }
            else {
                SqlTabPanel sql = outer.appWindow.getFilterPanel(outer.documentHost);

                if (sql != null) {
                    sql.showHistory();
                }
                else {
                    AggregationComposite ap = outer.appWindow.getRecordView(outer.documentHost);

                    if (ap != null) {
                        ap.openQueryHistory();
                    }
                }
            }
        }
    }
}
