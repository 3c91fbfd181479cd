package t3.utils.collectionview;

import com.mongodb.client.AggregateIterable;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.CountOptions;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import app.utils.connman.Connection3;
import t3.utils.ErrorReporter;
import t3.utils.NamedThread;
import t3.utils.QueryResult;
import t3.utils.docking.WidgetUtils;
import t3.utils.docsview.ConnectListener;
import t3.utils.query.model.QueryDescription;

/**
 * A find, fetch or count run by a results tab on a thread of its own. Results and errors go back
 * to the tab on the UI thread; a cancelled operation reports nothing.
 */
public class ResultOperation implements ConnectListener {

    enum Kind { FIND, FIND_ONE, SAMPLE, FETCH, COUNT }

    private final Kind kind;
    private final Connection3 connection;
    private final QueryDescription request;
    private final AbstractResultsTab tab;
    private volatile int page;
    private final int size;
    private final int cached;
    private final ErrorReporter errorReporter;
    private volatile boolean cancelled;
    private volatile boolean exhausted;

    /**
     * @param page the index of the first document of the page; -1 reads the last page
     * @param size the page size
     * @param cached how many documents of the page are cached already, so only the rest is read
     */
    ResultOperation(final Kind kind, final Connection3 connection, final QueryDescription request, final AbstractResultsTab tab,
            final int page, final int size, final int cached, final ErrorReporter errorReporter) {
        this.kind = kind;
        this.connection = connection;
        this.request = request;
        this.tab = tab;
        this.page = page;
        this.size = size;
        this.cached = cached;
        this.errorReporter = errorReporter;
    }

    public QueryDescription getRequest() {
        return request;
    }

    /** The index of the first document of the page, known once the last page was found. */
    public int getPage() {
        return page;
    }

    public int getPageSize() {
        return size;
    }

    /** True once all documents of the query have been read. */
    boolean isExhausted() {
        return exhausted;
    }

    boolean isFetch() {
        return kind == Kind.FETCH;
    }

    boolean isCount() {
        return kind == Kind.COUNT;
    }

    void start() {
        new NamedThread(this::run, "Collection " + kind.name().toLowerCase()).start();
    }

    void cancel() {
        cancelled = true;
    }

    private MongoCollection<Document> collection() {
        return connection.getDatabase(request.getDatabase()).getCollection(request.getCollection());
    }

    private void run() {
        try {
            if (kind == Kind.COUNT) {
                final CountOptions options = new CountOptions().skip(request.getSkip()).collation(request.getCollation());
                if (request.getLimit() > 0) {
                    options.limit(request.getLimit());
                }
                final long total = collection().countDocuments(request.getFilterDocument(), options);
                WidgetUtils.asyncExec(() -> {
                    if (!cancelled) {
                        tab.onCountReady(total);
                    }
                });
                return;
            }
            final List<Document> documents = new ArrayList<>();
            final MongoCursor<Document> cursor = kind == Kind.FETCH ? request.getCursor() : open();
            while (cursor != null && documents.size() < size - cached && !cancelled && cursor.hasNext()) {
                documents.add(cursor.next());
            }
            exhausted = cursor == null || kind == Kind.FIND_ONE || kind == Kind.SAMPLE || !cursor.hasNext();
            if (exhausted && cursor != null) {
                cursor.close();
            }
            if (kind != Kind.FIND_ONE && kind != Kind.SAMPLE) {
                request.setCursor(exhausted ? null : cursor);
            }
            final QueryResult result = new QueryResult(this, request, documents,
                    connection.findView(request.getDatabase(), request.getCollection()) != null,
                    request.getProjectionDocument() != null && !request.getProjectionDocument().isEmpty());
            WidgetUtils.asyncExec(() -> {
                if (!cancelled) {
                    tab.onResultReady(result, true);
                    tab.runNextQueued();
                }
            });
        } catch (Exception e) {
            Logger.warn(e, "Collection {} failed", kind);
            if (cancelled) {
                return;
            }
            if (errorReporter != null) {
                WidgetUtils.asyncExec(() -> errorReporter.accept(e, "count", null));
            } else {
                tab.onError(e.getMessage(), e);
            }
        }
    }

    private MongoCursor<Document> open() {
        if (kind == Kind.SAMPLE) {
            final AggregateIterable<Document> sample = collection().aggregate(List.of(
                    new Document("$match", request.getFilterDocument()), new Document("$sample", new Document("size", size))));
            return sample.iterator();
        }
        if (page < 0) {
            page = lastPageOffset();
        }
        final int from = page + cached;
        final FindIterable<Document> find = collection().find(request.getFilterDocument()).projection(request.getProjectionDocument())
                .sort(request.getSortDocument()).skip(request.getSkip() + from).allowDiskUse(request.isAllowDiskUse());
        // The cursor stays open for the following pages, within the limit of the query if it has one.
        final int left = request.getLimit() > 0 ? request.getLimit() - from : Integer.MAX_VALUE;
        if (left <= 0) {
            return null;
        }
        find.batchSize(size).limit(kind == Kind.FIND_ONE ? 1 : left == Integer.MAX_VALUE ? 0 : left);
        if (request.getCollation() != null) {
            find.collation(request.getCollation());
        }
        return find.iterator();
    }

    /** The offset of the last page, from the number of matching documents. */
    private int lastPageOffset() {
        final long total = collection().countDocuments(request.getFilterDocument(), new CountOptions().collation(request.getCollation()));
        final long matching = Math.max(0, total - request.getSkip());
        final long limited = request.getLimit() > 0 ? Math.min(matching, request.getLimit()) : matching;
        return (int) (Math.max(0, limited - 1) / size * size);
    }
}
