package t3.eldanex.gui.editor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import com.mongodb.client.MongoCollection;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection3;
import t3.eldanex.gui.notices.MessageKey;
import t3.utils.AppInfo;
import t3.utils.JsonUtils;
import t3.utils.query.model.QueryDescription;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.jsoneditor.QueryParseException;
import t3.utils.mongoshell.ShellValues;
import t3.utils.mongoshell.model.builders.DescriptionFactory;
import t3.utils.mongoshell.model.builders.FindArgumentReader;
import t3.utils.mongoshell.parser.grammar.ArgumentContext;
import t3.utils.mongoshell.parser.grammar.ShellScriptParser;
import t3.utils.mongoshell.parser.grammar.StatementContext;
import t3.utils.shell.MongoShell;
import t3.utils.shell.ToolLocator;
import t3.utils.shell.output.ShellOutput;
import t3.utils.shell.parser.model.ParsedQuery;
import t3.utils.shell.parser.model.QueryStatement;
import t3.utils.shell.schema.CollectionInfo;
import t3.utils.shell.schema.session.DatabaseSession;

/**
 * Runs the scripts of one IntelliShell tab in a mongo shell process and tells the tab's panels.
 * With Query Assist on, a single find or aggregate statement is run through the driver instead
 * and its documents are shown in a results tab.
 */
public class ShellController {

    /** Asks the user whether to cancel the running script by restarting the shell. */
    interface Interrupter {
        void interrupt();
    }

    private static final Set<String> CURSOR_METHODS = Set.of("find", "aggregate", "sort", "skip", "limit", "projection", "pretty");
    private static final int ELEVATED_LIMIT = 50;

    Interrupter interrupter;
    private final QueryBuilderPanel panel;
    private volatile Connection3 connection;
    private final boolean rawShell;
    private final DatabaseSession session;
    private String database;
    private String executable;
    private volatile MongoShell shell;
    private ShellOutput banner = new ShellOutput("");
    private IShellPanelCallbacks output;
    private volatile boolean restarting;
    private volatile boolean stopping;
    private boolean queryAssist;
    private boolean pinNewResults;
    private boolean modified;

    ShellController(QueryBuilderPanel panel, Connection3 connection, String database, boolean rawShell) {
        this.panel = panel;
        this.connection = connection;
        this.database = database;
        this.rawShell = rawShell;
        this.session = new DatabaseSession(this::getConnection, this::getDatabase);
    }

    void setOutput(IShellPanelCallbacks output) {
        this.output = output;
    }

    public QueryBuilderPanel getPanel() {
        return panel;
    }

    public Connection3 getConnection() {
        return connection;
    }

    public DatabaseSession getSession() {
        return session;
    }

    public boolean isRawShell() {
        return rawShell;
    }

    String getDatabase() {
        return shell != null ? shell.getDatabase() : database;
    }

    public CollectionInfo getCollectionInfo() {
        return new CollectionInfo(getDatabase());
    }

    public String getPrompt() {
        return getDatabase() + "> ";
    }

    public ShellOutput getBanner() {
        return banner;
    }

    public ShellOutput getStartupOutput() {
        return banner;
    }

    // ---- process ------------------------------------------------------------------------

    /** Starts the shell; runs off the UI thread and waits until the shell is ready. */
    void start() throws IOException {
        connection = openConnection();
        if (executable == null) {
            executable = MongoShell.executableFor(connection);
        }
        MongoShell started = new MongoShell(executable, connection, getDatabase(), this::onLines, this::onFinished, this::onExit);
        shell = started;
        banner = new ShellOutput(started.awaitStart(60));
        Logger.debug("Mongo shell started: {}", executable);
        WidgetUtils.runIfAlive(panel, () -> {
            output.onShellStarted();
            panel.onShellStarted();
        });
    }

    public void restartShell() {
        restartShell(() -> { });
    }

    /** Restarts the shell; then runs on the UI thread once it is ready. */
    private void restartShell(Runnable then) {
        restarting = true;
        stop();
        WidgetUtils.runIfAlive(panel, panel::onShellStopped);
        panel.getEditor().runInBackground(() -> {
            try {
                start();
            } finally {
                restarting = false;
            }
            WidgetUtils.runIfAlive(panel, then);
        }, e -> MessageDialogs.showError(panel.getShell(), "Unable to restart shell", e));
    }

    /** The connection with the tab's id as it is open now (after a reconnect a new one), else the tab's own. */
    private Connection3 openConnection() {
        Connection3 open = AppWindow.getInstance().getController().getConnection(connection.getId(), false);
        return open != null ? open : connection;
    }

    /** Uses the given shell executable from now on and restarts. */
    public void switchShell(ToolLocator tool) {
        executable = tool.getPath();
        restartShell();
    }

    void stop() {
        MongoShell current = shell;
        if (current != null) {
            stopping = true;
            current.stop();
        }
    }

    /** The name of the shell executable, e.g. mongosh. */
    String getShellName() {
        return executable == null ? "" : new File(executable).getName();
    }

    public boolean hasCustomExecutable() {
        return connection.getConfig().mongoShell != null;
    }

    public boolean isRestarting() {
        return restarting;
    }

    public boolean isShellStopping() {
        return stopping;
    }

    /** True while a restart is under way, so that notices of the old process are dropped. */
    public boolean isAutoRestart() {
        return restarting;
    }

    public boolean isTerminated() {
        return shell == null || !shell.isAlive();
    }

    public boolean isReady() {
        return !isTerminated() && !shell.isRunning();
    }

    public boolean isBusy() {
        return !isTerminated() && shell.isRunning();
    }

    public boolean canExecute() {
        return isReady();
    }

    public boolean canRunPrompt() {
        return isReady();
    }

    public boolean isInterruptAllowed() {
        return isBusy();
    }

    /** Replica sets reached through an SSH tunnel lose the shell's replica set features. */
    public boolean isSshReplicaSetAllowed() {
        return !(connection.isReplicaSet() && connection.getConfig().getSshSettings().isSet());
    }

    public boolean isSshWarningDismissed() {
        return isSshReplicaSetAllowed();
    }

    private void onLines(List<String> lines) {
        WidgetUtils.runIfAlive(panel, () -> output.onResults(lines));
    }

    private void onFinished() {
        WidgetUtils.runIfAlive(panel, output::onShellFinished);
    }

    private void onExit() {
        WidgetUtils.runIfAlive(panel, () -> {
            output.onShellTerminated();
            stopping = false;
            panel.onShellStopped();
        });
    }

    void notifyShellRunning() {
        interrupter = () -> panel.getShellSession().show(MessageKey.SHELL_INTERRUPT_REQUESTED,
                "<a href=\"restart-shell\">Click here</a> to restart the shell.", false);
        panel.getEditor().updateToolItems();
    }

    void notifyShellFinished() {
        interrupter = null;
        panel.getEditor().updateToolItems();
    }

    // ---- output -------------------------------------------------------------------------

    public void clearRawOutput() {
        output.resetOutput();
    }

    public void clearResultView() {
        clearRawOutput();
        panel.clearResults();
    }

    public boolean hasResults() {
        return panel.hasResults();
    }

    public boolean isPinNewResults() {
        return pinNewResults;
    }

    public void setPinNewResults(boolean pin) {
        pinNewResults = pin;
    }

    public void toggleScriptTab() {
        panel.toggleFocus();
    }

    // ---- scripts ------------------------------------------------------------------------

    public boolean isModified() {
        return modified;
    }

    void setModified(boolean modified) {
        this.modified = modified;
    }

    public void newScript() {
        panel.newScript();
    }

    /** Loads the file into the editor; null when it could not be read. */
    public File openFile(File file) {
        try {
            panel.getEditor().loadScript(Files.readString(file.toPath()), true);
            panel.getFileTracker().setFile(file);
            return file;
        } catch (IOException e) {
            MessageDialogs.showError(panel.getShell(), "Unable to open file", e);
            return null;
        }
    }

    public void runQuery(ParsedQuery query, boolean ignoreErrors) {
        execute(query, ignoreErrors);
    }

    /** Runs the script, after asking when it has syntax errors and ignoreErrors is off. */
    public void execute(ParsedQuery query, boolean ignoreErrors) {
        if (query == null || query.getStatements().isEmpty() || !canExecute()) {
            return;
        }
        Connection3 open = openConnection();
        if (!open.getUri().equals(connection.getUri())) {
            // Connected again since the shell started, through a new SSH tunnel port: the shell starts there first.
            restartShell(() -> execute(query, ignoreErrors));
            return;
        }
        connection = open;
        if (!ignoreErrors && !query.getErrors().isEmpty() && !MessageDialogs.confirm(panel.getShell(), "Run script",
                "The script has " + query.getErrors().size() + " syntax errors. Do you want to run it anyway?")) {
            return;
        }
        String text = query.getText().trim();
        ShellHistory.getInstance().add(new BookmarkDataTableDefaults(text, Instant.now()));
        if (text.equals("cls")) {
            clearRawOutput();
            return;
        }
        QueryStatement single = query.getStatements().size() == 1 ? query.getStatements().get(0) : null;
        if (single != null && isQueryAssistEnabled() && canElevateQueries() && canElevate(single)) {
            runElevated(single);
            return;
        }
        try {
            shell.run(text);
            output.onShellRunning();
        } catch (IOException e) {
            MessageDialogs.showError(panel.getShell(), "Unable to run script", e);
        }
    }

    // ---- query assist -------------------------------------------------------------------

    public boolean isQueryAssistEnabled() {
        return queryAssist;
    }

    public void setQueryAssistEnabled(boolean enabled) {
        queryAssist = enabled;
    }

    public boolean canElevateQueries() {
        return !rawShell && connection.isConnected();
    }

    /** A find or aggregate on a collection with only cursor methods after it. */
    public boolean canElevate(QueryStatement statement) {
        StatementContext parsed = ShellScriptParser.parseStatement(null, statement.getText());
        return parsed != null && parsed.getCalls().stream().allMatch(call -> CURSOR_METHODS.contains(call.getMethod()))
                && Set.of("find", "aggregate").contains(parsed.getCalls().get(0).getMethod());
    }

    /** The find query of the statement, null when it is no find. */
    public QueryDescription describeQuery(QueryStatement statement) throws QueryParseException {
        StatementContext parsed = ShellScriptParser.parseStatement(null, statement.getText());
        ArgumentContext find = parsed == null ? null : parsed.getCalls().get(0);
        if (!FindArgumentReader.isFindArgument(find)) {
            return null;
        }
        DescriptionFactory parts = new FindArgumentReader().read(find).parse();
        return QueryDescription.forCollection(getDatabase(), parts.getCollection())
                .withQuery(parts.getFilter().toJson(), parts.getProjection().toJson())
                .withSort(parts.getSort().toJson()).withSkip(parts.getSkip()).withLimit(parts.getLimit());
    }

    /** Runs the statement through the driver off the UI thread and shows its first documents. */
    private void runElevated(QueryStatement statement) {
        StatementContext parsed = ShellScriptParser.parseStatement(null, statement.getText());
        MongoCollection<Document> target = connection.getDatabase(getDatabase()).getCollection(parsed.getCollection());
        ArgumentContext first = parsed.getCalls().get(0);
        panel.getEditor().runInBackground(() -> {
            List<Document> documents = new ArrayList<>();
            if (first.getMethod().equals("aggregate")) {
                List<Object> args = ShellValues.parseList(first.getArguments());
                List<Document> pipeline = new ArrayList<>(args.isEmpty() ? List.of() : (List<Document>) args.get(0));
                pipeline.add(new Document("$limit", ELEVATED_LIMIT));
                target.aggregate(pipeline).into(documents);
            } else {
                DescriptionFactory parts = new FindArgumentReader().read(first).parse();
                target.find(parts.getFilter()).projection(parts.getProjection()).sort(parts.getSort()).skip(parts.getSkip())
                        .limit(parts.getLimit() > 0 ? Math.min(parts.getLimit(), ELEVATED_LIMIT) : ELEVATED_LIMIT).into(documents);
            }
            StringBuilder text = new StringBuilder();
            documents.forEach(d -> text.append(JsonUtils.toJsonString(d)).append('\n'));
            WidgetUtils.runIfAlive(panel, () -> panel.showResult(parsed.getCollection(), text.toString(), pinNewResults));
        }, e -> MessageDialogs.showError(panel.getShell(), AppInfo.getName() + " query failed", e));
    }
}
