/*
 * Abstract base for a tab that edits, runs and pages MongoDB find queries on one collection. A
 * single-line query editor is always present, while the projection, sort, skip and limit editors
 * live in a builder panel that setQueryBuilderVisible creates and disposes on demand; while they
 * are disposed, their text is kept in string fields that the getters and setters fall back on.
 * runQuery reads every editor plus findOptions, snapshots the result as lastRunQuery, starts a
 * find operation from RequestFactory and records history, and onResultReady then accepts only
 * results for the active operation. Around that core sit bookmark saving, a per-collection default
 * query, clipboard paste of JSON or shell scripts, export, and PropertyBag state persistence;
 * subclasses supply updateQueryState and executeRequest.
 */
package t3.utils.collectionview;

import com.google.common.base.Strings;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Collation;
import com.mongodb.internal.client.model.FindOptions;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.apache.commons.lang3.math.NumberUtils;
import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AbstractDatabaseInfoBar;
import app.eldanex.gui.AppWindow;
import app.eldanex.gui.CollectionTab;
import app.eldanex.gui.ViewTab;
import t3.eldanex.gui.bookmark.BookmarkManager;
import t3.eldanex.gui.bookmark.HistoryItem;
import t3.eldanex.gui.query.QueryEditorHost;
import t3.eldanex.gui.query.QueryEditorState;
import t3.eldanex.gui.query.SaveQueryDialog;
import t3.eldanex.gui.script.dialogs.ScriptErrorDialog;
import t3.utils.AppInfo;
import t3.utils.Clipboard;
import t3.utils.DocumentConverter;
import t3.utils.ErrorReporter;
import t3.utils.Feature;
import t3.utils.PageResult;
import t3.utils.Platform;
import t3.utils.QueryResult;
import t3.utils.QueryScriptBuilder;
import t3.utils.TextBinding;
import t3.utils.TextUtils2;
import t3.utils.analytics.ActivityLogger;
import app.utils.connman.Connection3;
import app.utils.connman.ServerVersion;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.ao.tabs.DockTabFolder;
import t3.utils.ao.tabs.TabManager;
import t3.utils.docsview.ConnectListener;
import t3.utils.docsview.DuplicateCollectionListener;
import t3.utils.export.sources.CollectionExportSource;
import t3.utils.export.sources.CursorExportSource;
import t3.utils.export.sources.QueryExportSource;
import t3.utils.export.sources.SelectedDocumentsExportSource;
import t3.utils.export.wizard.model.ExportRequest;
import t3.utils.export.dialog.ExportOptions;
import t3.utils.export.dialog.ExportPresets;
import t3.utils.gui.AcceleratorMenuItem;
import t3.utils.gui.LayoutHelper;
import t3.utils.gui.TabLevel;
import t3.utils.gui.TextFieldHelper;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.dialogs.popups.PopupNotifier;
import t3.utils.gui.dialogs.popups.PopupType;
import t3.utils.gui.icons.IconName;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.wizard.WizardDialog;
import t3.utils.jsoneditor.JsonEditorDialog;
import t3.utils.jsoneditor.QueryParseException;
import t3.utils.mongoshell.ShellValues;
import t3.utils.mongoshell.model.builders.DescriptionFactory;
import t3.utils.mongoshell.model.builders.FindArgumentReader;
import t3.utils.mongoshell.model.builders.Statement;
import t3.utils.mongoshell.parser.grammar.ArgumentContext;
import t3.utils.mongoshell.parser.grammar.ScriptContext;
import t3.utils.mongoshell.parser.grammar.ScriptWalker;
import t3.utils.mongoshell.parser.grammar.ShellScriptParser;
import t3.utils.mongoshell.translate.json.QueryTranslator;
import t3.utils.query.model.QueryDescription;
import t3.utils.query.model.QueryPlan;
import t3.utils.query.tabs.QueryActionSource;
import t3.utils.queries.manager.dialog.QueryManagerDialog;
import t3.utils.query.tabs.QueryManagerTab;
import t3.utils.query.tabs.TabTitleFormat;
import t3.utils.settings.AppSettings;
import t3.utils.shortcuts.Action2;
import t3.utils.shortcuts.ShortcutBinder;
import t3.utils.shortcuts.ShortcutHints;
import t3.utils.shortcuts.ShortcutManager;
import t3.utils.shortcuts.ShortcutRegistration;
import t3.utils.shortcuts.ShortcutRegistry;
import t3.utils.state.PropertyBag;
import t3.utils.timing.ElapsedTimeUpdater;
import t3.utils.verifiers.NumericVerifyListener;

/**
 * Acts as the query editor host for QueryEditorState, as the page source for paging calls, and as
 * a listener for collection duplication, all on top of the results tab behaviour it inherits.
 */
public abstract class CollectionTabBase extends AbstractResultsTab implements QueryEditorHost, PageResult,
        DuplicateCollectionListener {

    /**
     * Matches a whole input that, apart from surrounding whitespace, starts with "{" and ends with
     * "}"; DOTALL lets the body span lines. For example "  {a: 1}\n" matches, while
     * "db.c.find({})" does not, so runScript treats the first as a plain filter and sends the
     * second through the shell parser.
     */
    private final Pattern JSON_QUERY_REGEX = Pattern.compile(
            "\\A\\s*\\{.*\\}\\s*\\z", Pattern.DOTALL);

    /**
     * Snapshot of the query as it was last run by runQuery or readDocument. refresh compares its
     * query text with the editor to decide whether to restart at page 0, runQuery compares its
     * projection to set queryDirty, and saveLastState persists all of its parts.
     */
    private JsonText lastRunQuery = new JsonText(null);

    /**
     * Shared with the dialogs through getQueryModel; refreshQueryFromEditors keeps it in step with
     * the editors, and its loaded query is the bookmark that the save actions overwrite.
     */
    private final QueryEditorState queryModel;

    /**
     * One history store shared by every tab; runQuery adds an entry per run when asked to.
     */
    private static QueryHistoryStore queryHistory =
            QueryHistoryStore.instance();
    /**
     * Bookmark store shared by every tab; the query manager dialog, saveNewQuery and
     * saveQueryChanges all go through it.
     */
    static final BookmarkManager bookmarkStore =
            BookmarkManager.QUERIES;
    /**
     * Holds one default query per connection, database and collection, written by saveDefaultQuery
     * and clearDefaultQuery and read by loadDefaultQuery.
     */
    private static final DefaultQueryStore defaultQueryStore =
            new DefaultQueryStore();
    /**
     * When true, onResultReady resets the result columns so they match the new projection;
     * navigatePage clears it before fetching more of the same result.
     */
    private boolean queryDirty; // indicates that the projection changed since the last run
    /**
     * relayout mirrors this flag into the selection state of the visual builder toggle.
     */
    protected boolean queryBuilderCollapsed;

    /**
     * Always created by buildQueryBar, unlike the builder editors below, so code that touches it
     * assumes buildQueryBar has run.
     */
    protected StyledText queryEditor; // query filter
    protected ToolBar queryToolBar;

    /**
     * Every read of the filter text goes through this binding; setQueryText writes to it and two
     * modify listeners hang off it.
     */
    protected TextBinding queryTextBinding; // query filter binding

    protected StyledText projectionEditor; // projection
    /**
     * Filled from the editor just before it is disposed and passed back as initial text when the
     * editor is rebuilt, so the value survives collapsing the builder.
     */
    private String projectionText = "{}"; // projection text while collapsed
    protected StyledText sortEditor; // sort
    /**
     * Same role as projectionText for the sort editor; getSort and setSortText fall back on it.
     */
    private String sortText = "{}"; // sort text while collapsed
    /**
     * Null until the first accepted result; addColumn, navigatePage and openExportDialog read its
     * projection, request and page.
     */
    protected QueryResult lastResult;

    protected StyledText skipEditor;
    /**
     * Stored as text, where "" means no skip; getSkip parses it with a default of 0.
     */
    protected String skipText = ""; // skip text while collapsed
    protected StyledText limitEditor;
    /**
     * Stored as text, where "" means no limit; getLimit parses it with a default of 0.
     */
    protected String limitText = ""; // limit text while collapsed

    protected Label skipLabel;
    protected Label limitLabel;
    private Label projectionLabel;
    private Label sortLabel;
    protected Composite queryPanel;
    protected Composite runPanel;
    protected ToolBar runToolBar;
    protected ToolItem setDefaultItem;
    protected ToolItem historyItem;
    protected ToolItem loadItem;
    protected ToolItem copyItem;
    protected ToolItem pasteItem;
    protected ToolItem runItem;
    protected ToolItem saveItem;
    protected ToolItem clearItem;
    private ToolItem multiLineItem;
    private ToolItem queryOptionsItem;

    /**
     * Initialised from the application settings in buildQueryBar and updated by
     * setQueryBuilderVisible; writeState saves it under "showQuery".
     */
    boolean showQueryBuilder;
    private ToolItem collapseItem;
    private ToolItem lastPageItem;
    private ToolItem addDocumentItem;
    private ToolItem viewDocumentItem;
    private ToolItem editDocumentItem;
    private ToolItem updateDialogItem;
    private ToolItem removeDialogItem;
    private ToolItem searchItem;
    private Label unusedLabel;
    protected ToolItem visualBuilderItem;
    private Composite queryLabelPanel;
    private Composite builderPanel;

    private Composite projectionPanel;
    private Composite sortPanel;
    private Composite skipPanel;
    private Composite limitPanel;
    /**
     * Set to RESULTS_TAB by activateResultsTab and back to TOP_LEVEL_TAB on construction and when
     * the skip or limit editor gains focus.
     */
    public TabLevel activeTab;
    /**
     * Not read or written by any method shown.
     */
    private HistoryItem pendingState;
    /**
     * Holds Runnables; runNextQueued runs and removes the first one after each operation, and
     * onError empties the list.
     */
    private List queuedOperations;
    /**
     * Carries only the allowDiskUse and collation settings for this tab. QueryOptionsDialog
     * returns a replacement object, and the individual setters write into the current one.
     */
    private FindOptions findOptions;

    /**
     * Builds no widgets; the build methods must run before any method that touches the editors or
     * toolbars.
     */
    protected CollectionTabBase(final Composite parent, final int style,
                                final CollectionTabData data, final Connection3 connection,
                                final DTabItem dockTabItem) {
        super(parent, style, data, connection, Feature.COLLECTION_TAB);
        this.activeTab = TabLevel.TOP_LEVEL_TAB;
        this.queryDirty = false;
        this.queryEditor = null;
        this.queryTextBinding = null;
        this.projectionEditor = null;
        this.projectionText = "{}";
        this.sortEditor = null;
        this.sortText = "{}";
        this.lastResult = null;
        this.skipEditor = null;
        this.skipText = "";
        this.limitEditor = null;
        this.limitText = "";
        // Raw list, so each entry is cast to Runnable when it is taken out in runNextQueued.
        this.queuedOperations = new ArrayList();
        this.findOptions = new FindOptions();
        // Built last, after the field resets above, because the state object is handed this host.
        this.queryModel = new QueryEditorState(this, dockTabItem);

        // The run-query shortcut is global, so the when-predicate lets it fire only if this tab is
        // the active content of the focused folder in the active shell's TabManager; with no
        // manager it never fires. When it fires, it runs from page 0 and then logs whether a
        // loaded bookmark was run with edits.
        final ShortcutRegistration run = ShortcutManager.INSTANCE.getShortcutTable().bind(Action2
                .COLLECTION_RUN_QUERY).when((Predicate<Void>) v -> {
            final TabManager tp = TabManager.getManagerForShell(Display.getCurrent()
                    .getActiveShell());
            if (tp != null) {
                return CollectionTabBase.this.equals(tp.getFocusedFolder().getActiveContent());
            }
            return false;
        }).then(() -> {
            runPage(pageSize, 0);
            logBookmarkRun();
        });
        // Unregisters the shortcut when the tab goes away, so the global table holds no handler
        // for a disposed tab.
        this.addDisposeListener(new ShortcutDisposeListener(this, run));
        // Stops any elapsed-time task that runQuery started, so it does not keep updating a
        // disposed label.
        this.addDisposeListener(p -> ElapsedTimeUpdater.stop(elapsedTimeTask));
    }

    public ToolBar getRunToolBar() {
        return this.runToolBar;
    }

    /**
     * Subclasses refresh their query-related state here; it is called after loads, resets, pastes,
     * default changes and edits made in a focused editor.
     */
    protected abstract void updateQueryState();

    /**
     * Does nothing until the tab is ready. The item is cast to JsonText, so other HistoryItem
     * types fail here. Each part is written through its setter, so collapsed builder parts land in
     * the text fields instead of editors. Every caret is then moved to the end, the item is
     * recorded as the loaded query and the builder is laid out again.
     */
    protected void applyQueryState(final HistoryItem historyItem, final boolean updateCaret) {
        if (!this.isReady()) {
            return;
        }
        final JsonText query = (JsonText) historyItem;
        this.setQueryText(query.getQuery());
        this.setProjectionText(query.getProjection());
        this.setSortText(query.getSort());
        this.setLimit(query.getLimit());
        this.setSkip(query.getSkip());
        this.setAllowDiskUse(query.isAllowDiskUse());
        // The stored collation is JSON text, so it is parsed back into a Collation before being
        // put into findOptions.
        this.setCollation(DocumentConverter.parseCollation(query.getCollationJson()));
        this.moveCaretToEnd(this.queryEditor);
        this.moveCaretToEnd(this.projectionEditor);
        this.moveCaretToEnd(this.sortEditor);
        this.moveCaretToEnd(this.limitEditor);
        this.moveCaretToEnd(this.skipEditor);
        this.setLoadedQuery((JsonText) historyItem, updateCaret);
        this.relayoutBuilder();
    }

    /**
     * Null-safe because the builder editors are null while collapsed; setSelection with the text
     * length puts the caret after the last character.
     */
    private void moveCaretToEnd(final StyledText styledText) {
        if (styledText != null) {
            styledText.setSelection(styledText.getText().length());
        }
    }

    /**
     * Gated with checkFeature, which is given the shell, whereas openHistoryWithFilter uses
     * hasFeature and simply returns when the feature is absent.
     */
    public void openSavedQueries() {
        if (!AppInfo.checkFeature(this.getShell(), Feature.SAVED_QUERIES_AND_HISTORY)) {
            return;
        }
        this.createQueryDialog(false, Optional.empty()).open();
    }

    /**
     * Called from the editor's down-arrow shortcut with the current editor text as the initial
     * filter.
     */
    public void openHistoryWithFilter(final String filter) {
        if (!AppInfo.hasFeature(Feature.SAVED_QUERIES_AND_HISTORY)) {
            return;
        }
        this.createQueryDialog(true, Optional.of(filter)).open();
    }

    /**
     * The history flag only picks the dialog title format; both modes share the same stores and
     * callbacks. The first callback loads an item into the editors and refreshes state, the second
     * loads it and makes it the default, and the third saves an item as a new bookmark without
     * folder selection, ignoring items that are not JsonText.
     */
    private QueryManagerDialog createQueryDialog(final boolean history,
                                                 final Optional<String> initialFilter) {
        return new QueryManagerDialog(this.getShell(),
                QueryManagerTab.COLLECTION_TAB, history ? TabTitleFormat.HISTORY :
                TabTitleFormat.BOOKMARK, initialFilter, CollectionTabBase.queryHistory, CollectionTabBase
                .bookmarkStore, (BiConsumer<HistoryItem, Boolean>) (queryText, updateCaret) -> {
            // Focus goes to the query editor before the state is applied, so a focus listener on
            // the editor does not run after the load.
            CollectionTabBase.this.queryEditor.setFocus();
            CollectionTabBase.this.applyQueryState(queryText, updateCaret);
            CollectionTabBase.this.updateQueryState();
        }, (BiConsumer<HistoryItem, Boolean>) (jsonText, updateCaret) -> {
            CollectionTabBase.this.applyQueryState(jsonText, updateCaret);
            CollectionTabBase.this.saveDefaultQuery();
        }, (BiConsumer<QueryActionSource, HistoryItem>) (source, value) -> {
            if (value instanceof JsonText) {
                CollectionTabBase.this.saveNewQuery((JsonText) value, false, source);
            }
        });
    }

    @Override
    public boolean isQueryEditorReady() {
        return this.isReady();
    }

    @Override
    public QueryEditorState getQueryModel() {
        return this.queryModel;
    }

    @Override
    public AbstractDatabaseInfoBar getInfoBar() {
        return this.infoBar;
    }

    /**
     * Overwrites the given bookmark with whatever the editors hold now.
     */
    public void updateSavedQuery(final JsonText jsonText) {
        this.saveQueryChanges(jsonText, this.buildCurrentQuery());
    }

    /**
     * Copies id, folder and name from the existing bookmark onto the fresh snapshot so the store
     * update replaces that entry rather than adding one. The update runs inside the activity
     * logger call, which returns its result. The snapshot becomes the loaded query and the popup
     * is shown whatever the update returned.
     */
    private boolean saveQueryChanges(final JsonText bookmark, final JsonText jsonText) {
        jsonText.setId(bookmark.getId());
        jsonText.setFolderId(bookmark.getFolderId());
        jsonText.setName(bookmark.getName());
        final boolean ret = ActivityLogger.INSTANCE.editAndLogBookmark(
                QueryManagerTab.COLLECTION_TAB, QueryActionSource.QUERY_SAVE_BUTTON, () -> CollectionTabBase.bookmarkStore.update(bookmark,
                jsonText));
        this.setLoadedQuery(jsonText, true);
        PopupNotifier.INSTANCE.show(this.getShell(), PopupType.INFO, jsonText.getDisplayName() +
                " has been successfully updated.");
        return ret;
    }

    /**
     * The item is cloned through a Document round trip so the dialog's edits never touch the
     * caller's object. The dialog blocks; only when open returns 0 are the name, folder and
     * current time applied and the clone added through the logger. If the dialog reports an
     * already saved item, that entry is deleted from the store after the add. Any other return
     * code leaves the store alone and returns false.
     */
    private boolean saveNewQuery(final JsonText jsonText, final boolean showFolderSelect,
                                 final QueryActionSource source) {
        final JsonText clonedQueryHistoryItem = JsonText.fromDocument(jsonText.toDocument(), new AtomicBoolean());
        final SaveQueryDialog dialog = new SaveQueryDialog(this.getShell(), clonedQueryHistoryItem,
                showFolderSelect, QueryManagerTab.COLLECTION_TAB);
        dialog.setBlockOnOpen(true);
        if (dialog.open() == 0) {
            clonedQueryHistoryItem.setName(dialog.getName());
            clonedQueryHistoryItem.setFolderId(dialog.getFolderId());
            clonedQueryHistoryItem.setTimestamp(Instant.now());
            final boolean result = ActivityLogger.INSTANCE.logBookmarkAdded(
                    QueryManagerTab.COLLECTION_TAB, source, () -> CollectionTabBase
                    .bookmarkStore.add2(clonedQueryHistoryItem));
            // The dialog's saved item, when present, is removed from the bookmark store once the
            // new entry has been added.
            if (dialog.getSavedItem() != null) {
                CollectionTabBase.bookmarkStore.deleteAll(List.of((JsonText) dialog.getSavedItem()));
            }
            this.setLoadedQuery(clonedQueryHistoryItem, true);
            PopupNotifier.INSTANCE.show(this.getShell(), PopupType.INFO,
                    clonedQueryHistoryItem.getDisplayName() + " has been successfully saved.");
            return result;
        }
        return false;
    }

    /**
     * Lays out a two-column run panel: the main run toolbar, which grabs the width, and a separate
     * toolbar holding the visual builder toggle. Four dropdown menus are built first: run
     * variants, default query actions, and load and save menus whose contents are filled by
     * listeners when shown. The menus are parented to the shell rather than to this tab, which is
     * why each one gets its own dispose listener here.
     */
    protected void buildRunToolbar(final Composite parent) {
        this.runPanel = new Composite(parent, SWT.NONE);
        this.runPanel.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build());
        this.runPanel.setLayout(LayoutBuilder.create().columns(2).equalWidth(false).margins(8, 5).spacing(10, 0).build());
        final Menu runMenu = new Menu(this.getShell(), 8);
        this.addDisposeListener(p -> runMenu.dispose());
        WidgetUtils.registerMenu(parent, runMenu);
        final MenuItem itemFind = new MenuItem(runMenu, SWT.PUSH);
        itemFind.setText("Run \"find(...)\"");
        itemFind.addSelectionListener(new RunFindListener(this));
        // find is the default item of the run menu; findOne and count are the other two entries.
        runMenu.setDefaultItem(itemFind);
        final MenuItem itemFindOne = new MenuItem(runMenu, SWT.PUSH);
        itemFindOne.setText("Run \"findOne(...)\"");
        itemFindOne.addSelectionListener(new RunFindOneListener(this));
        final MenuItem itemCount = new MenuItem(runMenu, SWT.PUSH);
        itemCount.setText("Run \"count(...)\"");
        itemCount.addSelectionListener(new RunCountListener(this));
        final Menu defaultMenu = new Menu(this.getShell(), 8);
        this.addDisposeListener(p -> defaultMenu.dispose());
        WidgetUtils.registerMenu(parent, defaultMenu);
        final MenuItem itemSetDefault = new MenuItem(defaultMenu, SWT.NONE);
        itemSetDefault.setText("Set default query");
        itemSetDefault.addSelectionListener(new SetDefaultQueryListener(this));
        final MenuItem itemClearDefault = new MenuItem(defaultMenu, SWT.NONE);
        itemClearDefault.setText("Clear default query");
        itemClearDefault.addSelectionListener(new ClearDefaultQueryListener(this));
        final MenuItem itemRestoreDefault = new MenuItem(defaultMenu, SWT.NONE);
        itemRestoreDefault.setText("Restore default query");
        itemRestoreDefault.addSelectionListener(new RestoreDefaultQueryListener(this));
        final Menu loadMenu = new Menu(this.getShell(), 8);
        this.addDisposeListener(p -> loadMenu.dispose());
        WidgetUtils.registerMenu(parent, loadMenu);
        loadMenu.addMenuListener(new LoadMenuListener(this, loadMenu));
        final Menu saveMenu = new Menu(this.getShell(), 8);
        this.addDisposeListener(p -> saveMenu.dispose());
        WidgetUtils.registerMenu(parent, saveMenu);
        saveMenu.addMenuListener(new SaveMenuListener(this, saveMenu));
        (this.runToolBar = (ToolBar) WidgetFactory.TOOLBAR.create(this.runPanel)).setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        (this.runItem = new ToolItem(this.runToolBar, SWT.DROP_DOWN)).setText("Run");
        this.runItem.setData("@@_3T_COMPONENT_ID_@@", "COLLECTION_VIEW_RUN_BUTTON");
        this.runItem.setImage(IconLoader.load(IconName.Run));
        ShortcutHints.setToolTip(this.runItem, "Run Query", Action2.COLLECTION_RUN_QUERY, "");
        WidgetUtils.addSeparator(this.runToolBar, 4);
        this.runItem.addSelectionListener(new RunButtonListener(this, runMenu));
        // Load, save and history buttons exist only with the saved-queries feature, so loadItem,
        // saveItem and historyItem stay null without it.
        if (AppInfo.hasFeature(Feature.SAVED_QUERIES_AND_HISTORY)) {
            WidgetUtils.addSeparator(this.runToolBar, 4);
            (this.loadItem = new ToolItem(this.runToolBar, SWT.DROP_DOWN)).setText("Load query");
            this.loadItem.setImage(IconLoader.load(IconName.Open));
            ShortcutHints.setToolTip(this.loadItem, "Open saved query manager", Action2.MAIN_MENU_QUERY_LOAD_QUERY);
            this.loadItem.addSelectionListener(new LoadQueryButtonListener(this, loadMenu));
            WidgetUtils.addSeparator(this.runToolBar, 4);
            (this.saveItem = new ToolItem(this.runToolBar, SWT.DROP_DOWN)).setText("Save query");
            this.saveItem.setImage(IconLoader.load(IconName.Save));
            ShortcutHints.setToolTip(this.saveItem, "Save the current query", Action2.MAIN_MENU_QUERY_SAVE_QUERY);
            this.saveItem.addSelectionListener(new SaveQueryButtonListener(this, saveMenu));
            WidgetUtils.addSeparator(this.runToolBar, 4);
            (this.historyItem = new ToolItem(this.runToolBar, SWT.PUSH)).setImage(IconLoader.load(IconName.History));
            this.historyItem.setText("Query history");
            this.historyItem.setToolTipText("Search query history");
            this.historyItem.addSelectionListener(new QueryHistoryButtonListener(this));
        }
        WidgetUtils.addSeparator(this.runToolBar, 4);
        (this.setDefaultItem = new ToolItem(this.runToolBar, SWT.DROP_DOWN)).setImage(IconLoader.load(IconName.SetDefault));
        this.setDefaultItem.setText("Set default query");
        this.setDefaultItem.setToolTipText("Set default query");
        this.setDefaultItem.addSelectionListener(new DefaultQueryButtonListener(this, defaultMenu));
        WidgetUtils.addFlexibleSpace(this.runToolBar);
        (this.copyItem = new ToolItem(this.runToolBar, SWT.PUSH)).setImage(IconLoader.load(IconName.Copy));
        this.copyItem.setText("Copy");
        this.copyItem.setToolTipText("Copy query to clipboard");
        this.copyItem.addSelectionListener(new CopyQueryListener(this));
        WidgetUtils.addSeparator(this.runToolBar, 4);
        (this.pasteItem = new ToolItem(this.runToolBar, SWT.PUSH)).setImage(IconLoader.load(IconName.Paste));
        this.pasteItem.setText("Paste");
        this.pasteItem.setToolTipText("Paste query from clipboard");
        this.pasteItem.addSelectionListener(new PasteQueryListener(this));
        (this.queryToolBar = (ToolBar) WidgetFactory.TOOLBAR.create(
                this.runPanel)).setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(false, false).build());
        (this.visualBuilderItem = new ToolItem(this.queryToolBar, SWT.CHECK))
                .setImage(IconLoader.load(IconName.VisualQueryBuilder));
        this.visualBuilderItem.setToolTipText("Show visual query builder");
        this.visualBuilderItem.setText("Visual Query Builder");
        this.visualBuilderItem.addSelectionListener(new VisualBuilderToggleListener(this));
    }

    @Override
    public void openQueryHistoryDialog() {
        if (!AppInfo.checkFeature(this.getShell(), Feature.SAVED_QUERIES_AND_HISTORY)) {
            return;
        }
        this.createQueryDialog(true, Optional.empty()).open();
    }

    /**
     * Writes the snapshot's query text back into the editor before saving, so the editor shows the
     * same text that is stored. With a loaded bookmark the bookmark is overwritten in place,
     * otherwise the save dialog creates a new one.
     */
    @Override
    public boolean saveQueryAction() {
        final JsonText jsonText = this.buildCurrentQuery();
        this.queryTextBinding.setText(jsonText.getQuery());
        final JsonText lastLoadedBookmark = (JsonText) this.queryModel.getLoadedQuery();
        if (lastLoadedBookmark != null) {
            return this.saveQueryChanges(lastLoadedBookmark, jsonText);
        }
        return this.saveNewQuery(jsonText, false, QueryActionSource.QUERY_SAVE_BUTTON);
    }

    /**
     * Always creates a new bookmark. When one is loaded, its folder and name prefill the dialog
     * and folder selection is offered; otherwise the dialog opens without folder selection.
     */
    @Override
    public boolean saveAsNewQuery() {
        final JsonText jsonText = this.buildCurrentQuery();
        final JsonText lastLoadedBookmark = (JsonText) this.queryModel.getLoadedQuery();
        if (lastLoadedBookmark != null) {
            jsonText.setFolderId(lastLoadedBookmark.getFolderId());
            jsonText.setName(lastLoadedBookmark.getName());
        }
        return this.saveNewQuery(jsonText, lastLoadedBookmark != null,
                QueryActionSource.QUERY_SAVE_BUTTON);
    }

    /**
     * Logs only when a bookmark is loaded, with a flag telling whether the editors no longer match
     * it, so runs that started from an edited bookmark can be told apart.
     */
    final void logBookmarkRun() {
        final JsonText lastLoadedBookmark = (JsonText) this.queryModel.getLoadedQuery();
        if (lastLoadedBookmark != null) {
            final boolean isDirty = !lastLoadedBookmark.matches(this.buildCurrentQuery());
            ActivityLogger.INSTANCE.logBookmarkExecuted(
                    QueryManagerTab.COLLECTION_TAB.getTabName(), isDirty);
        }
    }

    /**
     * Only string clipboard contents are used. Any exception from runScript, including a
     * validation error, is shown in a script error dialog with the pasted text. updateQueryState
     * runs whether or not the paste worked.
     */
    final void pasteQueryFromClipboard() {
        if (!AppInfo.checkFeature(this.getShell(), Feature.COLLECTION_TAB)) {
            return;
        }
        final Object contents = Clipboard.getContents();
        if (!(contents instanceof String)) {
            return;
        }
        final String script = (String) contents;
        try {
            this.runScript(script);
        } catch (Exception e) {
            new ScriptErrorDialog(this.getShell(),
                    "Collection View Query Script Error", "Failed to paste query\n\n" + e.getMessage(), script)
                    .open();
        }
        this.updateQueryState();
    }

    /**
     * Picks one of two routes. Text that looks like a single JSON object is validated and put in
     * the query editor as is, and a validation failure propagates to the caller. Anything else is
     * parsed as a shell script; on syntax errors the .find( fallback is tried before an error
     * dialog is shown. On a clean parse, only the first statement whose argument is a find
     * argument is applied, and if none exists or it cannot be converted, the editors are left
     * unchanged.
     */
    private void runScript(final String script) throws QueryParseException {
        if (!this.JSON_QUERY_REGEX.matcher(script).matches()) {
            final List<Statement> statements = new ArrayList<>();
            final ScriptContext parsed = new ShellScriptParser(script).parseScript();
            final ScriptWalker listener = new StatementCollector(this, script, statements);
            ParseTreeWalker.DEFAULT.walk(listener, parsed.statements());
            // Syntax errors do not end the attempt at once: parseAndRunFind may rewrite the script
            // into something the parser accepts.
            if (listener.getSyntaxErrors().size() > 0) {
                if (this.parseAndRunFind(script)) {
                    return;
                }
                new ScriptErrorDialog(this.getShell(),
                        "Collection View Query Script Error", "Failed to paste query\n\nSyntax Error:\n" + String.join("\n",
                        listener.getSyntaxErrors()), script).open();
                return;
            } else {
                ArgumentContext anArg = null;
                for (final Statement statement : statements) {
                    final ArgumentContext argument = statement.getArgument();
                    if (FindArgumentReader.isFindArgument(argument)) {
                        anArg = argument;
                        break;
                    }
                }
                if (anArg != null) {
                    final QueryDescription description = this.buildQueryFromTree(anArg);
                    if (description != null) {
                        this.applyLoadedQuery(description);
                    }
                }
            }
        } else {
            // Validation comes before the text is set, so invalid JSON never reaches the editor.
            new QueryTranslator().validate(script, true);
            this.setQueryText(script);
        }
    }

    /**
     * Fallback for scripts the parser rejects. It finds the first ".find(", skips to the first "{"
     * after it and counts braces with a stack until they balance. For "db.c.find({a: {$gt:
     * 1}}).limit(5)" the depth goes 1, 2, 1, 0 and the argument is "{a: {$gt: 1}}". That argument
     * is translated to JSON, replaced in the script and the script is run again. Returns true when
     * the input was dealt with, including a hashtag error that was already shown, and false when
     * the caller should report a syntax error.
     */
    private boolean parseAndRunFind(final String script) {
        final String findMatcher = ".find(";
        if (!script.contains(findMatcher)) {
            return false;
        }
        final int argumentStart = script.indexOf(findMatcher) + findMatcher.length();
        // If the braces never balance, argumentsEnd keeps this value, one less than the script
        // length.
        int argumentsEnd = script.length() - 1;
        final Deque<Character> stack = new LinkedList<>();
        int start;
        for (start = argumentStart; start < script.length() && script.charAt(start) != '{'; ++start) {
        }
        // No "{" after ".find(", so there is no argument to rewrite.
        if (start >= script.length()) {
            return false;
        }
        if ('{' == script.charAt(start)) {
            stack.addFirst(script.charAt(start));
        }
        for (int i = start + 1; i < script.length(); ++i) {
            // The stack becomes empty right after the matching "}" has been consumed, so this
            // index is one past the argument's closing brace.
            if (stack.isEmpty() && i > start) {
                argumentsEnd = i;
                break;
            }
            final char c = script.charAt(i);
            if (c == '{') {
                stack.addFirst(c);
            } else if (!stack.isEmpty() && stack.peekFirst() == '{' && c == '}') {
                stack.removeFirst();
            }
        }
        final String argument = script.substring(start, argumentsEnd);
        final QueryTranslator translator = new QueryTranslator();
        try {
            // String.replace swaps every occurrence of the argument text, not only the one after
            // ".find(".
            final String rewritten = script.replace(argument, ShellValues.toDocument(translator.translate(argument, false, true)).toJson());
            // When translation changes nothing, running the script again would fail the same way
            // and call back into this method, so returning false here stops that loop.
            if (rewritten.equals(script)) {
                return false;
            }
            this.runScript(rewritten);
            // Runs after runScript, so the editor ends up showing the original argument text
            // rather than the translated JSON.
            this.setQueryText(argument);
        } catch (QueryParseException e) {
            // Only a parse error whose message holds this fixed text is reported here and counted
            // as handled; other parse errors return false so runScript shows its syntax error
            // dialog.
            if (e.getMessage().contains("Unrecognized / incorrect hashtag - ")) {
                new ScriptErrorDialog(this.getShell(),
                        "Collection View Query Script Error", "Failed to recognize query\n\n " + e.getMessage(), script)
                        .open();
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Query, skip, limit, disk use and collation are always overwritten, but projection and sort
     * are only replaced when the description has them, so otherwise the earlier values stay in
     * place.
     */
    private void applyLoadedQuery(final QueryDescription description) {

        this.setQueryText(description.getQueryText());
        if (description.hasProjection()) {
            this.setProjectionText(DocumentConverter.toJson(description.getProjectionDocument()));
        }
        if (description.hasSort()) {
            this.setSortText(DocumentConverter.toJson(description.getSortDocument()));
        }
        this.setSkip(description.getSkip());
        this.setLimit(description.getLimit());
        this.setAllowDiskUse(description.isAllowDiskUse());
        this.setCollation(description.getCollation());
    }


    /**
     * Returns null when the find argument cannot be turned into a description; runScript treats
     * that as nothing to apply.
     */
    private QueryDescription buildQueryFromTree(final ArgumentContext argument) {
        final DescriptionFactory argumentVisitor = new FindArgumentReader().read(argument);
        try {
            return (QueryDescription) argumentVisitor
                    .create();
        } catch (QueryParseException e) {
            return null;
        }
    }

    /**
     * Four columns: the query label panel, then the editor panel spanning three. The builder panel
     * added later spans all four, below them.
     */
    protected void buildQueryPanel(final Composite parent) {
        this.queryPanel = new Composite(parent, SWT.NONE);
        this.queryPanel.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, false).build());
        this.queryPanel.setLayout(LayoutBuilder.create().columns(4).equalWidth(false).margins(8, 5).spacing(2, 5).build());
        this.buildQueryBar();
        this.layout();
    }

    /**
     * Reads the builder visibility setting but does not build the builder; setQueryBuilderVisible
     * does that when called. The query editor starts as "{}".
     */
    protected void buildQueryBar() {
        (this.queryLabelPanel = new Composite(this.queryPanel, SWT.NONE)).setLayout(LayoutHelper.gridLayout(2));
        final Label queryLabel = new Label(this.queryLabelPanel, SWT.NONE);
        queryLabel.setText("Query");
        this.showQueryBuilder = AppSettings.getInstance().isVisualQueryBuilder();

        final ToolBar hideOptionsToolbar = (ToolBar) WidgetFactory.TOOLBAR.create(this.queryLabelPanel);
        hideOptionsToolbar
                .setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(false, false).build());
        this.collapseItem = new ToolItem(hideOptionsToolbar, SWT.PUSH);

        this.collapseItem.setImage(IconLoader.load(IconName.CollapseUp));
        this.collapseItem.setToolTipText("Shows/Hides the projection, sort, skip, and limit options of the query");
        this.collapseItem.addSelectionListener(new CollapseOptionsListener(this));

        final Composite queryEditorPanel = new Composite(this.queryPanel, SWT.NONE);
        queryEditorPanel
                .setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).span(3, 1).grab(true, false).build());
        queryEditorPanel.setLayout(LayoutHelper.gridLayout(2));
        this.queryEditor = this.createQueryEditor(queryEditorPanel, "{}");
        this.queryTextBinding = new TextBinding(this.queryEditor);
        // The first modify listener only lays out the builder again; the next one keeps the query
        // model in step.
        this.queryTextBinding.addModifyListener(this.createModifyListener());
        this.queryEditor.setData("@@_3T_COMPONENT_ID_@@", "COLLECTION_VIEW_QUERY_BOX");

        this.queryEditor.addFocusListener(new QueryFocusListener(this));

        // For these two traversal details doit is set to true, so the traversal goes ahead instead
        // of being swallowed by the editor.
        this.queryEditor.addTraverseListener(event -> {
            if (event.detail == 16 || event.detail == 8) {
                event.doit = true;
            }
        });

        // The model is refreshed on every change, but updateQueryState only runs while the editor
        // has focus; callers that set text programmatically, such as resetQuery and the dialog
        // callbacks, call updateQueryState themselves.
        this.queryTextBinding.addModifyListener(event -> {
            this.refreshQueryFromEditors();
            if (this.queryEditor.isFocusControl()) {
                this.updateQueryState();
            }
        });
        this.queryEditor.setLayoutData(
                LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(true, true).build());

        final ToolBar queryEditorToolbar = (ToolBar) WidgetFactory.TOOLBAR.create(queryEditorPanel);
        queryEditorToolbar
                .setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(false, false).build());

        (this.multiLineItem = new ToolItem(queryEditorToolbar, SWT.PUSH)).setImage(IconLoader.load(IconName.MultiLineEditor));
        this.multiLineItem.setToolTipText("Open multi-line query editor");
        this.multiLineItem.addSelectionListener(new MultiLineEditorListener(this));

        (this.queryOptionsItem = new ToolItem(queryEditorToolbar, SWT.PUSH))
                .setImage(IconLoader.load(IconName.FindQueryOptions));
        this.queryOptionsItem.setToolTipText("Query Options (available only for servers 4.4 and higher)");
        this.queryOptionsItem.addSelectionListener(new QueryOptionsListener(this));
        // Called once the item exists so its enabled state matches the current connection from the
        // start; refreshOptions calls it again later.
        this.updateOptionsEnabled();

        WidgetUtils.addSeparator(queryEditorToolbar, 10);

        (this.clearItem = new ToolItem(queryEditorToolbar, SWT.PUSH))
                .setImage(IconLoader.load(IconName.Broom));
        this.clearItem.setToolTipText("Clear query");
        this.clearItem.addSelectionListener(new ClearQueryListener(this));
    }

    /**
     * The modified flag is read before update, so the relayout decision reflects the state from
     * before this refresh.
     */
    private void refreshQueryFromEditors() {
        final boolean changed = this.queryModel.isModified();
        this.queryModel.update();
        if (changed) {
            this.relayoutBuilder();
        }
    }

    /**
     * No-op when the item is absent or disposed. Without a connection the options button is
     * disabled; otherwise it is enabled only when the connection supports server version 4.4.
     */
    private void updateOptionsEnabled() {
        if (WidgetUtils.isDisposed(this.queryOptionsItem)) {
            return;
        }
        final Connection3 connection = this.getConnection();
        if (connection == null) {
            this.queryOptionsItem.setEnabled(false);
        } else {
            this.queryOptionsItem
                    .setEnabled(connection.supports(ServerVersion.of(4, 4)));
        }
    }

    /**
     * Builds the editor's context menu and, in the same registry, the matching key bindings, so
     * each action works both from the menu and from the keyboard. The down-arrow key opens the
     * history dialog filtered by the editor's current text. The registry is bound to this editor
     * only, and the menu listener receives all six items together with the editor.
     */
    private Menu createTextContextMenu(final StyledText queryEditor) {
        final ShortcutRegistry shortcuts = new ShortcutRegistry();
        final Menu menu = new Menu(this.getShell(), 8);
        WidgetUtils.registerMenu(this.getParent(), menu);
        final AcceleratorMenuItem copy = new AcceleratorMenuItem(menu, SWT.PUSH);
        copy.setImage(IconLoader.load(IconName.Copy));
        copy.setText("Copy");
        copy.addSelectionListener(new EditorCopyListener(this, queryEditor));
        shortcuts.bind(Action2.CODE_EDITORS_COPY)
                .then(() -> queryEditor.invokeAction(17039369));
        ShortcutHints.bindShortcut(copy, Action2.CODE_EDITORS_COPY, shortcuts);

        final AcceleratorMenuItem paste = new AcceleratorMenuItem(menu, SWT.PUSH);
        paste.setText("Paste");
        paste.setImage(IconLoader.load(IconName.Paste));
        paste.addSelectionListener(new EditorPasteListener(this, queryEditor));
        shortcuts.bind(Action2.CODE_EDITORS_PASTE)
                .then(() -> queryEditor.invokeAction(16908297));
        ShortcutHints.bindShortcut(paste, Action2.CODE_EDITORS_PASTE, shortcuts);

        final AcceleratorMenuItem cut = new AcceleratorMenuItem(menu, SWT.PUSH);
        cut.setText("Cut");
        cut.setImage(IconLoader.load(IconName.Cut));
        cut.addSelectionListener(new EditorCutListener(this, queryEditor));
        shortcuts.bind(Action2.CODE_EDITORS_CUT)
                .then(() -> queryEditor.invokeAction(131199));
        ShortcutHints.bindShortcut(cut, Action2.CODE_EDITORS_CUT, shortcuts);

        final AcceleratorMenuItem selectAll = new AcceleratorMenuItem(menu, SWT.PUSH);
        selectAll.setText("Select All");
        selectAll.setImage(IconLoader.load(IconName.SelectAll));
        selectAll.addSelectionListener(new EditorSelectAllListener(this, queryEditor));
        // Select All shares the general select-all action, bound once below together with the
        // down-arrow binding.
        ShortcutHints.bindShortcut(selectAll, Action2.GENERAL_SELECT_ALL, shortcuts);

        final AcceleratorMenuItem undo = new AcceleratorMenuItem(menu, SWT.PUSH);
        undo.setText("Undo");
        undo.setImage(IconLoader.load(IconName.Undo));
        ShortcutHints.bindShortcut(undo, Action2.GENERAL_UNDO, shortcuts);

        final AcceleratorMenuItem redo = new AcceleratorMenuItem(menu, SWT.PUSH);
        redo.setText("Redo");
        redo.setImage(IconLoader.load(IconName.Redo));
        ShortcutHints.bindShortcut(redo, Action2.GENERAL_REDO, shortcuts);

        redo.addSelectionListener(new EditorRedoListener(this, queryEditor));
        undo.addSelectionListener(new EditorUndoListener(this, queryEditor));

        menu.addMenuListener(new EditorMenuListener(this, paste, copy, queryEditor, cut, undo, redo, selectAll));

        shortcuts.forKey(SWT.ARROW_DOWN)
                .then(() -> this.openHistoryWithFilter(queryEditor.getText()));
        shortcuts.bind(Action2.GENERAL_SELECT_ALL).then(
                () -> queryEditor.invokeAction(262209));
        ShortcutBinder.bind(queryEditor, shortcuts);
        return menu;
    }

    /**
     * Brings every part back to its empty form: "{}" for query, projection and sort, and 0 for
     * skip and limit, which setLimit and setSkip turn into empty text. The collation is cleared
     * and allowDiskUse set to false, then focus returns to the query editor and the state is
     * refreshed.
     */
    final void resetQuery() {
        this.setQueryText("{}");
        this.setProjectionText("{}");
        this.setSortText("{}");
        this.setLimit(0);
        this.setSkip(0);
        this.setAllowDiskUse(false);
        this.setCollation(null); // clear collation
        this.queryEditor.setFocus();
        this.updateQueryState();
    }

    /**
     * A null projection editor marks the builder as not yet built, so showing it builds every
     * panel once and showing it again only swaps the icon. Hiding first copies each editor's text
     * into its string field and then disposes labels, editors, panels and the builder panel, in
     * that order. In both cases the tab is laid out afterwards.
     */
    public void setQueryBuilderVisible(final boolean visible) {
        this.showQueryBuilder = visible;
        if (this.showQueryBuilder) {
            this.collapseItem.setImage(IconLoader.load(IconName.ExpandDown));
        } else {
            this.collapseItem.setImage(IconLoader.load(IconName.CollapseUp));
        }
        if (visible && this.projectionEditor == null) {
            this.builderPanel = new Composite(this.queryPanel, SWT.NONE);
            this.builderPanel.setLayout(
                    LayoutBuilder.fillDefaults().columns(2).equalWidth(true).margins(0, 0, 2, 3).spacing(10, 7).build());
            this.builderPanel
                    .setLayoutData(LayoutDataBuilder.create().span(4, 1).grab(true, false).build());

            this.projectionPanel = new Composite(this.builderPanel, SWT.NONE);
            this.projectionPanel.setLayout(LayoutBuilder.fillDefaults().columns(2).spacing(0, 0).build());
            this.projectionPanel.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());

            this.projectionLabel = new Label(this.projectionPanel, SWT.NONE);
            this.projectionLabel.setText("Projection");
            // The width hint is the query label panel's width plus 2, so the Projection editor
            // starts in line with the query editor above it.
            this.projectionLabel.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER)
                    .hint(this.queryLabelPanel.getSize().x + 2, -1).build());
            this.projectionEditor = this.createEditorWithListener(this.projectionPanel,
                    this.projectionText);
            this.projectionEditor.setData("@@_3T_COMPONENT_ID_@@",
                    "COLLECTION_VIEW_PROJECTION_BOX");
            this.projectionEditor.setLayoutData(LayoutDataBuilder.create()
                    .align(SWT.FILL, SWT.CENTER).grab(true, false).build());

            this.projectionEditor.addFocusListener(new ProjectionFocusListener(this));

            // Same pattern as the query editor: the model is refreshed on every change, and
            // updateQueryState only runs when the change comes from a focused editor.
            this.projectionEditor.addModifyListener(event -> {
                this.refreshQueryFromEditors();
                if (this.projectionEditor.isFocusControl()) {
                    this.updateQueryState();
                }
            });

            this.projectionEditor.addTraverseListener(event -> {
                if (event.detail == 16 || event.detail == 8) {
                    event.doit = true;
                }
            });
            this.sortPanel = new Composite(this.builderPanel, SWT.NONE);
            this.sortPanel.setLayout(LayoutBuilder.fillDefaults().columns(3).build());
            this.sortPanel.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
            (this.sortLabel = new Label(this.sortPanel, SWT.NONE)).setText("Sort");
            this.sortEditor = this.createEditorWithListener(this.sortPanel, this.sortText);
            this.sortEditor.setData("@@_3T_COMPONENT_ID_@@", "COLLECTION_VIEW_SORT_BOX");
            this.sortEditor.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
            this.sortEditor.addFocusListener(new SortFocusListener(this));
            this.sortEditor.addModifyListener(event -> {
                this.refreshQueryFromEditors();
                if (this.sortEditor.isFocusControl()) {
                    this.updateQueryState();
                }
            });
            this.sortEditor.addTraverseListener(event -> {
                if (event.detail == 16 || event.detail == 8) {
                    event.doit = true;
                }
            });
            final ToolBar sortToolBar = (ToolBar) WidgetFactory.TOOLBAR.create(this.sortPanel);
            sortToolBar
                    .setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(false, false).build());
            final ShortcutRegistry actionDispatchRules =
                    new ShortcutRegistry();
            // Enter with MOD1 pressed on the sort toolbar refreshes the query.
            actionDispatchRules.onMatch((key, state) -> WidgetUtils.isEnterKey(key)
                    && ShortcutHints.hasModifier(SWT.MOD1, state)).then(this::refresh);
            sortToolBar.addKeyListener(ShortcutBinder.toKeyListener(actionDispatchRules));
            final ToolItem moveUp = new ToolItem(sortToolBar, SWT.PUSH);
            moveUp.setImage(IconLoader.load(IconName.MoveUp));
            moveUp.setToolTipText("Set sort to {_id: 1} and run query");
            moveUp.addSelectionListener(new SortAscendingListener(this));
            final ToolItem moveDown = new ToolItem(sortToolBar, SWT.PUSH);
            moveDown.setImage(IconLoader.load(IconName.MoveDown));
            moveDown.setToolTipText("Set sort to {_id: -1} and run query");
            moveDown.addSelectionListener(new SortDescendingListener(this));
            this.skipPanel = new Composite(this.builderPanel, SWT.NONE);
            this.skipPanel.setLayout(
                    LayoutBuilder.fillDefaults().columns(2).spacing(0, 0).build());
            this.skipPanel.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());

            (this.skipLabel = new Label(this.skipPanel, SWT.NONE)).setText("Skip");
            this.skipLabel.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER)
                    .hint(this.queryLabelPanel.getSize().x + 2, -1).build());
            this.skipLabel.setToolTipText("Skip this number of documents");
            this.skipEditor = this.createEditorWithListener(this.skipPanel, this.skipText);
            this.skipEditor.setData("@@_3T_COMPONENT_ID_@@",
                    "COLLECTION_VIEW_SKIP_BOX");
            this.skipEditor.setLayoutData(LayoutDataBuilder.create()
                    .align(SWT.FILL, SWT.CENTER).grab(true, false).build());

            this.skipEditor.setToolTipText("Skip this number of documents");
            // activateResultsTab sets activeTab to RESULTS_TAB, so it is set back to TOP_LEVEL_TAB
            // right after; swapping these two lines would leave RESULTS_TAB.
            this.skipEditor.addFocusListener(FocusListener.focusGainedAdapter((Consumer<FocusEvent>) focusEvent -> {
                this.activateResultsTab();
                this.activeTab = TabLevel.TOP_LEVEL_TAB;
            }));

            // Only numeric input is accepted, which keeps getSkip's parse meaningful. Unlike the
            // projection and sort editors, skip and limit never call updateQueryState on change.
            this.skipEditor.addVerifyListener(new NumericVerifyListener());

            this.skipEditor.addModifyListener(event -> this.refreshQueryFromEditors());

            this.skipEditor.addTraverseListener(event -> {
                if (event.detail == 16 || event.detail == 8) {
                    event.doit = true;
                }
            });
            this.limitPanel = new Composite(this.builderPanel, SWT.NONE);
            this.limitPanel.setLayout(LayoutBuilder.fillDefaults().columns(2).build());
            this.limitPanel.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());

            (this.limitLabel = new Label(this.limitPanel, SWT.NONE)).setText("Limit");
            this.limitLabel.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).build());
            this.limitLabel.setToolTipText("Number of documents to display");
            this.limitEditor = this.createEditorWithListener(this.limitPanel, this.limitText);
            this.limitEditor.setData("@@_3T_COMPONENT_ID_@@",
                    "COLLECTION_VIEW_LIMIT_BOX");
            this.limitEditor.setLayoutData(LayoutDataBuilder.create()
                    .align(SWT.FILL, SWT.CENTER).grab(true, false).build());

            this.limitEditor.setToolTipText("Maximum number of documents to retrieve");
            this.limitEditor.addFocusListener(FocusListener.focusGainedAdapter((Consumer<FocusEvent>) focusEvent -> {
                this.activateResultsTab();
                this.activeTab = TabLevel.TOP_LEVEL_TAB;
            }));

            this.limitEditor.addVerifyListener(new NumericVerifyListener());

            this.limitEditor.addModifyListener(event -> this.refreshQueryFromEditors());

            this.limitEditor.addTraverseListener(event -> {
                if (event.detail == 16 || event.detail == 8) {
                    event.doit = true;
                }
            });
            // The tab is laid out first so the Limit label has its real size; the Sort label then
            // takes that width, lining up the Sort editor with the Limit editor.
            this.layout();
            this.sortLabel.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER)
                    .hint(this.limitLabel.getSize().x, -1).build());
        } else if (!visible) {
            if (this.projectionLabel != null) {
                this.projectionLabel.dispose();
                this.projectionLabel = null;
            }
            if (this.projectionEditor != null) {
                this.projectionText = this.projectionEditor.getText();
                this.projectionEditor.dispose();
                this.projectionEditor = null;
            }
            if (this.sortLabel != null) {
                this.sortLabel.dispose();
                this.sortLabel = null;
            }
            if (this.sortEditor != null) {
                this.sortText = this.sortEditor.getText();
                this.sortEditor.dispose();
                this.sortEditor = null;
            }
            if (this.skipLabel != null) {
                this.skipLabel.dispose();
                this.skipLabel = null;
            }
            if (this.skipEditor != null) {
                this.skipText = this.skipEditor.getText();
                this.skipEditor.dispose();
                this.skipEditor = null;
            }
            if (this.limitLabel != null) {
                this.limitLabel.dispose();
                this.limitLabel = null;
            }
            if (this.limitEditor != null) {
                this.limitText = this.limitEditor.getText();
                this.limitEditor.dispose();
                this.limitEditor = null;
            }
            if (this.projectionPanel != null) {
                this.projectionPanel.dispose();
                this.projectionPanel = null;
            }
            if (this.sortPanel != null) {
                this.sortPanel.dispose();
                this.sortPanel = null;
            }
            if (this.skipPanel != null) {
                this.skipPanel.dispose();
                this.skipPanel = null;
            }
            if (this.limitPanel != null) {
                this.limitPanel.dispose();
                this.limitPanel = null;
            }
            if (this.builderPanel != null) {
                this.builderPanel.dispose();
                this.builderPanel = null;
            }
            // The builder texts now live in the string fields, and the builder is laid out again
            // to reflect that.
            this.relayoutBuilder();
        }
        this.layout(true, true);

        if (this.projectionLabel != null) {
            this.projectionLabel.computeSize(this.queryLabelPanel.getSize().x, this.queryLabelPanel
                    .getSize().y);
        }
        if (this.skipLabel != null) {
            this.skipLabel.computeSize(this.queryLabelPanel.getSize().x,
                    this.queryLabelPanel.getSize().y);
        }
    }

    @Override
    protected void buildTabContent(final Composite parent) {
        // The inherited content is built first; buildQueryBuilderBar then fills the document
        // toolbar panel held by the superclass.
        super.buildTabContent(parent);
        this.buildQueryBuilderBar();
    }


    /**
     * Puts a Refresh item before the inherited toolbar items and a last-page item after them; the
     * last-page item stays disabled until updateControlsEnabled or setEditEnabled decides
     * otherwise.
     */
    @Override
    protected void buildToolbar() {
        final ToolItem runItem = new ToolItem(this.resultsToolBar, SWT.PUSH);
        runItem.setImage(IconLoader.load(IconName.Refresh));
        runItem.setToolTipText("Refresh");
        runItem.addSelectionListener(new RefreshListener(this));

        this.toolbarSeparators.add(WidgetUtils.addSeparator(this.resultsToolBar, 8));

        super.buildToolbar();

        this.toolbarSeparators.add(WidgetUtils.addSeparator(this.resultsToolBar, 4));

        (this.lastPageItem = new ToolItem(this.resultsToolBar, SWT.PUSH)).setImage(IconLoader.load(IconName.LastPage));
        this.lastPageItem.setToolTipText("Show last page of results");
        this.lastPageItem.addSelectionListener(new LastPageListener(this));
        this.lastPageItem.setEnabled(false);
    }

    /**
     * With no open cursor, every result is cached, so the last page can be shown from the cache.
     * Its start is the last index rounded down to a page boundary: a last index of 123 with 50 per
     * page gives 123 / 50 * 50 = 100. Math.max keeps the start at 0 or above. With an open cursor,
     * runPage is called with -1 as the skip instead.
     */
    final void goToLastPage() {
        if (!this.hasOpenCursor()) {
            final int max = Math.max(0, this.pageCache.getLastIndex() / this.pageSize * this.pageSize);
            this.showPage(max, this.pageSize);
        } else {
            this.runPage(this.pageSize, -1);
        }
    }

    /**
     * Records that the results tab is the active level after the superclass has switched to it.
     */
    @Override
    public void activateResultsTab() {
        super.activateResultsTab();
        this.activeTab = TabLevel.RESULTS_TAB;
    }

    /**
     * Three columns: separator, toolbar, separator. The toolbar holds the view mode items, then
     * add, view, edit, search, update and remove. Each document action starts disabled until
     * updateControlsEnabled enables it, and four of them are handed to registerEditItems.
     */
    protected void buildQueryBuilderBar() {
        this.documentToolbarPanel.setLayout(LayoutHelper.gridLayout(3));
        WidgetUtils.addVerticalSeparator(this.documentToolbarPanel, LayoutDataBuilder.create().hint(8, 16).align(SWT.FILL, SWT.CENTER).grab(false, false).build());
        final ToolBar toolbar = (ToolBar) WidgetFactory.TOOLBAR.create(this.documentToolbarPanel);
        toolbar.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(false, false).build());
        this.addViewModeItems(toolbar);
        (this.addDocumentItem = new ToolItem(toolbar, SWT.PUSH)).setImage(IconLoader.load(IconName.DocumentAdd));
        ShortcutHints.setToolTip(this.addDocumentItem, "Add Document", Action2.MAIN_MENU_COLLECTION_INSERT_DOCUMENT);
        this.addDocumentItem.addSelectionListener(new AddDocumentListener(this));
        this.addDocumentItem.setEnabled(false);
        (this.viewDocumentItem = new ToolItem(toolbar, SWT.PUSH)).setImage(IconLoader.load(IconName.DocumentView));
        ShortcutHints.setToolTip(this.viewDocumentItem, "View Document", Action2.MAIN_MENU_DOCUMENT_VIEW_DOCUMENT);
        this.viewDocumentItem.addSelectionListener(new ViewDocumentListener(this));
        this.viewDocumentItem.setEnabled(false);
        (this.editDocumentItem = new ToolItem(toolbar, SWT.PUSH)).setImage(IconLoader.load(IconName.DocumentEdit));
        ShortcutHints.setToolTip(this.editDocumentItem, "Edit Document", Action2.MAIN_MENU_DOCUMENT_EDIT_DOCUMENT);
        this.editDocumentItem.addSelectionListener(new EditDocumentListener(this));
        this.editDocumentItem.setEnabled(false);
        this.searchItem = this.createSearchItem(toolbar);
        (this.updateDialogItem = new ToolItem(toolbar, SWT.PUSH)).setImage(IconLoader.load(IconName.ShowUpdateDialog));
        ShortcutHints.setToolTip(this.updateDialogItem, "Show update dialog", Action2.MAIN_MENU_COLLECTION_UPDATE_DIALOG);
        this.updateDialogItem.addSelectionListener(new UpdateDialogListener(this));
        this.updateDialogItem.setEnabled(false);
        (this.removeDialogItem = new ToolItem(toolbar, SWT.PUSH)).setImage(IconLoader.load(IconName.ShowRemoveDialog));
        ShortcutHints.setToolTip(this.removeDialogItem, "Show delete dialog", Action2.MAIN_MENU_COLLECTION_REMOVE_DIALOG);
        this.removeDialogItem.addSelectionListener(new RemoveDialogListener(this));
        this.removeDialogItem.setEnabled(false);
        WidgetUtils.addVerticalSeparator(this.documentToolbarPanel, LayoutDataBuilder.create().hint(8, 16).align(SWT.FILL, SWT.CENTER).grab(false, false).build());
        this.registerEditItems(this.addDocumentItem, this.removeDialogItem, this.editDocumentItem, this.updateDialogItem);
    }

    /**
     * Blocked while the last result came from a query with a projection; without a result, or
     * without a projection, the inherited behaviour runs.
     */
    @Override
    public void addColumn() {
        if (this.lastResult != null && this.lastResult.hasProjection()) {
            MessageDialogs.showInfo(
                    this.getShell(),
                    "Add Column",
                    "You're currently viewing a result set with projection.\n\nAdding columns is currently " +
                            "not possible.");
            return;
        }
        super.addColumn();
    }

    /**
     * The dialog starts from the current options, and they are replaced only when open returns 0.
     */
    final void editQueryOptions() {
        final QueryOptionsDialog dialog = new QueryOptionsDialog(this.getShell(), this.findOptions);
        if (0 == dialog.open()) {
            this.findOptions = dialog.getFindOptions();
            this.relayoutBuilder();
        }
    }

    /**
     * The editor's text is replaced with the dialog's content and the query is run from page 0 at
     * once; the dialog's OK button is labelled Run.
     */
    final void editQueryJson() {
        final JsonEditorDialog dialog = new JsonEditorDialog(this.getShell(), 0, 0);
        dialog.setTitle("Query JSON Editor");
        dialog.setOkButtonText("Run");
        dialog.setContent(this.getQueryText());
        if (dialog.open() == 0) {
            final String json = dialog.getContent();
            this.queryTextBinding.setText(json);
            this.runPage(this.pageSize, 0);
            this.updateQueryState();
        }
    }

    /**
     * Returns "{}" before the binding exists. Otherwise the binding applies transformQueryText to
     * its text and the result is trimmed.
     */
    @Override
    protected String getQueryText() {
        return (this.queryTextBinding != null) ? this.queryTextBinding
                .getTransformedText((Function<String, String>) this::transformQueryText).trim() : "{}";
    }

    /**
     * Reads the editor directly and trims before transformQueryText, while getQueryText transforms
     * before trimming. Returns "{}" once the editor is disposed.
     */
    @Override
    public String getQueryBase() {
        return (!WidgetUtils.isDisposed(this.queryEditor)) ?
                this.transformQueryText(this.queryEditor.getText().trim())
                : "{}";
    }

    @Override
    protected void handleError(final Exception e) {
        if (e instanceof QueryParseException) {
            this.showParseError((QueryParseException) e);
        } else {
            super.handleError(e);
        }
    }

    /**
     * Each failing source in the exception is routed to its editor: search criteria, projection or
     * sort. The error dialog is always shown; then, when the control is a Text or StyledText and
     * the error position is non-negative, the caret is placed there. A collapsed builder leaves
     * the projection and sort editors null, and null fails both instanceof checks, so only the
     * dialog appears for those.
     */
    protected void showParseError(final QueryParseException e) {
        final ErrorReporter reporter = (source, editorName, control) -> {
            final QueryParseException error = (QueryParseException) source;
            MessageDialogs.showError(this.getShell(), "Parse Error", e);
            if (control instanceof Text) {
                final Text text = (Text) control;
                if (text != null) {
                    text.setFocus();
                    if (error.getPosition() >= 0) {
                        text.setSelection(error.getPosition(), error.getPosition());
                        text.setTopIndex(error.getPosition());
                    }
                }
            } else if (control instanceof StyledText) {
                final StyledText editor = (StyledText) control;
                if (editor != null) {
                    editor.setFocus();
                    if (error.getPosition() >= 0) {
                        editor.setSelection(error.getPosition(), error.getPosition());
                        editor.setTopIndex(error.getPosition());
                    }
                }
            }
        };
        e.forEachSource(
                (Consumer<QueryParseException>) pe -> reporter.accept(pe, "search " +
                "criteria", this.queryEditor),
                (Consumer<QueryParseException>) pe -> reporter.accept(pe, "projection", this
                        .projectionEditor),
                (Consumer<QueryParseException>) pe -> reporter.accept(pe, "sort options", this
                        .sortEditor));
    }

    /**
     * Reads the live editor when the builder is shown, otherwise the text saved when it was
     * hidden.
     */
    protected String getProjection() {
        if (this.projectionEditor != null) {
            return this.projectionEditor.getText();
        }
        return this.projectionText;
    }

    public String getSort() {
        if (this.sortEditor != null) {
            return this.sortEditor.getText();
        }
        return this.sortText;
    }

    /**
     * NumberUtils.toInt returns 0 for empty or unparseable text, so "" gives 0, "25" gives 25, and
     * a value too large for an int also gives 0.
     */
    @Override
    public int getSkip() {
        return NumberUtils
                .toInt((this.skipEditor == null) ? this.skipText : this.skipEditor.getText(), 0);
    }

    /**
     * Same parsing as getSkip: empty, unparseable or overflowing text gives 0, which callers take
     * as no limit.
     */
    @Override
    public int getLimit() {
        return NumberUtils.toInt((this.limitEditor == null) ? this.limitText : this.limitEditor
                .getText(), 0);
    }

    /**
     * The options hold a Boolean that may be null; null counts as false.
     */
    public boolean isAllowDiskUse() {
        return this.findOptions.isAllowDiskUse() != null && this.findOptions.isAllowDiskUse();
    }

    public Collation getCollation() {
        return this.findOptions.getCollation();
    }

    /**
     * Stores the current editors as the default for this connection, database and collection.
     */
    final void saveDefaultQuery() {
        if (!AppInfo.checkFeature(this.getShell(), Feature.COLLECTION_TAB)) {
            return;
        }
        CollectionTabBase.defaultQueryStore
                .saveDefault(this.getConnection(), this.getDatabaseName(), this.getCollectionName(), this.buildCurrentQuery());
        this.updateQueryState();
        PopupNotifier.INSTANCE
                .show(this.getShell(), PopupType.INFO,
                        "Your new default query has been successfully set. It will be loaded every time you open this collection."
                );
    }

    /**
     * Applies the stored default without a caret update, then resets undo history so the loaded
     * text cannot be undone back to the previous content.
     */
    protected void loadDefaultQuery() {
        this.applyQueryState(CollectionTabBase.defaultQueryStore
                .loadDefault(this.getConnection(), this.getDatabaseName(), this.getCollectionName()), false);
        this.clearEditorState();
        this.updateQueryState();
    }

    /**
     * Skipped entirely when WidgetUtils.anyDisposed reports any of the five editors.
     */
    private void clearEditorState() {
        if (!WidgetUtils.anyDisposed(this.queryEditor, this.projectionEditor, this.sortEditor, this.limitEditor,
                this.skipEditor)) {
            TextFieldHelper.of(this.queryEditor).resetUndoHistory();
            TextFieldHelper.of(this.projectionEditor).resetUndoHistory();
            TextFieldHelper.of(this.sortEditor).resetUndoHistory();
            TextFieldHelper.of(this.limitEditor).resetUndoHistory();
            TextFieldHelper.of(this.skipEditor).resetUndoHistory();
        }
    }

    /**
     * Saving null as the default removes the stored default for this collection.
     */
    final void clearDefaultQuery() {
        CollectionTabBase.defaultQueryStore.saveDefault(this.getConnection(), this.getDatabaseName(), this.getCollectionName(), null);
        PopupNotifier.INSTANCE.show(this.getShell(), PopupType.INFO, "The default query has " +
                "been cleared successfully");
    }

    /**
     * Turns editing off and on around operations. The last-page item is enabled only when enabling
     * and not already on the last page. Collection and view subclasses get the flag for their own
     * controls. The run toolbar is redrawn at the end, which assumes buildRunToolbar has created
     * runItem.
     */
    @Override
    public void setEditEnabled(final boolean enable) {
        super.setEditEnabled(enable);
        if (!WidgetUtils.isDisposed(this.queryEditor)) {
            this.queryEditor.setEditable(enable);
        }
        if (!WidgetUtils.isDisposed(this.projectionEditor)) {
            this.projectionEditor.setEditable(enable);
        }
        if (!WidgetUtils.isDisposed(this.sortEditor)) {
            this.sortEditor.setEditable(enable);
        }
        if (!WidgetUtils.isDisposed(this.skipEditor)) {
            this.skipEditor.setEditable(enable);
        }
        if (!WidgetUtils.isDisposed(this.limitEditor)) {
            this.limitEditor.setEditable(enable);
        }
        if (!WidgetUtils.isDisposed(this.runItem)) {
            this.runItem.setEnabled(enable);
        }
        if (!WidgetUtils.isDisposed(this.multiLineItem)) {
            this.multiLineItem.setEnabled(enable);
        }
        if (!WidgetUtils.isDisposed(this.lastPageItem)) {
            this.lastPageItem.setEnabled(enable && !this.isOnLastPage());
        }
        if (this instanceof CollectionTab) {
            ((CollectionTab) this).setQueryControlsEnabled(enable);
        }
        if (this instanceof ViewTab) {
            ((ViewTab) this).setQueryControlsEnabled(enable);
        }
        this.runItem.getParent().redraw();
    }

    @Override
    protected boolean supportsQueryBuilder() {
        return true;
    }

    /**
     * Shows a busy notice instead of starting a second operation while one is running.
     */
    @Override
    public void runIfIdle(final boolean commit) {
        if (this.busy) {
            MessageDialogs.showInfo(this.getShell(), "Busy", "Previous operation still " +
                    "running!");
            return;
        }
        super.runIfIdle(commit);
    }

    /**
     * After an operation every document action is enabled again. Search is allowed according to
     * the view mode's feature: tree view and table view each check their own feature, and any
     * other view always allows it.
     */
    @Override
    public void updateControlsEnabled() {
        super.updateControlsEnabled();
        if (!WidgetUtils.isDisposed(this.lastPageItem)) {
            this.lastPageItem.setEnabled(!this.isOnLastPage());
        }
        if (!WidgetUtils.isDisposed(this.addDocumentItem)) {
            this.addDocumentItem.setEnabled(true);
        }
        if (!WidgetUtils.isDisposed(this.viewDocumentItem)) {
            this.viewDocumentItem.setEnabled(true);
        }
        if (!WidgetUtils.isDisposed(this.editDocumentItem)) {
            this.editDocumentItem.setEnabled(true);
        }
        if (!WidgetUtils.isDisposed(this.updateDialogItem)) {
            this.updateDialogItem.setEnabled(true);
        }
        if (!WidgetUtils.isDisposed(this.removeDialogItem)) {
            this.removeDialogItem.setEnabled(true);
        }
        if (!WidgetUtils.isDisposed(this.searchItem)) {
            if (docsViewer.isTreeView()) {
                this.searchItem.setEnabled(AppInfo.hasFeature(Feature.TREE_VIEW_SEARCH));
            } else if (docsViewer.isTableView()) {
                this.searchItem.setEnabled(AppInfo.hasFeature(Feature.TABLE_VIEW_SEARCH));
            } else {
                this.searchItem.setEnabled(true);
            }
        }
        if (!WidgetUtils.isDisposed(this.readOnlyIndicator)) {
            this.updateReadOnlyState(this.isReadOnly());
        }
    }

    /**
     * When the editor's query differs from the one last run, the results are run again from page
     * 0, since the old page index belongs to the old query; otherwise the inherited refresh runs.
     */
    @Override
    public void refresh() {
        // ignore refresh calls on disposed tabs
        if (this.isDisposed()) {
            return;
        }
        if (TextUtils2.compare(this.getQueryBase(), this.lastRunQuery.getQuery()) != 0) {
            Logger.debug("Query JSON has changed, resetting page index");
            this.runPage(this.pageSize, 0);
        } else {
            super.refresh();
        }
    }

    @Override
    public void runPage(final int limit, final int skip) {
        this.runQuery(limit, skip, true);
    }

    /**
     * limit and skip here describe the page to load, while skipParam and limitParam are the
     * query's own skip and limit from the editors; both pairs go to the find operation. On a parse
     * error or other failure the timer is stopped, an error is shown, editing is re-enabled and
     * the status, operationRunning and cancelable lines are skipped. History is written only when
     * asked and the run toolbar exists.
     */
    public void runQuery(final int limit, final int skip, final boolean addToHistory) {
        if (!AppInfo.checkFeature(this.getShell(), Feature.COLLECTION_TAB)) {
            return;
        }
        if (this.busy) {
            MessageDialogs.showInfo(this.getShell(), "Busy", "Previous operation still " +
                    "running!");
            return;
        }
        this.cancelPendingOperations();
        try {
            final String projectionString = this.getProjection();
            // Compared before lastRunQuery is replaced, so it tests the new projection against the
            // previous run's projection.
            queryDirty = !lastRunQuery.getProjection().equals(projectionString);
            final String sortString = this.getSort();
            final int skipParam = this.getSkip();
            final int limitParam = this.getLimit();
            final boolean allowDiskUse = this.isAllowDiskUse();
            final Collation collation = this.getCollation();
            lastRunQuery = buildCurrentQuery();
            // Logs which parts of the query are set, as booleans, along with view, open mode, disk
            // use and collation use, not the query text itself.
            ActivityLogger.INSTANCE
                    .logExecutedFindQueryInCollectionView(!TextUtils2.isEmptyJson(this.getQueryBase()),
                            !TextUtils2.isEmptyJson(projectionString), !TextUtils2.isEmptyJson(sortString),
                            skipParam > 0, limitParam > 0, this.getCurrentViewName(), AppSettings.getInstance()
                                    .getDefaultOpenMode().toString(), this.isViewQuery(), allowDiskUse,
                            collation != null);
            this.clearResults();
            // Editing stays off until the operation ends or one of the catch blocks below turns it
            // back on.
            this.setEditEnabled(false);
            final ConnectListener dl = RequestFactory
                    .createFindOperation(this.getConnection(), this.databaseName, this.collectionName, this.getQueryBase(
                    ), projectionString, sortString, skipParam, limitParam,
                            allowDiskUse, collation, limit, skip, this);
            this.setProgressVisible(true);
            this.startOperation(dl);
            this.resetStatus();
            // The elapsed timer starts at zero with a shared start time; the returned task is what
            // the catch blocks and the dispose listener stop.
            if (!elapsedTimeLabel.isDisposed()) {
                elapsedTimeLabel.setElapsed(Duration.ZERO, false);
                LocalDateTime now = LocalDateTime.now();
                elapsedTimeLabel.setStartTime(now);
                elapsedTimeTask = ElapsedTimeUpdater.start(elapsedTimeLabel, now);
            }
            if (addToHistory && this.runToolBar != null) {
                queryHistory.addEntry(buildCurrentQuery());
            }
            this.relayoutBuilder();
        } catch (QueryParseException e) {
            ElapsedTimeUpdater.stop(elapsedTimeTask);
            this.showParseError(e);
            this.setEditEnabled(true);
            return;
        } catch (Exception e) {
            ElapsedTimeUpdater.stop(elapsedTimeTask);
            MessageDialogs.showError(this.getShell(), "Run Query", e);
            Logger.warn(e);
            this.setEditEnabled(true);
            return;
        }
        this.showStatus("Running query", false, false);
        this.operationRunning = true;
        this.cancelable = true;
    }

    /**
     * Builds a find description from the current editors and options; a parse error in any part is
     * thrown to the caller.
     */
    protected QueryDescription createFindRequest() throws QueryParseException {
        final QueryDescription findQueryDescription = QueryDescription
                .forCollection(this.getConnection(), this.databaseName,
                        this.collectionName).withQuery(this.getQueryBase(), this
                        .getProjection()).withSort(this.getSort()).withSkip(this.getSkip())
                .withLimit(
                        this.getLimit());
        findQueryDescription.allowDiskUse(this.isAllowDiskUse());
        findQueryDescription.collation(this.getCollation());
        return findQueryDescription;
    }

    /**
     * Count variant of createFindRequest, passing forceCount through; returns null once the tab is
     * disposed.
     */
    protected QueryDescription createRequest(final boolean forceCount) throws QueryParseException {
        if (this.isDisposed()) {
            return null;
        }
        final QueryDescription findQueryDescription = QueryDescription
                .forCollection(this.getConnection(), this.databaseName,
                        this.collectionName).withCountQuery(this.getQueryBase(), this
                        .getProjection(), forceCount).withSort(this.getSort()).withSkip(this.getSkip())
                .withLimit(
                        this.getLimit());
        findQueryDescription.allowDiskUse(this.isAllowDiskUse());
        findQueryDescription.collation(this.getCollation());
        return findQueryDescription;
    }

    /**
     * Parse errors are shown in the editors and nothing is executed.
     */
    public void runFindRequest() {
        QueryDescription request;
        try {
            request = this.createFindRequest();
        } catch (QueryParseException e) {
            this.showParseError(e);
            return;
        }
        this.executeRequest(request);
    }

    protected abstract void executeRequest(final QueryPlan request);

    /**
     * Picks the cheapest way to show the requested page: the cache if it holds it, a fresh run if
     * the page lies before the cache or the cache ends before the total count, the cache again
     * once fully loaded, a fresh run when no cursor is open, and otherwise a fetch from the open
     * cursor. With 100 cached from index 0, 250 in total and 50 per page, page 100 runs the query
     * again because 99 + 1 < 250.
     */
    @Override
    public void navigatePage(final int currentPageNumber, final int newPageSize) {
        if (this.busy) {
            MessageDialogs.showInfo(this.getShell(), "Busy", "Previous operation still " +
                    "running!");
            return;
        }
        if (this.pageCache.contains(currentPageNumber, newPageSize)) {
            this.showCachedPage(currentPageNumber, newPageSize);
        } else if (this.pageCache.getFirstIndex() > currentPageNumber) {
            this.runPage(newPageSize, currentPageNumber);
        } else if (this.pageCache.getLastIndex() + 1 < this.getTotalCount()) {
            this.runPage(newPageSize, currentPageNumber);
        } else if (this.isFullyLoaded()) {

            this.showCachedPage(currentPageNumber, newPageSize);
        } else if (!this.hasOpenCursor()) {
            this.runPage(newPageSize, currentPageNumber);
        } else {
            // Documents of the page already cached are skipped in the fetch. For page start 100,
            // size 50 and 20 cached, the fetch gets 100, 130 and 20 as its arguments.
            final int pageSkip = this.pageCache.getCachedCount(currentPageNumber, newPageSize);
            this.setEditEnabled(false);
            this.queryDirty = false;
            final ConnectListener dl = RequestFactory
                    .createFetchOperation(this.getConnection(), this.lastResult.getRequest(),
                            currentPageNumber, currentPageNumber + newPageSize - pageSkip,
                            pageSkip, this);
            // No fetch operation was created, so editing is turned back on and nothing else
            // happens.
            if (dl == null) {
                this.setEditEnabled(true);
                return;
            }
            this.startOperation(dl);
            this.showStatus("Reading documents", false, false);
            this.operationRunning = true;
            this.cancelable = true;
        }
    }

    /**
     * Results that arrive after disposal or for an operation that is no longer active are dropped,
     * so a cancelled or replaced run cannot overwrite newer results. Columns are reset after the
     * superclass has shown the result, and only when the projection changed.
     */
    @Override
    public void onResultReady(final QueryResult result, final boolean resultSuccess) {
        if (this.isDisposed()) {
            return;
        }
        if (!result.isFor(getActiveOperation())) {
            Logger.debug("Discarding cancelled result for " + result);
            return;
        }
        super.onResultReady(result, resultSuccess);
        if (queryDirty) {
            resetColumns();
        }
        this.lastResult = result;
    }

    /**
     * Builds a shell-style script from the current editors, using the transformed query text, and
     * puts it on the clipboard.
     */
    protected void copyQueryToClipboard() {
        Clipboard.copyText(
                QueryScriptBuilder.build(this.collectionName, this.getQueryText(), this.getProjection(), this.getSort(),
                        this
                                .getSkip(), this.getLimit(), this.isAllowDiskUse(), this.getCollation()));
    }

    /**
     * Base behaviour counts as a collection query; this value is sent with the usage log in
     * runQuery.
     */
    protected boolean isViewQuery() {
        return false;
    }

    public boolean hasResult() {
        return this.lastResult != null;
    }

    /**
     * Offers up to four export sources. The whole collection and the current editor query are
     * always offered; the selected documents only when some are selected; the current cursor only
     * when the last result has documents. The cursor source describes the query that produced the
     * last result, not the editors, and carries its open cursor if it has one. When the wizard
     * returns 0, the export runs into the focused folder.
     */
    @Override
    public void openExportDialog() {
        final ExportOptions defaults = ExportPresets.findQueryOptions();
        defaults.collectionSource = new CollectionExportSource(this
                .getConnection().getConfig(), this.databaseName, this.collectionName);
        defaults.querySource = new QueryExportSource(this.getConnection()
                .getConfig(), this.databaseName, this.collectionName, this.getQueryText(), this.getProjection(), this.getSort(),
                this.getSkip(), this.getLimit(), this.isAllowDiskUse(), DocumentConverter.collationToJson(this.getCollation()));
        if (!docsViewer.getSelectedDocuments().isEmpty()) {
            defaults.enabledSelectedDocs = () -> AppInfo.hasFeature(Feature.EXPORT_SELECTED_DOCUMENTS);
            defaults.selectionSource = new SelectedDocumentsExportSource(this.docsViewer
                    .getSelectedDocuments(), this.getConnectionDescriptor(), this.databaseName, this.collectionName);
        }
        if (this.lastResult != null && !this.lastResult.getPage().getDocuments().isEmpty()) {
            defaults.enabledCurrentCursor = () -> AppInfo.hasFeature(Feature.EXPORT_CURRENT_CURSOR);
            final QueryDescription query = (QueryDescription) this.lastResult.getRequest();
            MongoCursor rc = null;
            if (query.hasCursor()) {
                rc = query.getCursor();
            }
            defaults.cursorSource = new CursorExportSource(QueryScriptBuilder.build(this.collectionName,
                    DocumentConverter
                            .toJson(query.getFilterDocument()), DocumentConverter.toJson(query.getProjectionDocument()),
                    DocumentConverter.toJson(query.getSortDocument()), query.getSkip(), query.getLimit(), query.isAllowDiskUse(), query.getCollation()),
                    this.lastResult.getPage().getDocuments(), rc,
                    this.getConnectionDescriptor(), this.databaseName, this.collectionName);
        }
        final ExportRequest request = new ExportRequest(defaults);
        if (new WizardDialog(this.getShell(), request).open() == 0) {
            final DockTabFolder target = TabManager.getManagerForShell(this.getShell()).getFocusedFolder();
            AppWindow.getInstance().exportRowsTo(request.getExportTasks(), request.getFormat(), "CollectionTab", target);
        }
    }

    /**
     * Needs the binding created by buildQueryBar; every load and reset path goes through here.
     */
    public void setQueryText(final String queryText) {
        this.queryTextBinding.setText(queryText);
    }

    /**
     * Hook for subclasses to rewrite the query text; the base version returns it unchanged.
     */
    protected String transformQueryText(final String queryText) {
        return queryText;
    }

    /**
     * With the editor shown, text is written only when it differs, so an equal value does not fire
     * the modify listeners. With the builder hidden there is no editor to fire them, so the
     * builder is laid out again directly.
     */
    public void setSortText(final String sortText) {
        if (this.sortEditor != null) {
            if (!this.sortEditor.getText().equals(sortText)) {
                this.sortEditor.setText(sortText);
            }
        } else {
            this.sortText = sortText;
            this.relayoutBuilder();
        }
    }

    /**
     * Writes into the current findOptions object, which editQueryOptions may later replace as a
     * whole.
     */
    public void setAllowDiskUse(final boolean allowDiskUse) {
        this.findOptions.allowDiskUse(allowDiskUse);
    }

    public void setCollation(final Collation collation) {
        this.findOptions.collation(collation);
    }

    /**
     * Zero or a negative limit becomes empty text: setLimit(0) gives "" and setLimit(20) gives
     * "20", and getLimit reads "" back as 0. Editor and string field are updated by the same rule
     * as in setSortText.
     */
    public void setLimit(final int limit) {
        final String limitText = (limit > 0) ? Integer.toString(limit) : "";
        if (this.limitEditor != null) {
            if (!this.limitEditor.getText().equals(limitText)) {
                this.limitEditor.setText(limitText);
            }
        } else {
            this.limitText = limitText;
            this.relayoutBuilder();
        }
    }

    /**
     * Same conversion as setLimit: non-positive values become "", which getSkip reads back as 0.
     */
    public void setSkip(final int skip) {
        final String skipText = (skip > 0) ? Integer.toString(skip) : "";
        if (this.skipEditor != null) {
            if (!this.skipEditor.getText().equals(skipText)) {
                this.skipEditor.setText(skipText);
            }
        } else {
            this.skipText = skipText;
            this.relayoutBuilder();
        }
    }

    public void setProjectionText(final String projectionText) {
        if (this.projectionEditor != null) {
            if (!this.projectionEditor.getText().equals(projectionText)) {
                this.projectionEditor.setText(projectionText);
            }
        } else {
            this.projectionText = projectionText;
            this.relayoutBuilder();
        }
    }

    /**
     * Syncs the visual builder toggle, then lays out the run panel and query panel when they
     * exist, and finally the builder.
     */
    @Override
    public void relayout() {
        if (!WidgetUtils.isDisposed(this.visualBuilderItem)) {
            this.visualBuilderItem.setSelection(this.queryBuilderCollapsed);
            this.runPanel.layout(true, true);
        }
        if (!WidgetUtils.isDisposed(this.queryPanel)) {
            this.queryPanel.layout(true, true);
        }
        this.relayoutBuilder();
    }

    /**
     * findOne counterpart of runQuery: it also replaces lastRunQuery and starts an operation, but
     * does not add history, start the elapsed timer or turn editing off, and it catches only parse
     * errors.
     */
    protected void readDocument() {
        if (!AppInfo.checkFeature(this.getShell(), Feature.COLLECTION_TAB)) {
            return;
        }
        if (this.busy) {
            MessageDialogs.showInfo(this.getShell(), "Busy", "Previous operation still " +
                    "running!");
            return;
        }
        try {
            this.cancelPendingOperations();
            this.lastRunQuery = this.buildCurrentQuery();
            this.clearResults();
            final ConnectListener dl = RequestFactory
                    .createFindOneOperation(this.getConnection(), this.databaseName, this.collectionName, this.getQueryBase(),
                            this.getProjection(), this);
            this.setProgressVisible(true);
            this.startOperation(dl);
            this.relayoutBuilder();
        } catch (QueryParseException e) {
            this.showParseError(e);
            return;
        }
        this.showStatus("Reading document", true, false);
        this.operationRunning = true;
        this.cancelable = true;
    }

    /**
     * Snapshot of every query part plus the current time, normalised into a JsonText. History,
     * bookmarks, defaults, lastRunQuery and the dirty checks all use it; each call gets a new
     * timestamp.
     */
    private JsonText buildCurrentQuery() {
        final Document bookmarkDocument = new Document()
                .append(QueryHistoryField.QUERY.getFieldValue(), this.getQueryBase())
                .append(QueryHistoryField.PROJECTION.getFieldValue(), this.getProjection()).append(QueryHistoryField.SORT.getFieldValue(), this
                .getSort()).append(QueryHistoryField.LIMIT.getFieldValue(), this.getLimit()).append(QueryHistoryField.SKIP
                .getFieldValue(), this.getSkip())
                .append(QueryHistoryField.TIMESTAMP.getFieldValue(), Instant.now().toEpochMilli())
                .append(QueryHistoryField.ALLOW_DISK_USE.getFieldValue(), this.isAllowDiskUse())
                .append(QueryHistoryField.COLLATION.getFieldValue(), DocumentConverter.collationToJson(this.getCollation()));
        // Collation goes in as JSON text, matching how applyQueryState parses it back.
        return new JsonText(DocumentConverter.normalize(bookmarkDocument));
    }

    /**
     * A query count is built from the current editors; otherwise the existing request is counted
     * again.
     */
    @Override
    public ConnectListener createCountRequest(final boolean isQueryRequest, final ErrorReporter errorReporter) throws Exception {
        if (isQueryRequest) {
            return RequestFactory.createCountOperation(this.getConnection(), this.databaseName, this.collectionName, this
                    .getQueryBase(), this.getSkip(), this.getLimit(), this.getCollation(), this, errorReporter);
        }
        return RequestFactory.createRecountOperation(this.getRequest(), this, errorReporter);
    }

    /**
     * Shared by the query editor and, through createEditorWithListener, the four builder editors,
     * so all five get the same context menu, shortcuts and single-line input. On Linux the top
     * margin gets 5 more and the bottom is 1 more than the extra top: 7 and 6 there, 0 and 1 on
     * Windows, 2 and 1 elsewhere.
     */
    private StyledText createQueryEditor(final Composite parent, final String defaultText) {
        final StyledText queryEditor = new StyledText(parent, SWT.BORDER | SWT.MULTI);
        final int top = Platform.isLinux() ? 5 : 0;
        final int bottom = 1 + top;
        queryEditor.setMargins(2, (Platform.isWindows() ? 0 : 2) + top, 2, bottom);
        queryEditor.setText(defaultText);
        queryEditor.setMenu(this.createTextContextMenu(queryEditor));
        queryEditor.addFocusListener(new EditorFocusListener(this, queryEditor));
        TextFieldHelper.install(queryEditor);
        final QueryEditorHelper queryEditorHelper = new QueryEditorHelper(queryEditor);
        final ShortcutRegistry actionDispacher = new ShortcutRegistry();
        // Built-in double-click selection is turned off and replaced by the helper's word
        // selection.
        queryEditor.setDoubleClickEnabled(false);
        queryEditor.addMouseListener(MouseListener.mouseDoubleClickAdapter(me -> queryEditorHelper.selectWordAt()));

        queryEditor.addMouseListener(new EditorMouseListener(this, queryEditor));

        // The run-query trigger in any of these editors runs from page 0.
        actionDispacher.onMatch(ShortcutHints.runQueryTrigger())
                .then(() -> this.runPage(this.pageSize, 0));

        // Word movement and word selection use MOD3-based keys on macOS and MOD1-based keys on
        // other platforms.
        if (Platform.isMac()) {
            actionDispacher.onKeyCombination(SWT.MOD2 + SWT.MOD3, SWT.ARROW_RIGHT).then(queryEditorHelper::selectNextWord);
            actionDispacher.onKeyCombination(SWT.MOD2 + SWT.MOD3, SWT.ARROW_LEFT).then(queryEditorHelper::selectPreviousWord);

            actionDispacher.onKeyCombination(SWT.MOD3, SWT.ARROW_LEFT).then(queryEditorHelper::movePreviousWord);
            actionDispacher.onKeyCombination(SWT.MOD3, SWT.ARROW_RIGHT).then(queryEditorHelper::moveNextWord);
        } else {
            actionDispacher.onKeyCombination(SWT.MOD1 + SWT.MOD2, SWT.ARROW_RIGHT).then(queryEditorHelper::selectNextWord);
            actionDispacher.onKeyCombination(SWT.MOD1 + SWT.MOD2, SWT.ARROW_LEFT).then(queryEditorHelper::selectPreviousWord);

            actionDispacher.onKeyCombination(SWT.MOD1, SWT.ARROW_LEFT).then(queryEditorHelper::movePreviousWord);
            actionDispacher.onKeyCombination(SWT.MOD1, SWT.ARROW_RIGHT).then(queryEditorHelper::moveNextWord);
        }

        ShortcutBinder.bind(queryEditor, actionDispacher);

        // keep the editor single-line: drop carriage returns, turn line feeds into spaces
        queryEditor.addVerifyListener(event -> {
            // Pasting "{a:1}\r\n{b:2}" yields "{a:1} {b:2}": the CR is removed and the LF becomes
            // one space. event.text is replaced only when something changed.
            final String text = event.text;
            final StringBuilder builder = new StringBuilder(text.length());
            boolean changed = false;
            for (int i = 0; i < text.length(); ++i) {
                char c = text.charAt(i);
                if (c == SWT.CR) {
                    changed = true;
                } else if (c == SWT.LF) {
                    changed = true;
                    c = ' ';
                    builder.append(c);
                } else {
                    builder.append(c);
                }
            }
            if (changed) {
                event.text = builder.toString();
            }
        });

        return queryEditor;
    }

    /**
     * Every change lays out the builder again.
     */
    private ModifyListener createModifyListener() {
        return event -> this.relayoutBuilder();
    }

    /**
     * Adds the relayout listener on top of the shared editor setup; the query editor gets the same
     * listener through its binding instead.
     */
    private StyledText createEditorWithListener(final Composite parent, final String defaultText) {
        final StyledText editor = this.createQueryEditor(parent, defaultText);
        editor.addModifyListener(this.createModifyListener());
        return editor;
    }

    /**
     * Runs on the UI thread and empties the queue first, so operations queued behind a failed one
     * are not run.
     */
    @Override
    public void onError(final String error, final Throwable e) {
        WidgetUtils.asyncExec(() -> {
            this.queuedOperations.clear();
            super.onError(error, e);
        });
    }

    /**
     * On the UI thread, runs the inherited step and then at most one queued operation per call.
     */
    @Override
    public void runNextQueued() {
        WidgetUtils.asyncExec(() -> {
            super.runNextQueued();
            if (!this.queuedOperations.isEmpty()) {
                Logger.debug("Running queued operation");
                ((Runnable) this.queuedOperations.remove(0)).run();
            }
        });
    }

    protected void refreshQuery() {
        this.refresh();
    }

    /**
     * Saves the current editor state; a missing collation is stored as "" because readCollation
     * turns "" back into null.
     */
    protected void writeState(final PropertyBag dataMap) {
        dataMap.put("showQuery", this.showQueryBuilder);
        dataMap.put("queryBase", this.getQueryBase());
        dataMap.put("projection", this.getProjection());
        dataMap.put("sort", this.getSort());
        dataMap.put("skip", this.getSkip());
        dataMap.put("limit", this.getLimit());
        dataMap.put("allowDiskUse", this.isAllowDiskUse());
        dataMap.put("collation", Strings.nullToEmpty(DocumentConverter.collationToJson(this.getCollation())));
    }

    /**
     * A missing key reads as false.
     */
    private boolean readBoolean(final PropertyBag dataMap, final String name) {
        final Boolean value = (Boolean) dataMap.get(name);
        if (value == null) {
            return false;
        }
        return value;
    }

    /**
     * An empty string is turned into null before parsing, so "" restores no collation.
     */
    private Collation readCollation(final PropertyBag dataMap, final String name) {
        return DocumentConverter.parseCollation(Strings.emptyToNull((String) dataMap
                .get(name)));
    }

    /**
     * Builder visibility is set first so the texts that follow land in editors or string fields
     * according to it. The showQuery, skip and limit entries are unboxed, so they must be present.
     * Undo history is reset last so the restored text cannot be undone.
     */
    protected void restoreState(final PropertyBag dataMap) {
        this.setQueryBuilderVisible((Boolean) dataMap.get("showQuery"));
        this.setQueryText((String) dataMap.get("queryBase"));
        this.setProjectionText((String) dataMap.get("projection"));
        this.setSortText((String) dataMap.get("sort"));
        this.setSkip((Integer) dataMap.get("skip"));
        this.setLimit((Integer) dataMap.get("limit"));
        this.setAllowDiskUse(this.readBoolean(dataMap, "allowDiskUse"));
        this.setCollation(this.readCollation(dataMap, "collation"));
        clearEditorState();
    }

    /**
     * Saves the last run query, not the current editors, under keys prefixed with "last".
     */
    protected void saveLastState(final PropertyBag dataMap) {
        dataMap.put("lastQueryBase", lastRunQuery.getQuery());
        dataMap.put("lastProjection", lastRunQuery.getProjection());
        dataMap.put("lastSort", lastRunQuery.getSort());
        dataMap.put("lastSkip", lastRunQuery.getSkip());
        dataMap.put("lastLimit", lastRunQuery.getLimit());
        dataMap.put("lastAllowDiskUse", lastRunQuery.isAllowDiskUse());
        dataMap.put("lastCollation", Strings.nullToEmpty(lastRunQuery.getCollationJson()));
    }

    /**
     * Bags without a saved last query fall back to the plain editor state.
     */
    protected void restoreLastState(final PropertyBag dataMap) {
        if (dataMap.get("lastQueryBase") == null) {
            this.restoreState(dataMap);
            return;
        }
        this.setQueryText((String) dataMap.get("lastQueryBase"));
        this.setProjectionText((String) dataMap.get("lastProjection"));
        this.setSortText((String) dataMap.get("lastSort"));
        this.setSkip((Integer) dataMap.get("lastSkip"));
        this.setLimit((Integer) dataMap.get("lastLimit"));
        this.setAllowDiskUse(this.readBoolean(dataMap, "lastAllowDiskUse"));
        this.setCollation(this.readCollation(dataMap, "lastCollation"));
        clearEditorState();
    }

    /**
     * Stores the negation of queryBuilderCollapsed.
     */
    protected void saveBuilderState(final PropertyBag dataMap) {
        dataMap.put("queryBuilder.collapsed", !this.queryBuilderCollapsed);
    }

    /**
     * Acts only when the stored value is false: it clears queryBuilderCollapsed and defers
     * relayout through runLater.
     */
    protected void restoreBuilderState(final PropertyBag dataMap) {
        final Boolean collapsed = (Boolean) dataMap.get("queryBuilder.collapsed");
        if (collapsed != null && !collapsed) {
            this.queryBuilderCollapsed = false;
            this.runLater(this::relayout);
        }
    }

    protected void refreshOptions() {
        this.updateOptionsEnabled();
    }

    /**
     * Read back by restorePageSize only for bags of version 2 or later.
     */
    protected void savePageSize(final PropertyBag dataMap) {
        dataMap.put("pageSize", this.pageSize);
    }

    /**
     * Older bags have no pageSize entry, so the page size is left as it is for them.
     */
    protected void restorePageSize(final PropertyBag dataMap) {
        if (dataMap.getVersion() >= 2) {
            this.setPageSize((Integer) dataMap.get("pageSize"));
        }
    }

    /**
     * Treats the item as a bookmark and overwrites it with the current editors.
     */
    @Override
    public void applyItem(final HistoryItem item) {
        this.updateSavedQuery((JsonText) item);
    }
}
