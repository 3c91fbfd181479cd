/*
 * Builds the query tree's context menu by visiting the clicked node. The two root node types and
 * folder ResourceNodes get folder items, other ResourceNodes with settings get query items, and a
 * ResourceNode without settings gets none. Several items appear only when panel.context is a
 * QueryPage. Enablement follows the SelectionState passed in, so that state must describe the
 * current selection before the visit. Delete is added for query and folder nodes but not for the
 * roots.
 */
package t3.eldanex.gui.query;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import app.resourcetree.LocalResourcesNode;
import app.resourcetree.ResourceNode;
import app.resourcetree.TeamFolderNode;
import app.resourcetree.TreeNode;
import t3.eldanex.gui.bookmark.BookmarkManager;
import t3.utils.analytics.ActivityLogger;
import t3.utils.query.tabs.QueryActionSource;
import t3.utils.query.tabs.QueryEntryPoint;
import t3.utils.query.tabs.QueryManagerTab;

/**
 * Fills the query tree's context menu for the clicked node: roots and folders offer new query and
 * new folder, queries offer load, edit and duplicate; all offer delete and expand/collapse.
 */
class MenuVisitor2 extends EmptyNodeVisitor {

    private final QueryTreePanel2 panel;
    private final Menu menu;
    private final boolean openAvailable;
    /**
     * Read when each item is added, not when it is clicked: hasSingleSelection gates New query,
     * New folder, Rename and Edit, and hasFolders disables Delete.
     */
    private final SelectionState state;

    MenuVisitor2(QueryTreePanel2 panel, Menu menu, boolean openAvailable, SelectionState state) {
        super(panel);
        this.panel = panel;
        this.menu = menu;
        this.openAvailable = openAvailable;
        this.state = state;
    }

    @Override
    public void visit(LocalResourcesNode node) {
        addFolderItems(node);
    }

    @Override
    public void visit(TeamFolderNode node) {
        addFolderItems(node);
    }

    @Override
    public void visit(ResourceNode node) {
        // Without settings there is nothing to act on, so this visitor adds no items.
        if (node.getSettings() == null) {
            return;
        }
        if (node.getSettings().isFolder()) {
            addFolderItems(node);
            return;
        }
        // Load and Duplicate are offered only on the Query Manager page.
        boolean manager = panel.context instanceof QueryPage;
        if (manager && openAvailable) {
            panel.addMenuItem(menu, "&Load", e -> {
                // open() returns the ordinal of the tab kind the query went to, or -1, and
                // fromOrdinal turns that back into a QueryManagerTab for the log.
                int code = new SavedQueryDialog(menu.getShell(), node.getSettings()).open();
                ActivityLogger.INSTANCE.logBookmarkApplied(QueryManagerTab.fromOrdinal(code),
                        QueryEntryPoint.QUERY_MANAGER_CONTEXT_MENU);
            });
        }
        panel.addMenuItem(menu, "&Edit", e -> ActivityLogger.INSTANCE.editAndLogBookmark(panel.getSourceType(),
                QueryActionSource.QUERIES_CONTEXT_MENU, () -> panel.editBookmark(node))).setEnabled(state.hasSingleSelection);
        if (manager) {
            panel.addMenuItem(menu, "D&uplicate", e -> panel.duplicateSelected());
        }
        addDelete();
    }

    private void addFolderItems(TreeNode node) {
        boolean single = state.hasSingleSelection;
        if (panel.context instanceof QueryPage) {
            panel.addMenuItem(menu, "New &query", e -> ActivityLogger.INSTANCE.logBookmarkAdded(panel.getSourceType(),
                    QueryActionSource.NEW_QUERY_CONTEXT_MENU, () -> panel.editElement(node))).setEnabled(single);
        }
        // The callback refreshes the tree only when a folder was actually created.
        panel.addMenuItem(menu, "New &folder", e -> BookmarkManager.promptNewFolder(node, menu.getShell(), (created, folder) -> {
            if (created) {
                panel.refreshQuery(folder);
            }
        })).setEnabled(single);
        // Only folder ResourceNodes can be renamed or deleted; the two root node types skip these
        // items.
        if (node instanceof ResourceNode folder) {
            panel.addMenuItem(menu, "&Rename", e -> ActivityLogger.INSTANCE.editAndLogBookmark(panel.getSourceType(),
                    QueryActionSource.QUERIES_CONTEXT_MENU, () -> panel.saveBookmark(folder))).setEnabled(single);
            addDelete();
        }
        new MenuItem(menu, SWT.SEPARATOR);
        panel.addExpandCollapseItems(node, menu);
    }

    private void addDelete() {
        panel.addMenuItem(menu, "&Delete", e -> {
            // After a successful delete the root node is selected; when deleteSelected returns
            // false the selection is left as it is.
            if (panel.deleteSelected()) {
                panel.selectItem(panel.getContentProvider().getRootNode());
            }
        }).setEnabled(!state.hasFolders);
    }
}
