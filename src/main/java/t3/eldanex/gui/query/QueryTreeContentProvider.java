/*
 * Supplies the nodes of a JFace bookmark tree and keeps them current. The top-level list holds a
 * local resources node and, when team sharing is enabled, one node per shared folder. The viewer
 * reads this list through getElements and then walks down through getChildren, getParent and
 * hasChildren. Only resource nodes that are folders or that match the context type are shown.
 * While the filter panel is open, getElements rebuilds a name-match index that later getChildren
 * calls read, so the viewer's usual order of calls matters. Manager and cache listeners refresh
 * the affected nodes and the viewer until the tree is disposed.
 */
package t3.eldanex.gui.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.aggregation.AggregationBookmarkType;
import t3.eldanex.gui.bookmark.BookmarkManager;
import t3.eldanex.gui.editor.BookmarkDataTableDefaults;
import t3.eldanex.gui.sqltab.ChartBookmark;
import app.sharing.ResourceType;
import app.sharing.ShareableResourceContainer;
import app.sharing.SharedFolder;
import t3.h.cache.CacheChange;
import t3.h.cache.CacheUpdateListener;
import t3.h.cache.FolderCache;
import t3.h.cache.ResourceCache;
import app.resourcetree.BookmarkFolderNode;
import app.resourcetree.ConnectionRootNode;
import app.resourcetree.LocalResourcesNode;
import app.resourcetree.ResourceNode;
import app.resourcetree.TeamFolderNode;
import app.resourcetree.TreeNode;
import t3.utils.FeatureFlags;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.KeymapFilterPanel;
import t3.utils.collectionview.JsonText;
import t3.utils.query.tabs.QueryManagerTab;

public abstract class QueryTreeContentProvider implements ITreeContentProvider, TreeSelectable {

    /**
     * Top-level entries: the local resources node first after reset, then team folder nodes.
     * Single calls are synchronized by the wrapper, and multi-step work such as search or
     * remove-then-insert also locks on this list.
     */
    private final List<ConnectionRootNode> items = Collections.synchronizedList(new ArrayList<>());
    private final TreeViewer treeViewer;
    /**
     * Replaced on every reset, so refreshRoot always refreshes the node currently in items.
     */
    private LocalResourcesNode rootNode;
    private final boolean showAll;
    private final KeymapFilterPanel filterSettings;
    /**
     * Maps each query whose name contains the filter text to its ancestor chain, from the query
     * itself up to its topmost node; cleared and rebuilt on every getElements call while the
     * filter is open.
     */
    private final HashMap<TreeNode, List<TreeNode>> folderMatches = new HashMap<TreeNode, List<TreeNode>>();
    /**
     * Non-empty nodes whose own name matched the filter. They accumulate across getChildren calls
     * so that each one's direct children are kept even when those children do not match.
     */
    private final Set<TreeNode> matchingFolders = new HashSet<>();
    private final Object contextType;
    private final boolean restrictToContext;

    public QueryTreeContentProvider(final TreeViewer treeViewer, final boolean showAll, final KeymapFilterPanel filterSettings, final Object contextType, final boolean restrictToContext) {
        this.treeViewer = treeViewer;
        this.contextType = contextType;
        this.showAll = showAll;
        this.filterSettings = filterSettings;
        this.restrictToContext = restrictToContext;

        // reset runs before the listeners are registered, so a refreshRoot callback never sees a
        // null rootNode.
        reset();
        registerListeners(this::refreshRoot);
    }

    /**
     * The same callback goes to all five managers, and each registration is undone when the tree
     * widget is disposed, so no listener outlives the viewer.
     */
    public void registerListeners(Runnable callback) {

        final List<BookmarkManager> managerList = List.of(BookmarkManager.FOLDERS, BookmarkManager.PROCEDURES, BookmarkManager.QUERIES, BookmarkManager.CHARTS, BookmarkManager.TABLES);

        // create listeners for folders, queries, procedures, charts, tables
        managerList.forEach(manager -> manager.addListener(callback));

        // clean up and remove listeners
        treeViewer.getTree().addDisposeListener(e -> managerList.forEach(manager -> manager.removeListener(callback)));

        // Cache listeners exist only with team sharing on; without it, items never gains team
        // folder nodes from the caches.
        if (FeatureFlags.TEAM_SHARING.isEnabled()) {

            final CacheUpdateListener sharedFolderListener = createSharedFolderListener();
            final CacheUpdateListener resourceCacheListener = createResourceCacheListener();

            // register listeners
            FolderCache.INSTANCE.addCacheUpdatedListener(sharedFolderListener);
            ResourceCache.INSTANCE.addCacheUpdatedListener(resourceCacheListener);

            // clean up listeners
            treeViewer.getTree().addDisposeListener(e -> {
                FolderCache.INSTANCE.removeCacheUpdatedListener(sharedFolderListener);
                ResourceCache.INSTANCE.removeCacheUpdatedListener(resourceCacheListener);
            });

        }
    }

    public LocalResourcesNode getRootNode() {
        return rootNode;
    }

    /**
     * Drops every entry, team folders included, and starts over with a fresh local node whose
     * contents are loaded for the bookmark type.
     */
    public void reset() {
        synchronized (items) {
            items.clear();
            items.add(rootNode = new LocalResourcesNode());
            items.forEach(node -> node.refreshType(ResourceType.BOOKMARK));
        }
    }

    /**
     * Linear search matching the folder's project id in hex form; returns null when no team folder
     * has it. The lock is reentrant, so calling this from inside the shared-folder listener's
     * block is fine.
     */
    private TeamFolderNode findFolderByHex(final String hexString) {

        synchronized (items) {
            return items.stream()
                    .filter(TeamFolderNode.class::isInstance)
                    .map(TeamFolderNode.class::cast)
                    .filter(folder -> folder.getProject().getId().toHexString().equals(hexString))
                    .findFirst()
                    .orElse(null);
        }
    }

    private void refreshRoot() {
        refreshFolder(rootNode);
    }

    /**
     * Refreshes the node's bookmark folder rather than the node itself; a null node is ignored.
     */
    public void refreshNode(ConnectionRootNode node) {
        if (node == null) {
            return;
        }

        refreshFolder(node.getBookmarkFolder());
    }

    public void refreshViewer() {
        // refresh viewer on ui thread
        WidgetUtils.runIfAlive(treeViewer.getTree(), treeViewer::refresh);
    }

    /**
     * Stops early once the tree is disposed, so listeners that fire after shutdown do no work.
     */
    private void refreshFolder(TreeNode folder) {

        // check disposed
        if (WidgetUtils.isDisposed(treeViewer.getTree())) {
            return;
        }

        if (folder == null) {
            return;
        }

        folder.refresh();

        refreshViewer();
    }

    /**
     * An index of -1 appends the node; any other value inserts it at that position. This lets the
     * shared-folder listener put a changed folder back where it was.
     */
    public void addFolder(SharedFolder folder, int index) {

        // create folder node
        final TeamFolderNode folderNode = new TeamFolderNode(folder);

        // add folder node
        if (index == -1) {
            items.add(folderNode);
        } else {
            items.add(index, folderNode);
        }

        // fetch contents of folder
        folderNode.refresh();

        // The viewer is refreshed before expansion so that the new node is already an element when
        // setExpandedState runs.
        refreshViewer();

        // expand new node on UI thread
        WidgetUtils.runIfAlive(treeViewer.getTree(), () -> treeViewer.setExpandedState(folderNode, true));
    }

    /**
     * For each changed folder, CHANGED swaps the old node for one built from the cache's current
     * copy, keeping its position; any other change removes the node. Example: a folder at index 2
     * that changes is removed and re-added at index 2, while an unseen folder is appended.
     */
    private CacheUpdateListener createSharedFolderListener() {
        return changes -> {

            // update team folder list
            synchronized (items) {
                ((Map<SharedFolder, CacheChange>) changes).forEach((folder, change) -> {

                    if (folder == null) {
                        return;
                    }

                    TeamFolderNode currentFolder = findFolderByHex(folder.getId().toHexString());

                    if (change == CacheChange.CHANGED) {

                        int index = -1;

                        // remove old copy of folder
                        if (currentFolder != null) {
                            // Read before removal, because the index is lost once the node is
                            // gone.
                            index = items.indexOf(currentFolder);
                            items.remove(currentFolder);
                        }

                        // use updated copy of folder
                        addFolder(FolderCache.INSTANCE.getSharedFolder(folder.getId().toHexString()), index);
                    } else {
                        items.remove(currentFolder);
                    }
                });
            }

            refreshViewer();
        };
    }

    /**
     * Handles only bookmark resources. Each affected team folder is refreshed once, even when
     * several of its resources changed in the same batch.
     */
    private CacheUpdateListener createResourceCacheListener() {
        return changes -> {

            // A set, so a folder with several changed resources is reloaded just once.
            Set<TeamFolderNode> parentList = new HashSet();

            // parse cache updates for bookmarks
            ((Map<ShareableResourceContainer, CacheChange>) changes).forEach((res, change) -> {

                if (res == null) {
                    return;
                }

                if (res.getType() != ResourceType.BOOKMARK) {
                    return;
                }

                TeamFolderNode parentNode = findFolderByHex(res.getFolderId());

                if (parentNode != null) {
                    parentList.add(parentNode);
                } else {
                    Logger.debug("Received resource cache update for folder which doesn't exist: " + res);
                }

            });

            // reload the affected folders
            parentList.forEach(ConnectionRootNode::refresh);
            // Runs even when no folder was affected, so every batch ends in one viewer refresh.
            refreshViewer();
        };
    }

    public List<ConnectionRootNode> getRoots() {
        return items;
    }

    public boolean isShowAll() {
        return showAll;
    }

    @Override
    public Object[] getElements(Object inputElement) {
        // Any input that is not a List gives an empty tree.
        if (inputElement instanceof List) {
            try {
                List<TreeNode> rootList = (List<TreeNode>) inputElement;

                // Rebuilding the index here, at the start of each viewer pass, gives the
                // getChildren calls that follow current match data.
                if (filterSettings.isOpen()) {
                    updateFolderMatches();
                }

                return rootList.toArray();
            } catch (ClassCastException ex) {
                // ignored, falls back to no elements
            }
        }
        return new Object[0];
    }

    /**
     * Connection roots are shown as their bookmark folder's contents. Folder and resource nodes
     * list only their relevant resource children, name-filtered while the panel is open; any other
     * node lists all its children.
     */
    @Override
    public Object[] getChildren(Object parentElement) {

        if (parentElement instanceof TreeNode) {

            if (parentElement instanceof ConnectionRootNode) {
                parentElement = ((ConnectionRootNode) parentElement).getBookmarkFolder();
            }

            // Only resource nodes pass getQueries, so non-resource children of these nodes never
            // appear.
            if ((parentElement instanceof BookmarkFolderNode) || (parentElement instanceof ResourceNode)) {
                if (filterSettings.isOpen()) {
                    return filterElements(getQueries((TreeNode) parentElement));
                } else {
                    return getQueries((TreeNode) parentElement);
                }
            }

            return ((TreeNode) parentElement).getChildren().toArray();
        }

        return new Object[0];
    }

    @Override
    public Object getParent(Object element) {
        if (element instanceof TreeNode) {
            TreeNode treeNodeView = (TreeNode) element;

            // determine appropriate parent
            if (treeNodeView.getParent() instanceof BookmarkFolderNode) {
                // Mirrors getChildren, which hides the bookmark folder under a connection root: a
                // child of that folder reports the root as its parent.
                treeNodeView = treeNodeView.getParent();
            }

            return treeNodeView.getParent();
        }
        return null;
    }

    /**
     * Uses the same substitution and relevance test as getChildren but ignores the filter, so a
     * node may report children that filtering later hides.
     */
    @Override
    public boolean hasChildren(Object element) {
        if (element instanceof TreeNode) {

            if (element instanceof ConnectionRootNode) {
                element = ((ConnectionRootNode) element).getBookmarkFolder();
            }

            if ((element instanceof BookmarkFolderNode) || (element instanceof ResourceNode)) {
                return hasQueries((TreeNode) element);
            }

            return !((TreeNode) element).getChildren().isEmpty();
        }

        return false;
    }

    public Object getContextType() {
        return contextType;
    }

    /**
     * Folder resources are always relevant. Other resources are rejected when restrictToContext is
     * set; otherwise their specific type must match the type belonging to the current tab. A
     * QueryPage context accepts any type not covered by those tab checks.
     */
    private boolean isRelevant(ResourceNode node) {

        if (node.getResource() == null) {
            return false;
        }

        if (node.getResource().getMetadata().isFolder()) {
            return true;
        }

        if (!node.getResource().getMetadata().isFolder() && restrictToContext) {
            return false;
        }

        // Each of the four tab constants is paired with exactly one bookmark type id, and a tab
        // only shows bookmarks of its own type.
        String typeId = node.getResource().getMetadata().getSpecificType();

        // return true if the tab matches the bookmark type
        if (Objects.equals(QueryManagerTab.COLLECTION_TAB, contextType)) {
            return JsonText.getTypeId().equals(typeId);
        }
        if (Objects.equals(QueryManagerTab.INTELLI_SHELL, contextType)) {
            return BookmarkDataTableDefaults.getTypeId().equals(typeId);
        }
        if (Objects.equals(QueryManagerTab.AGGREGATION_EDITOR, contextType)) {
            return AggregationBookmarkType.getTypeId().equals(typeId);
        }
        if (Objects.equals(QueryManagerTab.SQL_TAB, contextType)) {
            return ChartBookmark.getTypeId().equals(typeId);
        }

        // Reached for contexts other than the four tabs.
        return contextType instanceof QueryPage;
    }

    /**
     * Copies the children into an array before streaming, so the stream does not read the live
     * child list.
     */
    private Object[] getQueries(TreeNode parentElement) {
        return Arrays.stream(parentElement.getChildren().toArray())
                .filter(ResourceNode.class::isInstance)
                .map(ResourceNode.class::cast)
                .filter(this::isRelevant)
                .toArray();
    }

    /**
     * Stops at the first relevant child, which keeps hasChildren cheap on large folders.
     */
    private boolean hasQueries(TreeNode parentElement) {
        return Arrays.stream(parentElement.getChildren().toArray())
                .filter(ResourceNode.class::isInstance)
                .map(ResourceNode.class::cast)
                .anyMatch(this::isRelevant);
    }

    /**
     * Construct a list of all folders which match the filter.
     */
    private Object[] filterElements(Object[] elements) {

        // Both folders and queries arrive here, since the elements are resource nodes of either
        // kind.
        final List<TreeNode> folders = Arrays.stream(elements).filter(TreeNode.class::isInstance).map(TreeNode.class::cast).toList();

        // find folders where name matches filter
        final List<TreeNode> folderNameMatches = folders.stream()
                .filter(folder -> StringUtils.containsIgnoreCase(folder.getName(), filterSettings.getFilterText()))
                .toList();

        // add matching non-empty folders to set
        // Every name match is returned, but only the non-empty ones enter matchingFolders. That
        // set is reset when the search index is rebuilt, so it keeps name matches from earlier calls.
        matchingFolders.addAll(folderNameMatches.stream()
                .filter(folder -> !folder.getChildren().isEmpty())
                .toList());

        // get remaining folders (don't match filter)
        final List<TreeNode> remainingFolders = folders.stream()
                .filter(folder -> !StringUtils.containsIgnoreCase(folder.getName(), filterSettings.getFilterText()))
                .toList();

        // identify remaining matched folders
        final List<TreeNode> folderMatches = remainingFolders.stream()
                .filter(folder -> isMatchedFolder(folder) || matchingFolders.stream().anyMatch(child -> Objects.equals(child, folder.getParent())))
                .toList();

        // Name matches come first and index or parent matches follow, so order among the children
        // can differ from the unfiltered order.
        return ArrayUtils.addAll(folderNameMatches.toArray(), folderMatches.toArray());
    }

    /**
     * True when the node lies on the ancestor chain of any matching query, which includes being
     * that query itself.
     */
    private boolean isMatchedFolder(TreeNode folder) {

        boolean isMatched = false;
        final Set<TreeNode> keys = folderMatches.keySet();
        // The loop stops at the first chain that contains the node.
        for (Iterator<TreeNode> i = keys.iterator(); i.hasNext() && !isMatched;) {
            final TreeNode key = i.next();
            // check if folder is a match
            isMatched = folderMatches.get(key)
                    .stream()
                    .anyMatch(path -> Objects.equals(folder, path));
        }
        return isMatched;
    }

    /**
     * Walks every node below the roots depth-first and collects leaf resource nodes. Each leaf
     * whose name contains the filter text is then stored with its ancestor chain.
     */
    private void updateFolderMatches() {

        final Stack<TreeNode> scanStack = new Stack();
        scanStack.addAll(getRoots());

        // search nodes for queries and create a path lookup list
        final Set<ResourceNode> queryList = new HashSet<>();
        while (!scanStack.isEmpty()) {
            final TreeNode currentScan = scanStack.pop();

            // Nodes with children are only expanded, never collected, so only leaves, including
            // empty folders, enter queryList.
            if (!currentScan.getChildren().isEmpty()) {
                scanStack.addAll(currentScan.getChildren());
                continue;
            }

            if (currentScan instanceof ResourceNode node) {
                queryList.add(node);
            }

        }

        // build search index
        folderMatches.clear();
        // Clearing here means name matches from the previous filter text do not keep folders
        // visible.
        matchingFolders.clear();
        for (TreeNode node : queryList) {
            // Always true when called from getElements, which checks the panel first; the check
            // also makes the method safe to call from elsewhere.
            if (filterSettings.isOpen()) {
                if (StringUtils.containsIgnoreCase(node.getName(), filterSettings.getFilterText())) {
                    // add all ancestors of this item
                    folderMatches.put(node, getAncestors(node));
                }
            }
        }
    }

    /**
     * Example: a query under folder Reports under the local root gives [query, Reports, root],
     * node first and topmost last.
     */
    public List<TreeNode> getAncestors(TreeNode node) {
        final List<TreeNode> ancestors = new ArrayList<>();
        TreeNode current = node;

        while (current != null) {
            ancestors.add(current);
            current = current.getParent();
        }

        return ancestors;
    }

}
