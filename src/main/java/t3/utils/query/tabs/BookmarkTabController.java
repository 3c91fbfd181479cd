/*
 * Builds the SWT panel for a bookmark tab and routes user actions on it. The panel holds a
 * bookmark bar, a separator, an action row and a results tree. The tree's selection, double-click
 * and default-action callbacks feed updateBarState, onDoubleClick and applySelected, and the bar's
 * buttons call edit, apply, delete and open-manager handlers. Most actions take the first selected
 * item, pass it with true to applyAction or selectAction, then close the tab host. createControls
 * must run first, because it sets rootPanel, bookmarkBar and resultsView, which the handlers use.
 */
package t3.utils.query.tabs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import t3.eldanex.gui.bookmark.BookmarkManager;
import t3.eldanex.gui.bookmark.FolderBookmark;
import t3.eldanex.gui.bookmark.HistoryItem;
import t3.eldanex.gui.query.QueryTreePanel2;
import t3.eldanex.gui.query.SelectionState;
import t3.eldanex.gui.sqltab.ChartBookmark;
import t3.utils.AppInfo;
import t3.utils.Feature;
import t3.utils.FeatureFlags;
import t3.utils.NounPair;
import t3.utils.analytics.ActivityLogger;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.t.history.ui.edit.QueryEditDialog;

public class BookmarkTabController implements QueryTabActions {

    private static final int SPACING = 8;

    private final TabHost tabHost;
    private final QueryManagerTab tab;
    private final BookmarkManager bookmarkManager;
    /**
     * Raw consumers that receive the chosen HistoryItem and the flag true; onDoubleClick and
     * applySelected log and return when their consumer is null.
     */
    private final BiConsumer applyAction, selectAction;
    private final NounPair queryType;

    public QueryTreePanel2 resultsView;
    private Composite rootPanel;
    private Composite toolbarPanel;
    private BookmarkBar bookmarkBar;

    public BookmarkTabController(
            TabHost tabHost,
            QueryManagerTab tab,
            BookmarkManager bookmarkManager,
            BiConsumer applyAction,
            BiConsumer selectAction) {
        this.tabHost = tabHost;
        this.tab = tab;
        this.bookmarkManager = bookmarkManager;
        this.applyAction = applyAction;
        this.selectAction = selectAction;
        // Resolved once from the tab; reused by getQueryType and by the folder error message in
        // onDoubleClick.
        this.queryType = QueryManagerTab.getQueryType(tab);
    }

    @Override
    public NounPair getQueryType() {
        return queryType;
    }

    @Override
    public Composite createControls(Composite parent)  {
        rootPanel = new Composite(parent, SWT.NONE);
        rootPanel.setLayout(LayoutBuilder.fillDefaults().build());

        toolbarPanel = new Composite(rootPanel, SWT.NONE);
        toolbarPanel.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        toolbarPanel.setLayout(LayoutBuilder.fillDefaults().margins(SPACING, 5).build());

        createBookmarkBar(toolbarPanel);

        WidgetUtils.addSeparator(rootPanel);

        Composite actionPanel = new Composite(rootPanel, SWT.NONE);
        actionPanel.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        // The action row gets two columns when the TEAM_SHARING flag is enabled, otherwise one.
        actionPanel.setLayout(
                LayoutBuilder.create()
                        .columns(FeatureFlags.TEAM_SHARING.isEnabled() ? 2 : 1)
                        .margins(SPACING, SPACING)
                        .spacing(SWT.DEFAULT, 0).build());

        Composite resultsContainer = new Composite(rootPanel, SWT.NONE);
        resultsContainer.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        resultsContainer.setLayout(
                LayoutBuilder.fillDefaults()
                        .margins(SPACING, SPACING, 0, SPACING)
                        .spacing(0, SPACING)
                        .build());

        createResultsView(actionPanel, resultsContainer);

        // The refresh is queued through WidgetUtils.asyncExec instead of running inline;
        // refreshViewer does nothing while the view or its search bar is still null.
        WidgetUtils.asyncExec(this::refreshViewer);

        return rootPanel;
    }

    private void createResultsView(Composite actionPanel, Composite resultsContainer) {
        // Passes a no-op item callback, the selection-state listener that drives the bar buttons,
        // the double-click handler, and a callback that ignores its argument and runs
        // applySelected.
        resultsView = new QueryTreePanel2(
                tab,
                resultsContainer,
                actionPanel,
                item -> {
                },
                (java.util.function.Consumer<SelectionState>) this::updateBarState,
                this::onDoubleClick,
                __ -> applySelected());
    }

    public void onDoubleClick(Object item){
        if (this.applyAction == null) {
            Logger.debug("Consumer is null to apply method");
            return;
        }

        // A folder cannot be applied, so double-clicking one shows an error that names the query
        // type, and nothing is applied.
        if (item instanceof FolderBookmark) {
            MessageDialogs.showError(
                    rootPanel.getShell(),
                           "Failed Operation",
                           String.format("Please make sure you have selected a %s.", this.queryType));
            return;
        }

        List selection = getSelectedItems();
        // A true result from validateListSelection aborts; past this check only the first selected
        // item is used.
        if (validateListSelection(rootPanel, selection)) return;

        HistoryItem bookmark = (HistoryItem)selection.get(0);
        ActivityLogger.INSTANCE.logBookmarkApplied(this.tab, QueryEntryPoint.QUERY_HISTORY_DOUBLE_CLICK);

        this.applyAction.accept(bookmark, true);
        tabHost.close();
    }

    private void updateBarState(SelectionState state) {
        // For example, one selected query with no folders and allQueries false enables load and
        // edit; selecting two items disables both.
        boolean isSingleSelection = state.hasSingleSelection && !state.hasFolders;

        bookmarkBar.setLoadEnabled(isSingleSelection && !state.allQueries);

        bookmarkBar.setEditEnabled(isSingleSelection && !state.allQueries);

        // Delete is enabled only when something is selected and the selection contains neither
        // folders nor queries.
        bookmarkBar.setDeleteEnabled(
                state.hasSelection
                        && (!state.hasFolders && !state.hasQueries));
    }

    @Override
    public void createBookmarkBar(Composite rootPanel) {
        this.bookmarkBar = new BookmarkBar(
                rootPanel,
                TabTitleFormat.BOOKMARK,
                tab,
                (__) -> this.editBookmark(),
                (__) -> this.onApply(),
                (__) -> this.deleteBookmarks(),
                (__) -> this.openBookmarkManager()
        );
    }

    private void deleteBookmarks() {
        deleteSelected();
    }

    private void editBookmark() {
        ActivityLogger
                .INSTANCE
                .editAndLogBookmark(this.tab, QueryActionSource.QUERIES_EDIT_BUTTON, this::resolveEdit);
    }

    public void onApply() {
        applySelected();
    }

    private void openBookmarkManager() {
        AppWindow.getInstance().openQueryManager();
        tabHost.close();
    }

    @Override
    public void setSaveEnabled(boolean canSaveQuery) {

    }

    @Override
    public void refreshViewer() {
        if (this.resultsView != null && this.resultsView.getSearchBar() != null) {
            this.resultsView.getSearchBar().refresh();
        }
    }

    @Override
    public List getSelectedItems() {
        return this.resultsView != null ? this.resultsView.getSelectedQueries() : Collections.emptyList();
    }

    @Override
    public void loadSelected() {
        List selection = getSelectedItems();
        if (validateListSelection(rootPanel, selection)) return;
        // Unlike onDoubleClick, this path also runs rejectNonQuery on the first item before
        // applying it.
        if (rejectNonQuery(rootPanel, (HistoryItem) selection.get(0))) return;

        HistoryItem bookmark = (HistoryItem)selection.get(0);
        ActivityLogger.INSTANCE.logBookmarkApplied(this.tab, QueryEntryPoint.QUERY_HISTORY_LOAD_BUTTON);
        this.applyAction.accept(bookmark, true);
        tabHost.close();
    }

    @Override
    public void applySelected() {
        if (this.selectAction == null) {
            Logger.debug("Consumer is null to apply method");
            return;
        }

        List selection = getSelectedItems();
        if (validateListSelection(rootPanel, selection)) return;

        HistoryItem bookmark = (HistoryItem) selection.get(0);
        this.selectAction.accept(bookmark, true);
        tabHost.close();
    }

    @Override
    public void deleteSelected() {
        List items = getSelectedItems();
        if (items == null || items.isEmpty()) {
            Logger.debug("No item selected");
            return;
        }

        // Copies the selection into a new list; its size is the count that confirmDelete shows the
        // user.
        List selected = (List)items.stream().map(( it) -> {
            return it;
        }).collect(Collectors.toList());

        if (!confirmDelete(rootPanel, selected.size())) return;

        // Deletion goes through runIfAlive on the display; afterwards the tree reselects its
        // current item.
        WidgetUtils.runIfAlive(WidgetUtils.getDisplay(), () ->
        this.bookmarkManager.deleteAll(selected));

        this.resultsView.reselectCurrent();
    }

    @Override
    public void onActivate() {

    }

    @Override
    public void onClose() {

    }

    /**
     * Edits the first selected item in a QueryEditDialog and reports the result as a
     * BookmarkSaveResult. Chart bookmarks first need the SQL_QUERY feature, or NOT_SAVED is
     * returned.
     */
    BookmarkSaveResult resolveEdit() {
        List selection = getSelectedItems();
        if (validateListSelection(rootPanel, selection)) return BookmarkSaveResult.BOOKMARK_SELECTION_FAILURE;

        HistoryItem fq = (HistoryItem) selection.get(0);

        boolean isReportEdit = fq instanceof ChartBookmark;
        if (isReportEdit && !AppInfo.checkFeature(rootPanel.getShell(), Feature.SQL_QUERY)) {
            return BookmarkSaveResult.BOOKMARK_NOT_SAVED;
        }
        QueryEditDialog dialog = new QueryEditDialog(rootPanel.getShell(), fq);

        // When open() is not 1 and the item was not deleted, the selection is read again, the
        // first item is refreshed, and isEdited compares it with the registry copy found by id. In
        // every other case the tree content is cleared if ready, and DELETED or NOT_SAVED is
        // returned.
        if (dialog.open() != 1 && !dialog.isDeleted()) {
            HistoryItem selected = this.resultsView.getSelectedQueries().isEmpty()
                    ? null
                    : this.resultsView.getSelectedQueries().get(0);
            if (selected != null) {
                this.resultsView.refreshQuery(selected);
                return BookmarkSaveResult.isEdited(selected, selected.getRegistry().findById(selected.getId()));
            } else {
                return BookmarkSaveResult.BOOKMARK_SELECTION_FAILURE;
            }
        } else {
            if (this.resultsView.isReady()) {
                this.resultsView.getContentProvider().applyItems(new ArrayList());
            }
            return dialog.isDeleted() ? BookmarkSaveResult.BOOKMARK_DELETED : BookmarkSaveResult.BOOKMARK_NOT_SAVED;
        }
    }

    @Override
    public void onRefresh() {

    }
}
