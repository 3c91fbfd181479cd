package t3.eldanex.gui.sqltab;

import org.bson.Document;
import org.eclipse.swt.widgets.Composite;

import com.mongodb.client.MongoCursor;

import t3.eldanex.mongodb.app.AppController;
import t3.utils.Feature;
import t3.utils.docsview.DocsViewKind;
import t3.utils.docsview.results.DocsResultsView;
import t3.utils.query.model.AggregateQuery;
import t3.utils.settings.ViewMode;

/**
 * The Result tab of the SQL tab for aggregations: the documents of the opened cursor, page by page.
 */
class AggregateResultsPanel extends DocsResultsView {

    AggregateResultsPanel(SqlTabPanel panel, Composite parent, DocsViewKind kind, AggregateQuery query, Object filter,
            MongoCursor<Document> cursor, AppController controller, ViewMode mode, Object options, int pageSize,
            Feature feature) {
        super(parent, query, cursor, mode, pageSize);
    }
}
