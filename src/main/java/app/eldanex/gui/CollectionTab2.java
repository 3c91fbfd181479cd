/*
 * Builds a tab that runs queries against one collection and shows the results, with a header, info
 * and search bar above a horizontal split pane. The left side of the pane holds a tab folder with
 * Result, Query Code and Explain pages; the right side holds a visual query builder that is
 * created only when it is first shown or when a copied tab state carries one. Page loads and
 * document reads first make sure the connection is open, then delegate to the base class; each
 * arriving result regenerates the shell text and the query code, and runs explain only if the
 * Explain page is selected. Query builder refreshes are coalesced through a pending flag guarded
 * by a lock, with a daemon timer ticking every 500 ms. Folder selection, view type, sash weights
 * and builder visibility are written to and read back from a property bag.
 */
package app.eldanex.gui;

import com.google.common.util.concurrent.SettableFuture;

import java.util.Optional;
import java.util.Timer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.bookmark.HistoryItem;
import t3.eldanex.gui.querycode.CodeEditorPanel;
import t3.eldanex.gui.codegen.CodeOrigin;
import t3.eldanex.mongodb.query.builder.SplitWeights;
import t3.utils.AppInfo;
import t3.utils.Clipboard;
import t3.utils.Feature;
import t3.utils.FutureUtils;
import t3.utils.QueryResult;
import t3.utils.QueryScriptBuilder;
import t3.utils.settings.AppSettings;
import t3.utils.settings.ChangeListener;
import t3.utils.settings.SettingsKey;
import t3.utils.settings.SettingsRegistry;
import t3.utils.settings.ViewMode;
import t3.utils.state.CopyOperation;
import t3.utils.state.PropertyBag;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.docking.BaseTabFolder;
import t3.utils.docking.DockHost;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.SplitPane;
import t3.utils.docking.WidgetUtils;
import t3.utils.docsview.DocViewType;
import t3.utils.docsview.DocsViewer;
import t3.utils.docsview.DocsViewerStyle;
import t3.utils.docsview.DocumentMenuOptions;
import t3.utils.document.DocumentContainer;
import t3.utils.document.DocumentSample;
import t3.utils.collectionview.CollectionTabBase;
import t3.utils.gui.AcceleratorMenuItem;
import t3.utils.gui.TabLevel;
import t3.utils.StatefulTab;
import t3.utils.explain.ExplainMode;
import t3.utils.explain.view.ApplyListener;
import t3.utils.query.model.QueryDescription;
import t3.utils.query.model.QueryPlan;
import app.utils.connman.Connection3;
import app.utils.connman.ConnectionManager;
import t3.utils.sample.DocumentLoader;
import t3.utils.loader.sample.SampleDocumentLoader;
import t3.utils.jsoneditor.QueryParseException;
import t3.utils.codegen.ShellFormatter;
import t3.utils.analytics.ActivityLogger;

/** This is a collection or "result" tab. 
 *  It allows query execution, and displays the result. 
 */
public abstract class CollectionTab2 extends CollectionTabBase implements DockHost, StatefulTab {

    /** Identifies the main result tab between the other tabs (Explain, Query code). */
    private static final String resultTabKey = "result_tab";
    /**
     * Data key attached to the Explain item when it is added to the results folder.
     */
    private static final String explainTabKey = "explain_tab";
    /**
     * Property bag keys for the two sash weights; saveWeights writes them and loadWeights reads
     * them back.
     */
    private static final String collWeightKey = "collWeight";
    
    private static final String visQueryWeightKey = "visQueryWeight";
    
    /** The parent window. */
    private final AppWindow appWindow;
    
    /**
     * Stays null until createQueryBuilder runs, so every method that uses it checks for null or
     * disposal first.
     */
    protected SplitWeights visualQueryBuilder;
    
    /**
     * Guards pendingUpdate so that setting the flag and clearing it in flushPendingUpdate cannot
     * interleave.
     */
    private final Object updateLock = new Object();
    /**
     * Daemon timer, so its thread does not keep the JVM alive; startUpdateTimer cancels it when
     * the tab is disposed.
     */
    private final Timer updateTimer = new Timer("VQBUpdateTimer", true);
    /**
     * Set by updateQueryState and cleared by flushPendingUpdate; volatile as well, so reads
     * outside the lock see the latest value.
     */
    private volatile boolean pendingUpdate;
    
    /**
     * Holds the collection browser as its first child and the query builder as its second, which
     * is why saveWeights expects exactly two weights.
     */
    protected final SplitPane queryBuilderSash;
    
    /**
     * True until the first non-null result arrives; onQueryResult then samples that result's
     * documents for the query builder once.
     */
    protected boolean initialLoad = true;
    
    /** Tab folder holding the result, query code and explain tabs. */
    protected BaseTabFolder resultsTabFolder;
    
    /**
     * The same widget as explainView; executeRequest selects it to bring the Explain page forward.
     */
    private Composite explainComposite;
    
    protected CodeEditorPanel queryCodeTab;
    
    protected ApplyListener explainView;
    
    /** Separate flag to tell whether "Explain" has been computed on query change, or whether a refresh is needed. */
    boolean explainShown = false;
    
    /** Settings key under which the weights of the query builder sash are stored. */
    protected SettingsKey weightsSetting = SettingsRegistry.getInstance().node("CollTabQB");  
    
    /** Mongo shell text representation of the query. */
    protected String mongoShellText = "";
    
    /** Current explain mode, to be used on "explain". */
    protected ExplainMode explainMode = ExplainMode.QUERY_PLANNER;
    
    /**
     * Last sample of documents; kept so that a query builder created later by ensureQueryBuilder
     * can still fill its field lists.
     */
    private DocumentSample loadedDocument;
    
    /**
     * The Result page; it is selected first and used as the default page of the folder.
     */
    protected Composite resultsComposite;

    /**
     * Construction order matters: the bars, the sash and the browser must exist before relayout,
     * and the builder is only created early when a copied state needs it.
     */
    protected CollectionTab2(Composite parent, AppWindow appWindow,
    		Connection3 connection, DTabItem customItem, String serverName, String keyName) {
    	
        // The base class receives the app context, the connection and the tab item before any
        // widget is created here.
        super(parent, SWT.NONE, appWindow.getContext(), connection, customItem);
        
        // register this tab for keyboard shortcuts. 
        AppWindow.getInstance().getConnectionTree().register(this);
        // Pairs with the registration above so that a closed tab no longer receives keyboard
        // shortcuts.
        addDisposeListener(event -> {
            AppWindow.getInstance().getConnectionTree().unregister(this);
        });

        this.appWindow = appWindow;

        // Makes this composite the content shown by the given tab item.
        customItem.setControl(this);
        setServerName(serverName);
        setKeyName(keyName);
        
        // Only the bottom margin is non-zero here, 8 pixels by the order of the arguments.
        setLayout(LayoutBuilder.create().margins(0, 0, 0, 8).build());
        
        // setup header bar
        createHeaderBar(this, Optional.empty());
        
        // setup info bar
        WidgetUtils.addSeparator(this);
        // The info bar shows the database and collection that updateQueryContext keeps current.
        createInfoBar(this);
        
        // setup search bar
        WidgetUtils.addSeparator(this);
        createSearchBar(this);
        
        // The search bar's initial visibility follows the global setting.
        setSearchBarVisible(AppSettings.getInstance().isSearchBarVisible());
        
        // Composite that hosts both: the query builder, and the main area of the tab 
        queryBuilderSash = new SplitPane(this, SWT.HORIZONTAL);
        // A minimum height of 10 lets the split pane shrink almost fully without collapsing to
        // nothing.
        queryBuilderSash.setLayoutData(LayoutDataBuilder.create()
        		.align(SWT.FILL, SWT.FILL).grab(true, true).minSize(0, 10).build());

        // create the collection tab area
        createCollectionBrowser(queryBuilderSash);
        
        // A non-null copy operation means this tab is being created from the state of another tab.
        PropertyBag copyContent = CopyOperation.getCurrent();
        
        // instantiate query builder now so that we don't resize any components
        // after data has been loaded. 
        if (copyContent != null && copyContent.getContent().get("queryBuilder") != null) {            

            // Building the query builder before data arrives avoids resizing the split pane after
            // results are shown.
            createQueryBuilder();
        }
        
        // setup persistent weights of the query builder sash
        String sashKey = "CollectionTab.query_builder_sash.";

        // The shell is captured once. The callback checks for disposal because it can fire while
        // the window closes, or after this tab was closed.
        Shell shell = getShell();
        // Each time the sash weights are tracked, the callback stores them under a key made from
        // the prefix and the current monitor key, so each monitor keeps its own layout.
        WidgetUtils.trackSashWeights(shell, sashKey, queryBuilderSash, _e -> {
            
            // The listener can outlive the tab or the window, so both are checked before the
            // settings are touched.
            if (WidgetUtils.isDisposed(shell) || WidgetUtils.isDisposed(queryBuilderSash)) { return; }
            
            AppSettings uiSettings = AppSettings.getInstance();
            // With prefix "CollectionTab.query_builder_sash." and a monitor key K, the weights are
            // stored under "CollectionTab.query_builder_sash.K".
            uiSettings.getLayoutStore().putWeights(sashKey + 
            		WidgetUtils.getMonitorKey(shell), queryBuilderSash.getWeights());
        });
        
        // hide/display query builder
        
        // reset so that it calculates labels etc properly
        queryBuilderVisible = !queryBuilderVisible;
        // relayout flips the flag again, so the net state is the original one. If it was true, the
        // pre-flip gives false, relayout runs the feature check and, if allowed, turns it back to
        // true and creates the builder; if it was false, relayout turns it back to false and the
        // builder stays hidden.
        relayout();
        
        // timed task for updating the query builder
        startUpdateTimer();
        
        // A title already given to the tab item is kept; only a blank title is built from the
        // database and collection labels.
        if (StringUtils.isBlank(getTabItem().getText())) {
        	updateTitle();
        }
        
        // Only the setting that adds the database name to the tab titles causes a title rebuild.
        ChangeListener changes = changedKeys -> {
            if (changedKeys.contains("showDbInCollectionTabs")) {
                updateTitle();
            }
        };
        
        AppSettings settings = AppSettings.getInstance();
        // The listener is held by the global settings, so it must be removed on dispose, as the
        // next listener does.
        settings.addChangeListener(changes);
        
        addDisposeListener(e -> {
            settings.removeChangeListener(changes);
        });
    }
    
    /** Executes the query with stats, then switches back to query planner mode. */
    public void refreshWithStats() {
        
        // Execution stats mode is set only while refresh() runs; the default planner mode is
        // restored immediately after it returns.
        setExplainMode(ExplainMode.EXECUTION_STATS);
        refresh();
        setExplainMode(ExplainMode.QUERY_PLANNER);
    }
    
    /** Sets the current explain mode. */
    public void setExplainMode(final ExplainMode mode) {
        // Read by executeRequest when the explain view runs.
        explainMode = mode;
    }
    
    /** Creates the query builder widget. */
    private void createQueryBuilder() {
        
        // Wires the builder's callbacks: document changes go through throttledUpdateQuery, filter
        // and sort edits go to their handlers, and the run action logs the use and switches to the
        // query tab.
        visualQueryBuilder = SplitWeights.create(queryBuilderSash,
            docs -> throttledUpdateQuery(docs),
            this::onChangeFilt,
            this::onChangeSort,
            () -> {
        
                ActivityLogger.INSTANCE.logExecutedVisualQueryBuilder("CollectionTab");
                // Brings the query tab forward so that the user sees the query being executed.
                selectTab(QUERY_TAB_INDEX, 0);
            }
        );
        
        // Starts hidden; relayout shows it once queryBuilderVisible is true.
        visualQueryBuilder.setVisible(false);
        visualQueryBuilder.addControlListener(new ResizeListener(this));
        
        // Restores the saved split proportions, falling back to 50/50 when nothing is stored.
        queryBuilderSash.setWeights(SplitWeights.readWeights(weightsSetting, 50, 50));
    }
    
    /** Gets the application window. */
    protected AppWindow getAppWindow() {
        return appWindow;
    }

    /** 
     * Sets up the collection browser - results tab, query tab, etc.
     * @param sashComp the sash composite. 
     */
    private void createCollectionBrowser(Composite sashComp) {
        
        //-------------------------------------------------- 
        // Results, query code & explain tab folder
        //-------------------------------------------------- 
        Composite comp = new Composite(sashComp, SWT.NONE);
        // The container spans one column and grabs all space so the folder fills the left side of
        // the sash.
        comp.setLayoutData(LayoutDataBuilder.create()
        		.align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, true).build());
        comp.setLayout(LayoutBuilder.create()
        		.margins(0, 0).margins(8, 8, 0, 0).columns(1).build());
                
        // The tab folder hosts the Result, Query Code and Explain pages in that order.
        resultsTabFolder = new BaseTabFolder(comp, true);
        resultsTabFolder.setLayoutData(LayoutDataBuilder.create()
        		.align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, true).build());

        //-------------------------------------------------- 
        // Result tab - contains results view & executes requests
        //-------------------------------------------------- 
        resultsComposite = createResultsComposite(resultsTabFolder);

        // The result key is what updateResultTabState compares against to enable the run actions.
        resultsTabFolder.addTab("Result", 
        		resultsComposite, resultTabKey);
        
        //-------------------------------------------------- 
        // Query code tab
        //-------------------------------------------------- 
        resultsTabFolder.addTab("Query Code", 
        		createQueryCodeTab(resultsTabFolder));
        
        //-------------------------------------------------- 
        // Explain tab holds explain results 
        //-------------------------------------------------- 
        explainComposite = createExplainTab(resultsTabFolder);        
        
        // Explain is added last, so it is the third page of the folder.
        resultsTabFolder.addTab("Explain", 
                explainComposite, explainTabKey);
        
        // The Result page is shown first whenever the tab is built.
        resultsTabFolder.selectControl(resultsComposite);                
        
       resultsTabFolder.addSelectionListener(new ResultsSelectionListener(this));
                
        // Tracks whether focus is inside the results folder; focusNext and focusPrevious only move
        // between pages while it is.
        resultsTabFolder.addListener(SWT.Activate,  event -> {
            if (event.type == SWT.Activate) {
                activeTab = TabLevel.RESULTS_TAB;
            }
        });
        
        // Leaving the folder returns focus handling to the top-level tab, so focusNext and
        // focusPrevious report false again.
        resultsTabFolder.addListener(SWT.Deactivate, event -> {
            if (event.type == SWT.Deactivate) {
                activeTab = TabLevel.TOP_LEVEL_TAB;
            }
        });

        //-------------------------------------------------
        // Connect page size listeners
        //-------------------------------------------------        
        connectPageSizeListeners();        
    }

    /** Creates the composite for the "results" tab. */
    private Composite createResultsComposite(CTabFolder resultsTabFolder) {
        
        //-------------------------------------------------- 
        // Composite for Result tab header + results looks
        //-------------------------------------------------- 
        Composite resultsComposite = new Composite(resultsTabFolder, SWT.V_SCROLL);
        // One column with no spacing or margins so the header, the viewer, the toolbars and the
        // status line stack tightly.
        resultsComposite.setLayout(LayoutBuilder.create()
        		.columns(1)
                .equalWidth(false)
                .spacing(0, 0)
                .margins(0, 0)
                .margins(0, 0, 0, 0)    
        		.build());
        resultsComposite.setLayoutData(LayoutDataBuilder.create()
                .align(SWT.FILL, SWT.FILL)
                .span(1, 1)
                .grab(true, true)
                .build());
        // The composite is created with a vertical scroll style, but the bar is hidden; scrolling
        // is left to the documents viewer.
        resultsComposite.getVerticalBar().setVisible(false);
        
        // The header must be created first because children of this one-column layout are placed
        // in creation order.
        createResultsHeader(resultsComposite);

        //-------------------------------------------- 
        // docs viewer
        //-------------------------------------------- 
        docsViewer = new DocsViewer(resultsComposite, DocsViewerStyle.DEFAULT, this, documentHandler);
        // The view mode and view options come from the global settings when the viewer is
        // configured.
        docsViewer.configure(true, true, false, 
               AppSettings.getInstance().getViewMode(), 
        		AppSettings.getInstance().getViewOptions());        
        // The page listener reacts to paging inside the viewer.
        docsViewer.addPageListener(pageListener);
        docsViewer.setLayoutData(LayoutDataBuilder.create()
                .align(SWT.FILL, SWT.FILL).grab(true, true).build());

        addResultsToolbar(resultsComposite);
        
        // The table toolbar is added only when the view mode at creation time is not the tree
        // view.
        if (AppSettings.getInstance().getViewMode() != ViewMode.TREE_VIEW) {
            addTableToolbar(resultsComposite);
        }
        
        // Applies the same view mode to the viewer after its toolbars exist.
        setViewMode(AppSettings.getInstance().getViewMode());
                
        // The status line is added last so it sits at the bottom of the Result page.
        addStatusLine(resultsComposite);
        
        return resultsComposite;
    }
 
    /** Creates the "Query code" tab with an encapsulated widget inside. */
    private Composite createQueryCodeTab(CTabFolder resultsTabFolder) {
        
        // The query code panel gets a refresh listener and is marked as coming from a collection
        // tab.
        queryCodeTab = new QueryCodeTab(this, resultsTabFolder, SWT.NONE, new RefreshListener(this), CodeOrigin.COLLECTION_TAB);
        queryCodeTab.setLayout(LayoutBuilder.create().columns(1)
                .equalWidth(false)
                .spacing(0, 0)
                .margins(0, 0)
                .margins(0, 0, 0, 0).build());
        queryCodeTab.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, true).build());
        
        queryCodeTab.setEditorLayoutData(LayoutDataBuilder.create()
        		.align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, true).build());
        
        // Contents are created after the layout data is set so the editor picks up its fill and
        // grab settings.
        queryCodeTab.createContents();
        
        return queryCodeTab;
    }

    /** Creates the "Explain" tab widget. */
    private Composite createExplainTab(CTabFolder resultsTabFolder) {
        
        // The explain view is the control of the Explain page; refreshExplainResults compares the
        // selected control with it.
        explainView = new ApplyListener(resultsTabFolder);            
        // A second selection listener on the folder, kept with the explain page it serves.
        resultsTabFolder.addSelectionListener(new TabSelectionListener(this, resultsTabFolder));
        
        return explainView;
    }
    
    /**
     * Does nothing while the query builder has not been created.
     */
    public void setQueryBuilderEnabled(final boolean enabled) {
        
        if (visualQueryBuilder != null) {
            visualQueryBuilder.setEnabled(enabled);
        }
    }
    
    @Override
    public void loadPage(final int page, final int pageSize, final boolean randomSample) {
        
        // Returns without loading when the collection tab feature check fails.
        if (!AppInfo.checkFeature(getShell(), Feature.COLLECTION_TAB)) return;
        
        // since we are on the GUI thread, do this asynchronously. 
        runWhenConnected(() -> {
            
            // Explain and query code are refreshed when the result is in (onQueryResult), so they
            // match the query just run.
            super.loadPage(page, pageSize, randomSample);            
        });
    }
    
    /**
     * Reads a single document through the base class, behind the same feature check and connection
     * handling as loadPage.
     */
    @Override
    protected void readDocument() {
        
        if (!AppInfo.checkFeature(getShell(), Feature.COLLECTION_TAB)) return;
        
        // since we are on the GUI thread, do this asynchronously. 
        runWhenConnected(() -> {
            
            super.readDocument();            
        });
    }
    
    @Override
    public void restoreHistory(final HistoryItem item, final boolean homeTriggered) {
        
        // The builder is cleared with its listeners off before the history entry is restored, so
        // the clear does not change the restored query.
        clearQueryBuilder();
        super.restoreHistory(item, homeTriggered);
    }
    
    /** Runs the given "runnable" in the SWT thread. It sets up a connection if none exists. */
    private void runWhenConnected(final Runnable runnable) {
        
        // If connected, the runnable runs at once on the calling thread. Otherwise a connect is
        // started and the runnable is posted to the display only after a non-null connection comes
        // back.
        Connection3 connection = getConnection();

        // if we are connected, then we will run immediately
        if (connection.isConnected()) {
            
            runnable.run();
        }
        
        // otherwise let's connect first. The query will run asynchronously. 
        else {

            // ensure connect
            FutureUtils.onSuccess(connect(connection), openedConnection -> {
                
                // A null result keeps the tab's connection, so a later load connects again. The
                // runnable is then dropped.
                if (openedConnection != null) {
                	// The tab switches to the connection returned by the connect, then runs the
                	// work on the UI thread.
                	setConnection((Connection3) openedConnection);
                	getDisplay().asyncExec(runnable);
                }
            });
        }
    }
    
    /**
     * Starts a connect by connection id with the shell as parent and returns a future that
     * receives the result value passed to the callback.
     */
    public SettableFuture connect(final Connection3 connection) {
        
        ConnectionManager connMan = ConnectionManager.getInstance();
        SettableFuture future = SettableFuture.create();
        
        connMan.connectById(connection.getId(), 
        		getShell(), (exception, result) -> { 
        	
        		// The exception argument is not read; the future gets the result as given.
        		future.set(result);
        } );
        
        FutureUtils.addCallback(future, openedConnection -> {
            future.set(openedConnection);
        }, e -> {
            future.setException(e);
        });
        
        return future;
    }

    /** Resets the query builder. */
    private void clearQueryBuilder() {
        
        // Clearing with listeners off keeps the builder's filter and sort callbacks from firing
        // and changing the query.
        if (visualQueryBuilder != null) {
            
            visualQueryBuilder.setListenersEnabled(false);
            visualQueryBuilder.clear();
            visualQueryBuilder.setListenersEnabled(true);
        }
    }
    
    /** Updates the current db + collection for the query context. */
    public void updateQueryContext(final String database, final String coll) {
        
        // The new database and collection become the query context; the pending document is
        // dropped because it belonged to the old one.
        this.databaseName = database;
        collectionName = coll;
        pendingDocument = null;
        
        // The container can be null before any result is shown, in which case only the title, the
        // info bar and the columns are updated.
        DocumentContainer documents = docsViewer.getDocumentContainer();
        if (documents != null) {
            documents.setName(coll);
            documents.setStyledName(Connection3.collectionLabel(getConnection(), database, coll));
        }
        
        updateTitle();
        
        infoBar.setDatabase(database);
        infoBar.setCollection(coll);
        // A deep layout is needed because the changed labels can change the info bar's size.
        infoBar.layout(true, true);
        
        // update search bar column dropdown.
        docsViewer.updateColumns(coll);
        
        // Actions are refreshed last so they see the new context.
        updateActions();
    }
    
    @Override
    protected void fillContextMenu(final Menu menu, final DocumentMenuOptions ctx) {
        
        // Marks the menu as shown for a collection; a result that is a view is made read-only
        // before the base class fills the menu.
        ctx.setCollectionContext(true);
        if (lastResult != null && lastResult.isView()) {
            ctx.setEditable(false);
        }
        super.fillContextMenu(menu, ctx);
                
        // add other menu items
        new MenuItem(menu, SWT.SEPARATOR);
                
        // export results item
        MenuItem export = new AcceleratorMenuItem(menu, SWT.PUSH);
        // The ampersand marks the mnemonic letter of the menu item.
        export.setText("E&xport...");
        export.setImage(exportIcon);
        // Export is enabled only when the context reports documents.
        export.setEnabled(ctx.hasDocuments());
        export.addSelectionListener(new ExportListener(this));

        // import... item
        if (ctx.canImport()) {
            
            // The import item is added only when the context allows import.
            MenuItem importItem = new AcceleratorMenuItem(menu, SWT.PUSH);
            importItem.setText("&Import...");
            importItem.setImage(exportIcon);
            importItem.addSelectionListener(new ImportListener(this));
        }
    }
    
    @Override
    public boolean isQueryBuilderVisible() {
        return queryBuilderVisible;
    }
    
    /**
     * Toggles the query builder. The feature check runs only when it is about to open, so closing
     * always works.
     */
    @Override
    public void relayout() {
                
        if (!queryBuilderVisible) {
            
            if (!AppInfo.checkFeature(getShell(), Feature.VISUAL_QUERY_BUILDER)) {
             
                return;
            }
        }
        
        // reverse
        queryBuilderVisible = !queryBuilderVisible;

        // activate query builder
        if (queryBuilderVisible) {
            
            // Opening creates the builder on first use and logs that it was opened.
            ensureQueryBuilder();
            ActivityLogger.INSTANCE.logOpenedVisualQueryBuilder("CollectionTab");
        }
        
        
        // show or hide query builder depending on the visible state
        if (visualQueryBuilder != null) {
            
            visualQueryBuilder.setVisible(queryBuilderVisible);
            if (queryBuilderVisible) {
                // Passing true forces a resync with the current request even when no update is
                // pending.
                flushPendingUpdate(true);
            }
            // Relays out the sash so the builder's new visibility takes effect.
            queryBuilderSash.layout(true, true);
        }
                
        // The base class does its own relayout after the builder is shown or hidden.
        super.relayout();
    }

    /** Creates the query builder widget */
    private void ensureQueryBuilder() {
        
        // Creates the builder only once; later calls return at once.
        if (visualQueryBuilder != null) {
            return;
        }
        
        createQueryBuilder();
        
        // A builder created after data was loaded gets the saved sample so its field lists are not
        // empty.
        if (loadedDocument != null) {
            showDocuments(loadedDocument);
        }
    }
    
    /** Copies the contents of the query to the clipboard. */
    @Override
    protected void copyQueryToClipboard() {
        
        // copy query text box content
        if (!queryBuilderVisible) {
            // With the builder hidden, the base class copies the query text.
            super.copyQueryToClipboard();
            
        // copy query + additional properties
        }
        
        else {
            
            // With the builder visible, the copied script combines its query, projection and sort
            // with the skip, limit, disk use flag and collation.
            Clipboard.copyText(QueryScriptBuilder.build(collectionName, 
            		visualQueryBuilder.getQueryText(), visualQueryBuilder.getProjectionText(), 
            		visualQueryBuilder.getSortText(), 
                    getSkip(), getLimit(), isAllowDiskUse(), 
                    getCollation()));
        }
    }
    
    @Override
    public void onQueryResult(final QueryResult result, final boolean error) {
        
        // A result can arrive after the tab was closed; it is ignored then.
        if (isDisposed()) {
            return;
        }
        
        // The query code and explain are refreshed after the base class has handled the result, so
        // they describe the query whose result is shown.
        super.onQueryResult(result, error);
        // The query code and explain follow the query whose result is shown (Run, Refresh, findOne).
        refreshExplainResults();
        
        // Only the first non-null result feeds the builder's sample, taking at most 100 documents
        // from its page.
        if (result != null && initialLoad) {
            
            initialLoad = false;
            loadedDocument = DocumentLoader.load(result.getPage().getDocuments(), false, 100);
            showDocuments(loadedDocument);
        }
    }
    
    /**
     * The first run comes after 500 ms and then every 500 ms.
     */
    private void startUpdateTimer() {
        
        // start executor to update view of the query builder
        updateTimer.schedule(new RefreshTask(this), 500, 500);  // TimerTask
        addDisposeListener(e -> {  // SWT DisposeListener
            // Cancelling on dispose stops the timer thread from touching widgets of a closed tab.
            updateTimer.cancel();
        });
    }

    /**
     * Only marks an update as pending, and only when the builder is visible and alive; otherwise
     * nothing happens.
     */
    @Override
    protected void updateQueryState() {
        
        if (queryBuilderVisible && !WidgetUtils.isDisposed(visualQueryBuilder)) { 
            
            synchronized (updateLock) {
                pendingUpdate = true;
            }
            return;
        }
    }
    
    /**
     * Under the lock, if an update is pending or a redraw is forced and the builder is visible and
     * alive, the sync is posted to the builder's display. The flag is cleared in every case, so a
     * pending update is dropped while the builder is hidden; relayout passes true to resync when
     * it is shown again.
     */
    final void flushPendingUpdate(final boolean redraw) {
        
        synchronized (updateLock) {
            
            if (pendingUpdate || redraw) {
                if (queryBuilderVisible && !WidgetUtils.isDisposed(visualQueryBuilder)) {
                    
                    visualQueryBuilder.getDisplay().asyncExec(() -> {                        
                        
                        try {
                        
                            // The request is built from the current query state; a null request
                            // means nothing is applied.
                            QueryDescription request = createRequest(false);                        
                            if (request == null) return;
                            
                            // The builder decides whether this request fits the current database
                            // and collection before applying it.
                            if (visualQueryBuilder.acceptsRequest(request, 
                                    databaseName, collectionName)) {
                                
                                // Listeners and redraw are off while the request is applied so the
                                // change is not sent back as a new edit and does not flicker.
                                visualQueryBuilder.setListenersEnabled(false);
                                visualQueryBuilder.setRedraw(false);                        
                                visualQueryBuilder.applyRequest(request);
                                visualQueryBuilder.setListenersEnabled(true);
                                visualQueryBuilder.setRedraw(true);                        
                            }
                        
                        } catch (QueryParseException e) {
                            // query errors are ignored here
                        }
                    });
                }
            }
            
            pendingUpdate = false;
        }
    }
    
    @Override
    public Color getColor() {
        
        // Without a connection no color is given. Otherwise the appearance is looked up under
        // "$System" for system collections and "$Collections" for the others.
        if (getConnection() == null) return null;
        
        return getConnection().getAppearance().getColor(getDatabaseName(), 
            Connection3.isSystemCollection(getDatabaseName(), getCollectionName()) ? "$System" : "$Collections", 
            getCollectionName());
    }
    
    /** Updates the title of the current tab item. */
    private void updateTitle() {
     
        // Returns early once the tab item is disposed. With the database setting on, a database
        // "shop" and a collection "orders" give the title "shop.orders"; with it off, just
        // "orders".
        DTabItem customItem = getTabItem();
        if (WidgetUtils.isDisposed(customItem)) return;
        
        StyledString title = new StyledString();
        
        AppSettings uiSettings = AppSettings.getInstance();
        
        if (uiSettings.isShowDbInCollectionTabs()) {        	
        	title.append(Connection3.databaseLabel(getConnection(), getDatabaseName()));
            title.append(".");
        }
        
        title.append(Connection3.collectionLabel(getConnection(), getDatabaseName(), collectionName));
        customItem.setStyledText(title);
            
        /** notify observers of a potential title update. */
        notifyTitleChanged();
    }
    
    /** Updates the "Explain" results if the explain tab is active. */
    private void refreshExplainResults() {
        
        // Rebuilds the shell text and the query code from the current plan, marks the code clean
        // and explain as stale. Explain runs now only when the Explain page is the selected one.
        QueryPlan requestPlan = createQueryPlan();
        
        // update mongo shell code text to latest request
        ShellFormatter formatter = ShellFormatter.getFormatter("mongo shell");        
        mongoShellText = formatter.format(requestPlan);
        queryCodeTab.setQuery(requestPlan);
        queryCodeTab.setDirty(false);
        explainShown = false;

        // only execute explain when tab is visible
        if (resultsTabFolder.getSelection() != null && 
                resultsTabFolder.getSelection().getControl() == explainView) {
            
            runFindRequest();
        }
    }

    /** Executes the given query plan (when needed, e.g. for "explain" results). */
    @Override
    protected void executeRequest(final QueryPlan request) {
        
        // Behind the visual explain feature check, runs explain in the current mode, brings the
        // Explain page forward and records that explain is current.
        if (!AppInfo.checkFeature(getShell(), Feature.VISUAL_EXPLAIN)) return;
        
        explainView.explain(request, explainMode);
        resultsTabFolder.selectControl(explainComposite);
        explainShown = true;
    }
    
    @Override
    public void updateResultTabState() {
        
        // Run actions are enabled only while the selected page carries the result key.
        super.updateResultTabState();        
        if (WidgetUtils.isDisposed(resultsTabFolder)) { return; }
        
        CTabItem selection = resultsTabFolder.getSelection();
        if (WidgetUtils.isDisposed(selection)) { return; }
        
        AppWindow.getInstance().getHandler(getShell()).setRunActionsEnabled(resultTabKey.equals(selection.getData()));        
    }
    
    @Override
    public void revealInNavigator() {
    
        // Only the tab currently shown can reveal its collection in the navigator.
        if (!isCurrentTab()) return;
        
        super.revealInNavigator();
        
        AppWindow.getInstance().selectChild(getConnection(), getDatabaseName(), getCollectionName());
    }
    
    /**
     * Does nothing while disconnected. Otherwise it asks for a sample of 50 documents, keeps it,
     * and shows it in the builder only if the builder is alive.
     */
    void loadSampleDocuments() {
        
        DocumentLoader loader = new SampleDocumentLoader();
        Connection3 connection = getConnection();
        
        if (!connection.isConnected()) return;
        
        loader.loadSample(connection, getDatabaseName(), getCollectionName(), 50, (documents, changed) -> {
                
            // A null sample leaves the saved sample and the builder unchanged.
            if (documents == null) return;
            loadedDocument = documents;
            
            WidgetUtils.runIfAlive(visualQueryBuilder, () -> {
                showDocuments(documents);
            });
        });
    }
    
    /**
     * Hands the sample to the builder and refreshes the field lists of its query, projection and
     * sort panels.
     */
    private void showDocuments(final DocumentSample documents) {
        
        if (WidgetUtils.isDisposed(visualQueryBuilder)) return;
        
        visualQueryBuilder.setRedraw(false);
        
        try {
            
            visualQueryBuilder.setSampleDocuments(documents);
            visualQueryBuilder.getQueryPanel().updateFieldList();
            visualQueryBuilder.getProjectionPanel().updateFieldList();
            visualQueryBuilder.getSortPanel().updateFieldList();
            
        } finally {
            // Redraw is restored in finally so an exception while updating the field lists cannot
            // leave the builder frozen.
            visualQueryBuilder.setRedraw(true);
        }
    }

    @Override
    public void resetFocus() {
        
        // Focus handling returns to the top-level tab.
        activeTab = TabLevel.TOP_LEVEL_TAB;
    }

    /**
     * Returns false at top level so the caller moves focus itself. Inside the results folder it
     * moves to the next page; any other level returns true without moving.
     */
    @Override
    public boolean focusNext() {
        
        if (isDisposed()) return false;
        
        if (activeTab == TabLevel.TOP_LEVEL_TAB) { return false; }
        
        if (activeTab == TabLevel.RESULTS_TAB) {
            
            resultsTabFolder.traverse(SWT.TRAVERSE_PAGE_NEXT);
        }
                
        return true;
    }

    @Override
    public boolean focusPrevious() {
        
        // Mirrors focusNext, moving to the previous page of the results folder.
        if (isDisposed()) return false;
        
        if (activeTab == TabLevel.TOP_LEVEL_TAB) { return false; }
                
        if (activeTab == TabLevel.RESULTS_TAB) {
            
            resultsTabFolder.traverse(SWT.TRAVERSE_PAGE_PREVIOUS);
        }
        
        return true;
    }

    /**
     * The builder state is saved only when the builder exists, first the base state, then the
     * builder itself.
     */
    @Override
    protected void saveQueryBuilderState(final PropertyBag bag) {
        
        if (visualQueryBuilder != null) {            
            super.saveQueryBuilderState(bag);
            bag.putQueryBuilder(visualQueryBuilder);
        }
    }

    /**
     * Stores the selected folder page and the viewer type by name, with TABLE when the viewer
     * reports none, before the base class saves the page size.
     */
    @Override
    protected void savePageSize(final PropertyBag bag) {
        
        // save tab folder index
        bag.put("resultsTabFolderIndex", 
                resultsTabFolder.getSelectionIndex());
        
        DocViewType viewType = docsViewer.getViewType();
        if (viewType == null) { viewType = DocViewType.TABLE; }
        
        bag.put("resultsTabFolderViewType", 
                viewType.name());
        
        super.savePageSize(bag);
    }
    
    /**
     * Stores exactly two weights; a sash that does not report two falls back to 50/50.
     */
    protected void saveWeights(final PropertyBag bag) {
        
        int[] weights = queryBuilderSash.getWeights();
        
        if (weights.length == 2) {
            
            bag.put(collWeightKey, weights[0]);
            bag.put(visQueryWeightKey, weights[1]);
            
        } else {
            
            bag.put(collWeightKey, 50);
            bag.put(visQueryWeightKey, 50);
        }
    }

    /**
     * Reads back what savePageSize stored; the folder index must be present because it is unboxed
     * directly.
     */
    @Override
    protected void restorePageSize(final PropertyBag bag) {        
        super.restorePageSize(bag);
        
        int folderIndex = (int) bag.get("resultsTabFolderIndex");
        resultsTabFolder.setSelection(folderIndex);
        
        String viewTypeStr = (String) bag.get("resultsTabFolderViewType");
        if (viewTypeStr != null) {
            
            // The stored name came from viewType.name(), so valueOf maps it back. Constants other
            // than TABLE, TREE and JSON leave the current view unchanged.
            DocViewType viewType = DocViewType.valueOf(viewTypeStr);
            switch (viewType) {
            
            case TABLE: docsViewer.showTable(); break;
            case TREE: docsViewer.showTree(); break;
            case JSON: docsViewer.showJson(); break;
            }
        }
    }

    /**
     * Any exception, such as a missing key failing to unbox or a value of the wrong type, leaves
     * the sash weights unchanged.
     */
    protected void loadWeights(final PropertyBag bag) {
        
        try {
            
            int[] weights = new int[2];
            weights[0] = (int) bag.get(collWeightKey);
            weights[1] = (int) bag.get(visQueryWeightKey);
            
            queryBuilderSash.setWeights(weights);
            
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * The stored flag means collapsed, so visibility is its inverse; a missing flag keeps the
     * current state. The widget is not shown or hidden here.
     */
    protected void restoreQueryBuilderState(final PropertyBag bag) {
        
        Boolean showBuilder = ((Boolean) bag.get("queryBuilder.collapsed"));
        if (showBuilder != null) {
            queryBuilderVisible = !showBuilder;
        }
    }
}
