/*
 * Runs a query on one collection and shows the documents it returns one page at a time, with a
 * breadcrumb, a find bar, paging and document toolbars, a status line and a context menu of
 * document edits. An operation is started through startOperation, and its result comes back to
 * onResultReady. That method fills the page cache, records whether the results are exhausted, and
 * shows the page through showCachedPage. Paging, counting and enablement share currentOffset,
 * pageSize, totalCount, fullyLoaded and busy, so each of these methods reads what the others last
 * wrote. Subclasses supply the query text, the run and navigation methods, and the count request.
 */
package t3.utils.collectionview;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.function.Consumer;

import org.apache.commons.lang3.math.NumberUtils;
import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.eldanex.gui.AbstractDatabaseInfoBar;
import app.eldanex.gui.DatabaseInfoBar;
import app.eldanex.gui.ObjectKind;
import app.utils.connman.Connection3;
import app.utils.connman.ConnectionConfig;
import t3.eldanex.gui.bookmark.BookmarkManager;
import t3.eldanex.gui.bookmark.HistoryItem;
import t3.eldanex.gui.documents.DocumentEditHandler;
import t3.eldanex.gui.query.QueryEditorState;
import t3.utils.ErrorReporter;
import t3.utils.Feature;
import t3.utils.NavigationType;
import t3.utils.QueryResult;
import t3.utils.TabNavigation;
import t3.utils.ao.tabs.ConnectedTabBase;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.ao.tabs.TabManager;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.docsview.ConnectListener;
import t3.utils.docsview.CopyKind;
import t3.utils.docsview.DocViewType;
import t3.utils.docsview.DocsProvider;
import t3.utils.docsview.DocsViewer;
import t3.utils.docsview.DocumentMenuOptions;
import t3.utils.docsview.DocumentsView;
import t3.utils.docsview.DuplicateCollectionListener;
import t3.utils.docsview.ViewMode;
import t3.utils.export.ExportOptions;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.query.model.QueryDescription;
import t3.utils.query.model.QueryPlan;
import t3.utils.settings.AppSettings;
import t3.utils.state.PropertyBag;
import t3.utils.timing.ElapsedTimeUpdater;
import t3.utils.ui.tabs.CollectionContext;

/**
 * A tab that runs a query on a collection and shows its results page by page in a documents
 * view: the breadcrumb, query and search bars, the document toolbar, paging, the status line and
 * the documents context menu. Pages read are cached; with an open cursor the next pages are read
 * from it. Document changes go to the document handler: the tab itself when it implements
 * DocumentEditHandler, otherwise a DocumentActions on its collection.
 */
public abstract class AbstractResultsTab extends ConnectedTabBase implements DocsProvider, DuplicateCollectionListener, CollectionContext {

    /** Index of the result tab in the tab's results folder. */
    protected static final int QUERY_TAB_INDEX = 0;
    /**
     * The fixed choices of the page-size combo; a size typed into the combo is also accepted, as
     * long as it parses to a positive number.
     */
    private static final String[] PAGE_SIZES = {"10", "20", "50", "100", "200", "500", "1000"};

    /**
     * The database and collection are set through setServerName and setKeyName; the breadcrumb,
     * the documents source and the saved state all read them.
     */
    protected String databaseName;
    protected String collectionName;
    protected int pageSize;
    /**
     * Holds the documents read so far, indexed by their position in the result; showCachedPage
     * reads a page from it without going to the server.
     */
    protected final PageCache pageCache = new PageCache();
    /**
     * True from startOperation until a result, an error or a cancel clears it; while true, paging
     * and editing are disabled.
     */
    protected boolean busy;
    protected boolean operationRunning;
    protected boolean cancelable;
    protected boolean queryBuilderVisible;
    boolean editing;
    protected DocsViewer docsViewer;
    /**
     * Either the tab itself or the actions object; it is chosen once, in the constructor, and
     * receives every document edit from the context menu.
     */
    protected final DocumentEditHandler documentHandler;
    private final DocumentActions actions = new DocumentActions(this);
    /** Told of selection changes in the documents view. */
    protected final Listener pageListener = e -> updateActions();
    /**
     * Loaded once per tab, so it is available to subclasses that build export items.
     */
    protected final Image exportIcon = IconLoader.load(IconName.SaveAsFile);
    protected AbstractDatabaseInfoBar infoBar;
    protected Composite documentToolbarPanel;
    protected ToolBar resultsToolBar;
    protected final List<ToolItem> toolbarSeparators = new ArrayList<>();
    protected Label readOnlyIndicator;
    protected ElapsedTimeLabel elapsedTimeLabel;
    /**
     * The timer task behind the elapsed-time label; it is stopped whenever an operation ends or is
     * cancelled.
     */
    protected ScheduledFuture<?> elapsedTimeTask;
    /** The _id of a document to select once the next page is shown. */
    protected Object pendingDocument;

    private final Feature feature;
    private final List<ToolItem> editItems = new ArrayList<>();
    private final List<ToolItem> viewItems = new ArrayList<>();
    /**
     * The operation whose result onResultReady consumes; it is cast to ResultOperation, so
     * startOperation accepts only that type.
     */
    private ResultOperation activeOperation;
    private QueryDescription request;
    /**
     * Position of the first shown document in the whole result, zero-based; all paging arithmetic
     * starts from it.
     */
    private int currentOffset;
    /**
     * -1 means the total is unknown; it is set by a finished count, or by onResultReady when the
     * results are exhausted.
     */
    private long totalCount = -1;
    /**
     * Becomes true when the last operation reports it is exhausted, meaning the cache holds the
     * entire result.
     */
    private boolean fullyLoaded;
    /**
     * Routes the next count reply: when true it goes to a dialog (runCount), otherwise to the page
     * label (countDocuments).
     */
    private boolean queryCount;
    private Composite searchBar;
    private Text searchText;
    private Button matchCase;
    private ToolItem firstItem;
    private ToolItem previousItem;
    private ToolItem nextItem;
    private ToolItem pageItem;
    private Combo pageSizeCombo;
    private Label statusLabel;
    private ProgressBar progressBar;
    private ToolItem cancelItem;

    /**
     * The connection may be null for a tab being restored; in that case the page size comes from
     * the saved tab data instead of the connection settings.
     */
    protected AbstractResultsTab(final Composite parent, final int style, final CollectionTabData data, final Connection3 connection,
            final Feature feature) {
        super(parent, style, connection);
        this.feature = feature;
        // setConnection is skipped for a null connection, so a restored tab gets its connection
        // later, through restoreConnection.
        if (connection != null) {
            setConnection(connection);
        }
        pageSize = connection != null ? connection.getConfig().getPageSize() : data.getPageSize();
        // A subclass that implements DocumentEditHandler handles its own edits; any other tab
        // falls back to the actions object bound to it.
        documentHandler = this instanceof DocumentEditHandler ? (DocumentEditHandler) this : actions;
        // On each activation the tab reveals its namespace in the connection tree, but only when
        // selection sync is on in the settings.
        addListener(SWT.Activate, e -> {
            if (AppSettings.getInstance().isSelectionSyncEnabled()) {
                revealInNavigator();
            }
        });
        // On dispose, any running operation is stopped and an open server cursor is closed, so
        // neither outlives the widget.
        addDisposeListener(e -> {
            cancelPendingOperations();
            closeCursor();
        });
    }

    // ---- what the collection tab provides ----

    public abstract QueryEditorState getQueryModel();

    protected abstract String getQueryText();

    public abstract String getQueryBase();

    public abstract int getSkip();

    public abstract int getLimit();

    public abstract void setQueryText(String queryText);

    public abstract void setSortText(String sortText);

    public abstract void runPage(int limit, int skip);

    public abstract void navigatePage(int offset, int newPageSize);

    public abstract ConnectListener createCountRequest(boolean isQueryRequest, ErrorReporter errorReporter) throws Exception;

    public abstract void openExportDialog();

    protected abstract void applyQueryState(HistoryItem item, boolean updateCaret);

    protected abstract void buildRunToolbar(Composite parent);

    protected abstract void buildQueryPanel(Composite parent);

    protected abstract void updateQueryState();

    // ---- names and connection ----

    /** Sets the database; the tab opens with it. */
    public void setServerName(final String database) {
        // Only stores the name; the breadcrumb and view source pick it up the next time they are
        // built or updated.
        databaseName = database;
    }

    /** Sets the collection (or view) the tab shows. */
    public void setKeyName(final String collection) {
        collectionName = collection;
    }

    @Override
    public String getDatabaseName() {
        return databaseName;
    }

    @Override
    public String getDefaultCollectionName() {
        return collectionName;
    }

    @Override
    public String getCollectionName() {
        return collectionName;
    }

    @Override
    public Connection3 getServer() {
        return getConnection();
    }

    /** The settings of the tab's connection, which export sources refer to. */
    protected ConnectionConfig getConnectionDescriptor() {
        // Dereferences the connection, so it must only be called after a connection is set.
        return getConnection().getConfig();
    }

    /** The colour of the tab; none unless the tab's objects have one. */
    public Color getColor() {
        return null;
    }

    protected void updateNavigation() {
        // Uses the labels of the tab's own connection for both the database and the collection
        // entries of the navigation path.
        TabNavigation.setPath(getTabItem(), NavigationType.COLLECTION, Connection3.databaseLabel(getConnection(), databaseName),
                Connection3.collectionLabel(getConnection(), databaseName, collectionName));
    }

    /** Shows the tab's namespace in the connection tree; the collection tabs add the collection. */
    public void revealInNavigator() {
        updateResultTabState();
    }

    protected void notifyTitleChanged() {
        // Reports the change to the tab manager of this shell, so the tab strip can redraw the
        // item; it does nothing when either the item or the manager is missing.
        final DTabItem item = getTabItem();
        final TabManager manager = TabManager.getManagerForShell(getShell());
        if (item != null && manager != null) {
            manager.onTabUpdated(item);
        }
    }

    public boolean isCurrentTab() {
        final DTabItem item = getTabItem();
        // True only when this tab's item is the one selected in its own tab folder.
        return item != null && item.getParent().getSelection() == item;
    }

    protected boolean isReady() {
        // The documents viewer is created by the subclass; until it exists, or after disposal, the
        // tab cannot show results.
        return docsViewer != null && !isDisposed();
    }

    protected boolean isCountRequired() {
        // When a subclass returns true, onResultReady starts a count after each page that does not
        // reach the end of the results.
        return false;
    }

    protected boolean supportsQueryBuilder() {
        return false;
    }

    public boolean isQueryBuilderVisible() {
        // Both conditions are needed, so the visible flag has no effect on a tab that has no query
        // builder.
        return supportsQueryBuilder() && queryBuilderVisible;
    }

    // ---- building the tab ----

    /** The breadcrumb of connection, database and collection. */
    protected void createHeaderBar(final Composite parent, final Optional options) {
        // The header consists of the breadcrumb alone; a subclass can override this to add more.
        createInfoBar(parent, options);
    }

    protected void createInfoBar(final Composite parent, final Optional options) {
        // getOrCreate is given the parent, so the bar may be one already in the parent rather than
        // a new one.
        infoBar = DatabaseInfoBar.getOrCreate(parent, getConnection(), databaseName, collectionName, ObjectKind.COLLECTION, options);
    }

    /** The run toolbar and the query panel. */
    protected void createInfoBar(final Composite parent) {
        // A one-column wrapper with no margins, so the run toolbar sits directly above the query
        // panel, and both fill the width.
        final Composite bar = new Composite(parent, SWT.NONE);
        bar.setLayout(LayoutBuilder.create().columns(1).margins(0, 0).spacing(0, 0).build());
        bar.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        buildRunToolbar(bar);
        buildQueryPanel(bar);
    }

    /** The bar that finds text in the results. */
    protected void createSearchBar(final Composite parent) {
        searchBar = new Composite(parent, SWT.NONE);
        // Four columns, one for each child: the label, the text, the Find Next button and the
        // Match case check.
        searchBar.setLayout(LayoutBuilder.create().columns(4).margins(8, 2).build());
        searchBar.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        new Label(searchBar, SWT.NONE).setText("Find in results:");
        searchText = new Text(searchBar, SWT.BORDER | SWT.SEARCH);
        searchText.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        final Button next = new Button(searchBar, SWT.PUSH);
        next.setText("Find Next");
        matchCase = new Button(searchBar, SWT.CHECK);
        matchCase.setText("Match case");
        // Empty text is ignored; on a miss the status line reports it, and a hit is left for the
        // viewer to show.
        final Listener find = e -> {
            if (!searchText.getText().isEmpty() && !docsViewer.find(searchText.getText(), matchCase.getSelection())) {
                showStatus("\"" + searchText.getText() + "\" not found", false, false);
            }
        };
        next.addListener(SWT.Selection, find);
        // DefaultSelection is Enter in the text field, so Enter and the button run the same
        // search.
        searchText.addListener(SWT.DefaultSelection, find);
    }

    public void setSearchBarVisible(final boolean visible) {
        // Nothing happens before createSearchBar has run.
        if (searchBar != null) {
            searchBar.setVisible(visible);
            ((GridData) searchBar.getLayoutData()).exclude = !visible;
            layout(true, true);
            // Focus moves to the text only when the bar is shown, so that typing can start at
            // once.
            if (visible) {
                searchText.setFocus();
            }
        }
    }

    /** The toolbar item that shows and hides the search bar. */
    protected ToolItem createSearchItem(final ToolBar bar) {
        final ToolItem item = new ToolItem(bar, SWT.CHECK);
        item.setImage(IconLoader.load(IconName.Search));
        item.setToolTipText("Find in results");
        // The check starts in the bar's current state; if the bar does not exist yet, it starts
        // unchecked.
        item.setSelection(searchBar != null && searchBar.isVisible());
        item.addListener(SWT.Selection, e -> setSearchBarVisible(item.getSelection()));
        return item;
    }

    protected ToolItem createRunItem(final ToolBar bar) {
        final ToolItem item = new ToolItem(bar, SWT.PUSH);
        item.setImage(IconLoader.load(IconName.Run));
        item.setToolTipText("Run query");
        // Running from the toolbar always restarts at the first document, with the current page
        // size.
        item.addListener(SWT.Selection, e -> runPage(pageSize, 0));
        return item;
    }

    protected void createResultsHeader(final Composite parent) {
        buildTabContent(parent);
    }

    /** The header of the results: the panel for the document toolbar. */
    protected void buildTabContent(final Composite parent) {
        // Only the empty panel is made here; subclasses fill it with the document toolbar, and
        // setEditEnabled toggles all its children.
        documentToolbarPanel = new Composite(parent, SWT.NONE);
        documentToolbarPanel.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
    }

    /** Adds the Tree, Table and JSON view items. */
    protected void addViewModeItems(final ToolBar bar) {
        // The label comes from the enum name with only its first letter kept upper case, so TREE
        // gives "Tree" and JSON gives "Json".
        for (final ViewMode mode : new ViewMode[] {ViewMode.TREE, ViewMode.TABLE, ViewMode.JSON}) {
            final ToolItem item = new ToolItem(bar, SWT.RADIO);
            item.setText(mode.name().charAt(0) + mode.name().substring(1).toLowerCase());
            item.setToolTipText(item.getText() + " View");
            item.setData(mode);
            // Radio items also fire Selection on the item being deselected, so only the newly
            // selected item switches the view.
            item.addListener(SWT.Selection, e -> {
                if (item.getSelection()) {
                    setViewMode(mode);
                }
            });
            viewItems.add(item);
        }
        // Marks the item of the viewer's current type, so the toolbar matches a view that was set
        // before the items existed.
        syncViewItems();
    }

    /** The paging toolbar above the documents. */
    protected void addResultsToolbar(final Composite parent) {
        resultsToolBar = (ToolBar) WidgetFactory.TOOLBAR.create(parent);
        resultsToolBar.setLayoutData(LayoutDataBuilder.create().align(SWT.END, SWT.CENTER).grab(true, false).build());
        // Moves the toolbar before the viewer in its parent's order, so the layout places it above
        // the documents.
        if (docsViewer != null) {
            resultsToolBar.moveAbove(docsViewer);
        }
        buildToolbar();
    }

    /** First, previous, page size, next and the page shown, which counts the documents when clicked. */
    protected void buildToolbar() {
        firstItem = toolItem(IconName.FirstPage, "First page", () -> navigatePage(0, pageSize));
        // Going back never goes below zero: at offset 15 with a page size of 20 it goes to offset
        // 0.
        previousItem = toolItem(IconName.PrevPage, "Previous page", () -> navigatePage(Math.max(0, currentOffset - pageSize), pageSize));
        // A separator item can host a control; here it carries the page-size combo, with a width
        // scaled for the display.
        final ToolItem sizeItem = new ToolItem(resultsToolBar, SWT.SEPARATOR);
        pageSizeCombo = new Combo(resultsToolBar, SWT.DROP_DOWN);
        pageSizeCombo.setItems(PAGE_SIZES);
        pageSizeCombo.setText(String.valueOf(pageSize));
        pageSizeCombo.setToolTipText("Documents per page");
        sizeItem.setControl(pageSizeCombo);
        sizeItem.setWidth(WidgetUtils.scale(70));
        // Next is not bounded here; updateControlsEnabled disables it on the last page.
        nextItem = toolItem(IconName.NextPage, "Next page", () -> navigatePage(currentOffset + pageSize, pageSize));
        pageItem = new ToolItem(resultsToolBar, SWT.PUSH);
        pageItem.setToolTipText("Count documents");
        // The page label doubles as a button that starts a document count.
        pageItem.addListener(SWT.Selection, e -> countDocuments());
        updatePageItem();
    }

    private ToolItem toolItem(final IconName icon, final String tip, final Runnable action) {
        final ToolItem item = new ToolItem(resultsToolBar, SWT.PUSH);
        item.setImage(IconLoader.load(icon));
        item.setToolTipText(tip);
        item.addListener(SWT.Selection, e -> action.run());
        return item;
    }

    /** Runs the current page again with the page size typed or chosen. */
    protected void connectPageSizeListeners() {
        // A choice from the list (Selection) and Enter after typing (DefaultSelection) both apply
        // the combo's size and run the current page again.
        final Listener listener = e -> runIfIdle(true);
        pageSizeCombo.addListener(SWT.Selection, listener);
        pageSizeCombo.addListener(SWT.DefaultSelection, listener);
    }

    /** The table toolbar: stepping into embedded documents and out again. */
    protected void addTableToolbar(final Composite parent) {
        final ToolBar bar = (ToolBar) WidgetFactory.TOOLBAR.create(parent);
        bar.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        addTextItem(bar, "Step Into Column", this::stepIntoColumn);
        addTextItem(bar, "Step Into Cell", this::stepIntoCell);
        addTextItem(bar, "Step Out", this::stepOut);
    }

    private static void addTextItem(final ToolBar bar, final String text, final Runnable action) {
        final ToolItem item = new ToolItem(bar, SWT.PUSH);
        item.setText(text);
        item.addListener(SWT.Selection, e -> action.run());
    }

    /** The status line: message, read-only mark, elapsed time, progress and cancel. */
    protected void addStatusLine(final Composite parent) {
        final Composite line = new Composite(parent, SWT.NONE);
        // Five columns for the five children: the message, the read-only mark, the elapsed time,
        // the progress bar and the cancel toolbar.
        line.setLayout(LayoutBuilder.create().columns(5).margins(4, 2).build());
        line.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        statusLabel = new Label(line, SWT.NONE);
        // Only the message grabs space, so the other parts stay at their natural size at the
        // right.
        statusLabel.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        readOnlyIndicator = new Label(line, SWT.NONE);
        readOnlyIndicator.setText("Read-only");
        elapsedTimeLabel = new ElapsedTimeLabel(line);
        progressBar = new ProgressBar(line, SWT.INDETERMINATE);
        final ToolBar bar = (ToolBar) WidgetFactory.TOOLBAR.create(line);
        cancelItem = new ToolItem(bar, SWT.PUSH);
        cancelItem.setImage(IconLoader.load(IconName.Cancel));
        cancelItem.setToolTipText("Cancel");
        // Cancel stops the operation, re-enables the toolbars that were disabled while it ran, and
        // says so in the status line.
        cancelItem.addListener(SWT.Selection, e -> {
            cancelPendingOperations();
            setEditEnabled(true);
            showStatus("Cancelled", false, false);
        });
        // The progress bar and the cancel item start hidden and disabled until an operation shows
        // them.
        setProgressVisible(false);
        updateReadOnlyState(isReadOnly());
    }

    /** The edit items are enabled only while the documents can be changed. */
    protected void registerEditItems(final ToolItem... items) {
        // The items are kept so that updateControlsEnabled and updateReadOnlyState can toggle them
        // together.
        editItems.addAll(List.of(items));
    }

    // ---- view modes, menus and the documents view ----

    @Override
    public DocumentsView getDocumentsView() {
        return docsViewer;
    }

    public void setViewMode(final t3.utils.settings.ViewMode mode) {
        // Takes a settings-level view mode, maps it to a viewer type, and then marks the matching
        // toolbar item.
        docsViewer.setViewType(DocViewType.of(mode));
        syncViewItems();
    }

    @Override
    public void setViewMode(final ViewMode mode) {
        // Unlike the settings overload, this one also refreshes the enablement of the paging and
        // edit items.
        docsViewer.setViewType(mode.toType());
        syncViewItems();
        updateControlsEnabled();
    }

    private void syncViewItems() {
        for (final ToolItem item : viewItems) {
            // Relies on each view item carrying its ViewMode as data, as set in addViewModeItems;
            // with no viewer, every item is unchecked.
            item.setSelection(docsViewer != null && ((ViewMode) item.getData()).toType() == docsViewer.getViewType());
        }
    }

    protected String getCurrentViewName() {
        return docsViewer.getViewType().name();
    }

    @Override
    public boolean isEditable() {
        // The tab is editable only when a viewer exists, the viewer accepts edits, the connection
        // is not read-only, and no operation is running.
        return docsViewer != null && docsViewer.isEditable() && !isReadOnly() && !busy;
    }

    public boolean isShowingResults() {
        return docsViewer != null && docsViewer.isVisible();
    }

    public DocumentMenuOptions createMenuOptions() {
        // The options start from the viewer's selection, and the edit flag then adds the tab-level
        // check.
        final DocumentMenuOptions options = new DocumentMenuOptions(docsViewer.getSelectionState());
        options.setEditable(isEditable());
        return options;
    }

    @Override
    public void fillMenu(final Menu menu) {
        fillContextMenu(menu, createMenuOptions());
    }

    /** The documents context menu, with the items the options allow enabled. */
    protected void fillContextMenu(final Menu menu, final DocumentMenuOptions o) {
        final DocumentEditHandler h = documentHandler;
        // Each item is enabled from the options; document and field edits go to documentHandler,
        // while viewing and copying go to the viewer.
        DocumentsView.addMenuItem(menu, "Vie&w Document", o.hasSingleSelection(), this::viewDocument);
        DocumentsView.addMenuItem(menu, "&Edit Document...", o.isEditDocumentEnabled(), h::editDocument);
        DocumentsView.addMenuItem(menu, "&Insert Document...", o.isAddDocumentEnabled(), h::insertDocument);
        DocumentsView.addMenuItem(menu, "D&uplicate Document", o.isCloneDocumentEnabled(), h::duplicateDocument);
        DocumentsView.addMenuItem(menu, "&Delete Document(s)", o.isDeleteDocumentEnabled(), h::deleteDocument);
        // Paste needs both the option and a pending paste, so it stays disabled even on an
        // editable selection when nothing is waiting to be pasted.
        DocumentsView.addMenuItem(menu, "&Paste Document(s)", o.isPasteDocumentsEnabled() && hasPendingPaste(), h::pasteDocuments);
        new MenuItem(menu, SWT.SEPARATOR);
        DocumentsView.addMenuItem(menu, "Edit &Value / Type...", o.isEditValueEnabled(), h::editValue);
        DocumentsView.addMenuItem(menu, "Set to &null", o.isNullValueEnabled(), h::setNullValue);
        DocumentsView.addMenuItem(menu, "&Add Field/Value...", o.isAddFieldEnabled(), h::addField);
        DocumentsView.addMenuItem(menu, "Add Array &Element...", o.isAddArrayElementEnabled(), h::addArrayElement);
        DocumentsView.addMenuItem(menu, "Re&move Field", o.isRemoveFieldEnabled(), h::removeField);
        // Removing an array element uses the same handler as removing a field.
        DocumentsView.addMenuItem(menu, "Remove Array Elemen&t", o.isRemoveArrayElementEnabled(), h::removeField);
        DocumentsView.addMenuItem(menu, "&Rename Field...", o.isRenameFieldEnabled(), h::renameField);
        DocumentsView.addMenuItem(menu, "Duplicate Fiel&d...", o.isRefactoringEnabled(), h::duplicateField);
        new MenuItem(menu, SWT.SEPARATOR);
        // The three copy-value items need exactly one selected value; copying documents needs any
        // documents.
        final boolean value = o.getSelection().hasSingleValue();
        DocumentsView.addMenuItem(menu, "&Copy Value", value, () -> docsViewer.copy(CopyKind.VALUE));
        DocumentsView.addMenuItem(menu, "Copy &Field", value, () -> docsViewer.copy(CopyKind.FIELD));
        DocumentsView.addMenuItem(menu, "Copy Field &Path", value, () -> docsViewer.copy(CopyKind.FIELD_PATH));
        DocumentsView.addMenuItem(menu, "Copy Document(&s)", o.hasDocuments(), docsViewer::copyDocuments);
    }

    public void viewDocument() {
        docsViewer.viewDocument();
    }

    /** The Update dialog of the collection; only while its documents can be changed. */
    public void openUpdateDialog() {
        // These dialogs always go through the actions object, whichever edit handler the tab uses,
        // and open only while the tab is editable.
        if (isEditable()) {
            actions.openUpdateDialog();
        }
    }

    public void openDeleteDialog() {
        if (isEditable()) {
            actions.openDeleteDialog();
        }
    }

    public void addColumn() {
        // A new column in the table view is added as a field through the edit handler.
        documentHandler.addField();
    }

    /** Exports the results through the export wizard. */
    @Override
    public void exportResults() {
        openExportDialog();
    }

    @Override
    public void exportWith(final ExportOptions options) {
        openExportDialog();
    }

    // ---- tabs of the results folder ----

    private CTabItem resultsItem() {
        // Walks up from the viewer to this tab, and returns the folder item whose control is the
        // ancestor sitting directly in a CTabFolder; it returns null when there is no viewer or no
        // folder.
        for (Control c = docsViewer; c != null && c != this; c = c.getParent()) {
            if (c.getParent() instanceof CTabFolder) {
                for (final CTabItem item : ((CTabFolder) c.getParent()).getItems()) {
                    if (item.getControl() == c) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    protected void selectResultsTab() {
        final CTabItem item = resultsItem();
        if (item != null) {
            item.getParent().setSelection(item);
        }
    }

    /** Selects a tab of the results folder; the result tab then runs the query from skip on. */
    protected void selectTab(final int index, final int skip) {
        final CTabItem item = resultsItem();
        if (item != null) {
            // The index is applied to the folder that holds the results item; without such a
            // folder, no selection happens.
            item.getParent().setSelection(index);
        }
        // Only the result tab triggers a run, here with the current page size, starting at the
        // given skip.
        if (index == QUERY_TAB_INDEX) {
            runPage(pageSize, skip);
        }
    }

    public void activateResultsTab() {
        selectResultsTab();
    }

    // ---- running operations and showing results ----

    protected ConnectListener getActiveOperation() {
        return activeOperation;
    }

    /** The request of the query shown. */
    protected QueryDescription getRequest() {
        return request;
    }

    /** The query shown, to explain or to show as code. */
    protected QueryPlan createQueryPlan() {
        return request;
    }

    protected void startOperation(final ConnectListener operation) {
        // The cast fails for any listener that is not a ResultOperation.
        activeOperation = (ResultOperation) operation;
        // busy is set before the operation starts, so a result arriving early finds the flags
        // already consistent.
        busy = true;
        activeOperation.start();
        updateControlsEnabled();
    }

    protected void cancelPendingOperations() {
        // The reference is dropped after cancel, so onResultReady cannot consume a cancelled
        // operation.
        if (activeOperation != null) {
            activeOperation.cancel();
            activeOperation = null;
        }
        busy = false;
        operationRunning = false;
        cancelable = false;
        // The elapsed-time timer is stopped even when no operation was active.
        ElapsedTimeUpdater.stop(elapsedTimeTask);
    }

    private void closeCursor() {
        if (request != null && request.hasCursor()) {
            // The cursor is cleared after it is closed, so a second call, from dispose after
            // clearResults for example, does nothing.
            request.getCursor().close();
            request.setCursor(null);
        }
    }

    protected void clearResults() {
        // Resets everything paging depends on; totalCount goes back to unknown, and the page label
        // then reads "No documents".
        closeCursor();
        pageCache.clear();
        totalCount = -1;
        fullyLoaded = false;
        docsViewer.setDocuments(List.of());
        updatePageItem();
    }

    public void loadPage(final int limit, final int skip, final boolean randomSample) {
        // Unless a random sample is asked for, the normal run path is used.
        if (!randomSample) {
            runPage(limit, skip);
            return;
        }
        try {
            // A sample replaces whatever is shown: the running operation is cancelled and the old
            // cursor and cache are cleared before the sample operation starts.
            cancelPendingOperations();
            clearResults();
            startOperation(RequestFactory.createSampleOperation(getConnection(), databaseName, collectionName, getQueryBase(), limit, this));
            showStatus("Reading a random sample", false, false);
        } catch (Exception e) {
            // An error raised while creating or starting the operation is shown in an error
            // dialog.
            handleError(e);
        }
    }

    /** Shows the page; cached pages at once, others read from the server. */
    protected void showPage(final int offset, final int size) {
        navigatePage(offset, size);
    }

    protected void showCachedPage(final int offset, final int size) {
        // Offset and size are stored before the documents are set, because updateActions then
        // computes the paging state from them.
        currentOffset = offset;
        pageSize = size;
        docsViewer.setDocuments(pageCache.get(offset, size));
        updateActions();
    }

    public void refresh() {
        runPage(pageSize, currentOffset);
    }

    /** Runs the current page again; with commit, with the page size typed in the toolbar. */
    public void runIfIdle(final boolean commit) {
        if (commit) {
            // Text that is not a number keeps the current size, and zero or less is ignored by
            // setPageSize.
            setPageSize(NumberUtils.toInt(pageSizeCombo.getText(), pageSize));
        }
        runPage(pageSize, currentOffset);
    }

    public void setPageSize(final int size) {
        // A non-positive size is ignored, but the combo is still rewritten below, which clears
        // invalid text; typing 0 shows the previous size again.
        if (size > 0) {
            pageSize = size;
        }
        if (!WidgetUtils.isDisposed(pageSizeCombo)) {
            pageSizeCombo.setText(String.valueOf(pageSize));
        }
    }

    /** Shows a page read by a find, findOne, fetch or sample operation. */
    public void onResultReady(final QueryResult result, final boolean resultSuccess) {
        // The result belongs to the operation started last; its request is kept so that paging and
        // counting can reuse the cursor and the query.
        final ResultOperation operation = activeOperation;
        request = operation.getRequest();
        final List<Document> documents = result.getPage().getDocuments();
        // A fetch continues an open cursor and appends to the cache; any other operation replaces
        // the cache, starting at the operation's page offset.
        if (operation.isFetch()) {
            pageCache.append(documents);
        } else {
            pageCache.reset(operation.getPage(), documents);
        }
        fullyLoaded = operation.isExhausted();
        if (fullyLoaded) {
            // Once exhausted, the total follows from the cache: a last index of 49 gives 50
            // documents, with no count needed.
            totalCount = pageCache.getLastIndex() + 1;
        }
        // These are the same flags cancelPendingOperations clears, reset here because the
        // operation has finished.
        busy = false;
        operationRunning = false;
        cancelable = false;
        ElapsedTimeUpdater.stop(elapsedTimeTask);
        docsViewer.setSource(getConnection(), databaseName, collectionName);
        // Results from a view are never editable, whatever the connection allows.
        docsViewer.setEditable(!isReadOnly() && !result.isView());
        setProgressVisible(false);
        setEditEnabled(true);
        showCachedPage(operation.getPage(), operation.getPageSize());
        showStatus(documents.size() + " documents read", false, false);
        if (pendingDocument != null) {
            // The pending _id is searched as text, matching case, and then cleared, so only one
            // result uses it.
            docsViewer.find(String.valueOf(pendingDocument), true);
            pendingDocument = null;
        }
        // A count runs only when the subclass requires it and the total is not already known from
        // exhaustion.
        if (isCountRequired() && !fullyLoaded) {
            countDocuments();
        }
        // The second argument is an error flag, hence the negation of the success flag.
        onQueryResult(result, !resultSuccess);
    }

    /** Called once a result is shown. */
    public void onQueryResult(final QueryResult result, final boolean error) {
        updateResultTabState();
    }

    /** Counts the documents of the query shown, for the page label. */
    private void countDocuments() {
        // Without a shown query there is nothing to count.
        if (request == null) {
            return;
        }
        // The count request is not a query count (false), so its reply updates the page label; a
        // failure is shown in red in the status line rather than in a dialog.
        try {
            ((ResultOperation) createCountRequest(false, (source, editor, control) -> showStatus("Count failed: " + source.getMessage(), false, true))).start();
        } catch (Exception e) {
            handleError(e);
        }
    }

    /** Counts the documents matching the query in the editors and shows the count. */
    public void runCount() {
        try {
            final ResultOperation count = (ResultOperation) createCountRequest(true,
                    (source, editor, control) -> MessageDialogs.showError(getShell(), "Count", source));
            // The flag is set before the count starts, so onCountReady shows the reply in a dialog
            // instead of the page label.
            queryCount = true;
            count.start();
        } catch (Exception e) {
            handleError(e);
        }
    }

    void onCountReady(final long count) {
        // A count may reply after the tab has closed; in that case the reply is dropped.
        if (isDisposed()) {
            return;
        }
        if (queryCount) {
            // The flag is reset here, so later counts go to the page label again.
            queryCount = false;
            MessageDialogs.showInfo(getShell(), "Count", count + " documents match the query.");
        } else {
            totalCount = count;
            updateActions();
        }
    }

    public void onError(final String error, final Throwable e) {
        // The operation is cancelled first, even on a disposed tab, so the flags and timer are
        // reset before the widgets are checked.
        cancelPendingOperations();
        if (isDisposed()) {
            return;
        }
        setProgressVisible(false);
        setEditEnabled(true);
        showStatus(error, false, true);
        MessageDialogs.showError(getShell(), "Query failed", error, e);
    }

    /**
     * Called after each operation; the collection tab runs its queued operations from here. It may
     * run after a new operation started, which stays the active one.
     */
    public void runNextQueued() {
        // A new operation may have started in the meantime, setting busy; only when nothing is
        // running is the finished operation dropped.
        if (!busy) {
            activeOperation = null;
        }
    }

    protected void handleError(final Exception e) {
        MessageDialogs.showError(getShell(), "Error", e);
    }

    protected boolean hasOpenCursor() {
        // True while the server cursor of the shown query is still open, meaning later pages can
        // be fetched from it.
        return request != null && request.hasCursor();
    }

    protected boolean isFullyLoaded() {
        return fullyLoaded;
    }

    protected long getTotalCount() {
        return totalCount;
    }

    protected boolean isOnLastPage() {
        // The last index comes from the count when known, otherwise from the cache when fully
        // loaded, and otherwise is unbounded, so Next stays enabled; with a total of 45, offset 40
        // and page size 10, 50 > 44 makes it the last page.
        final long last = totalCount >= 0 ? totalCount - 1 : fullyLoaded ? pageCache.getLastIndex() : Long.MAX_VALUE;
        return currentOffset + pageSize > last;
    }

    private void updatePageItem() {
        if (WidgetUtils.isDisposed(pageItem)) {
            return;
        }
        // The label reflects the documents actually shown, not the page size, so a short last page
        // reads "Documents 41 to 45".
        final int shown = docsViewer == null ? 0 : docsViewer.getDocuments().size();
        // The shown range is one-based: offset 20 with 20 shown and a total of 95 reads "Documents
        // 21 to 40 of 95"; an unknown total omits the "of" part.
        pageItem.setText(shown == 0 ? "No documents" : "Documents " + (currentOffset + 1) + " to " + (currentOffset + shown)
                + (totalCount >= 0 ? " of " + totalCount : ""));
        // The toolbar is packed and its parent laid out because the label's width changes with its
        // text.
        resultsToolBar.pack();
        resultsToolBar.getParent().layout();
    }

    // ---- status and enablement ----

    /**
     * Shows a message in the status line; single tells that one document is read, so paging is
     * off meanwhile, and error shows the message as an error.
     */
    protected void showStatus(final String message, final boolean single, final boolean error) {
        if (WidgetUtils.isDisposed(statusLabel)) {
            return;
        }
        statusLabel.setText(message);
        // Red marks an error; any other message falls back to the default colour.
        statusLabel.setForeground(error ? getDisplay().getSystemColor(SWT.COLOR_RED) : null);
        if (single) {
            // Only first, previous and next are disabled; the page-size combo and the page label
            // stay as they are.
            for (final ToolItem item : new ToolItem[] {firstItem, previousItem, nextItem}) {
                WidgetUtils.setEnabled(item, false);
            }
        }
    }

    protected void resetStatus() {
        showStatus("", false, false);
    }

    protected void setProgressVisible(final boolean visible) {
        if (!WidgetUtils.isDisposed(progressBar)) {
            progressBar.setVisible(visible);
            // Cancel is usable exactly while progress is shown.
            cancelItem.setEnabled(visible);
        }
    }

    public void setEditEnabled(final boolean enable) {
        if (!WidgetUtils.isDisposed(resultsToolBar)) {
            resultsToolBar.setEnabled(enable);
        }
        if (!WidgetUtils.isDisposed(documentToolbarPanel)) {
            // Disables every child of the document toolbar panel, not only the panel itself.
            WidgetUtils.setEnabledRecursively(documentToolbarPanel, enable);
        }
    }

    /** Enables or disables the controls around the query while a query runs. */
    public void setQueryControlsEnabled(final boolean enabled) {
        if (!WidgetUtils.isDisposed(infoBar)) {
            infoBar.setEnabled(enabled);
        }
    }

    public void updateControlsEnabled() {
        // First and previous need an offset past the start; next needs a page after this one, and
        // all three are off while busy.
        WidgetUtils.setEnabled(firstItem, !busy && currentOffset > 0);
        WidgetUtils.setEnabled(previousItem, !busy && currentOffset > 0);
        WidgetUtils.setEnabled(nextItem, !busy && !isOnLastPage());
        updatePageItem();
        for (final ToolItem item : editItems) {
            // Edit items also stay off while an edit is in progress.
            WidgetUtils.setEnabled(item, isEditable() && !editing);
        }
    }

    protected void updateReadOnlyState(final boolean readOnly) {
        if (!WidgetUtils.isDisposed(readOnlyIndicator)) {
            readOnlyIndicator.setVisible(readOnly);
        }
        for (final ToolItem item : editItems) {
            // Unlike updateControlsEnabled, this does not check the viewer's own editability.
            WidgetUtils.setEnabled(item, !readOnly && !busy);
        }
    }

    /** Updates the tab item with the tab's colour. */
    public void updateResultTabState() {
        final DTabItem item = getTabItem();
        if (item != null && !item.isDisposed()) {
            item.setColor(getColor());
        }
    }

    public void updateActions() {
        // Called from listeners and timers that can fire after disposal, so it first checks that
        // the tab is still alive.
        if (!isDisposed()) {
            updateControlsEnabled();
            updateResultTabState();
        }
    }

    public void relayout() {
        layout(true, true);
    }

    /** Lays out the breadcrumb again after the query or its loaded bookmark changed. */
    protected void relayoutBuilder() {
        if (!WidgetUtils.isDisposed(infoBar)) {
            infoBar.layout(true, true);
        }
    }

    /**
     * Shows a saved query as the one loaded into the editors; a query without a name (from the
     * history, or the default query) leaves no bookmark loaded.
     */
    protected void setLoadedQuery(final JsonText query, final boolean updated) {
        // A query without a name selects nothing, so the editors count as having no bookmark
        // loaded.
        getQueryModel().select(query != null && query.getName() != null ? query : null);
    }

    /** Forgets the column widths, for results whose columns changed. */
    protected void resetColumns() {
        docsViewer.resetColumns();
    }

    protected void runLater(final Runnable action) {
        // The action runs later on the UI thread, and is skipped if the tab was closed in the
        // meantime.
        getDisplay().asyncExec(() -> {
            if (!isDisposed()) {
                action.run();
            }
        });
    }

    /** Applies a query from the history or a bookmark and runs it; home starts with the caret unchanged. */
    public void restoreHistory(final HistoryItem item, final boolean homeTriggered) {
        // The caret is moved to the query unless the history was opened from home; the query then
        // runs from the first document.
        applyQueryState(item, !homeTriggered);
        runPage(pageSize, 0);
    }

    // ---- the visual query builder ----

    /** Takes the query built in the visual query builder into the query editor after a short pause. */
    protected void throttledUpdateQuery(final String query) {
        // Each call schedules its own 300 ms timer, and the text is applied only if the tab still
        // exists when it fires.
        getDisplay().timerExec(300, () -> {
            if (!isDisposed()) {
                setQueryText(query);
            }
        });
    }

    protected void onChangeFilt(final String filter) {
        setQueryText(filter);
    }

    protected void onChangeSort(final String sort) {
        setSortText(sort);
    }

    protected void saveQueryBuilderState(final PropertyBag bag) {
        // Stored as collapsed, which is the negation of visible; a tab without a query builder
        // always saves collapsed.
        bag.put("queryBuilder.collapsed", !isQueryBuilderVisible());
    }

    // ---- state kept across sessions ----

    protected void saveConnectionState(final PropertyBag bag) {
        // The connection details are written first, followed by the namespace the tab shows.
        writeConnectionInfo(bag);
        bag.put("query.database", databaseName);
        bag.put("query.collection", collectionName);
    }

    /** Restores the connection once the tab is shown, then gives it to the callback. */
    protected void restoreConnection(final PropertyBag bag, final Consumer<Connection3> callback) {
        // The restore is deferred until the tab is shown; the string identifies the kind of tab to
        // the restoring code.
        restoreConnectionLater(bag, callback, "collection tab");
    }

    /** Shows the tab's namespace with the connection now known, then runs the reload. */
    protected void updateConnectionAndReload(final Runnable reload) {
        // The viewer source, read-only mark and navigation path are refreshed before the reload,
        // so the results are shown against the new connection.
        docsViewer.setSource(getConnection(), databaseName, collectionName);
        updateReadOnlyState(isReadOnly());
        updateNavigation();
        reload.run();
    }

    /** Keeps the id of the bookmark the query was loaded from. */
    protected void saveQueryText(final PropertyBag bag) {
        final HistoryItem loaded = getQueryModel().getLoadedQuery();
        // Only the bookmark id is stored; a query that was not loaded from a bookmark stores null.
        bag.put("query.bookmark", loaded == null ? null : loaded.getId().toString());
    }

    protected void restoreQueryText(final PropertyBag bag) {
        final String id = (String) bag.get("query.bookmark");
        // The stored id is parsed as a UUID and looked up among the query bookmarks; a bookmark
        // that no longer exists leaves the selection unchanged.
        final HistoryItem loaded = id == null ? null : BookmarkManager.QUERIES.findById(UUID.fromString(id));
        if (loaded != null) {
            getQueryModel().select(loaded);
        }
    }

    /** Keeps the position of the page shown. */
    protected void saveSortState(final PropertyBag bag) {
        bag.put("page.offset", currentOffset);
    }

    /** Restores the page position and the search bar. */
    protected void restoreSortState(final PropertyBag bag) {
        // The offset is taken as saved, defaulting to the first page; the search bar flag read
        // here is the one saveViewSettings writes.
        currentOffset = (Integer) bag.getOrDefault("page.offset", 0);
        setSearchBarVisible(Boolean.TRUE.equals(bag.get("searchBar.visible")));
    }

    protected void saveViewSettings(final PropertyBag bag) {
        // A search bar that was never built is saved as hidden.
        bag.put("searchBar.visible", searchBar != null && searchBar.isVisible());
    }
}
