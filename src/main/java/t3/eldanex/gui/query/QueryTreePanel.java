/*
 * Shows a filterable single-column tree of saved queries and their folders for one source tab,
 * with inline renaming of folders. The content provider supplies the roots. An
 * `ExpandedNodesStore` keyed by `SAVE_QUERY` plus the source tab restores expansion once input is
 * set and records each expand and collapse. Filter panel callbacks arrive through
 * `FilterableView`. While the filter is visible the tree is fully expanded, and hiding it
 * reapplies the stored state.
 */
package t3.eldanex.gui.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.Stack;

import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.TreeViewerEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import app.eldanex.gui.AppWindow;
import t3.eldanex.gui.bookmark.BookmarkManager;
import t3.eldanex.gui.bookmark.FolderBookmark;
import t3.eldanex.gui.bookmark.HistoryItem;
import app.resourcetree.ResourceNode;
import app.resourcetree.TreeNode;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.EditorActivation;
import t3.utils.gui.FilterableView;
import t3.utils.gui.KeymapFilterPanel;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.query.tabs.NameLengthMessages;
import t3.utils.query.tabs.QueryManagerTab;

public class QueryTreePanel implements FilterableView {
    private final Tree tree;
    final TreeViewer viewer;
    private final TreeColumnLayout columnLayout;
    private final KeymapFilterPanel filterPanel;
    ColumnViewerEditorActivationStrategy editorActivation;
    TreeViewerColumn nameColumn;
    private Object[] selectionBackup = null;
    /**
     * True while the tree is expanded because of the filter, so hiding the filter knows to restore
     * the stored expansion.
     */
    private boolean autoExpanded = false;
    private QueryManagerTab sourceType;
    private final QueryTreeContentProvider contentProvider;
    final ExpandedNodesStore expandedState;

    public QueryTreePanel(Composite parent, QueryManagerTab sourceType) {
        this.sourceType = sourceType;
        this.filterPanel = new KeymapFilterPanel(parent, 0, this, false, false, false, true);
        this.filterPanel.setMargins(0, 0, 5, 5);
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        this.columnLayout = new TreeColumnLayout();
        container.setLayout(this.columnLayout);
        this.tree = (Tree) WidgetFactory.TREE.create(container);
        this.tree.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        this.viewer = new ExpandTrackingViewer(this, this.tree);
        // With level 2, JFace shows the roots expanded one level whenever input is set.
        this.viewer.setAutoExpandLevel(2);
        this.contentProvider = new QueryContentProvider(this, this.viewer, true, this.filterPanel, sourceType, false);
        this.createNameColumn();
        this.nameColumn.setEditingSupport(new FolderNameEditingSupport(this, this.viewer));
        this.editorActivation = new EditorActivation(this.viewer, 16777227);
        TreeViewerEditor.create(this.viewer, null, this.editorActivation, 40);
        this.viewer.setContentProvider(this.contentProvider);
        this.viewer.setInput(this.contentProvider.getRoots());
        this.viewer.addSelectionChangedListener(event -> this.onTreeSelectionChanged());
        this.filterPanel.setOptions(true, false);
        container.pack();
        // Created after `setInput` so `applyExpanded` works on elements the viewer already knows.
        // It receives the same roots the viewer shows, so restored nodes are the displayed
        // objects.
        this.expandedState = new ExpandedNodesStore(this.contentProvider.getRoots(), QueryManagerTab.SAVE_QUERY, sourceType);
        this.expandedState.applyExpanded(this.viewer);
        this.viewer.addDoubleClickListener(event -> {
            IStructuredSelection selection = (IStructuredSelection)event.getSelection();
            if (selection == null || selection.isEmpty()) {
                return;
            }
            TreeNode node = (TreeNode)selection.getFirstElement();
            this.runWithoutRedraw(() -> {
                // Nodes without children are ignored, so double-clicking a leaf changes nothing.
                if (((ITreeContentProvider)this.viewer.getContentProvider()).hasChildren(node)) {
                    if (this.viewer.getExpandedState(node)) {
                        // Level -1 collapses the whole subtree. `updateExpanded(false)` mirrors
                        // that by dropping the node and every non-leaf descendant from the store.
                        this.viewer.collapseToLevel(node, -1);
                        this.expandedState.updateExpanded(node, false);
                    } else {
                        // Opens one level only, and the store records just this node.
                        this.viewer.expandToLevel(node, 1);
                        this.expandedState.expandNode(node);
                    }
                }
            });
        });
    }

    /**
     * Checks in order: blank after trimming, longer than 125 trimmed characters, then the same
     * name under the same parent belonging to another item. Renaming a folder to its own name
     * therefore passes. Each failure shows its own warning and returns false.
     */
    boolean validateFolderName(String name, HistoryItem item) {
        HistoryItem existing = BookmarkManager.FOLDERS.findByName(name, item.getParentId2());
        if (name.trim().isEmpty()) {
            MessageDialogs.showWarning(AppWindow.getInstance().getShell(), "Empty folder name", "Empty folder name is provided. Please enter a valid folder name.");
            return false;
        }
        if (name.trim().length() > 125) {
            MessageDialogs.showWarning(AppWindow.getInstance().getShell(), "Folder name is too long", NameLengthMessages.nameTooLongMessage("folder"));
            return false;
        }
        if (existing != null && !Objects.equals(existing.getId(), item.getId())) {
            MessageDialogs.showWarning(AppWindow.getInstance().getShell(), "Folder name exists", "A folder with the same name already exists. Please enter another name.");
            return false;
        }
        return true;
    }

    private void onTreeSelectionChanged() {
        this.viewer.getStructuredSelection();
    }

    private void createNameColumn() {
        this.nameColumn = new TreeViewerColumn(this.viewer, SWT.NONE);
        this.columnLayout.setColumnData(this.nameColumn.getColumn(), new ColumnWeightData(1));
        this.nameColumn.setLabelProvider(new QueryLabelProvider(this));
    }

    /**
     * Returns false only for a null tree or folder. It returns true even when neither parent nor
     * target is found.
     */
    public boolean revealFolder(FolderBookmark folder, boolean forceEdit) {
        if (this.tree == null || folder == null) {
            return false;
        }
        // Reapplies stored expansion first so the lookups below can reach items inside folders the
        // user had opened.
        this.expandedState.applyExpanded(this.viewer);
        TreeNode parent = BookmarkManager.findTreeItem(folder.getParentId2(), this.tree);
        if (parent != null && !this.viewer.getExpandedState(parent)) {
            this.viewer.setExpandedState(parent, true);
            this.expandedState.expandNode(parent);
        }
        TreeNode target = BookmarkManager.findTreeItem(folder.getId(), this.tree);
        if (target != null) {
            this.viewer.setExpandedState(target, true);
            this.expandedState.expandNode(target);
            this.viewer.setSelection(new StructuredSelection(target), true);
            if (!this.viewer.isCellEditorActive() && forceEdit) {
                // Editing is started asynchronously so it runs after the selection change is
                // processed, and only if no cell editor is already open.
                WidgetUtils.asyncExec((Runnable) () -> this.viewer.editElement(target, 0));
            }
        }
        return true;
    }

    public void refresh() {
        if (this.viewer != null) {
            this.viewer.refresh();
        }
    }

    /**
     * Returns null unless exactly one item is selected and its data is a `TreeNode`.
     */
    public TreeNode getSelectedNode() {
        TreeNode node = null;
        if (this.tree == null) {
            return null;
        }
        TreeItem[] selection = this.tree.getSelection();
        if (Arrays.stream(selection).count() == 1L) {
            for (TreeItem item : selection) {
                if (!(item.getData() instanceof TreeNode)) continue;
                node = (TreeNode)item.getData();
            }
        }
        return node;
    }

    @Override
    public void setFilterOptions(boolean busy, boolean replace) {
        this.filterPanel.setOptions(busy, replace);
        this.filterPanel.openFind();
    }

    @Override
    public int applyFilter(String text, boolean caseSensitive, boolean regex) {
        String keyword = caseSensitive ? text : text.toLowerCase();
        Stack<TreeNode> stack = new Stack<>();
        stack.addAll(this.contentProvider.getRoots());
        ArrayList<ResourceNode> matches = new ArrayList<>();
        while (!stack.isEmpty()) {
            TreeNode node = stack.pop();
            // Only `ResourceNode`s count as matches, though every node's children are still
            // walked.
            if ((caseSensitive ? node.getName() : node.getName().toLowerCase()).contains(keyword) && node instanceof ResourceNode) {
                matches.add((ResourceNode)node);
            }
            if (node.getChildren().isEmpty()) continue;
            stack.addAll(node.getChildren());
        }
        this.viewer.setSelection(StructuredSelection.EMPTY);
        this.updateExpansion();
        return matches.size();
    }

    private void runWithoutRedraw(Runnable action) {
        // The `finally` block re-enables redraw even if the action throws, so the tree cannot stay
        // frozen.
        this.tree.setRedraw(false);
        try {
            action.run();
        }
        finally {
            this.tree.setRedraw(true);
        }
    }

    @Override
    public void resetFilter() {
        if (this.filterPanel.isOpen()) {
            this.filterPanel.reset();
        }
    }

    @Override
    public boolean supportsAction(int capability) {
        // Reports every capability as supported.
        return true;
    }

    @Override
    public void clearSelection() {
    }

    @Override
    public boolean isFilterFocused() {
        return false;
    }

    @Override
    public void onFilterShown() {
    }

    @Override
    public void onFilterHidden() {
    }

    @Override
    public boolean isFilterVisible() {
        return this.filterPanel.isOpen();
    }

    @Override
    public String getFilterText() {
        return "";
    }

    @Override
    public void fillMenu(Menu menu) {
    }

    @Override
    public void refreshAfterFilter(boolean keepSelection) {
        // With `keepSelection` true, expansion is left as it is after the refresh.
        this.viewer.refresh();
        if (!keepSelection) {
            this.updateExpansion();
        }
    }

    @Override
    public boolean isFilterActive() {
        return this.filterPanel.hasText();
    }

    @Override
    public boolean isDisposed() {
        return this.viewer.getTree().isDisposed();
    }

    private void updateExpansion() {
        if (this.isFilterVisible()) {
            if (!this.autoExpanded) {
                this.autoExpanded = true;
            }
            // Runs on every call while the filter is visible, not only on the first.
            this.viewer.expandAll();
        } else if (this.autoExpanded) {
            this.runWithoutRedraw(() -> this.expandedState.applyExpanded(this.viewer));
            this.autoExpanded = false;
        }
    }
}
