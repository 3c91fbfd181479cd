/*
 * Builds and drives a filterable tree of saved bookmarks (queries, folders, tables, procedures,
 * charts) with sortable columns, a context menu, keyboard shortcuts, drag-and-drop moves and a
 * collapsible preview pane below the tree. The constructor wires everything in order: search bar
 * and optional team combo, then the split pane with the tree, the content provider and the saved
 * expansion store, then the columns, drag-and-drop, preview, menu and shortcuts. Expansion changes
 * made here are reported to the ExpandedNodesStore through notifyExpanded, notifyCollapsed and
 * saveExpanded, and replayed by applyExpanded. Edits, renames, duplicates and deletes go through
 * BookmarkManager and dialogs, after which the changed items are fed back to the content provider
 * with applyItems. Selection changes are pushed outward through selectionListener (the previewed
 * item) and stateListener (a fresh SelectionState).
 */
package t3.eldanex.gui.query;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import t3.eldanex.gui.bookmark.BookmarkManager;
import t3.eldanex.gui.bookmark.FolderBookmark;
import t3.eldanex.gui.bookmark.HistoryItem;
import t3.eldanex.gui.sqltab.ChartBookmark;
import app.resourcetree.ConnectionRootNode;
import app.resourcetree.DragDropHandler;
import app.resourcetree.LocalResourcesNode;
import app.resourcetree.ResourceNode;
import app.resourcetree.TeamFolderNode;
import app.resourcetree.TreeNode;
import t3.utils.analytics.ActivityLogger;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.TreeExpansion;
import t3.utils.FeatureFlags;
import t3.utils.Platform;
import t3.utils.TextUtils2;
import t3.utils.NounPair;
import t3.utils.AppInfo;
import t3.utils.gui.KeymapFilterPanel;
import t3.utils.gui.FilterableView;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.gui.theming.Theme;
import t3.utils.Feature;
import t3.utils.editor.AnalysisService;
import t3.utils.query.tabs.BookmarkSaveResult;
import t3.utils.query.tabs.QueryActionSource;
import t3.utils.query.tabs.QueryManagerTab;
import t3.utils.t.history.ui.edit.QueryEditDialog;
import t3.utils.query.bookmarks.common.dialogs.RenameBookmarkDialog;
import t3.utils.time.DateUtils;

public class QueryTreePanel2 implements MenuBuilder, FilterableView {
    final Tree tree;
    final TreeViewer treeViewer;
    private final TreeColumnLayout columnLayout;
    /**
     * Inserted as the first entry of the team combo and selected by default, ahead of the root
     * folder names.
     */
    private final String showAllLabel = "Show All folders";
    final Object context;
    private final Composite treeHolder;
    private final AppWindow appWindow;
    private final Composite container;
    private Composite previewHeader;
    private final KeymapFilterPanel searchBar;
    final QueryTreeContentProvider contentProvider;
    private PreviewPanel previewPanel;
    private final t3.utils.docking.SplitPane splitter;
    private final Consumer selectionListener;
    /**
     * Set while the filter bar is open and the whole tree has been expanded for it, so that
     * closing the filter knows to restore the saved expansion state.
     */
    private boolean autoExpanded = false;
    Combo teamCombo;
    public Consumer stateListener;
    final Consumer updateListener;
    /**
     * Raised only for the duration of runSilently, so code reading this flag can tell events are
     * caused by a bulk deletion.
     */
    boolean suppressEvents = false;
    /**
     * Remembers which nodes are expanded; keyed by the context when it is a QueryManagerTab,
     * otherwise by BOOKMARK_MANAGER.
     */
    final ExpandedNodesStore treeState;

    final Consumer changeListener;

    final NounPair queryType;

    /**
     * Order matters here: the content provider must exist before the expansion store and team
     * combo use its roots, and the columns must exist before the input is set the second time.
     */
    public QueryTreePanel2(final Object context, Composite parent, Composite searchParent, Consumer selectionListener, Consumer stateListener, Consumer changeListener, Consumer updateListener) {
        this.context = context;
        this.queryType = QueryManagerTab.getQueryType(context);
        this.selectionListener = selectionListener;
        this.stateListener = stateListener;
        this.changeListener = changeListener;
        this.appWindow = AppWindow.getInstance();
        this.updateListener = updateListener;

        // The search bar gets this panel as its FilterableView, so typing calls back into
        // applyFilter, refreshAfterFilter and the other filter hooks below.
        searchBar = new KeymapFilterPanel(searchParent, SWT.NONE, this, false, false, false, true);
        // A right margin of 15 only when the team combo will sit to its right; otherwise 0.
        searchBar.setMargins(0, (FeatureFlags.TEAM_SHARING.isEnabled() ? 15 : 0), 0, 0);

        // Add a combo after the search field if team sharing is enabled
        if (FeatureFlags.TEAM_SHARING.isEnabled()) {
            // The "Show ... from:" label appears only on a QueryPage; other contexts with team
            // sharing get just the combo.
            if (context instanceof QueryPage) {
                Label label = new Label(searchParent, SWT.NONE);
                label.setText(String.format("Show %s from: ", this.queryType.plural()));
                label.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(false, false).build());
            }
            // teamCombo is created only with team sharing on and stays null otherwise, so any use
            // of it must sit behind the same feature check.
            this.teamCombo = (Combo) WidgetFactory.COMBO.create(searchParent);
            this.teamCombo.setLayout(LayoutBuilder.create().build());
            this.teamCombo.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).build());
        } else {
            Object ld = searchBar.getLayoutData();
            // With no label or combo in the row, the search bar spans three grid columns to fill
            // their place; skipped when the layout data is not GridData.
            if (ld instanceof GridData) {
                ((GridData) ld).horizontalSpan = 3;
            }
        }

        this.container = new Composite(parent, SWT.NONE);
        this.container.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        this.container.setLayout(LayoutBuilder.create().margins(10, 8).build());

        // create a split pane
        this.splitter = new t3.utils.docking.SplitPane(container, SWT.VERTICAL);
        this.splitter.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        this.splitter.setSashWidth(t3.utils.docking.WidgetUtils.scale(8));

        // create top layout
        this.treeHolder = new Composite(splitter, SWT.NONE);
        this.treeHolder.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        // TreeColumnLayout on the holder lets the column weights set in createColumns share out
        // the tree width.
        this.columnLayout = new TreeColumnLayout();
        this.treeHolder.setLayout(this.columnLayout);

        this.tree = (Tree) WidgetFactory.TREE.create(this.treeHolder);
        this.tree.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        // Single clicks are handled by QueryTreeSelectionListener, which also gets both listeners
        // and the context.
        this.tree.addSelectionListener(new QueryTreeSelectionListener(this, stateListener, context, changeListener));

        this.treeViewer = new QueryTreeViewer(this, this.tree);
        // Two levels are expanded when input is set, so roots show their direct children;
        // updateAutoExpand restores the same level after a filter.
        this.treeViewer.setAutoExpandLevel(2);
        // Double-click toggles a node that has children: an expanded node collapses with all its
        // descendants, a collapsed one opens one level; leaves do nothing.
        this.treeViewer.addDoubleClickListener(e -> {

            IStructuredSelection item = (IStructuredSelection) e.getSelection();
            if (item == null || item.isEmpty()) return;

            TreeNode selectedItem = (TreeNode) item.getFirstElement();

            // Redraw is off while the expansion changes so the tree repaints once at the end.
            runWithoutRedraw(() -> {
                ITreeContentProvider c = (ITreeContentProvider) this.treeViewer.getContentProvider();
                if (c.hasChildren(selectedItem)) {
                    if (this.treeViewer.getExpandedState(selectedItem)) {
                        // Collapsing uses ALL_LEVELS, then refreshItem records the node as no
                        // longer expanded in treeState.
                        this.treeViewer.collapseToLevel(selectedItem, AbstractTreeViewer.ALL_LEVELS);
                        refreshItem(selectedItem);
                    } else {
                        // Only the clicked level opens; notifyExpanded records it so the state
                        // survives a reload.
                        this.treeViewer.expandToLevel(selectedItem, 1);
                        notifyExpanded(selectedItem);
                    }
                }
            });

        });
        // The binding also watches the search bar and knows whether team roots are shown.
        this.contentProvider = new QueryListBinding(this, this.treeViewer, FeatureFlags.TEAM_SHARING.isEnabled(), this.searchBar, context, false);
        this.treeViewer.setContentProvider(this.contentProvider);
        // The input is the list of root nodes; the viewer asks the content provider for their
        // children.
        this.treeViewer.setInput(this.contentProvider.getRoots());
        if (context instanceof QueryManagerTab) {
            QueryManagerTab queryTab = (QueryManagerTab) context;
            this.treeState = new ExpandedNodesStore(contentProvider.getRoots(), queryTab);
        } else {
            this.treeState = new ExpandedNodesStore(contentProvider.getRoots(), QueryManagerTab.BOOKMARK_MANAGER);
        }

        if (FeatureFlags.TEAM_SHARING.isEnabled()) {
            populateTeamCombo();
            this.teamCombo.addSelectionListener(new FilterSelectionListener(this));
        }

        createColumns();
        // Sets the same roots again now that every column and its label provider exists.
        this.treeViewer.setInput(this.contentProvider.getRoots());

        // Enables drag & drop within the tree
        Transfer[] transfers = new Transfer[]{TextTransfer.getInstance()};
        // The "QMTree" handler supplies both the drag and the drop listener, so moves stay within
        // this tree.
        DragDropHandler dragDrop = new DragDropHandler("QMTree", treeViewer);

        // Only DROP_MOVE is offered, with plain text as the transfer type, for both drag and drop.
        treeViewer.addDragSupport(DND.DROP_MOVE, transfers, dragDrop.getDragListener());
        treeViewer.addDropSupport(DND.DROP_MOVE, transfers, dragDrop.getDropListener());


        // create the bottom layout

        // Header
        createPreviewHeader(container);
        // Preview contents
        createPreviewPane(splitter);

        // Hide preview by default
        hidePreview();

        // config splitter
        if (this.splitter.getChildren().length == 1) {
            // A lone child of the splitter takes the full height.
            splitter.setWeights(new int[]{100});
        } else {
            // Tree above, preview pane below, in a 60 to 40 split.
            splitter.setWeights(new int[]{60, 40});
        }

        // The context menu is built lazily each time it opens, from the current selection.
        attachContextMenu(tree);

        searchBar.setOptions(true, false);

        // Sends an initial SelectionState so the owner can set its button states before any user
        // action.
        this.stateListener.accept(new SelectionState(this, true));

        registerShortcuts();
        // Replays the saved expansion state onto the freshly built tree, without redraw.
        refreshTreeStateNow();
    }

    public KeymapFilterPanel getSearchBar() {
        return searchBar;
    }

    public ExpandedNodesStore getTreeState() {
        return treeState;
    }

    public QueryTreeContentProvider getContentProvider() {
        return contentProvider;
    }

    /**
     * Redraw is turned back on in finally, so an exception inside the action cannot leave the tree
     * frozen.
     */
    private void runWithoutRedraw(Runnable action) {
        tree.setRedraw(false);
        try {
            action.run();
        } finally {
            tree.setRedraw(true);
        }
    }

    public void setRootItem(ConnectionRootNode s) {
        contentProvider.refreshNode(s);
    }

    /**
     * Looks the id up in FOLDERS, QUERIES, TABLES, PROCEDURES and CHARTS in that order and returns
     * the first hit, or null when no registry holds it.
     */
    public static HistoryItem findQueryByUuid(UUID uuid) {
        HistoryItem item = BookmarkManager.FOLDERS.findById(uuid);
        if (item == null) {
            item = BookmarkManager.QUERIES.findById(uuid);
        }
        if (item == null) {
            item = BookmarkManager.TABLES.findById(uuid);
        }
        if (item == null) {
            item = BookmarkManager.PROCEDURES.findById(uuid);
        }
        if (item == null) {
            item = BookmarkManager.CHARTS.findById(uuid);
        }
        return item;
    }

    private void populateTeamCombo() {
        // Add root folder names to combo
        if (contentProvider != null) {
            // The combo lists the root node names in root order; this replaces any earlier items.
            this.teamCombo.setItems(contentProvider.getRoots().stream().map(ConnectionRootNode::getName).toArray(String[]::new));
        }
        // Inserted after setItems so it lands at index 0; with roots A and B the combo reads "Show
        // All folders", A, B with the first entry selected.
        this.teamCombo.add(showAllLabel, 0);
        this.teamCombo.select(0);
    }

    public boolean isChildOf(TreeNode node, TreeNode parent) {
        return isDescendantOf(node, parent);
    }

    /**
     * Walks up from parent through getParent and returns true when node equals one of parent's
     * ancestors; parent itself is never compared.
     */
    public boolean isDescendantOf(TreeNode node, TreeNode parent) {
        // A null parent or a top-level node (no parent) ends the walk with false.
        if (parent == null || parent.getParent() == null) {
            return false;
        }
        if (Objects.equals(node, parent.getParent())) {
            return true;
        }
        return isDescendantOf(node, parent.getParent());
    }

    /**
     * Builds a pop-up menu on the tree's shell and fills it each time it is about to show.
     */
    private void attachContextMenu(Tree tree) {
        Menu menu = new Menu(tree.getShell(), SWT.POP_UP);
        tree.setMenu(menu);
        menu.addMenuListener(MenuListener.menuShownAdapter(e -> {
            // Existing items are disposed first, otherwise entries from the previous opening would
            // pile up.
            Arrays.stream(menu.getItems()).forEach(Widget::dispose);
            TreeItem[] selection = tree.getSelection();
            if (selection == null || selection.length == 0) {
                return;
            }

            // Only the first selected item decides which entries the menu gets; with nothing
            // selected the menu is left empty.
            Object data = selection[0].getData();
            if (data instanceof TreeNode) {
                TreeNode node = (TreeNode) data;
                attachMenuVisitor(menu, node);
            } else {
                // Tree items are expected to carry TreeNode data; anything else is logged and the
                // menu stays empty.
                Logger.error("Unknown element found in Query Manager: " + data);
            }
        }));
    }

    /**
     * Call these after any programmatic expand or collapse so treeState matches what the viewer
     * shows.
     */
    final void notifyCollapsed(TreeNode node) {
        treeState.collapseNode(node);
    }

    final void notifyExpanded(TreeNode node) {
        treeState.expandNode(node);
    }

    /**
     * Records the node as not expanded after a full collapse from the double-click handler.
     */
    private void refreshItem(TreeNode node) {
        treeState.updateExpanded(node, false);
    }

    /**
     * Deletes one folder after a single-item confirmation; returns false on null input or when the
     * user declines.
     */
    private boolean deleteItem(FolderBookmark item) {
        if (item == null) {
            Logger.debug("No item selected");
            return false;
        }
        if (!confirmDelete(1)) {
            return false;
        }

        BookmarkManager.FOLDERS.deleteAll(List.of(item));
        return true;
    }

    /**
     * Folders can only be renamed; any other bookmark opens the full edit dialog.
     */
    public BookmarkSaveResult saveBookmark(ResourceNode selected) {
        if (selected.getSettings() instanceof FolderBookmark) {
            return renameBookmark(selected);
        } else {
            return editBookmark(selected);
        }
    }

    private boolean isLocked(ResourceNode selected) {
        return false;
    }

    /**
     * Each check can end the call early: the feature check may show its own message on the shell,
     * then the lock check, then the dialog itself.
     */
    private BookmarkSaveResult renameBookmark(ResourceNode selected) {
        if (!AppInfo.checkFeature(this.tree.getShell(), Feature.SAVED_QUERIES_AND_HISTORY)) {
            return BookmarkSaveResult.BOOKMARK_NOT_SAVED;
        }
        if (isLocked(selected)) {
            return BookmarkSaveResult.BOOKMARK_LOCKED;
        }
        HistoryItem item = selected.getSettings();
        RenameBookmarkDialog dialog = new RenameBookmarkDialog(this.tree.getShell(), item);
        BookmarkSaveResult result = dialog.openDialog();
        // The item is reloaded into the tree whatever the dialog returned, so a cancelled dialog
        // just reapplies the current item.
        refreshQuery(item);
        return result;
    }

    /**
     * Same flow as renameBookmark, but uses QueryEditDialog, and a chart bookmark also needs the
     * SQL query feature.
     */
    final BookmarkSaveResult editBookmark(ResourceNode item) {
        if (!AppInfo.checkFeature(this.tree.getShell(), Feature.SAVED_QUERIES_AND_HISTORY)) {
            return BookmarkSaveResult.BOOKMARK_NOT_SAVED;
        }
        if (isLocked(item)) {
            return BookmarkSaveResult.BOOKMARK_LOCKED;
        }
        HistoryItem source = item.getSettings();
        if ((source instanceof ChartBookmark) && !AppInfo.checkFeature(tree.getShell(), Feature.SQL_QUERY))
            return BookmarkSaveResult.BOOKMARK_NOT_SAVED;

        // The edit dialog opens modally on the tree's shell; the tree is refreshed from the
        // registry afterwards.
        BookmarkSaveResult result = new QueryEditDialog(tree.getShell(), source).openDialog();
        refreshQuery(source);
        return result;
    }

    public boolean isReady() {
        return this.contentProvider != null;
    }

    /**
     * Refreshes one item by looking up its id again; if it is no longer in any registry, an empty
     * list is applied instead.
     */
    public void refreshQuery(HistoryItem saved) {
        if (!isReady()) return;

        // The lookup runs twice, once to test and once to take the value.
        List<HistoryItem> selectedItems = (findQueryByUuid(saved.getId()) != null) ? Collections.singletonList(findQueryByUuid(saved.getId())) : new ArrayList<>();
        contentProvider.applyItems(selectedItems);
    }

    public void reselectCurrent() {
        TreeNode root = this.contentProvider.getRootNode();
        selectItem(root);
    }

    /**
     * A null item changes nothing in the tree, but listeners are still told the current
     * SelectionState.
     */
    public void selectItem(TreeNode item) {
        if (item != null) {
            this.treeViewer.setSelection(new StructuredSelection(item));
            updatePreview();
            if (context instanceof QueryPage) {
                QueryPage queryPage = (QueryPage) this.context;
                queryPage.layout(true, true);
            }
        }
        this.stateListener.accept(new SelectionState(this, true));
    }

    /**
     * Root folders open the add dialog on their backing folder; resource nodes open it on their
     * own settings; any other node returns false.
     */
    public boolean editElement(TreeNode selected) {
        if (selected instanceof ConnectionRootNode) {
            return editFolder((ConnectionRootNode) selected);
        } else if (selected instanceof ResourceNode) {
            return showBookmarkDialog((ResourceNode) selected);
        }
        return false;
    }

    /**
     * Maps a root to its FolderBookmark: the local root to the registry's root folder, a team root
     * to its project's folder; any other root gets no dialog and false.
     */
    public boolean editFolder(ConnectionRootNode rootFolder) {
        if (!AppInfo.checkFeature(this.tree.getShell(), Feature.SAVED_QUERIES_AND_HISTORY)) return false;

        FolderBookmark folder = null;
        if (rootFolder instanceof LocalResourcesNode) {
            folder = BookmarkManager.getRootFolder();
        } else if (rootFolder instanceof TeamFolderNode) {
            folder = BookmarkManager.getFolderFor(((TeamFolderNode) rootFolder).getProject());
        }

        // Returns true only when the dialog closed with OK and produced an item, which is then
        // reloaded into the tree.
        if (folder != null) {
            AddNewQueryDialog dialog = new AddNewQueryDialog(this.tree.getShell(), folder);
            int result = dialog.open();
            HistoryItem newItem = null;
            if (result == Dialog.OK) {
                newItem = dialog.getResult();
            }
            if (this.isReady()) {
                // The new item is looked up again by id so the tree receives the registry's
                // instance; a cancel applies an empty list.
                contentProvider.applyItems((newItem == null) ? new ArrayList<>() : Collections.singletonList(findQueryByUuid(newItem.getId())));
            }
            return (newItem != null);
        } else {
            return false;
        }

    }

    /**
     * Opens the add dialog with the selected node's settings as its starting point; same result
     * handling as editFolder.
     */
    public boolean showBookmarkDialog(ResourceNode selected) {
        if (!AppInfo.checkFeature(this.tree.getShell(), Feature.SAVED_QUERIES_AND_HISTORY)) return false;

        AddNewQueryDialog dialog = new AddNewQueryDialog(this.tree.getShell(), selected.getSettings());
        int result = dialog.open();
        HistoryItem newItem = null;
        if (result == Dialog.OK) {
            newItem = dialog.getResult();
        }
        if (this.isReady()) {
            contentProvider.applyItems((newItem == null) ? new ArrayList<>() : Collections.singletonList(findQueryByUuid(newItem.getId())));
        }
        return (newItem != null);
    }

    /**
     * Rebuilds the menu entries for one node from a fresh SelectionState of the whole tree
     * selection.
     */
    @Override
    public void attachMenuVisitor(Menu menu, TreeNode node) {
        SelectionState selectionState = new SelectionState(this, true);
        // "Open" is offered only for a single selection that is either all queries or contains a
        // folder.
        boolean openAvailable = selectionState.hasSingleSelection && (selectionState.allQueries || selectionState.hasFolders);
        node.accept(new MenuVisitor2(this, menu, openAvailable, selectionState));
    }

    /**
     * Each binding pairs an action with an optional when-condition checked against a fresh
     * SelectionState; the registry is attached to the tree at the end.
     */
    private void registerShortcuts() {
        t3.utils.shortcuts.ShortcutRegistry registry = new t3.utils.shortcuts.ShortcutRegistry();
        registry.bind(t3.utils.shortcuts.Action2.BOOKMARK_NEW_QUERY)
                .when(() -> new SelectionState(this, true).hasSingleSelection && context instanceof QueryPage)
                .then(() -> {
                    // Target is the single selected root folder if there is one, otherwise the
                    // first selected bookmark, otherwise nothing happens.
                    TreeNode node = (getSingleSelectedFolder() != null) ? getSingleSelectedFolder() : (!getSelectedBookmarks().isEmpty()) ? getSelectedBookmarks().get(0) : null;
                    if (node != null) {
                        expandToItem(node);
                        // The target is expanded first so the new item can be seen; the edit runs
                        // through the activity logger tagged as a keyboard shortcut.
                        ActivityLogger.INSTANCE.logBookmarkAdded(getSourceType(), QueryActionSource.KEYBOARD_SHORTCUT, () -> editElement(node));
                    }
                });
        registry.bind(t3.utils.shortcuts.Action2.BOOKMARK_NEW_FOLDER)
                .when(() -> new SelectionState(this, true).hasSingleSelection)
                .then(() -> {
                    TreeNode node = getFocusItem();
                    AtomicReference<FolderBookmark> value = new AtomicReference<>();
                    if (node != null) {
                        expandToItem(node);
                        // The callback stores the folder only when the prompt reports it was
                        // created.
                        BookmarkManager.promptNewFolder(node, this.tree.getShell(), (created, newFolder) -> {
                            if (created) value.set(newFolder);
                        });
                        // The tree is refreshed only when the callback has already stored a folder
                        // by the time promptNewFolder returns.
                        if (value.get() != null) refreshQuery(value.get());
                    }
                });
        // Edit needs one selected item that is not a folder, with the selection not reported as
        // all queries.
        registry.bind(t3.utils.shortcuts.Action2.BOOKMARK_EDIT_QUERY)
                .when(() -> {
                    SelectionState state = new SelectionState(this, true);
                    return state.hasSingleSelection && !state.hasFolders && !state.allQueries;
                })
                .then(() -> {
                    if (!getSelectedBookmarks().isEmpty()) {
                        ActivityLogger.INSTANCE.editAndLogBookmark(getSourceType(), QueryActionSource.KEYBOARD_SHORTCUT,
                                () -> editBookmark(getSelectedBookmarks().get(0)));
                    }
                });
        // Rename needs a single selection with no folders in it.
        registry.bind(t3.utils.shortcuts.Action2.BOOKMARK_RENAME)
                .when(() -> {
                    SelectionState state = new SelectionState(this, true);
                    return state.hasSingleSelection && !state.hasFolders;
                })
                .then(() -> {
                    if (!getSelectedBookmarks().isEmpty()) {
                        ActivityLogger.INSTANCE.editAndLogBookmark(getSourceType(), QueryActionSource.KEYBOARD_SHORTCUT,
                                () -> renameBookmark(getSelectedBookmarks().get(0)));
                    }
                });
        // Inside a QueryPage queries may be deleted; in other contexts a selection holding queries
        // disables delete.
        registry.bind(t3.utils.shortcuts.Action2.BOOKMARK_DELETE)
                .when(() -> {
                    SelectionState state = new SelectionState(this, true);
                    if (context instanceof QueryPage) {
                        return state.hasSelection && !state.hasFolders;
                    }
                    return state.hasSelection && !state.hasFolders && !state.hasQueries;
                })
                .then(() -> {
                    if (!getSelectedBookmarks().isEmpty()) {
                        deleteSelected();
                        // After deleting, the selection moves to the root node so the preview and
                        // listeners stop pointing at removed items.
                        selectItem(getContentProvider().getRootNode());
                    }
                });
        // Duplicate is offered only on a QueryPage and never for folders.
        registry.bind(t3.utils.shortcuts.Action2.BOOKMARK_DUPLICATE)
                .when(() -> {
                    SelectionState state = new SelectionState(this, true);
                    return state.hasSelection && !state.hasFolders && context instanceof QueryPage;
                })
                .then(this::duplicateSelected);
        // Find, expand all and collapse all have no condition and work with any selection.
        registry.bind(t3.utils.shortcuts.Action2.FIND_REPLACE_OPEN_FIND)
                .then(getSearchBar()::openFind);
        registry.bind(t3.utils.shortcuts.Action2.GENERAL_EXPAND_ALL)
                .then(this::expandAllNodes);
        registry.bind(t3.utils.shortcuts.Action2.GENERAL_COLLAPSE_ALL)
                .then(this::collapseAllNodes);
        t3.utils.shortcuts.ShortcutBinder.bind(this.tree, registry);
    }

    /**
     * Both recursive helpers expand or collapse through TreeExpansion and then save the new
     * expansion state.
     */
    private void expandRecursively() {
        TreeExpansion.expand(this.treeViewer, true);
        refreshTreeState();
    }

    private void collapseRecursively() {
        TreeExpansion.collapse(this.treeViewer, true);
        refreshTreeState();
    }

    private void expandAllNodes() {
        this.treeViewer.expandAll();
        refreshTreeState();
    }

    private void collapseAllNodes() {
        this.treeViewer.collapseAll();
        refreshTreeState();
    }

    /**
     * Snapshots the viewer's current expansion into treeState; called after every bulk expand or
     * collapse.
     */
    private void refreshTreeState() {
        this.treeState.saveExpanded(this.treeViewer);
    }

    /**
     * Tabs report themselves; any other context is logged as the bookmark manager.
     */
    final QueryManagerTab getSourceType() {
        if (this.context instanceof QueryManagerTab) {
            return (QueryManagerTab) this.context;
        }
        return QueryManagerTab.BOOKMARK_MANAGER;
    }

    /**
     * Adds Expand or Collapse for the node's current state, a recursive variant when useful, and
     * the all-folders pair for roots; returns the plain toggle item.
     */
    public MenuItem addExpandCollapseItems(TreeNode selected, Menu menu) {
        Collection<? extends TreeNode> children = selected.getChildren();
        // Recursive items appear only when some child has children of its own; a folder holding
        // only queries gets just the plain toggle.
        boolean allowRecursive = children.stream().anyMatch(c -> !c.getChildren().isEmpty());
        MenuItem expandCollapse;
        // Expanded nodes get collapse entries, collapsed nodes get expand entries, each tagged
        // with its shortcut hint.
        if (this.treeViewer.getExpandedState(selected)) {
            expandCollapse = addMenuItem(menu, "&Collapse", e -> {
                this.treeViewer.setExpandedState(selected, false);
                notifyCollapsed(selected);
            });
            t3.utils.shortcuts.ShortcutHints.applyShortcut(expandCollapse, t3.utils.shortcuts.Action2.GENERAL_COLLAPSE);
            if (allowRecursive) {
                MenuItem collapseRecursively = addMenuItem(menu, "&Collapse recursively", e -> collapseRecursively());
                t3.utils.shortcuts.ShortcutHints.applyShortcut(collapseRecursively, t3.utils.shortcuts.Action2.GENERAL_COLLAPSE_RECURSIVELY);
            }
        } else {
            expandCollapse = addMenuItem(menu, "&Expand", e -> {
                this.treeViewer.setExpandedState(selected, true);
                notifyExpanded(selected);
            });
            t3.utils.shortcuts.ShortcutHints.applyShortcut(expandCollapse, t3.utils.shortcuts.Action2.GENERAL_EXPAND);
            if (allowRecursive) {
                MenuItem expandRecursively = addMenuItem(menu, "&Expand recursively", e -> expandRecursively());
                t3.utils.shortcuts.ShortcutHints.applyShortcut(expandRecursively, t3.utils.shortcuts.Action2.GENERAL_EXPAND_RECURSIVELY);
            }
        }
        // Only root nodes get the tree-wide expand and collapse entries.
        if (selected instanceof ConnectionRootNode) {
            MenuItem expandAll = addMenuItem(menu, "&Expand all folders", e -> expandAllNodes());
            t3.utils.shortcuts.ShortcutHints.applyShortcut(expandAll, t3.utils.shortcuts.Action2.GENERAL_EXPAND_ALL);
            MenuItem collapseAll = addMenuItem(menu, "&Collapse all folders", e -> collapseAllNodes());
            t3.utils.shortcuts.ShortcutHints.applyShortcut(collapseAll, t3.utils.shortcuts.Action2.GENERAL_COLLAPSE_ALL);
        }
        // A node with no children keeps the toggle entry but disabled.
        expandCollapse.setEnabled(!children.isEmpty());
        return expandCollapse;
    }

    /**
     * Count 1 reads "delete the selected item"; larger counts drop "the" and use the plural form
     * from TextUtils2.
     */
    boolean confirmDelete(int count) {
        return MessageDialogs.confirm(this.tree.getShell(), "Confirmation",
                "Are you sure you would like to delete " + ((count == 1) ? "the " : "") + "selected " + TextUtils2.pluralize("item", count) + "?");
    }

    /**
     * Copies the selected bookmarks and folders, then loads every copy into the tree in one
     * applyItems call.
     */
    public void duplicateSelected() {
        if (this.tree.isDisposed()) {
            return;
        }
        if (!AppInfo.checkFeature(this.tree.getShell(), Feature.SAVED_QUERIES_AND_HISTORY)) return;
        // Only rows backed by a ResourceNode count; selected roots are ignored.
        List<HistoryItem> items = Arrays.stream(tree.getSelection())
                .filter(ti -> ti.getData() instanceof ResourceNode)
                .map(ti -> ((ResourceNode) ti.getData()).getSettings()).collect(Collectors.toList());

        // Folders are picked out of the selected items for whole-folder copies.
        List<FolderBookmark> folders = (List) new ArrayList<>(items).stream().filter(HistoryItem::isFolder).collect(Collectors.toList());
        // The collected list is cleared and the selected items watched before any copy, so the
        // callbacks below record only pairs from this run.
        if (this.isReady()) {
            this.contentProvider.clearCollected();
            this.contentProvider.watch(items);
        }
        // Works out which items to copy one by one given the selected folders, then trims the
        // folder list before the folder copies run.
        List<HistoryItem> itemsToDuplicate = BookmarkManager.excludeNested(folders, items);
        BookmarkManager.removeNestedFolders(folders);
        // Each copy reports its source and copy; collectIfWatched keeps the pair when the source
        // is watched.
        new ArrayList<>(folders).forEach(f -> {
            BookmarkManager.copyFolder(f, null, true, false, (source, copy) -> {
                if (this.isReady()) {
                    this.contentProvider.collectIfWatched(source, copy);
                }
            });
        });
        List<HistoryItem> finalItemsToDuplicate = itemsToDuplicate;
        BookmarkManager.copyBookmarks(finalItemsToDuplicate, null, true, (source, copy) -> {
            if (this.isReady()) {
                this.contentProvider.collectIfWatched(source, copy);
            }
        });

        // All copies recorded above are applied together, then listeners get the new
        // SelectionState.
        this.contentProvider.applyItems(this.contentProvider.getCollected());
        this.stateListener.accept(new SelectionState(this, true));
    }

    /**
     * Deletes the selected bookmarks after one confirmation naming the count; returns false when
     * nothing is selected, the user declines or a delete fails.
     */
    public boolean deleteSelected() {
        List<HistoryItem> selectedItems = getSelectedQueries();
        if (selectedItems != null && !selectedItems.isEmpty()) {
            if (!confirmDelete(selectedItems.size())) {
                return false;
            }

            // Holds the result of the last deleteAll call, since the loop runs inside a Runnable.
            AtomicBoolean result = new AtomicBoolean(false);
            List<String> deleted = new ArrayList<>();
            // The selection is visited in tree order, so a folder comes before its children.
            runSilently(() -> {
                List<UUID> deletedFolders = new ArrayList<>();
                for (HistoryItem item : selectedItems) {
                    // Each item is deleted through its own registry, so mixed selections reach the
                    // right store.
                    BookmarkManager registry = item.getRegistry();
                    // Items whose parent is already being deleted are removed with it
                    if (!deletedFolders.contains(item.getParentId2())) {
                        // The id is recorded before deleting so children later in the list are
                        // recognised as removed with it.
                        deletedFolders.add(item.getId());
                        result.set(registry.deleteAll(Collections.singletonList(item)));
                        // The loop stops at the first failed delete and the method returns false;
                        // later items stay.
                        if (!result.get()) {
                            break;
                        }
                    } else {
                        // Skipped items are recorded too, so grandchildren are skipped as well:
                        // folder F, subfolder S in F and query Q in S are selected, only F is
                        // deleted.
                        deletedFolders.add(item.getId());
                    }
                }
            });
            return result.get();
        } else {
            Logger.debug("No item selected");
            return false;
        }
    }

    /**
     * The header is placed on the container, outside the splitter, and starts hidden by the
     * constructor.
     */
    protected void createPreviewHeader(Composite parent) {
        previewHeader = new Composite(parent, SWT.BORDER);
        previewHeader.setLayout(LayoutBuilder.create().columns(2).build());
        previewHeader.setLayoutData(LayoutDataBuilder.create().grab(true, false).align(SWT.FILL, SWT.CENTER).build());
        previewHeader.addMouseListener(new DoubleClickOpenListener(this));

        Label label = new Label(previewHeader, SWT.NONE);
        label.setText(String.format("%s preview", queryType.singular()));
        label.setLayoutData(LayoutDataBuilder.create().align(SWT.LEFT, SWT.CENTER).grab(true, false).build());
        label.addMouseListener(new DoubleClickActionListener(this));

        ToolBar toolBar = (ToolBar) WidgetFactory.TOOLBAR.create(previewHeader);
        ToolItem toolItem = new ToolItem(toolBar, SWT.PUSH);
        toolItem.setImage(IconLoader.load(IconName.CollapseUp));
        toolItem.addSelectionListener(new SelectionActionListener(this));
    }

    /**
     * heightHint 0 with exclude set makes the grid layout give the header no space; relaying out
     * the container applies it now.
     */
    protected void hidePreview() {
        splitter.setMaximizedControl(null);
        GridData layoutData = (GridData) previewHeader.getLayoutData();
        // The cast requires the header's layout data to be GridData.
        layoutData.heightHint = 0;
        layoutData.exclude = true;
        previewHeader.setVisible(false);
        container.layout(true, true);
    }

    /**
     * The preview pane is the splitter's second child: a bordered header with a label and a
     * button, above the preview content.
     */
    protected void createPreviewPane(Composite parent) {
        Composite testsPane = new Composite(parent, SWT.BORDER);
        testsPane.setLayout(LayoutBuilder.create().spacing(0, 0).margins(0, 0).build());
        testsPane.setLayoutData(LayoutDataBuilder.create().grab(true, false).align(SWT.FILL, SWT.CENTER).build());

        Composite header = new Composite(testsPane, SWT.NONE);
        header.setLayout(LayoutBuilder.create().columns(2).build());
        header.setLayoutData(LayoutDataBuilder.create().grab(true, false).align(SWT.FILL, SWT.CENTER).build());
        header.addMouseListener(new DoubleClickSecondaryListener(this));
        header.addPaintListener(e -> t3.utils.docking.WidgetUtils.drawBorder(e.gc, header, Theme.getColor("smooth-border", Display.getDefault().getSystemColor(SWT.COLOR_GRAY)), false, true, false, false));

        Label label = new Label(header, SWT.NONE);
        label.setText(String.format("%s preview", queryType.singular()));
        label.setLayoutData(LayoutDataBuilder.create().align(SWT.LEFT, SWT.CENTER).grab(true, false).build());
        label.addMouseListener(new MouseDoubleClickAdapter(this));

        ToolBar toolbar = (ToolBar) WidgetFactory.TOOLBAR.create(header);
        ToolItem toolBox = new ToolItem(toolbar, SWT.PUSH);
        toolBox.setImage(IconLoader.load(IconName.ExpandDown));
        toolBox.addSelectionListener(new SelectionOpenAdapter(this));

        // Creates the PreviewPanel that onSelectionEvent and updatePreview fill.
        createPreviewContent(testsPane);
    }

    /**
     * Undoes hidePreview for the header: default height, included in layout, visible; the tree
     * holder becomes the maximized control.
     */
    protected void showPreview() {
        splitter.setMaximizedControl(treeHolder);
        GridData layoutData = (GridData) previewHeader.getLayoutData();
        layoutData.heightHint = SWT.DEFAULT;
        layoutData.exclude = false;
        previewHeader.setVisible(true);
        container.layout(true, true);
    }

    private void createPreviewContent(Composite parent) {
        previewPanel = new PreviewPanel(parent, context);
    }

    /**
     * With team sharing on a QueryPage the columns are name, status, modified, modified by with
     * weights 4, 1, 3, 3; otherwise name and modified with 4 and 3, so the name takes 4/7 of the
     * width.
     */
    private void createColumns() {
        this.createNameColumn();
        if (FeatureFlags.TEAM_SHARING.isEnabled() && this.context instanceof QueryPage) {
            this.createStatusColumn();
        }
        this.createModifiedColumn();
        if (FeatureFlags.TEAM_SHARING.isEnabled() && this.context instanceof QueryPage) {
            this.createModifiedByColumn();
        }
    }

    // ---------------
    // helper methods
    // ---------------
    private void createNameColumn() {
        TreeViewerColumn column = new TreeViewerColumn(this.treeViewer, SWT.NONE);
        // Each weight is a share of the holder's width handed out by the TreeColumnLayout.
        this.columnLayout.setColumnData(column.getColumn(), new ColumnWeightData(4));
        column.getColumn().setText(String.format("%s name", queryType.singular()));
        column.setLabelProvider(new NameLabelProvider(this));
    }

    private void createStatusColumn() {
        TreeViewerColumn column = new TreeViewerColumn(this.treeViewer, SWT.NONE);
        this.columnLayout.setColumnData(column.getColumn(), new ColumnWeightData(1));
        column.getColumn().setText("Status");
        // The status column is set to 30 pixels on Linux and 40 elsewhere and cannot be resized.
        column.getColumn().setWidth(Platform.isLinux() ? 30 : 40);
        column.getColumn().setResizable(false);
        column.setLabelProvider(new IconLabelProvider(this));
    }

    private void createModifiedColumn() {
        TreeViewerColumn column = new TreeViewerColumn(this.treeViewer, SWT.NONE);
        this.columnLayout.setColumnData(column.getColumn(), new ColumnWeightData(3));
        column.getColumn().setText("Last modified");
        column.setLabelProvider(new ModifiedLabelProvider(this));
    }

    private void createModifiedByColumn() {
        TreeViewerColumn column = new TreeViewerColumn(this.treeViewer, SWT.NONE);
        this.columnLayout.setColumnData(column.getColumn(), new ColumnWeightData(3));
        column.getColumn().setText("Last modified by");
        column.setLabelProvider(new EmptyLabelProvider(this));
    }

    /**
     * A null timestamp shows as an empty cell instead of being formatted.
     */
    String formatInstant(Instant datetime) {
        if (datetime == null) return "";
        return DateUtils.format(datetime);
    }

    /**
     * Called for tree selection events: a plain left click previews the clicked row, any other
     * event previews the first selected bookmark.
     */
    void onSelectionEvent(SelectionEvent selectionEvent) {
        if (selectionEvent == null) return;

        // A mouse-button selection previews the clicked item itself
        if (selectionEvent.stateMask == SWT.BUTTON1) {
            // Clicking empty space or a row without a ResourceNode clears the preview and tells
            // the listener null.
            if (selectionEvent.item == null || !(selectionEvent.item.getData() instanceof ResourceNode)) {
                previewPanel.refresh(null, !isEmpty());
                selectionListener.accept((null));
                return;
            } else {
                // The stateMask must equal BUTTON1 exactly, so a click with a modifier key held
                // falls to the else branch.
                HistoryItem item = ((ResourceNode) selectionEvent.item.getData()).getSettings();
                // Items of type "sqlquery" use the SQL service; every other type, and a missing
                // item, use the JSON service.
                AnalysisService type = (item != null && item.getType().equals("sqlquery")) ? AnalysisService.SQL : AnalysisService.JAVA_JSON;
                previewPanel.setService(type);
                previewPanel.setItem((item));
                selectionListener.accept((item));
            }
        } else {
            // Keyboard or multi-selection changes preview the first selected bookmark in tree
            // order, or nothing when only roots are selected.
            HistoryItem itemToPreview = null;
            List<HistoryItem> items = getSelectedQueries();
            if (!items.isEmpty()) {
                itemToPreview = items.get(0);
            }
            AnalysisService type = (itemToPreview != null && itemToPreview.getType().equals("sqlquery")) ? AnalysisService.SQL : AnalysisService.JAVA_JSON;
            previewPanel.setService(type);
            previewPanel.refresh((itemToPreview), !isEmpty());

            selectionListener.accept(itemToPreview);
        }
    }

    /**
     * Same preview logic as the else branch above, used after programmatic selection and changes;
     * it stops early without the saved-queries feature.
     */
    private void updatePreview() {
        if (!AppInfo.checkFeature(this.tree.getShell(), Feature.SAVED_QUERIES_AND_HISTORY)) return;

        HistoryItem itemToPreview = null;
        List<HistoryItem> items = getSelectedQueries();

        if (!items.isEmpty()) {
            itemToPreview = items.get(0);
        }

        AnalysisService type = (itemToPreview != null && itemToPreview.getType().equals("sqlquery")) ? AnalysisService.SQL : AnalysisService.JAVA_JSON;
        previewPanel.setService(type);
        previewPanel.refresh(itemToPreview, !isEmpty());
        selectionListener.accept((itemToPreview));
    }

    /**
     * suppressEvents is true only while the action runs.
     */
    private void runSilently(Runnable action) {
        suppressEvents = true;
        action.run();
        suppressEvents = false;
    }

    /**
     * Counts top-level items only, so a tree with roots but no bookmarks is not empty.
     */
    public boolean isEmpty() {
        if (this.tree == null) return true;
        return this.tree.getItems().length == 0;
    }

    public Tree getTree() {
        return tree;
    }

    /**
     * Returns the settings of each selected row backed by a ResourceNode, in tree order; root rows
     * are skipped.
     */
    public List<HistoryItem> getSelectedQueries() {
        if (this.tree == null) {
            return Collections.emptyList();
        }
        TreeItem[] items = this.tree.getSelection();

        List<HistoryItem> selected = new ArrayList<>();
        for (TreeItem item : items) {
            Object data = item.getData();
            if (data instanceof ResourceNode) {
                selected.add(((ResourceNode) data).getSettings());
            }
        }
        return selected;
    }

    public List<ResourceNode> getSelectedBookmarks() {
        if (this.tree == null) {
            return Collections.emptyList();
        }
        TreeItem[] items = this.tree.getSelection();

        List<ResourceNode> selected = new ArrayList<>();
        for (TreeItem item : items) {
            Object data = item.getData();
            if (data instanceof ResourceNode) {
                selected.add((ResourceNode) data);
            }
        }
        return selected;
    }

    /**
     * Folder-like nodes are expanded themselves; any other bookmark has its parent expanded so it
     * becomes visible.
     */
    public void expandToItem(TreeNode item) {
        // Roots count as folders, as do resource nodes whose settings report a folder.
        if (item instanceof ConnectionRootNode || (item instanceof ResourceNode && ((ResourceNode) item).getSettings().isFolder())) {
            if (!this.treeViewer.getExpandedState(item)) {
                this.treeViewer.setExpandedState(item, true);
                notifyExpanded(item);
            }
            return;
        }
        assert item instanceof ResourceNode;
        // Only the direct parent is opened; a collapsed grandparent stays collapsed.
        if (!this.treeViewer.getExpandedState(item.getParent())) {
            this.treeViewer.setExpandedState(item.getParent(), true);
            notifyExpanded(item.getParent());
        }
    }

    /**
     * Prefers a single selected root folder, then the first selected bookmark, else null.
     */
    public TreeNode getFocusItem() {
        return (getSingleSelectedFolder() != null) ? getSingleSelectedFolder() : (!getSelectedBookmarks().isEmpty()) ? getSelectedBookmarks().get(0) : null;
    }

    /**
     * Returns a root only when exactly one row is selected and it is a root; a selected folder
     * bookmark gives null.
     */
    public ConnectionRootNode getSingleSelectedFolder() {
        ConnectionRootNode folder = null;
        if (this.tree == null) {
            return folder;
        }
        TreeItem[] selected = this.tree.getSelection();
        if (Arrays.stream(selected).count() == 1) {
            for (TreeItem item : selected) {
                Object data = item.getData();
                if (data instanceof ConnectionRootNode) {
                    folder = (ConnectionRootNode) data;
                }
            }
        }
        return folder;
    }

    /**
     * While the filter bar is open everything stays expanded so matches deep in the tree are
     * visible.
     */
    private void updateAutoExpand() {
        if (isFilterVisible()) {
            if (!autoExpanded) {
                autoExpanded = true;
            }
            this.treeViewer.expandAll();
            return;
        }
        // After the filter closes, the tree is reset to two levels and the saved expansion
        // replayed, once only, as the flag is cleared.
        if (this.autoExpanded) {
            this.runWithoutRedraw(() -> {
                this.treeViewer.collapseAll();
                this.treeViewer.expandToLevel(2);
                this.treeState.applyExpanded(this.treeViewer);
            });
            this.autoExpanded = false;
        }
    }

    /**
     * Applies the stored expansion state to the viewer with redraw off.
     */
    private void refreshTreeStateNow() {
        this.runWithoutRedraw(() -> this.treeState.applyExpanded(this.treeViewer));
    }

    /**
     * Stores the options on the search bar and opens its find field.
     */
    @Override
    public void setFilterOptions(boolean isCaseSensitive, boolean isRegex) {
        this.searchBar.setOptions(isCaseSensitive, isRegex);
        this.searchBar.openFind();
    }

    /**
     * Walks every node depth-first with a stack and counts resource nodes whose name contains the
     * filter; matching roots are not counted.
     */
    @Override
    public int applyFilter(String filter, boolean caseSensitive, boolean regex) {
        // Without case sensitivity both sides are lower-cased, so "Rep" matches "Monthly report".
        String lowerCaseFilter = caseSensitive ? filter : filter.toLowerCase();

        // A stack instead of recursion keeps deep folder nesting off the call stack.
        Stack<TreeNode> stack = new Stack<>();
        stack.addAll(this.contentProvider.getRoots());
        int count = 0;

        List<ResourceNode> filtered = new ArrayList<>();

        while (!stack.isEmpty()) {
            TreeNode pop = stack.pop();
            String name = caseSensitive ? pop.getName() : pop.getName().toLowerCase();
            if (name.contains(lowerCaseFilter)) {
                if (pop instanceof ResourceNode) {
                    filtered.add((ResourceNode) pop);
                    count++;
                }
            }
            if (!pop.getChildren().isEmpty()) {
                stack.addAll(pop.getChildren());
            }
        }

        // Any filter run clears the selection and the previewed item before adjusting expansion.
        this.treeViewer.setSelection(StructuredSelection.EMPTY);
        selectionListener.accept((null));
        updateAutoExpand();

        return count;
    }

    /**
     * Resets the search bar only when it is open.
     */
    @Override
    public void resetFilter() {
        if (this.searchBar.isOpen()) {
            this.searchBar.reset();
        }
    }

    @Override
    public boolean supportsAction(int id) {
        return true;
    }

    @Override
    public void clearSelection() {
        this.treeViewer.setSelection(StructuredSelection.EMPTY);
    }

    @Override
    public boolean isFilterFocused() {
        return false;
    }

    @Override
    public void onFilterShown() {
        // no op
    }

    @Override
    public void onFilterHidden() {
        // no op
    }

    /**
     * Visible means the search bar is open, whether or not it has text; isFilterActive checks for
     * text.
     */
    @Override
    public boolean isFilterVisible() {
        return this.searchBar.isOpen();
    }

    @Override
    public String getFilterText() {
        return "";
    }

    @Override
    public void fillMenu(Menu menu) {
    }

    /**
     * Refreshes the viewer, and re-runs the expansion logic only when no items are left.
     */
    @Override
    public void refreshAfterFilter(boolean hasItems) {
        this.treeViewer.refresh();
        if (!hasItems) {
            updateAutoExpand();
        }
    }

    @Override
    public boolean isFilterActive() {
        return searchBar.hasText();
    }

    @Override
    public boolean isDisposed() {
        return this.treeViewer.getTree().isDisposed();
    }

    /**
     * Run after a tree change: updates the preview, relays out a QueryPage and sends the new
     * SelectionState.
     */
    final void refreshAfterChange() {
        updatePreview();
        if (this.context instanceof QueryPage) {
            QueryPage queryPage = (QueryPage) this.context;
            queryPage.layout(true, true);
        }
        this.stateListener.accept(new SelectionState(this, true));
    }
}
