/*
 * Shows the server's explain output for a find query, an aggregation query or an aggregate command
 * in a read-only JSON editor. setSource and show build the command document: find with filter,
 * projection, sort, skip and limit, or aggregate with the pipeline and an empty cursor. The
 * private explain wraps it in an explain command with the mode's verbosity and runs it on a
 * background daemon thread. The editor shows a placeholder line while it waits, then the indented
 * JSON or the error text.
 */
package t3.utils.explain.plan;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import app.utils.connman.Connection3;
import t3.utils.command.aggregate.AggregateCommand;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.editor.AnalysisService;
import t3.utils.editor.HighlightableEditor;
import t3.utils.explain.ExplainMode;
import t3.utils.query.model.AggregateQuery;
import t3.utils.query.model.QueryBase;
import t3.utils.query.model.QueryPlan;

/**
 * Asks the server to explain a find query or an aggregation and shows the plan it returns.
 */
public class QueryPlanView extends Composite {

    /**
     * Relaxed extended JSON with indenting, so numbers read plainly and nested documents sit on
     * their own lines.
     */
    private static final JsonWriterSettings INDENTED = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).indent(true).build();

    private final HighlightableEditor plan;

    public QueryPlanView(Composite parent) {
        super(parent, SWT.NONE);
        setLayout(LayoutBuilder.fillDefaults().build());
        // JSON highlighting, with a preferred height of 10 lines.
        plan = new HighlightableEditor(this, SWT.NONE, AnalysisService.JAVA_JSON, 10);
        plan.setEditable(false);
        plan.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
    }

    /** Explains a find query or an aggregation query. */
    public void setSource(QueryBase query, ExplainMode mode) {
        // Query types other than these two are ignored, and the editor keeps its current text.
        if (query instanceof QueryPlan find) {
            explain(query.getConnection(), query.getDatabase(), new Document("find", query.getCollection())
                    .append("filter", find.getFilterDocument()).append("projection", find.getProjectionDocument())
                    .append("sort", find.getSortDocument()).append("skip", find.getSkip()).append("limit", find.getLimit()), mode);
        } else if (query instanceof AggregateQuery aggregate) {
            explainAggregate(query.getConnection(), query.getDatabase(), query.getCollection(), aggregate.getPipeline(), mode);
        }
    }

    public void explain(QueryBase query, ExplainMode mode) {
        setSource(query, mode);
    }

    public void show(AggregateCommand command, ExplainMode mode) {
        explainAggregate(command.getConnection(), command.getDatabase(), command.getCollection(), command.getPipeline(), mode);
    }

    private void explainAggregate(Connection3 connection, String database, String collection, Object pipeline, ExplainMode mode) {
        // The aggregate command requires a cursor option; an empty document asks for the default
        // batch.
        explain(connection, database, new Document("aggregate", collection).append("pipeline", pipeline).append("cursor", new Document()), mode);
    }

    /** Runs the explain command off the UI thread and shows the plan, or the error. */
    private void explain(Connection3 connection, String database, Document command, ExplainMode mode) {
        // Without a connection no thread starts; a comment line says so.
        if (connection == null) {
            plan.setText("// Not connected");
            return;
        }
        plan.setText("// Explaining ...");
        // The network call runs off the UI thread; as a daemon thread it does not keep the JVM
        // alive on exit.
        Thread thread = new Thread(() -> {
            String text;
            try {
                text = connection.getDatabase(database)
                        .runCommand(new Document("explain", command).append("verbosity", mode.getVerbosity())).toJson(INDENTED);
            } catch (RuntimeException e) {
                text = "// The server could not explain the query:\n// " + e.getMessage();
            }
            String result = text;
            // SWT widgets may only be changed on the UI thread, so the result is handed to
            // WidgetUtils.runIfAlive with the editor rather than set here.
            WidgetUtils.runIfAlive(plan, () -> plan.setText(result));
        }, "Explain");
        thread.setDaemon(true);
        thread.start();
    }
}
