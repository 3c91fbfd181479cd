/*
 * Samples a MongoDB collection on a background thread, counts which value types occur at each
 * field path, and hands the result to an analysis tab; it also reads and writes analyses as JSON
 * files. run builds the scan options and a SavedAnalysis on the calling thread. The worker then
 * counts matching documents, streams the aggregation cursor through the recursive analyse, and
 * posts progress and the final result back with WidgetUtils.asyncExec. Tabs to stop are shared
 * through a set that cancel fills and the worker polls between documents.
 */
package app.solrinia.analysis;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import org.bson.Document;
import org.eclipse.swt.widgets.Shell;

import com.google.gson.Gson;
import com.mongodb.client.MongoCursor;

import app.utils.connman.Connection3;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionManager;
import t3.eldanex.gui.reschema.ScanMode;
import t3.eldanex.gui.reschema.ScanOptions;
import t3.solrinia.CollectionTarget;
import t3.solrinia.model.SavedAnalysis;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.sqlexport.model.MongoTypes;
import t3.utils.sqlexport.model.SqlIdentifierKind;

/**
 * Runs schema analyses in the background and reports to their tabs; loads and saves results.
 */
public class AnalysisService {
    private static final Gson GSON = new Gson();
    private final ConnectionManager connectionManager;
    /**
     * Cached pool of daemon threads: idle threads are reused, a new one is made when all are busy,
     * and none of them keeps the JVM alive at exit.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Schema analysis");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * A concurrent set, because cancel adds tabs from the UI side while workers read it.
     */
    private final Set<AnalysisTab> cancelled = ConcurrentHashMap.newKeySet();
    private Runnable hideHandler;

    public AnalysisService(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    /** Run when an analysis tab becomes active. */
    public void setHideHandler(Runnable hideHandler) {
        this.hideHandler = hideHandler;
    }

    public void onTabActivated() {
        if (hideHandler != null) {
            hideHandler.run();
        }
    }

    /** The owner of connections the service opens for targets. */
    public Object getConnectionOwner() {
        return this;
    }

    /** The saved name of the connection, or the id when it is no longer saved. */
    public String getConnectionName(java.util.UUID id) {
        ConnectionConfig config = id == null ? null : connectionManager.getConnection(id);
        return config != null ? config.getDisplayName() : String.valueOf(id);
    }

    /**
     * Reads the documents the sampling picks (after query and projection) and counts, per field
     * path down to the given depth, the values of each type.
     */
    public void run(AnalysisTab tab, Shell shell, CollectionTarget target, String query, String projection,
            ScanMode samplingMethod, int sampleSize, int depth) {
        // A tab stays in the set after a cancelled run until this point; without this removal, a
        // new run for that tab would stop before its first document.
        cancelled.remove(tab);
        Connection3 connection = target.getConnection().orElse(null);
        ScanOptions scan = new ScanOptions();
        scan.setMode(samplingMethod);
        scan.setLimit(sampleSize);
        scan.setQuery(query == null ? "" : query.trim());
        scan.setProjection(projection == null ? "" : projection.trim());
        SavedAnalysis analysis = new SavedAnalysis(target, connection == null ? null : connection.getId(), query, projection);
        executor.execute(() -> {
            try {
                var collection = connection.getDatabase(target.getDatabaseName()).getCollection(target.getCollectionName());
                // The total comes from the query alone, and an empty query counts every document;
                // the projection doesn't change how many match.
                long all = collection.countDocuments(scan.getQuery().isEmpty() ? new Document() : Document.parse(scan.getQuery()));
                // Example: with 250 matching documents and a sample size of 100, the total is 100
                // outside ALL mode and 250 in ALL mode.
                long total = samplingMethod == ScanMode.ALL ? all : Math.min(all, sampleSize);
                WidgetUtils.asyncExec(() -> tab.onProgress(0, total));
                long count = 0;
                try (MongoCursor<Document> cursor = collection.aggregate(scan.toPipeline()).allowDiskUse(true).iterator()) {
                    while (cursor.hasNext() && !cancelled.contains(tab)) {
                        analyse(analysis, "", cursor.next(), depth);
                        // done is an effectively final copy of the counter so the lambda can
                        // capture it; progress is posted only every 100 documents.
                        long done = ++count;
                        if (done % 100 == 0) {
                            WidgetUtils.asyncExec(() -> tab.onProgress((int) done, total));
                        }
                    }
                }
                analysis.setProcessedCount(count);
            } catch (RuntimeException e) {
                // A failure, a query that doesn't parse included, shows an error dialog; the tab
                // still gets the fields counted before it.
                WidgetUtils.asyncExec(() -> MessageDialogs.showError(shell, "Schema Analysis", "The analysis failed", e));
            }
            // Outside the try, so the result page follows success, cancel and failure alike.
            WidgetUtils.asyncExec(() -> tab.showResult(analysis));
        });
    }

    /**
     * Records each field and descends, while depth is above 1, into nested maps and into the map
     * elements of lists. Example: {a: {b: 1}, c: [{d: 2}, 3]} at depth 2 records a, a.b, c and
     * c.d, while the 3 inside c is not analysed on its own. At depth 1 only top-level fields are
     * recorded.
     */
    private static void analyse(SavedAnalysis analysis, String prefix, Map<String, Object> document, int depth) {
        document.forEach((name, value) -> {
            String path = prefix.isEmpty() ? name : prefix + "." + name;
            String type = MongoTypes.toFieldType(SqlIdentifierKind.of(value)).getDescription();
            boolean nested = value instanceof Map || value instanceof List;
            analysis.field(path).add(type, nested ? null : String.valueOf(value));
            if (depth > 1 && value instanceof Map) {
                analyse(analysis, path, (Map<String, Object>) value, depth - 1);
            } else if (depth > 1 && value instanceof List) {
                ((List<?>) value).stream().filter(Map.class::isInstance).forEach(e -> analyse(analysis, path, (Map<String, Object>) e, depth - 1));
            }
        });
    }

    /** Stops the tab's running analysis; what was analysed so far is shown. */
    public void cancel(AnalysisTab tab) {
        cancelled.add(tab);
    }

    /** Reads the results in the background; the callback gets them or the error. */
    public void load(String directory, String name, BiConsumer<SavedAnalysis, Throwable> callback) {
        // The callback runs on the worker thread, not the UI thread, so a callback that touches
        // widgets must switch threads itself.
        executor.execute(() -> {
            try (Reader reader = Files.newBufferedReader(Paths.get(directory, name), StandardCharsets.UTF_8)) {
                SavedAnalysis analysis = GSON.fromJson(reader, SavedAnalysis.class);
                analysis.setLocation(directory, name);
                callback.accept(analysis, null);
            } catch (IOException | RuntimeException e) {
                callback.accept(null, e);
            }
        });
    }

    /**
     * Writes synchronously on the calling thread and overwrites an existing file; the analysis
     * takes the location only once the JSON has been written.
     */
    public void save(SavedAnalysis analysis, String directory, String name, Shell shell) {
        Path file = Paths.get(directory, name);
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            GSON.toJson(analysis, writer);
            analysis.setLocation(directory, name);
        } catch (IOException e) {
            MessageDialogs.showError(shell, "Save Results", "Couldn't save analysis results to " + file, e);
        }
    }
}
