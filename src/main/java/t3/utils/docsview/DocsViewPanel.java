package t3.utils.docsview;

import com.mongodb.client.FindIterable;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import app.utils.connman.Connection3;
import t3.utils.export.Exporter;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.query.model.QueryDescription;
import t3.utils.rendering.Renderer;
import t3.utils.settings.Options;

/**
 * A documents panel that shows a given list of documents, or the first page of a find query.
 */
public class DocsViewPanel extends DocsViewBase {

    private final int pageSize;
    private Connection3 connection;
    private QueryDescription query;
    private boolean autoRefresh;
    private boolean stale;

    public DocsViewPanel(final Composite host, final AnalysisService depth, final Renderer renderer, final Options options, final int pageSize) {
        super(host, depth.toViewMode().toType());
        this.pageSize = pageSize;
        view.options = options;
        addListener(SWT.Show, e -> {
            if (stale && autoRefresh) {
                show(connection, query);
            }
        });
    }

    @Override
    public Object getResultSource() {
        return query != null ? query : view.getDocuments().isEmpty() ? null : view.getDocuments();
    }

    public void setDocuments(final List documents) {
        view.setDocuments(documents);
    }

    public void setResultsVisible(final boolean visible) {
        view.setVisible(visible);
    }

    /** With auto refresh on, a panel marked stale runs its query again when it is shown. */
    public void setAutoRefresh(final boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    public void markStale() {
        stale = true;
    }

    /** Runs the find query and shows its first page. */
    public void show(final Connection3 connection, final QueryDescription query) {
        this.connection = connection;
        this.query = query;
        stale = false;
        if (connection == null || query == null) {
            return;
        }
        view.setSource(connection, query.getDatabase(), query.getCollection());
        try {
            final FindIterable<Document> find = connection.getDatabase(query.getDatabase()).getCollection(query.getCollection())
                    .find(query.getFilterDocument()).projection(query.getProjectionDocument()).sort(query.getSortDocument())
                    .skip(query.getSkip()).limit(query.getLimit() > 0 ? query.getLimit() : pageSize);
            view.setDocuments(find.into(new ArrayList<>()));
        } catch (RuntimeException e) {
            MessageDialogs.showError(getShell(), "Run Query", e);
        }
    }

    /** True when the panel may close; it keeps no unsaved work. */
    public boolean canClose() {
        return true;
    }

    /** Hands the documents shown to the exporter. */
    public void export(final Exporter exporter) {
        exporter.export(view.getDocuments());
    }

    @Override
    public void exportResults() {
        export(documents -> writeJson(getShell(), documents));
    }
}
