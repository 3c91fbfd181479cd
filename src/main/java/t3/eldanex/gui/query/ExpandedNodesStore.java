/*
 * Keeps track of which tree nodes are expanded for each combination of query manager tabs, and
 * saves that state to a settings file in the application directory. All instances share the static
 * map `expandedByTab`. The constructor reads the file once and then binds the instance to the
 * entry for its tab key. Adding an entry and collapsing through `updateExpanded` rewrite the whole
 * file. On restore, saved folder ids are matched against the live tree: under the local root, and
 * also under team folder roots when team sharing is enabled.
 */
package t3.eldanex.gui.query;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jface.viewers.TreeViewer;

import app.resourcetree.ConnectionRootNode;
import app.resourcetree.LocalResourcesNode;
import app.resourcetree.ResourceNode;
import app.resourcetree.TeamFolderNode;
import app.resourcetree.TreeNode;
import t3.utils.AppDirectories;
import t3.utils.FeatureFlags;
import t3.utils.SettingsFiles;
import t3.utils.query.tabs.QueryManagerTab;

public class ExpandedNodesStore {
  private static final int FILE_VERSION = 1;
  private static final String VERSION_KEY = "VERSION";
  private static final String EXPANDED_NODES_KEY = "EXPANDED_NODES";
  private static final String FILE_NAME = "query-manager.settings";
  private static final int MAX_EXPANDED_NODES = 100;
  /**
   * Key written in place of a project id for the local resources root.
   */
  private static final String LOCAL_KEY = "local0";
  /**
   * Tab key (tab names joined by spaces) maps to topmost ancestor, which maps to its expanded
   * descendants, both in insertion order. `restoreExpanded` replaces the whole map.
   */
  private static Map<String, LinkedHashMap<TreeNode, LinkedHashSet<TreeNode>>> expandedByTab = new HashMap<String, LinkedHashMap<TreeNode, LinkedHashSet<TreeNode>>>();
  private static boolean loaded = false;
  private final LinkedHashMap<TreeNode, LinkedHashSet<TreeNode>> expandedNodes;

  public ExpandedNodesStore(List<? extends TreeNode> roots, QueryManagerTab... tabs) {
    ExpandedNodesStore.loadSettings(roots);
    // Two tabs named A and B give the key "A B", so panels built with the same tabs in the same
    // order share one map.
    String tabKey = Stream.of(tabs).map(QueryManagerTab::getTabName).collect(Collectors.joining(" "));
    // Registering the map, even when it is empty and new, puts it in later saves and lets later
    // instances with this key share the same object.
    this.expandedNodes = expandedByTab.getOrDefault(tabKey, new LinkedHashMap<>());
    ExpandedNodesStore.expandedByTab.put(tabKey, this.expandedNodes);
  }

  public void saveExpanded(TreeViewer treeViewer) {
    if (treeViewer == null) {
      return;
    }
    // Rebuilds the state from the viewer. Each `expandNode` call saves, so the file is written
    // once per expanded element. If nothing is expanded, the cleared state is not written.
    this.expandedNodes.clear();
    Arrays.stream(treeViewer.getExpandedElements()).forEach(node -> {
      if (node instanceof TreeNode) {
        this.expandNode((TreeNode) node);
      }
    });
  }

  private void addExpandedChild(TreeNode parent, TreeNode child) {
    // drop the oldest entry once the limit is reached
    if (this.expandedNodes.size() >= 100) {
      // A `LinkedHashMap` iterates in insertion order, so the first entry is the parent inserted
      // earliest. The check does not test whether `parent` is already a key, so it also evicts
      // when the parent exists.
      Iterator<Map.Entry<TreeNode, LinkedHashSet<TreeNode>>> it = this.expandedNodes.entrySet().iterator();
      it.next();
      it.remove();
    }
    // The set is created for the first child only; adding the same child again has no effect.
    this.expandedNodes.computeIfAbsent(parent, k -> new LinkedHashSet<>());
    this.expandedNodes.get(parent).add(child);
    // Writes every tab's state, not only this one.
    ExpandedNodesStore.saveSettings();
  }

  public void collapseNode(TreeNode node) {
    if (node == null) {
      return;
    }
    // Entries are keyed by the topmost ancestor, so the lookup must use it too. This path does not
    // save and does not touch descendants.
    LinkedHashSet<TreeNode> expandedChildren = this.expandedNodes.get(node.getTopmost());
    if (expandedChildren != null) {
      expandedChildren.remove(node);
    }
  }

  public void expandNode(TreeNode node) {
    if (node == null) {
      return;
    }
    TreeNode topmostParent = node.getTopmost();
    this.addExpandedChild(topmostParent, node);
  }

  /**
   * Expanding adds `node`. Collapsing removes `node`, or, for a connection root, the whole entry
   * for that root, and then saves. Either way it recurses into every child that has children of
   * its own, so leaf children are never recorded.
   */
  public void updateExpanded(TreeNode node, boolean expand) {
    if (node == null) {
      return;
    }
    TreeNode topmostParent = node.getTopmost();
    if (expand) {
      this.addExpandedChild(topmostParent, node);
    } else if (this.expandedNodes.containsKey(topmostParent)) {
      if (node instanceof ConnectionRootNode) {
        this.expandedNodes.remove(topmostParent);
      } else {
        this.expandedNodes.get(topmostParent).remove(node);
      }
      ExpandedNodesStore.saveSettings();
    }
    // Each recursive level repeats the save, so a deep subtree triggers one write per non-leaf
    // node.
    node.getChildren().forEach(child -> {
      if (!child.getChildren().isEmpty()) {
        this.updateExpanded(child, expand);
      }
    });
  }

  /**
   * Expands each root before its saved descendants, in saved order. It only ever sets nodes
   * expanded, never collapsed.
   */
  public void applyExpanded(TreeViewer treeViewer) {
    if (treeViewer == null || this.expandedNodes.isEmpty()) {
      return;
    }
    this.expandedNodes.keySet().forEach(node -> {
      treeViewer.setExpandedState(node, true);
      LinkedHashSet<TreeNode> children = this.expandedNodes.get(node);
      if (!children.isEmpty()) {
        children.forEach(child -> {
          if (child != null) {
            treeViewer.setExpandedState(child, true);
          }
        });
      }
    });
  }

  /**
   * Builds the file form: tab key maps to either `LOCAL_KEY` or a project id in hex, which maps to
   * the set of node keys. Children that are not `ResourceNode`s are dropped. Roots that are
   * neither local nor team folders are dropped, and team folder roots are dropped when the flag is
   * off.
   */
  private static Map toMap() {
    HashMap map = new HashMap();
    expandedByTab.forEach((tabKey, expandedForTab) -> {
      LinkedHashMap tabMap = new LinkedHashMap();
      expandedForTab.forEach((rootNode, nodeIds) -> {
        Set ids = nodeIds.stream().filter(ResourceNode.class::isInstance).map(ResourceNode.class::cast).map(ResourceNode::getKey).collect(Collectors.toSet());
        if (rootNode instanceof LocalResourcesNode) {
          tabMap.put(LOCAL_KEY, ids);
        } else if (FeatureFlags.TEAM_SHARING.isEnabled() && rootNode instanceof TeamFolderNode) {
          tabMap.put(((TeamFolderNode) rootNode).getProject().getId().toHexString(), ids);
        }
      });
      map.put(tabKey, tabMap);
    });
    return map;
  }

  private static void restoreExpanded(Map map, List<? extends TreeNode> roots) {
    // The map is reset first, so a null or empty file state leaves every tab empty.
    expandedByTab = new HashMap<String, LinkedHashMap<TreeNode, LinkedHashSet<TreeNode>>>();
    if (map == null || map.isEmpty()) {
      return;
    }
    map.forEach((BiConsumer<String, Map>) (tabKey, expandedForTab) -> {
      LinkedHashMap tabMap = new LinkedHashMap();
      if (expandedForTab == null || expandedForTab.isEmpty()) {
        // Tabs with no saved entries are never put back, so constructors create fresh maps for
        // them.
        return;
      }
      expandedForTab.keySet().forEach(projectKey -> {
        ConnectionRootNode connectionRootNode = null;
        if (projectKey.equals(LOCAL_KEY)) {
          // The local root is the first root reporting `isLocal`. It is cast to
          // `ConnectionRootNode` for use below.
          connectionRootNode = (ConnectionRootNode) roots.stream().filter(TreeNode::isLocal).findFirst().orElse(null);
        } else if (FeatureFlags.TEAM_SHARING.isEnabled()) {
          connectionRootNode = (ConnectionRootNode) roots.stream().filter(TeamFolderNode.class::isInstance).filter(t -> ((TeamFolderNode) t).getProject().getId().toHexString().equals(projectKey)).findFirst().orElse(null);
        }
        if (connectionRootNode == null) {
          // Saved projects with no matching live root are dropped and vanish from the file on the
          // next save.
          return;
        }
        Collection nodeKeys = (Collection) expandedForTab.get(projectKey);
        tabMap.computeIfAbsent(connectionRootNode, k -> new LinkedHashSet<TreeNode>());
        // walk the whole subtree and mark the saved nodes as expanded
        Stack<TreeNode> stack = new Stack<TreeNode>();
        // Depth-first walk from the bookmark folder's children. A node is kept only if it is a
        // folder and its id string is in the saved set.
        stack.addAll(connectionRootNode.getBookmarkFolder().getChildren());
        ConnectionRootNode connectionRootNodeFinal = connectionRootNode;
        while (!stack.isEmpty()) {
          ResourceNode node = (ResourceNode) stack.pop();
          if (node.getSettings().isFolder() && nodeKeys.contains(node.getSettings().getId().toString())) {
            ((LinkedHashSet) tabMap.get(connectionRootNodeFinal)).add(node);
          }
          if (!node.getChildren().isEmpty()) {
            // Only `ResourceNode` children are pushed, which keeps the cast on pop valid for nodes
            // reached from here.
            stack.addAll(Arrays.stream(node.getChildren().toArray()).filter(ResourceNode.class::isInstance).map(ResourceNode.class::cast).toList());
          }
        }
      });
      expandedByTab.put(tabKey, tabMap);
    });
  }

  /**
   * The file is read once, on the first construction; later instances share the static store, so
   * nothing written since replaces the maps that earlier instances hold.
   */
  private static void loadSettings(List<? extends TreeNode> roots) {
    if (loaded) {
      return;
    }
    Map map = SettingsFiles.read(ExpandedNodesStore.settingsPath());
    // A missing file, or one without the key, leaves the store empty. `loaded` is set regardless,
    // so a failed read is not retried.
    if (map != null && map.containsKey(EXPANDED_NODES_KEY)) {
      ExpandedNodesStore.restoreExpanded((Map) map.get(EXPANDED_NODES_KEY), roots);
    }
    loaded = true;
  }

  private static void saveSettings() {
    HashMap<String, Object> map = new HashMap<>();
    // Writes the version and all tabs together, overwriting the whole file.
    map.put(VERSION_KEY, FILE_VERSION);
    map.put(EXPANDED_NODES_KEY, ExpandedNodesStore.toMap());
    SettingsFiles.write(ExpandedNodesStore.settingsPath(), map);
  }

  private static Path settingsPath() {
    return AppDirectories.resolveFile(FILE_NAME);
  }
}
