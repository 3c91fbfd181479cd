package t3.eldanex.gui.editor;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import app.utils.connman.Connection3;
import t3.eldanex.gui.bookmark.HistoryItem;
import t3.eldanex.gui.script.model.ScriptJobUnit;
import t3.utils.FileDialogFilters;
import t3.utils.docking.Alerts;
import t3.utils.docking.WidgetUtils;
import t3.utils.editor.AnalysisService;
import t3.utils.editor.HighlightableEditor;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.shell.parser.model.ParsedQuery;
import t3.utils.shell.parser.model.QueryStatement;
import t3.utils.shortcuts.Action2;
import t3.utils.shortcuts.ShortcutHints;
import t3.utils.shortcuts.ShortcutRegistry;

/**
 * The script editor of an IntelliShell tab: runs the whole script, the statement at the cursor or
 * the selection in the tab's shell.
 */
public class ScriptEditor extends ShellQueryEditor {

    /** Work done off the UI thread. */
    public interface ShellTask {
        void run() throws Exception;
    }

    ScriptEditor(Composite parent, ShellController host) {
        super(parent, host, false, SWT.NONE);
        getEditor().getContextMenu().addListener(SWT.Show, e -> buildFileMenu(getEditor().getContextMenu()));
    }

    /** Runs the task in a background thread; a failure goes to onError on the UI thread. */
    public void runInBackground(ShellTask task, Consumer<Exception> onError) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (Exception e) {
                Logger.warn(e);
                WidgetUtils.runIfAlive(this, () -> onError.accept(e));
            }
        }, "IntelliShell");
        thread.setDaemon(true);
        thread.start();
    }

    /** Shows the script; with clean it counts as unmodified. */
    public void loadScript(String script, boolean clean) {
        getEditor().setText(script);
        getEditor().setModified(!clean);
        getHost().setModified(!clean);
    }

    /** Edits the unit's script: changes go back to the unit, then onChange runs. */
    public void loadFile(ScriptJobUnit unit, Runnable onChange) {
        loadScript(unit.getScript() == null ? "" : unit.getScript(), true);
        getEditor().addModifyListener(e -> {
            unit.setScript(getEditor().getText());
            onChange.run();
        });
    }

    public void showHistory() {
        getHost().getPanel().openScriptManager(true);
    }

    private void run(String text) {
        applyQuery(ParsedQuery.parse(text, false), false);
    }

    void runScript() {
        run(getQueryText());
    }

    void runStatement() {
        QueryStatement statement = getCurrentStatement(true);
        if (statement != null) {
            run(statement.getText());
        }
    }

    void runSelection() {
        String selection = getEditor().getTextWidget().getSelectionText();
        if (!selection.isBlank()) {
            run(selection);
        }
    }

    @Override
    void registerShortcuts(ShortcutRegistry registry) {
        super.registerShortcuts(registry);
        registry.bind(Action2.INTELLISHELL_RUN_SCRIPT).then(this::runScript);
        registry.bind(Action2.INTELLISHELL_RUN_STATEMENT_AT_CURSOR).then(this::runStatement);
        registry.bind(Action2.INTELLISHELL_RUN_SELECTION).then(this::runSelection);
        registry.bind(Action2.INTELLISHELL_RUN_SELECTION_OR_SCRIPT).then(() -> {
            if (hasSelection()) {
                runSelection();
            } else {
                runScript();
            }
        });
        registry.bind(Action2.INTELLISHELL_RUN_SELECTION_OR_STATEMENT_AT_CURSOR).then(() -> {
            if (hasSelection()) {
                runSelection();
            } else {
                runStatement();
            }
        });
    }

    private boolean hasSelection() {
        return getEditor().getTextWidget().getSelectionCount() > 0;
    }

    @Override
    protected void onContentChanged() {
        runQueryAssistUpdater();
        updateToolItems();
    }

    @Override
    protected String getQueryText() {
        return getEditor().getText();
    }

    @Override
    protected IRegion getCurrentRegion() {
        return new Region(0, getEditor().getDocument().getLength());
    }

    @Override
    protected HighlightableEditor createEditor(Composite parent) {
        return new HighlightableEditor(parent, SWT.NONE, AnalysisService.JAVA_JSON, 10);
    }

    @Override
    protected Connection3 getServerConnection() {
        return getHost().getConnection();
    }

    @Override
    protected boolean saveFile() {
        File file = getHost().getPanel().getFileTracker().getFile();
        return file == null ? saveFileAs() : saveToFile(file, getQueryText());
    }

    @Override
    protected String getFileSummary() {
        return "Save Script As ...";
    }

    @Override
    protected boolean saveFileAs() {
        String fileName = new Alerts(getShell(), getFileDescription())
                .withFilters(FileDialogFilters.SCRIPT_FILES, FileDialogFilters.ALL_FILES).open();
        if (fileName == null || !saveToFile(new File(fileName), getQueryText())) {
            return false;
        }
        getHost().getPanel().getFileTracker().setFile(new File(fileName));
        getHost().setModified(false);
        return true;
    }

    @Override
    protected String getFileDescription() {
        return getFileSummary();
    }

    @Override
    protected void populateToolBar(ToolBar toolBar) {
        // the tool bar is built by the base class
    }

    @Override
    protected void decorateToolItem(ToolItem item) {
        ShortcutHints.setToolTip(item, "Save the current script as ...", Action2.MAIN_MENU_FILE_SAVE_FILE);
    }

    @Override
    protected void configureMenuItems(MenuItem primaryItem, MenuItem secondaryItem) {
        primaryItem.setText("Save script as ...");
        secondaryItem.setText("Save selection as ...");
    }

    @Override
    protected void styleToolItem(ToolItem item) {
        // items keep the tool bar's style
    }

    @Override
    void setTitle(String title) {
        setToolTipText(title);
    }

    @Override
    protected void configureToolItem(ToolItem item) {
        ShortcutHints.setToolTip(item, "Run entire script", Action2.INTELLISHELL_RUN_SCRIPT);
        item.addListener(SWT.Selection, e -> runScript());
    }

    @Override
    protected List createToolItems(ToolBar toolBar) {
        ToolItem statement = new ToolItem(toolBar, SWT.PUSH);
        statement.setImage(IconLoader.load(IconName.RunSelection));
        ShortcutHints.setToolTip(statement, "Run selection or statement at cursor", Action2.INTELLISHELL_RUN_SELECTION_OR_STATEMENT_AT_CURSOR);
        statement.addListener(SWT.Selection, e -> {
            if (hasSelection()) {
                runSelection();
            } else {
                runStatement();
            }
        });
        return List.of(statement);
    }

    @Override
    protected void applyDisplaySettings(HistoryItem item) {
        loadScript(item.toString(), false);
    }
}
