/*
 * Hosts a schema analysis editor tab for one database collection or view. It shows a header bar
 * naming the target, a toolbar with open, save, run and documentation buttons, and a stacked area
 * that switches between the options, progress and results pages. The tab keeps a CollectionTarget
 * holding the database, collection and connection, and most getters read through it, returning
 * null when it is absent. Loaded or finished results go through showResult, which fills the
 * results panel, re-enables the toolbar and selects the tab. Saved state records the target fields
 * so the package-private constructor can rebuild the tab and reattach its connection.
 */
package app.solrinia.analysis;

import java.io.File;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.DatabaseInfoBar;
import app.eldanex.gui.ObjectKind;
import t3.eldanex.gui.listeners.ExecutiveReportHandler;
import t3.solrinia.CollectionTarget;
import t3.solrinia.model.SavedAnalysis;
import t3.utils.AppInfo;
import t3.utils.Feature;
import t3.utils.FileDialogFilters;
import t3.utils.NavigationType;
import t3.utils.Platform;
import t3.utils.TabNavigation;
import t3.utils.TextUtils2;
import t3.utils.ToolBarHost;
import app.utils.connman.Connection3;
import app.utils.connman.ConnectionException;
import t3.utils.docking.Alerts;
import t3.utils.docking.FileDialogBuilder;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.RefreshableTabItem;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.ao.tabs.ConnectionBoundEditor;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.opentree.DatabaseNode;
import t3.utils.opentree.NamedItem;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;

public final class AnalysisTab
        extends ConnectionBoundEditor
        implements ExecutiveReportHandler, RefreshableTabItem, ToolBarHost {
    /**
     * Runs, loads and saves analyses, and supplies the connection-owner token used when target
     * connections are attached and released.
     */
    AnalysisService analysisService;
    /**
     * Parent of the stacked pages. Which page is pageStack.topControl also serves as state:
     * isAvailable and disposeCleanup compare it against resultsPanel and progressPanel.
     */
    final Composite resultsContainer;
    AnalysisOptions options;
    /**
     * Replaced by restoreTarget when results are opened. Getters wrap it in an Optional, so a null
     * target yields null names and a null connection.
     */
    private CollectionTarget target;
    final ProgressPanel progressPanel;
    /**
     * Not final because openResults disposes it and creates a fresh panel for each loaded file.
     */
    ResultsPanel resultsPanel;
    final StackLayout pageStack;
    DatabaseInfoBar resultsViewer;
    /**
     * Colour taken at construction, which getColor returns only when no target is set.
     */
    Color defaultColor;
    final FocusListener focusListener = new TabFocusListener(this);
    private ToolItem openItem;
    private ToolItem saveItem;
    private ToolItem runItem;
    private ToolItem documentationItem;
    private static final String TAB_TYPE = "AnalysisTab";

    /**
     * Runs initialize() through postInit only after the constructor has built every widget, so
     * initialization sees a complete tab.
     */
    public static AnalysisTab create(Composite parent, AnalysisService analysisService, CollectionTarget target) {
        AnalysisTab tab = new AnalysisTab(parent, analysisService, target);
        tab.postInit();
        return tab;
    }

    public AnalysisTab(Composite parent, AnalysisService analysisService, CollectionTarget target) {
        // Hands the target's connection to the editor base, or null when the target has none yet;
        // the restoring constructor attaches one later.
        super(parent, SWT.NONE, target.getConnection().isPresent() ? target.getConnection().get() : null);
        AppWindow
                .getInstance()
                .getConnectionTree()
                .addListener(this);
        // Unregisters on dispose so the shared connection tree keeps no listener pointing at a
        // disposed tab.
        addDisposeListener(event -> AppWindow.getInstance().getConnectionTree().removeListener(this));
        this.target = target;
        defaultColor = getTargetColor(target);
        this.analysisService = analysisService;
        addFocusListener(focusListener);
        setLayout(LayoutBuilder.create().build());
        addDisposeListener(event -> disposeCleanup());
        // Build order fixes the vertical layout: header bar, separator, toolbar, separator, then
        // the results area, which grabs the remaining space.
        buildViewer(target);
        WidgetUtils.addSeparator(this);
        buildToolbar();
        WidgetUtils.addSeparator(this);
        resultsContainer = new Composite(this, SWT.NONE);
        resultsContainer.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        pageStack = new StackLayout();
        resultsContainer.setLayout(pageStack);
        options = AnalysisOptions.create(this, target);
        progressPanel = new ProgressPanel(this);
        resultsPanel = new ResultsPanel(this);
        // The options page is shown first; the progress and results pages wait behind it in the
        // stack.
        pageStack.topControl = options;
        layout(true, true);
    }

    /**
     * Restores a saved tab. The parent and app window come from params and the target from the
     * stored database, collection and view flag. The connection is attached afterwards inside
     * runWithConnection, which reloads the header bar and results panel and applies the stored
     * foreign-owned flag.
     */
    AnalysisTab(AnalysisTabFactory state, ParamMap params) {
        this(
                (Composite)params.get("parent"),
                ((AppWindow)params.get("appWindow")).getAnalysisService(),
                new CollectionTarget(
                        (String)state.get("database"),
                        (String)state.get("collectionOrView"),
                        (Boolean)state.get("isView"))
        );
        runWithConnection(state, (Consumer<Connection3>) connection -> {
            resultsViewer.reload(connection);
            resultsPanel.setConnection(connection);
            attachConnection(connection, (Boolean)state.get("isConnectionForeignOwned"));
            getParent().redraw();
        });
    }

    /**
     * The target may be null, so callers choose a fallback instead of dereferencing it.
     */
    final Optional<CollectionTarget> getTargetOptional() {
        return Optional.ofNullable(target);
    }

    protected void buildViewer(CollectionTarget target) {
        Composite composite = new Composite(this, SWT.NONE);
        composite.setLayout(LayoutBuilder.create().margins(8, 5).build());
        composite.setLayoutData(LayoutDataBuilder.create().indent(4, 4).grab(true, false).build());
        // The names come from this tab's getters, which read the target field assigned in the
        // constructor before buildViewer is called.
        resultsViewer = DatabaseInfoBar.getOrCreate(composite, getConnection(), getDatabaseName(), getDefaultCollectionName(), target.isView() ? ObjectKind.VIEW : ObjectKind.COLLECTION, Optional.empty());
        // Connects the bar only when the target already carries a connection.
        target.getConnection().ifPresent(connection -> resultsViewer.connect(connection));
        resultsViewer.setDatabaseLabel(target.getDatabaseName());
        resultsViewer.setCollectionDisplay(target.getCollectionName());
    }

    public DatabaseInfoBar getViewer() {
        return resultsViewer;
    }

    private void buildToolbar() {
        Composite composite = new Composite(this, SWT.NONE);
        composite.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        composite.setLayout(LayoutBuilder.create().margins(8, 5).build());
        ToolBar bar = (ToolBar)WidgetFactory.TOOLBAR.create(composite);
        bar.setLayoutData(LayoutDataBuilder.create().build());
        bar.addFocusListener(new ToolbarFocusListener(this));
        openItem = new ToolItem(bar, SWT.PUSH);
        openItem.setImage(IconLoader.load(IconName.Open));
        openItem.setToolTipText("Open an analysis result");
        openItem.addSelectionListener(new OpenActionListener(this));
        saveItem = new ToolItem(bar, SWT.PUSH);
        saveItem.setImage(IconLoader.load(IconName.Save));
        saveItem.setToolTipText("Save the analysis result");
        // Save and documentation start disabled because no result exists yet; showResults enables
        // them.
        saveItem.setEnabled(false);
        saveItem.addSelectionListener(new SaveActionListener(this));
        WidgetUtils.addSpacer(bar, 16);
        runItem = new ToolItem(bar, SWT.PUSH);
        runItem.setImage(IconLoader.load(IconName.Run));
        runItem.setToolTipText("Run analysis");
        runItem.setText("Run analysis");
        runItem.addSelectionListener(new RunActionListener(this));
        WidgetUtils.addSpacer(bar, 16);
        documentationItem = new ToolItem(bar, SWT.PUSH);
        documentationItem.setImage(IconLoader.load(IconName.GenerateDocumentation));
        documentationItem.setToolTipText("Generate documentation");
        documentationItem.setText(documentationItem.getToolTipText());
        documentationItem.setEnabled(false);
        documentationItem.addSelectionListener(new DocumentationActionListener(this));
    }

    /**
     * Disables all four buttons while an analysis runs so another run, open or save can't start;
     * showResults turns them back on.
     */
    final void showProgress() {
        openItem.setEnabled(false);
        saveItem.setEnabled(false);
        runItem.setEnabled(false);
        documentationItem.setEnabled(false);
        pageStack.topControl = progressPanel;
        layout(true, true);
    }

    private void showResults() {
        openItem.setEnabled(true);
        saveItem.setEnabled(true);
        runItem.setEnabled(true);
        documentationItem.setEnabled(true);
        pageStack.topControl = resultsPanel;
        layout(true, true);
    }

    /**
     * Loads the chosen file through the service. The callback may run off the UI thread, so it
     * checks for disposal, moves to the display thread with asyncExec and checks again, since the
     * tab or shell may be disposed in between.
     */
    final void openResults() {
        File file = (
                new FileDialogBuilder(getShell(), "Open analysis results").withFilters(FileDialogFilters.SCHEMA_ANALYSIS, FileDialogFilters.ALL_FILES)
        ).open();

        // A cancelled dialog returns null and nothing changes.
        if (null == file) {
            return;
        }

        // The display and shell are captured here, on the UI thread, for use inside the callback.
        Display display = getShell().getDisplay();
        Shell shell = getShell();
        String name = file.getName();
        analysisService.load(file.getParent(), name, (BiConsumer<SavedAnalysis, Throwable>)(analysis, error) -> {
            if (isDisposed()) {
                return;
            }

            if (getDisplay().isDisposed()) {
                return;
            }

            display.asyncExec(() -> {
                if (isDisposed() || shell.isDisposed()) {
                    return;
                }

                // A null analysis means loading failed; the error passed with it is shown.
                if (null == analysis) {
                    MessageDialogs.showError(shell, "Open Results", "Couldn't open analysis results from " + name, error);
                } else {
                    // Keeps the current target because restoreTarget assigns the field before it
                    // can throw; the catch puts the old value back.
                    Optional optional = getTargetOptional();

                    try {
                        restoreTarget(analysis);
                    } catch (Exception exception) {
                        Logger.error((Throwable)exception);
                        MessageDialogs.showError(getShell(), "Failed to Open Results", exception.getMessage());
                        target = (CollectionTarget)optional.orElse(null);
                        return;
                    }

                    // A fresh results panel ensures nothing from an earlier result stays visible.
                    resultsPanel.dispose();
                    resultsPanel = new ResultsPanel(this);
                    showResults();
                    showResult(analysis);
                    DTabItem tabItem = getTabItem();
                    // The title is built as "Schema: ", then the database label, a dot and the
                    // collection label taken from the loaded analysis.
                    StyledString string = new StyledString("Schema: ");
                    string.append(Connection3.databaseLabel(getConnection(), getDatabaseName()));
                    string.append(".");
                    string.append(Connection3.collectionLabel(getConnection(), getDatabaseName(), analysis.getCollectionName()));
                    tabItem.setStyledText(string);
                    refreshTabTitle();
                }
            });
        });
    }

    /**
     * Builds a new target from the saved database, collection and view flag. It uses the saved
     * connection, or otherwise looks one up by the saved connection id, and attaches it under the
     * service's owner token. It copies query and projection, using empty strings when absent, and
     * only then releases the previous target.
     */
    private void restoreTarget(SavedAnalysis analysis) throws ConnectionException {
        CollectionTarget savedTarget = analysis.getTarget();
        Optional<CollectionTarget> previous = getTargetOptional();
        target = new CollectionTarget(
                savedTarget.getDatabaseName(),
                savedTarget.getCollectionName(),
                savedTarget.isView()
        );
        Connection3 connection =
                savedTarget.getConnection()
                        .orElseGet(() -> AppWindow.getInstance().getController().getConnection(analysis.getConnectionId(), false));

        // No connection found: the field already holds the new target, so openResults restores the
        // previous one when this exception reaches it.
        if (null == connection) {
            throw new ConnectionException("The connection may be invalid or no longer be saved in the connection manager.");
        }

        target.setConnection(analysisService.getConnectionOwner(), connection, true);
        target.setQuery(savedTarget.getQuery().orElse(""));
        target.setProjection(savedTarget.getProjection().orElse(""));
        // The release comes last, so the old target keeps its connection if any earlier step
        // throws.
        previous.ifPresent(old -> old.release(analysisService.getConnectionOwner()));
    }

    /**
     * Without a stored file name, it suggests "<database>_<collection>.3tse" with no start
     * directory, for example "shop_orders.3tse". Otherwise it proposes the earlier name in its
     * earlier directory.
     */
    final void saveResults() {
        String text = resultsPanel.analysis.getFileName();
        String path = null;
        if (text.isEmpty()) {
            text = resultsPanel.analysis.getDatabaseName() + "_" + resultsPanel.analysis.getCollectionName() + ".3tse";
        } else {
            path = resultsPanel.analysis.getDirectory();
        }

        String selected = (
                new Alerts(getShell(), "Save analysis results")
                        .withFilters(FileDialogFilters.SCHEMA_ANALYSIS, FileDialogFilters.ALL_FILES)
                        .fileName(text)
                        .filterPath(path)
        ).open();
        // A null result means the dialog was cancelled; nothing is saved.
        if (null == selected) {
            return;
        }

        File file = new File(selected);
        String name = file.getName();
        String parent = file.getParent();
        analysisService.save(resultsPanel.analysis, parent, name, getShell());
    }

    /**
     * A progress of zero means the query is still running, so a waiting message replaces the
     * counts. Counts use US grouping, for example "Progress: 1,500 of 10,000".
     */
    public void onProgress(int progress, long total) {
        if (isDisposed() || WidgetUtils.isDisposed(progressPanel)) {
            return;
        }

        if (0 == progress) {
            progressPanel.setStatus("Running query (this may take a while, especially if random documents are sampled) ...");
        } else {
            progressPanel.setStatus("Progress: " + NumberFormat.getNumberInstance(Locale.US).format(progress) + " of " + NumberFormat.getNumberInstance(Locale.US).format(total));
        }

        // The bar is skipped when total is zero or negative, which avoids a division by zero.
        if (total > 0L) {
            // Computed in long to avoid int overflow and capped at 100. For example, 1,500 of
            // 10,000 gives 150000 / 10000 = 15.
            int min = Math.min(100, (int)((long)progress * 100L / total));
            progressPanel.setProgress(min);
        }
    }

    /**
     * Returns without changes if the tab is disposed, the feature check fails or the analysis is
     * null. Otherwise it marks progress complete, disables cancel, fills and shows the results
     * page and activates the tab.
     */
    public void showResult(SavedAnalysis analysis) {
        if (isDisposed()) {
            return;
        }

        if (!AppInfo.checkFeature(getShell(), Feature.SCHEMA_EXPLORER)) {
            return;
        }

        if (null == analysis) {
            Logger.error("Can't show analysis result - it's null");
            return;
        }

        progressPanel.cancelButton.setEnabled(false);
        progressPanel.progressBar.setSelection(100);
        resultsPanel.showAnalysis(analysis);
        showResults();
        // On non-Linux the results tree takes focus. On Linux the panel is packed, its parent
        // redrawn and then laid out again on a later event-loop turn.
        if (!Platform.isLinux()) {
            resultsPanel.resultsTree.setFocus();
        } else {
            resultsPanel.pack();
            resultsPanel.getParent().redraw();
            resultsPanel.getDisplay().asyncExec(() -> resultsPanel.getParent().layout(true, true));
        }

        onActivated();
    }

    @Override
    public Color getColor() {
        // The construction-time colour is used only when there is no target.
        return getTargetOptional().map(target -> getTargetColor(target)).orElse(defaultColor);
    }

    public static Color getTargetColor(CollectionTarget target) {
        return target.getColor();
    }

    protected void onActivated() {
        analysisService.onTabActivated();
        notifyActivated();
    }

    @Override
    public void refreshData() {
        // Acts only when this tab is selected. It then selects the matching connection, database
        // and collection node in the window's tree.
        if (!isActiveTab()) {
            return;
        }

        AppWindow
                .getInstance()
                .selectNodeByPath(getConnection(), getDatabaseName(), getDefaultCollectionName());
    }

    /**
     * Releases the target's connection under the service's owner token. If the progress page is on
     * top, an analysis is still running, so it is cancelled for this tab.
     */
    private void disposeCleanup() {
        getTargetOptional().ifPresent(target -> target.release(analysisService.getConnectionOwner()));
        if (pageStack.topControl == progressPanel) {
            analysisService.cancel(this);
        }
    }

    /**
     * Releases the target's connection under the service's owner token, refreshes the results
     * panel and redraws the tab folder.
     */
    public void reload() {
        getTargetOptional().ifPresent(target -> target.release(analysisService.getConnectionOwner()));
        resultsPanel.refresh();
        getFolder().redraw();
    }

    @Override
    public Connection3 getConnection() {
        return getTargetOptional()
                .map(target -> target.getConnection().orElse(null)
                )
                .orElse(null);
    }

    @Override
    public boolean isAvailable() {
        // False exactly while the results page is on top.
        return pageStack.topControl != resultsPanel;
    }

    @Override
    public String getDatabaseName() {
        return getTargetOptional()
                .map(target -> target.getDatabaseName())
                .orElse(null);
    }

    @Override
    public String getDefaultCollectionName() {
        return getTargetOptional()
                .map(target -> target.getCollectionName())
                .orElse(null);
    }

    /**
     * Dereferences target directly, so a target must be set.
     */
    public void setSchemaName(String schemaName) {
        target.setCollectionName(schemaName);
    }

    /**
     * Attaches with a null owner token; foreignOwned comes from the saved state.
     */
    private void attachConnection(Connection3 connection, boolean foreignOwned) {
        target.setConnection(null, connection, foreignOwned);
    }

    @Override
    public void onConnectionChanged(
            Connection3 connection, String database, String collection
    ) {
        // Acts only when the connection id and database name match this tab and, if a collection
        // is given, the collection name also matches. A null collection matches any collection in
        // the database.
        if (connection == null || getConnectionId() == null || !getConnectionId().equals(connection.getId()) || getDatabaseName() == null || !getDatabaseName().equals(database) || collection != null && (getDefaultCollectionName() == null || !getDefaultCollectionName().equals(collection))
        ) {
            return;
        }

        appendLabel(getDefaultCollectionName(), target.isView()
                ? ObjectKind.VIEW : ObjectKind.COLLECTION, "Schema: ");
        resultsViewer.reload(getConnection());
    }

    @Override
    public void onCollectionRenamed(
            Connection3 connection, DatabaseNode database,
            NamedItem item, String newName
    ) {
        DTabItem tabItem = getTabItem();
        if (WidgetUtils.isDisposed(tabItem)) {
            return;
        }

        // Returns unless the renamed item is this tab's collection, in this tab's database, on the
        // same connection. Once getConnection is non-null, the database and collection names are
        // dereferenced and must be non-null.
        if (connection == null || database == null || item == null || getConnection() == null || !
                getConnection().getId().equals(connection.getId()) ||
                !getDatabaseName().equals(database.getName()) ||
                !getDefaultCollectionName().equals(item.getName())
        ) {
            return;
        }

        // Updates the label, navigation path, target name, header bar and tab title in turn, all
        // to the new name.
        appendLabel(newName, target.isView() ? ObjectKind.VIEW : ObjectKind.COLLECTION, "Schema: ");
        TabNavigation.setPath(tabItem, NavigationType.COLLECTION, TextUtils2.decorate(database.getName(), database.getAlias()), TextUtils2.decorate(newName, item.getAlias()));
        setSchemaName(newName);
        resultsViewer.setCollectionDisplay(newName);
        resultsViewer.reload(getConnection());
        refreshTabTitle();
    }

    /**
     * Stores the header bar and options state, then the target fields under the keys the restoring
     * constructor reads, plus the connection id as a string. Both target and connection are
     * dereferenced, so both must be set.
     */
    public final AnalysisTabFactory saveState() {
        AnalysisTabFactory state = new AnalysisTabFactory();
        storeState(state);
        addOptionsState(state);
        state.put("database", target.getDatabaseName());
        state.put("collectionOrView", target.getCollectionName());
        state.put("isView", target.isView());
        state.put("isConnectionForeignOwned", target.isConnectionForeignOwned());
        state.put("connectionId", getConnection().getId().toString());
        return state;
    }

    private void storeState(AnalysisTabFactory state) {
        state.store(resultsViewer);
    }

    protected void addOptionsState(PropertyBag bag) {
        bag.store(options);
    }

    @Override
    public PropertyBag getState() {
        return saveState();
    }

    private void postInit() {
        initialize();
    }

    private void refreshTabTitle() {
        DTabItem tabItem = getTabItem();
        // The title refresh is skipped once the tab item is disposed.
        if (!WidgetUtils.isDisposed(tabItem)) {
            tabItem.refreshFolder();
        }
    }

    /** Makes this tab the selected one of its window. */
    private void notifyActivated() {
        // Does nothing when the shell has no tab manager or this tab is already selected.
        t3.utils.ao.tabs.TabManager manager = t3.utils.ao.tabs.TabManager.getManagerForShell(getShell());
        if (manager != null && !isActiveTab()) {
            manager.selectContent(this);
        }
    }

    private boolean isActiveTab() {
        t3.utils.ao.tabs.TabManager manager = t3.utils.ao.tabs.TabManager.getManagerForShell(getShell());
        // False when the shell has no tab manager.
        return manager != null && manager.getSelectedContent() == this;
    }
}
