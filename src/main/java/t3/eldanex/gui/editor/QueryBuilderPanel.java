package t3.eldanex.gui.editor;

import java.io.File;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.MainMenuBuilder;
import app.utils.connman.Connection3;
import t3.eldanex.gui.bookmark.BookmarkManager;
import t3.eldanex.gui.bookmark.HistoryItem;
import t3.eldanex.gui.query.SaveQueryDialog;
import t3.utils.analytics.ActivityLogger;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.ao.tabs.TabContent;
import t3.utils.docking.BaseTabFolder;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.SplitPane;
import t3.utils.docking.TabContext;
import t3.utils.docking.WidgetUtils;
import t3.utils.docsview.DocsProvider;
import t3.utils.editor.AnalysisService;
import t3.utils.editor.HighlightableEditor;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.dialogs.popups.PopupNotifier;
import t3.utils.gui.dialogs.popups.PopupType;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.queries.manager.dialog.QueryManagerDialog;
import t3.utils.query.tabs.QueryActionSource;
import t3.utils.query.tabs.QueryManagerTab;
import t3.utils.query.tabs.TabTitleFormat;
import t3.utils.shortcuts.Action2;
import t3.utils.shortcuts.ShortcutHints;
import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;

/**
 * The IntelliShell tab: the connection row, the script editor, and results tabs below it with
 * the raw shell output first. Scripts run in a mongo shell process of the tab's connection.
 */
public class QueryBuilderPanel extends TabContent {

    private final ShellController controller;
    private final Composite toolBarParent;
    private final ConnectionPanel connectionPanel;
    private final ScriptEditor editor;
    private final ShellSession session;
    private final BaseTabFolder results;
    private final IntelliShellPanel rawOutput;
    private final StatusPanel statusPanel;
    private final FileTracker fileTracker = new FileTracker();
    private HistoryItem currentEntry;
    private CTabItem lastResult;

    private QueryBuilderPanel(Composite parent, Connection3 connection, String database, boolean rawShell) {
        super(parent, SWT.NONE);
        setLayout(LayoutBuilder.fillDefaults().spacing(0, 0).build());
        controller = new ShellController(this, connection, database, rawShell);
        connectionPanel = new ConnectionPanel(this, SWT.NONE, "IntelliShell");
        connectionPanel.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        toolBarParent = new Composite(this, SWT.NONE);
        toolBarParent.setLayout(LayoutBuilder.create().columns(2).margins(5, 2).build());
        toolBarParent.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        SplitPane split = new SplitPane(this, SWT.VERTICAL | SWT.SMOOTH);
        split.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        editor = new ScriptEditor(split, controller);
        Composite bottom = new Composite(split, SWT.NONE);
        bottom.setLayout(LayoutBuilder.fillDefaults().spacing(0, 0).build());
        session = new ShellSession(bottom, controller);
        results = WidgetUtils.createTabFolder(bottom);
        results.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        rawOutput = new IntelliShellPanel(results, controller, session);
        controller.setOutput(rawOutput);
        results.setSelection(results.addTab("Raw shell output", rawOutput));
        split.setWeights(new int[] {1, 1});
        statusPanel = new StatusPanel(this);
        addDisposeListener(e -> controller.stop());
    }

    /**
     * Builds the tab for the connection's database; with a mode the script starts with the query
     * for the named object. A raw shell (embedded in another window) has no query assist.
     */
    public static QueryBuilderPanel create(Composite parent, DTabItem tabItem, Connection3 connection, String database,
            ShellMode mode, String name, Supplier member, TabContext context, boolean rawShell) {
        QueryBuilderPanel panel = new QueryBuilderPanel(parent, connection, database, rawShell);
        panel.setTitle("IntelliShell: ");
        if (tabItem != null) {
            tabItem.setText(panel.getTitle() + connection.getConnectionName() + " - " + database);
        }
        if (mode != null && name != null && !name.isEmpty()) {
            panel.editor.loadScript(mode.getScript(name), true);
        }
        // The AI helper asks about the tab's connection, and about the collection the tab opened on.
        panel.editor.setAiHelperContext(connection, database, mode == ShellMode.COLLECTION_FIND ? name : null);
        panel.editor.updateToolItems();
        return panel;
    }

    public ScriptEditor getEditor() {
        return editor;
    }

    public ScriptEditor getQueryEditor() {
        return editor;
    }

    public ShellSession getShellSession() {
        return session;
    }

    Composite getToolBarParent() {
        return toolBarParent;
    }

    StatusPanel getStatusPanel() {
        return statusPanel;
    }

    FileTracker getFileTracker() {
        return fileTracker;
    }

    /** IntelliShell results are text, not a documents view. */
    public DocsProvider getResultsPanel() {
        return null;
    }

    void contributeToolItems(ToolBar toolBar) {
        ToolItem clear = new ToolItem(toolBar, SWT.PUSH);
        clear.setImage(IconLoader.load(IconName.BroomMultiple));
        ShortcutHints.setToolTip(clear, "Clear the results", Action2.INTELLISHELL_CLEAR_RESULT_VIEW);
        clear.addListener(SWT.Selection, e -> controller.clearResultView());
    }

    void onShellStarted() {
        connectionPanel.showConnection(controller.getConnection().getConnectionName(), controller.getShellName(),
                controller.getConnection().getConfig().getUser(), controller.getDatabase(), controller.getConnection());
        editor.enableEditor();
        editor.updateContentAssist(false);
        editor.enableQueryAssist();
        editor.updateToolItems();
        statusPanel.setText("Shell ready on database " + controller.getDatabase());
    }

    void onShellStopped() {
        editor.updateToolItems();
        statusPanel.setText("Shell stopped");
    }

    public void updateMenuState() {
        MainMenuBuilder menu = AppWindow.getInstance().getHandler(getShell());
        if (menu != null) {
            menu.setEditActionsEnabled(true, true);
            menu.setEditorActive(true);
        }
    }

    /** Collapses the editor's selection to the caret. */
    public void resetSelection() {
        editor.getEditor().getTextWidget().setSelection(editor.getEditor().getTextWidget().getCaretOffset());
    }

    void toggleFocus() {
        if (editor.getEditor().getTextWidget().isFocusControl()) {
            results.setSelection(0);
            rawOutput.setFocus();
        } else {
            editor.focusEditor();
        }
    }

    void newScript() {
        if (controller.isModified() && !MessageDialogs.confirm(getShell(), "New script", "Discard the changes of the current script?")) {
            return;
        }
        editor.loadScript("", true);
        currentEntry = null;
        fileTracker.reset();
    }

    // ---- results ------------------------------------------------------------------------

    /** Shows documents in a results tab; an unpinned tab is reused by the next result. */
    void showResult(String title, String text, boolean pin) {
        HighlightableEditor view;
        if (lastResult != null && !lastResult.isDisposed() && !pin) {
            view = (HighlightableEditor) lastResult.getControl();
        } else {
            view = new HighlightableEditor(results, SWT.NONE, AnalysisService.JAVA_JSON, 10);
            view.setEditable(false);
            CTabItem item = results.addTab(title, view, true);
            if (!pin) {
                lastResult = item;
            }
        }
        view.setText(text);
        results.selectControl(view);
    }

    boolean hasResults() {
        return results.getItemCount() > 1;
    }

    void clearResults() {
        for (CTabItem item : results.getItems()) {
            if (item.getControl() != rawOutput) {
                item.getControl().dispose();
                item.dispose();
            }
        }
    }

    // ---- saved scripts ------------------------------------------------------------------

    void openSavedScriptManager() {
        openScriptManager(false);
    }

    void openScriptManager(boolean history) {
        new QueryManagerDialog(getShell(), QueryManagerTab.INTELLI_SHELL, history ? TabTitleFormat.HISTORY : TabTitleFormat.BOOKMARK,
                Optional.empty(), ShellHistory.getInstance(), BookmarkManager.TABLES,
                (item, run) -> loadEntry(item, Boolean.TRUE.equals(run)), null,
                (source, item) -> saveEntry((BookmarkDataTableDefaults) item, false, source)).open();
    }

    private void loadEntry(HistoryItem item, boolean run) {
        editor.loadScript(item.toString(), true);
        currentEntry = BookmarkManager.TABLES.containsId(item.getId()) ? item : null;
        if (run) {
            editor.runScript();
        }
    }

    BookmarkDataTableDefaults createScriptEntry() {
        return editor.isDisposed() ? null : new BookmarkDataTableDefaults(editor.getEditor().getText(), Instant.now());
    }

    HistoryItem getCurrentEntry() {
        return currentEntry;
    }

    boolean updateEntry(BookmarkDataTableDefaults saved, BookmarkDataTableDefaults entry, QueryActionSource source) {
        entry.setId(saved.getId());
        entry.setParentId(saved.getParentId2());
        entry.setName(saved.getName());
        boolean done = ActivityLogger.INSTANCE.editAndLogBookmark(QueryManagerTab.INTELLI_SHELL, source,
                () -> BookmarkManager.TABLES.update(saved, entry));
        currentEntry = entry;
        controller.setModified(false);
        PopupNotifier.INSTANCE.show(getShell(), PopupType.INFO, entry.getEscapedName() + " has been successfully updated.");
        return done;
    }

    /** Asks for name and folder and saves the script; false when cancelled. */
    boolean saveEntry(BookmarkDataTableDefaults entry, boolean loaded, QueryActionSource source) {
        SaveQueryDialog dialog = new SaveQueryDialog(getShell(), entry, loaded, QueryManagerTab.INTELLI_SHELL);
        if (dialog.open() != Window.OK) {
            return false;
        }
        entry.setName(dialog.getName());
        entry.setParentId(dialog.getFolderId());
        entry.setTimestamp(Instant.now());
        boolean done = ActivityLogger.INSTANCE.logBookmarkAdded(QueryManagerTab.INTELLI_SHELL, source,
                () -> BookmarkManager.TABLES.add2(entry));
        currentEntry = entry;
        controller.setModified(false);
        PopupNotifier.INSTANCE.show(getShell(), PopupType.INFO, entry.getEscapedName() + " has been successfully saved.");
        return done;
    }

    // ---- state --------------------------------------------------------------------------

    @Override
    public PropertyBag getState() {
        State state = new State();
        state.put("connectionId", controller.getConnection().getId().toString());
        state.put("database", controller.getDatabase());
        state.put("script", editor.getEditor().getText());
        editor.saveState(state);
        return state;
    }

    /** The saved state of an IntelliShell tab: connection, database and script. */
    public static class State extends PropertyBag {

        public State() {
        }

        State(Map map) {
            super(map);
        }

        @Override
        public int getVersion() {
            return 1;
        }

        @Override
        public String getType() {
            return "QueryBuilderPanel";
        }

        /** Opens the tab again when its connection is open, and starts its shell. */
        @Override
        public CopyOperation createComponent(ParamMap params) {
            Connection3 connection = AppWindow.getInstance().getController().getConnection(UUID.fromString((String) get("connectionId")), false);
            if (connection == null) {
                return null;
            }
            DTabItem tabItem = (DTabItem) params.get("tabItem");
            QueryBuilderPanel panel = create((Composite) params.get("parent"), tabItem, connection, (String) get("database"),
                    null, null, null, null, false);
            panel.editor.loadScript((String) get("script"), true);
            panel.editor.loadState(this);
            tabItem.setControl(panel);
            panel.editor.runInBackground(() -> panel.session.connect(connection, (String) get("database"), null),
                    e -> MessageDialogs.showError(panel.getShell(), "Unable to open shell", e));
            return panel;
        }
    }

    /** The file the script was opened from or saved to. */
    static class FileTracker {
        private File file;

        File getFile() {
            return file;
        }

        void setFile(File file) {
            this.file = file;
        }

        void reset() {
            file = null;
        }
    }

    /** The status line of the tab. */
    static class StatusPanel extends Composite {
        private final Label label;

        StatusPanel(Composite parent) {
            super(parent, SWT.NONE);
            setLayout(LayoutBuilder.create().margins(5, 2).build());
            setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
            label = new Label(this, SWT.NONE);
            label.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        }

        /** The control showing the state. */
        StatusPanel getIndicator() {
            return this;
        }

        void setEnabledState(boolean enabled) {
            label.setEnabled(enabled);
        }

        void setText(String text) {
            label.setText(text);
        }
    }
}
