/*
 * Builds a tool bar with a Run button over a vertical split: tabs for the map, reduce and finalize
 * editors and an options form above, a status label and a document view below. run reads the
 * widgets into a mapReduce command on the UI thread, runs it on a named background thread and
 * returns the documents to the UI, either from the reply's inline results or read back from the
 * output collection. getState writes every setting into a MapReduceTab.MapReduceState and restore
 * puts them back, so both must use the same keys.
 */
package t3.eldanex.gui.mapreduce;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.bson.BsonJavaScript;
import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import app.utils.connman.Connection3;
import t3.utils.NamedThread;
import t3.utils.ao.tabs.ConnectionBoundEditor;
import t3.utils.docking.BaseTabFolder;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.SplitPane;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.docsview.DocumentsView;
import t3.utils.editor.AnalysisService;
import t3.utils.editor.HighlightableEditor;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.state.PropertyBag;

/**
 * Map-Reduce on one collection: the map, reduce and finalize functions, the input query, sort,
 * limit and scope, and where the output goes (inline, or a collection replaced, merged or reduced
 * into). The results are shown below, up to 1000 documents.
 */
public class MapReduceComposite extends ConnectionBoundEditor {

    /**
     * This order is the combo's item order; restore falls back to index 0, inline, for an unknown
     * name, and buildCommand treats every other entry as an out mode that takes a collection name.
     */
    private static final String[] OUTPUTS = {"inline", "replace", "merge", "reduce"};
    /**
     * Caps both the documents read back from an output collection and the ones shown from an
     * inline reply.
     */
    private static final int SHOWN = 1000;

    private final String databaseName;
    private final String collectionName;
    private final HighlightableEditor map;
    private final HighlightableEditor reduce;
    private final HighlightableEditor finalizer;
    private final Text query;
    private final Text sort;
    private final Text limit;
    private final Text scope;
    private final Combo output;
    private final Text outputCollection;
    private final ToolItem runItem;
    private final Label info;
    private final DocumentsView results;

    public MapReduceComposite(Composite parent, Connection3 connection, String database, String collection) {
        super(parent, SWT.NONE, connection);
        this.databaseName = database;
        this.collectionName = collection;
        setTitle("Map-Reduce: ");
        setLayout(LayoutBuilder.create().margins(8, 8).build());
        ToolBar toolBar = (ToolBar) WidgetFactory.TOOLBAR.create(this);
        runItem = new ToolItem(toolBar, SWT.PUSH);
        runItem.setText("Run");
        runItem.setImage(IconLoader.load(IconName.Run));
        runItem.addListener(SWT.Selection, e -> run());

        SplitPane split = new SplitPane(this, SWT.VERTICAL);
        split.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        BaseTabFolder tabs = new BaseTabFolder(split, true);
        // The default functions count documents per _id: map emits 1 for each and reduce sums the
        // values.
        map = addEditor(tabs, "Map function", "function() {\n    emit(this._id, 1);\n}");
        reduce = addEditor(tabs, "Reduce function", "function(key, values) {\n    return Array.sum(values);\n}");
        finalizer = addEditor(tabs, "Finalize function", "");
        Composite options = new Composite(tabs, SWT.NONE);
        options.setLayout(LayoutBuilder.create().columns(2).margins(8, 8).build());
        query = addText(options, "Query:", "{}");
        sort = addText(options, "Sort:", "");
        limit = addText(options, "Limit:", "");
        scope = addText(options, "Scope:", "");
        new Label(options, SWT.NONE).setText("Output:");
        output = new Combo(options, SWT.READ_ONLY);
        output.setItems(OUTPUTS);
        output.select(0);
        // Defaults to the collection name plus "_mapreduce", e.g. "orders_mapreduce"; it is only
        // used when the output is not inline.
        outputCollection = addText(options, "Output collection:", collection + "_mapreduce");
        tabs.addTab("Options", options);
        tabs.setSelection(0);

        Composite bottom = new Composite(split, SWT.NONE);
        bottom.setLayout(LayoutBuilder.fillDefaults().build());
        info = new Label(bottom, SWT.NONE);
        info.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        results = new DocumentsView(bottom, null);
        results.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        split.setWeights(new int[] {50, 50});
    }

    private static HighlightableEditor addEditor(BaseTabFolder tabs, String title, String text) {
        HighlightableEditor editor = new HighlightableEditor(tabs, SWT.NONE, AnalysisService.JAVA_JSON, 10);
        editor.setText(text);
        tabs.addTab(title, editor);
        return editor;
    }

    private static Text addText(Composite parent, String label, String value) {
        new Label(parent, SWT.NONE).setText(label);
        Text text = new Text(parent, SWT.BORDER);
        text.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        text.setText(value == null ? "" : value);
        return text;
    }

    /** Fills the input options, e.g. from a collection tab's query; null leaves one as it is. */
    public void setInput(String queryText, String sortText, String limitText) {
        if (queryText != null) {
            query.setText(queryText);
        }
        if (sortText != null) {
            sort.setText(sortText);
        }
        // "0" is skipped as well as null, so a zero limit leaves the field as it is.
        if (limitText != null && !"0".equals(limitText)) {
            limit.setText(limitText);
        }
    }

    @Override
    public String getDatabaseName() {
        return databaseName;
    }

    @Override
    public String getDefaultCollectionName() {
        return collectionName;
    }

    /** The mapReduce command of the current settings. */
    Document buildCommand() {
        // The function texts are sent as JavaScript exactly as typed; only finalize is optional.
        Document command = new Document("mapReduce", collectionName).append("map", new BsonJavaScript(map.getText()))
                .append("reduce", new BsonJavaScript(reduce.getText()));
        if (!finalizer.getText().isBlank()) {
            command.append("finalize", new BsonJavaScript(finalizer.getText()));
        }
        // Each optional part is added only when its field is not blank; a parse error in query,
        // sort or scope, or a limit that is not an integer, throws a RuntimeException that run
        // reports.
        if (!query.getText().isBlank()) {
            command.append("query", Document.parse(query.getText()));
        }
        if (!sort.getText().isBlank()) {
            command.append("sort", Document.parse(sort.getText()));
        }
        if (!limit.getText().isBlank()) {
            command.append("limit", Integer.parseInt(limit.getText().trim()));
        }
        if (!scope.getText().isBlank()) {
            command.append("scope", Document.parse(scope.getText()));
        }
        String mode = output.getText();
        // Inline gives {inline: 1}; any other mode maps to the output collection, e.g. merge with
        // "stats" gives {merge: "stats"}.
        return command.append("out", "inline".equals(mode) ? new Document("inline", 1) : new Document(mode, outputCollection.getText().trim()));
    }

    private void run() {
        // The connection and the command are read here on the UI thread, because the widgets can't
        // be read from the worker thread.
        Connection3 connection = getConnection();
        Document command;
        try {
            command = buildCommand();
        } catch (RuntimeException e) {
            MessageDialogs.showError(getShell(), "Map-Reduce", "The settings are not valid: " + e.getMessage());
            return;
        }
        // The out document decides where results are read from and which collection the view is
        // bound to: the source collection for inline, the output collection otherwise.
        boolean inline = command.get("out", Document.class).containsKey("inline");
        String target = inline ? collectionName : outputCollection.getText().trim();
        // Run stays disabled until the worker reports success or failure, so this button starts
        // only one run at a time.
        runItem.setEnabled(false);
        info.setText("Running...");
        // The measured time includes reading the output collection back when the output is not
        // inline.
        Instant start = Instant.now();
        new NamedThread(() -> {
            try {
                Document reply = connection.getDatabase(databaseName).runCommand(command);
                List<Document> documents = inline ? reply.getList("results", Document.class)
                        : connection.getDatabase(databaseName).getCollection(target).find().limit(SHOWN).into(new ArrayList<>());
                long millis = Duration.between(start, Instant.now()).toMillis();
                WidgetUtils.runIfAlive(this, () -> {
                    runItem.setEnabled(true);
                    results.setSource(connection, databaseName, target);
                    // The count covers all documents but the view lists at most SHOWN: an inline
                    // reply of 2500 documents reads "2500 documents" with the first 1000 listed.
                    results.setDocuments(documents.subList(0, Math.min(SHOWN, documents.size())));
                    info.setText(documents.size() + " documents" + (inline ? "" : " in " + target) + ", " + millis + " ms");
                });
            } catch (Exception e) {
                // Any failure, from the server or from reading back, is logged and then shown
                // after Run is enabled again.
                Logger.warn(e, "Map-Reduce failed");
                WidgetUtils.runIfAlive(this, () -> {
                    runItem.setEnabled(true);
                    info.setText("");
                    MessageDialogs.showError(getShell(), "Map-Reduce", "Map-Reduce failed", e);
                });
            }
        }, "MapReduce").start();
    }

    @Override
    public PropertyBag getState() {
        MapReduceTab.MapReduceState state = new MapReduceTab.MapReduceState();
        // Connection info is written only while a connection is bound.
        if (getConnection() != null) {
            writeConnectionInfo(state);
        }
        state.put("database", databaseName);
        state.put("collection", collectionName);
        state.put("map", map.getText());
        state.put("reduce", reduce.getText());
        state.put("finalize", finalizer.getText());
        state.put("query", query.getText());
        state.put("sort", sort.getText());
        state.put("limit", limit.getText());
        state.put("scope", scope.getText());
        state.put("output", output.getText());
        state.put("outputCollection", outputCollection.getText());
        return state;
    }

    /** Takes back the settings of a saved state. */
    void restore(PropertyBag state) {
        // Expects every key written by getState; the database and collection come from the
        // constructor instead.
        map.setText((String) state.get("map"));
        reduce.setText((String) state.get("reduce"));
        finalizer.setText((String) state.get("finalize"));
        query.setText((String) state.get("query"));
        sort.setText((String) state.get("sort"));
        limit.setText((String) state.get("limit"));
        scope.setText((String) state.get("scope"));
        // An output name not in OUTPUTS selects inline rather than leaving the combo empty.
        output.select(Math.max(0, output.indexOf((String) state.get("output"))));
        outputCollection.setText((String) state.get("outputCollection"));
    }
}
