/*
 * Supplies the resource tree's nodes from a root list that holds one local resources node plus,
 * when team sharing is on, one node per shared folder. The constructor builds the local root, then
 * registers listeners on the connection stores, the app window, the bookmark managers and the
 * folder and resource caches. These listeners refresh one folder of the local root or rebuild team
 * folder nodes, and each is removed when the tree widget is disposed. Store and cache callbacks
 * are moved onto the UI thread through WidgetUtils.runIfAlive. rootNodes is a synchronized list
 * that is also locked explicitly where it is streamed or changed in several steps.
 */
package app.resourcetree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import t3.eldanex.gui.bookmark.BookmarkManager;
import app.sharing.SharedFolder;
import t3.h.cache.CacheChange;
import t3.h.cache.CacheUpdateListener;
import t3.h.cache.FolderCache;
import t3.h.cache.ResourceCache;
import t3.utils.FeatureFlags;
import app.utils.connman.ConnectionManager;
import app.utils.connman.ProductLicense;
import t3.utils.connman.storage.ConnectionListener;
import t3.utils.docking.WidgetUtils;

/**
 * ITreeContentProvider for the resource tree.
 */
public class TreeContentProvider implements ITreeContentProvider {

  /**
   * getRootNodes hands out this same list, so callers see later changes to the roots.
   */
  private final List rootNodes = Collections.synchronizedList(new ArrayList<>());
  private final TreeViewer treeViewer;
  private final AppWindow appWindow;

  /**
   * The current local root. reload replaces it, and the four root refresh handlers read whichever
   * instance is current.
   */
  private LocalResourcesNode rootNode;

  public TreeContentProvider(AppWindow appWindow, TreeViewer treeViewer) {
    this.treeViewer = treeViewer;
    this.appWindow = appWindow;

    // reload runs before any listener is added, so rootNode is already set when a callback first
    // reaches it.
    reload();

    // ── Register listeners; remove them when the tree is disposed ────────────

    addConnectionListener(this::refreshRootFolders);
    addGatewayListener(this::refreshRootQueries);
    addWindowListener(this::refreshRootConnections);
    addSettingsListener(this::onRootUpdated);

    // Cache listeners are kept so they can be removed on dispose.
    // The caches tell their listeners on their timer thread; the tree is changed on the UI thread.
    CacheUpdateListener folderChanges    = createFolderCacheListener();
    CacheUpdateListener resourceChanges  = createResourceCacheListener();
    CacheUpdateListener folderListener   = list -> WidgetUtils.runIfAlive(treeViewer.getTree(), () -> folderChanges.cacheItemsUpdated(list));
    CacheUpdateListener resourceListener = list -> WidgetUtils.runIfAlive(treeViewer.getTree(), () -> resourceChanges.cacheItemsUpdated(list));

    FolderCache.INSTANCE.addCacheUpdatedListener(folderListener);
    ResourceCache.INSTANCE.addCacheUpdatedListener(resourceListener);

    treeViewer.getTree().addDisposeListener(e -> {
      FolderCache.INSTANCE.removeCacheUpdatedListener(folderListener);
      ResourceCache.INSTANCE.removeCacheUpdatedListener(resourceListener);
    });
  }

  // ── Listener registration helpers ────────────────────────────────────────

  public void addConnectionListener(ConnectionListener onRootUpdated) {
    // The store tells its listeners on the thread that stored, often a connecting worker.
    ConnectionListener onUiThread = () -> WidgetUtils.runIfAlive(treeViewer.getTree(), onRootUpdated::connectionsChanged);
    ConnectionManager.getInstance().getConnectionStore().addListener(onUiThread);
    treeViewer.getTree().addDisposeListener(e ->
        ConnectionManager.getInstance().getConnectionStore().removeListener(onUiThread));
  }

  public void addGatewayListener(ConnectionListener onRootUpdated) {
    ConnectionListener onUiThread = () -> WidgetUtils.runIfAlive(treeViewer.getTree(), onRootUpdated::connectionsChanged);
    ProductLicense.getInstance().getConnectionStore().addListener(onUiThread);
    treeViewer.getTree().addDisposeListener(e ->
        ProductLicense.getInstance().getConnectionStore().removeListener(onUiThread));
  }

  /**
   * The runnable is registered as one of the window's pending tasks and removed on dispose. Unlike
   * the store listeners, it isn't wrapped with runIfAlive.
   */
  public void addWindowListener(Runnable onRootUpdated) {
    appWindow.addPendingTask(onRootUpdated);
    treeViewer.getTree().addDisposeListener(e ->
        appWindow.removePendingTask(onRootUpdated));
  }

  /**
   * Registers {@code onRootUpdated} on the bookmark managers and removes it
   * when the tree is disposed.
   */
  public void addSettingsListener(Runnable onRootUpdated) {
    // The same runnable is added to all five managers, so a change in any of them refreshes the
    // bookmark folder.
    List<BookmarkManager> managers = List.of(
        BookmarkManager.FOLDERS, BookmarkManager.PROCEDURES, BookmarkManager.QUERIES,
        BookmarkManager.CHARTS, BookmarkManager.TABLES
    );

    managers.forEach(m -> m.addListener(onRootUpdated));
    treeViewer.getTree().addDisposeListener(e ->
        managers.forEach(m -> m.removeListener(onRootUpdated)));
  }

  /**
   * An index of -1 appends; any other index inserts there and shifts the later roots. The node is
   * refreshed and the tree refreshed before the node is expanded without redraw.
   */
  public void insertFolder(SharedFolder sharedFolder, int index) {
    TeamFolderNode folderNode = new TeamFolderNode(sharedFolder);

    if (index == -1) {
      rootNodes.add(folderNode);
    } else {
      rootNodes.add(index, folderNode);
    }

    folderNode.refresh();
    refreshTree();
    WidgetUtils.runWithoutRedraw(treeViewer.getTree(), () -> treeViewer.setExpandedState(folderNode, true));
  }

  /**
   * Drops every root, team folders included, and leaves a new local root; team folders come back
   * through addSharedFolders or insertFolder.
   */
  public void reload() {
    synchronized (rootNodes) {
      rootNodes.clear();
      rootNodes.add(rootNode = new LocalResourcesNode());
    }

    rootNode.refresh();
  }

  /**
   * Does nothing when team sharing is off. Otherwise it appends a refreshed node for each cached
   * shared folder and, if asked, expands every team folder root.
   */
  public void addSharedFolders(boolean applyExpanded) {
    if (!FeatureFlags.TEAM_SHARING.isEnabled()) {
      return;
    }

    synchronized (rootNodes) {
      FolderCache.INSTANCE.getSharedFolders().forEach(folder -> {
        Logger.debug("Adding folder {} created at {}", folder.getName(), folder.getId().getDate().toString());
        TeamFolderNode node = new TeamFolderNode(folder);
        rootNodes.add(node);
        node.refresh();
      });

      refreshTree();

      if (applyExpanded) {
        rootNodes.stream()
            .filter(TeamFolderNode.class::isInstance)
            .forEach(node -> treeViewer.setExpandedState(node, true));
      }
    }
  }

  /**
   * Matches a team folder by its project id in hex form and returns null when none matches. The
   * lock is reentrant, so callers already holding the list can use this method.
   */
  private TeamFolderNode findFolderNode(String id) {
    synchronized (rootNodes) {
      return (TeamFolderNode) rootNodes.stream()
          .filter(TeamFolderNode.class::isInstance)
          .map(TeamFolderNode.class::cast)
          .filter(node -> ((TeamFolderNode) node).getProject().getId().toHexString().equals(id))
          .findFirst()
          .orElse(null);
    }
  }

  /**
   * Each of the four root handlers refreshes one folder of the current local root: Mongo
   * connections, SQL gateway items, window tasks and bookmark changes each update their own
   * folder.
   */
  private void refreshRootFolders() {
    expandNode(rootNode);
  }

  public void expandNode(ConnectionRootNode rootNode) {
    if (rootNode == null) {
      return;
    }

    refreshNode(rootNode.getMongoFolder());
  }

  private void refreshRootQueries() {
    expandFolderNode(rootNode);
  }

  public void expandFolderNode(ConnectionRootNode rootNode) {
    if (rootNode == null) {
      return;
    }

    refreshNode(rootNode.getSqlFolder());
  }

  private void refreshRootConnections() {
    expandQueryNode(rootNode);
  }

  public void expandQueryNode(ConnectionRootNode rootNode) {
    if (rootNode == null) {
      return;
    }

    refreshNode(rootNode.getTaskFolder());
  }

  private void onRootUpdated() {
    expandSubNode(rootNode);
  }

  public void expandSubNode(ConnectionRootNode rootNode) {
    if (rootNode == null) {
      return;
    }

    refreshNode(rootNode.getBookmarkFolder());
  }

  // ── Cache listener factories ──────────────────────────────────────────────

  private CacheUpdateListener createFolderCacheListener() {
    // For each cache entry, CHANGED replaces the folder's node at the same index using the cache's
    // current copy. Any other change type removes the node. Null keys are skipped.
    return list -> {
      synchronized (rootNodes) {
        ((java.util.Map<SharedFolder, CacheChange>) list).forEach((folder, type) -> {
          if (folder == null) {
            return;
          }

          TeamFolderNode folderNode = findFolderNode(folder.getId().toHexString());

          if (type == CacheChange.CHANGED) {
            int index = -1;

            if (folderNode != null) {
              index = rootNodes.indexOf(folderNode);
              rootNodes.remove(folderNode);
            }

            // index stays -1 for a folder with no node yet, which insertFolder treats as an
            // append.
            insertFolder(FolderCache.INSTANCE.getSharedFolder(folder.getId().toHexString()), index);
          } else {
            rootNodes.remove(folderNode);
          }
        });
      }

      refreshTree();
    };
  }

  /**
   * Refreshes each affected team folder once, however many of its resources changed, then
   * refreshes the tree once. Resources whose folder has no node are only logged.
   */
  private CacheUpdateListener createResourceCacheListener() {
    return list -> {
      Set<TeamFolderNode> nodes = new HashSet<>();

      ((java.util.Map<app.sharing.ShareableResourceContainer, CacheChange>) list).forEach((resource, type) -> {
        if (resource == null) {
          return;
        }

        TeamFolderNode node = findFolderNode(resource.getFolderId());

        if (node != null) {
          nodes.add(node);
        } else {
          Logger.debug("Received resource cache update for folder which doesn't exist: " + resource);
        }
      });

      nodes.forEach(TeamFolderNode::refresh);
      refreshTree();
    };
  }

  // ── Tree / node refresh helpers ───────────────────────────────────────────

  private void refreshNode(TreeNode node) {
    // Disposed trees and null folders are ignored, so handlers that fire late do nothing.
    if (WidgetUtils.isDisposed(treeViewer.getTree())) {
      return;
    }

    if (node == null) {
      return;
    }

    node.refresh();
    refreshTree();
  }

  public void refreshTree() {
    WidgetUtils.runWithoutRedraw(treeViewer.getTree(), treeViewer::refresh);
  }

  public List getRootNodes() {
    return rootNodes;
  }

  // ── ITreeContentProvider ──────────────────────────────────────────────────

  public Object[] getElements(Object parent) {
    // The viewer input is expected to be a list such as the root list. Any other input, or a
    // ClassCastException from toArray, yields an empty array.
    if (parent instanceof List) {
      try {
        return ((List) parent).toArray();
      } catch (ClassCastException e) {
        return new Object[0];
      }
    }

    return new Object[0];
  }

  @Override
  public Object[] getChildren(Object parent) {
    if (parent instanceof TreeNode) {
      return ((TreeNode) parent).getChildren().toArray();
    }

    return new Object[0];
  }

  public Object getParent(Object node) {
    if (node instanceof TreeNode) {
      return ((TreeNode) node).getParent();
    }

    return null;
  }

  @Override
  public boolean hasChildren(Object parent) {
    if (parent instanceof TreeNode) {
      return !((TreeNode) parent).getChildren().isEmpty();
    }

    return false;
  }
}
