/*
 * Drop adapter for the resource tree that decides where dragged nodes land and moves the backing
 * items. determineTarget resolves the raw target and a DropLocation into the dropTarget and
 * dropLocation fields. validateDrop checks the selection against the target, and performDrop
 * parses the prefixed id text from the drag source and routes it to a move method by target kind.
 * Connection and gateway moves go to ConnectionManager and ProductLicense, saved items are
 * reordered in TaskRepository, and bookmarks are reordered and then copied into their new parent
 * through BookmarkManager. performDrop reads the fields set by determineTarget, so it depends on
 * that call for the same drag.
 */
package app.resourcetree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TransferData;

import t3.eldanex.gui.bookmark.BookmarkManager;
import t3.eldanex.gui.bookmark.FolderBookmark;
import t3.eldanex.gui.bookmark.HistoryItem;
import t3.eldanex.gui.query.QueryTreePanel2;
import t3.eldanex.gui.query.TreeSelectable;
import app.schedule.SavedItem;
import app.schedule.TaskRepository;
import app.sharing.SharedFolder;
import t3.sqlnosql.b.ConnectionSettings;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionItem;
import app.utils.connman.ConnectionManager;
import app.utils.connman.ProductLicense;
import t3.utils.docking.WidgetUtils;

class NodeDropTarget extends ViewerDropAdapter {

  /**
   * Both fields are set by determineTarget. performDrop reads both of them, while validateDrop
   * reads only dropLocation.
   */
  private Object dropTarget = null;
  private DropLocation dropLocation;

  final DragDropHandler prov;

  NodeDropTarget(DragDropHandler prov, Viewer viewer) {
    super(viewer);
    this.prov = prov;
  }

  @Override
  protected Object determineTarget(DropTargetEvent event) {
    // toDropLocation reads dropTarget, so the field must be assigned first.
    dropTarget = super.determineTarget(event);
    dropLocation = toDropLocation(event);

    @SuppressWarnings("unchecked")
    List<Object> selected = prov.viewer.getStructuredSelection().toList();

    // A drop on a root is redirected to the root's folder that matches the selection's kind. If
    // the selection is mixed, the root stays the target. Either way the location is forced to ON.
    if (dropTarget instanceof ConnectionRootNode) {
      ConnectionRootNode crn = (ConnectionRootNode) dropTarget;

      if (selected.stream().allMatch(n -> n instanceof MongoConnectionNode)) {
        dropTarget = crn.getMongoFolder();
      } else if (selected.stream().allMatch(n -> n instanceof SqlConnectionNode)) {
        dropTarget = crn.getSqlFolder();
      } else if (selected.stream().allMatch(n -> n instanceof ResourceNode)) {
        dropTarget = crn.getBookmarkFolder();
      } else if (selected.stream().allMatch(n -> n instanceof SavedItemNode)) {
        dropTarget = crn.getTaskFolder();
      }

      dropLocation = DropLocation.ON;
    }

    // A drop on a non-empty folder becomes a drop BEFORE its first child, so the moved items land
    // at the top of that folder. An empty folder keeps its own target and location.
    Optional<?> first = Optional.empty();

    if (dropTarget instanceof MongoFolderNode) {
      first = ((MongoFolderNode) dropTarget).getChildren().stream().findFirst();
    } else if (dropTarget instanceof SqlFolderNode) {
      first = ((SqlFolderNode) dropTarget).getChildren().stream().findFirst();
    } else if (dropTarget instanceof BookmarkFolderNode) {
      first = ((BookmarkFolderNode) dropTarget).getChildren().stream().findFirst();
    } else if (dropTarget instanceof TaskFolderNode) {
      first = ((TaskFolderNode) dropTarget).getChildren().stream().findFirst();
    }

    if (first.isPresent()) {
      dropTarget = first.get();
      dropLocation = DropLocation.BEFORE;
    }

    return dropTarget;
  }

  /**
   * Refuses the drop unless the target is a TreeNode under an editable root and every selected
   * node suits it.
   */
  public boolean validateDrop(Object target, int operation, TransferData transferType) {
    if (!(target instanceof TreeNode)) {
      return false;
    }

    TreeNode targetNode = (TreeNode) target;

    if (!targetNode.getNearestRoot().isEditable()) {
      return false;
    }

    @SuppressWarnings("unchecked")
    List<Object> list = prov.viewer.getStructuredSelection().toList();

    for (Object selectedObj : list) {
      if (!(selectedObj instanceof TreeNode)) {
        return false;
      }

      TreeNode selectedNode = (TreeNode) selectedObj;
      UUID selectedId;

      // Each branch pairs a target kind with the selected kind it accepts and takes that selected
      // node's id. Any other pairing rejects the whole drop.
      if ((targetNode instanceof MongoConnectionNode || targetNode instanceof MongoFolderNode)
          && selectedNode instanceof MongoConnectionNode) {
        selectedId = ((ConnectionConfig) ((MongoConnectionNode) selectedNode).getConnection()).getId();
      } else if ((targetNode instanceof SqlConnectionNode || targetNode instanceof SqlFolderNode)
          && selectedNode instanceof SqlConnectionNode) {
        selectedId = ((ConnectionSettings) ((SqlConnectionNode) selectedNode).getConnection()).getId();
      } else if ((targetNode instanceof ResourceNode || targetNode instanceof BookmarkFolderNode)
          && selectedNode instanceof ResourceNode) {
        selectedId = ((ResourceNode) selectedNode).getSettings().getId();
      } else {
        if ((!(targetNode instanceof SavedItemNode) && !(targetNode instanceof TaskFolderNode))
            || !(selectedNode instanceof SavedItemNode)) {
          return false;
        }

        selectedId = ((SavedItemNode) selectedNode).getRecord().getId();
      }

      // Dropping a node into its own subtree is refused: the target and its ancestors are searched
      // for the selected id, except when the target is the selected node itself.
      if (!Objects.equals(targetNode, selectedNode) && hasAncestorWithId(targetNode, selectedId)) {
        return false;
      }

      // The receiving parent is the target itself only for ON or AS_FIRST_CHILD onto a container;
      // otherwise it is the target's parent. Example: BEFORE a bookmark folder gives that folder's
      // parent.
      TreeNode parent = dropLocation != DropLocation.ON && dropLocation != DropLocation.AS_FIRST_CHILD
          || !isContainerNode(targetNode) ? targetNode.getParent() : targetNode;

      // A sibling under that parent that isSameAs the selected node, other than the node itself,
      // blocks the drop.
      if (hasChildNamed(parent, selectedNode)) {
        return false;
      }
    }

    return true;
  }

  public boolean performDrop(Object obj) {
    // Without a target and location from determineTarget, or with a payload that isn't a String,
    // nothing moves.
    if (dropTarget == null || !(obj instanceof String) || dropLocation == null) {
      return false;
    }

    // An empty list means the payload's prefix didn't match this handler or it carried no ids.
    List<UUID> ids = parseDropData(obj.toString());
    if (ids.isEmpty()) {
      return false;
    }

    // For connection targets, the target's id goes to the store's move method, which handles the
    // ordering.
    if (dropTarget instanceof MongoConnectionNode) {
      MongoConnectionNode target = (MongoConnectionNode) dropTarget;
      ConnectionConfig config = (ConnectionConfig) target.getConnection();
      return dropIntoConnection(config.getId(), ids, dropLocation);
    }

    if (dropTarget instanceof SqlConnectionNode) {
      SqlConnectionNode target = (SqlConnectionNode) dropTarget;
      ConnectionSettings config = (ConnectionSettings) target.getConnection();
      return dropIntoGateway(config.getId(), ids, dropLocation);
    }

    // For bookmark targets, the target's settings serve as the reference item for both reordering
    // and choosing the new parent.
    if (dropTarget instanceof ResourceNode) {
      ResourceNode target = (ResourceNode) dropTarget;
      return dropBookmarks(target, target.getSettings(), ids, dropLocation);
    }

    if (dropTarget instanceof SavedItemNode) {
      return dropOntoSavedItem((SavedItemNode) dropTarget, ids, dropLocation);
    }

    if (dropTarget instanceof MongoFolderNode) {
      return dropOntoMongoFolder((MongoFolderNode) dropTarget, ids, dropLocation);
    }

    if (dropTarget instanceof SqlFolderNode) {
      return dropOntoSqlFolder((SqlFolderNode) dropTarget, ids, dropLocation);
    }

    if (dropTarget instanceof BookmarkFolderNode) {
      return dropOntoBookmarkTarget((BookmarkFolderNode) dropTarget, ids, dropLocation);
    }

    // Any other target kind reports that nothing was dropped.
    return dropTarget instanceof TaskFolderNode ? dropOntoTaskFolder((TaskFolderNode) dropTarget, ids, dropLocation) : false;
  }

  /**
   * Splits the text on underscores. The first part must equal the handler prefix, and every later
   * part is parsed as a UUID. Example: P_x_y with prefix P gives two UUIDs, while P alone gives an
   * empty list. A part that isn't a UUID makes UUID.fromString throw IllegalArgumentException.
   */
  private List<UUID> parseDropData(String data) {
    String[] parts = data.split("_");
    if (parts.length > 1 && parts[0].equals(prov.prefix)) {
      return Arrays.asList(parts).subList(1, parts.length).stream().map(UUID::fromString).toList();
    }

    return Collections.emptyList();
  }

  /**
   * Maps the adapter's location constants onto DropLocation. AFTER an expanded, expandable node
   * becomes AS_FIRST_CHILD, because the row below it is its first child. Any result other than
   * before or after becomes ON.
   */
  private DropLocation toDropLocation(DropTargetEvent event) {
    int location = determineLocation(event);

    if (location == LOCATION_BEFORE) {
      return DropLocation.BEFORE;
    }

    if (location == LOCATION_AFTER) {
      return prov.viewer.isExpandable(dropTarget) && prov.viewer.getExpandedState(dropTarget)
          ? DropLocation.AS_FIRST_CHILD
          : DropLocation.AFTER;
    }

    return DropLocation.ON;
  }

  private boolean dropIntoConnection(UUID connectionId, List<UUID> ids, DropLocation location) {
    ConnectionManager.getInstance().moveConnections(connectionId, ids, location);
    return true;
  }

  private boolean dropIntoGateway(UUID gatewayId, List<UUID> ids, DropLocation location) {
    ProductLicense.getInstance().moveItems(gatewayId, ids, location);
    return true;
  }

  /**
   * A folder drop looks up the group for the folder's root in the store and moves the ids using
   * that group's id as the target id.
   */
  private boolean dropOntoMongoFolder(MongoFolderNode folder, List<UUID> ids, DropLocation location) {
    ConnectionRootNode root = folder.getNearestRoot();

    UUID groupId = ConnectionManager.getInstance().getGroupStore().findGroupFor(root).getId();
    return dropIntoConnection(groupId, ids, location);
  }

  private boolean dropOntoSqlFolder(SqlFolderNode folder, List<UUID> ids, DropLocation location) {
    ConnectionRootNode root = folder.getNearestRoot();

    UUID groupId = ProductLicense.getInstance().getGroupStore().findGroupFor(root).getId();
    return dropIntoGateway(groupId, ids, location);
  }

  private boolean dropOntoSavedItem(SavedItemNode node, List<UUID> ids, DropLocation location) {
    TaskRepository repo = TaskRepository.getInstance();
    SavedItem target = node.getRecord();

    UUID parentId;
    // For a folder target, locations other than BEFORE and AFTER put the items inside it, while
    // BEFORE and AFTER put them beside it. A plain item gives its own parent id, which is null at
    // top level.
    if (target.isFolder()) {
      parentId = location != DropLocation.BEFORE && location != DropLocation.AFTER ? target.getId() : target.getParentId();
    } else {
      parentId = target.getParentId() != null ? target.getParentId() : null;
    }

    // items follows repository order, not drag order, because it filters getItems by the dragged
    // ids.
    List<SavedItem> items = repo.getItems().stream().filter(i -> ids.contains(i.getId())).toList();
    List<SavedItem> currentChildren = repo.findChildren(parentId);

    // After reinsert, each record's index in the new order is written back. Records already under
    // parentId are moved in place, and the others are moved into parentId. An exception from one
    // move is ignored, so the remaining records still get their positions.
    reinsert(currentChildren, items, target, location, (Consumer<List<SavedItem>>) sorted -> {
      AtomicInteger i = new AtomicInteger(0);
      sorted.forEach(si -> {
        try {
          if (Objects.equals(si.getParentId(), parentId)) {
            repo.moveItem(si, i.getAndIncrement());
          } else {
            repo.moveItemTo(parentId, si, i.getAndIncrement());
          }
        } catch (Exception ignored) {
        }
      });
    });

    // Only the task folder of the target's root is refreshed, and only when the viewer uses a
    // TreeContentProvider.
    IContentProvider provider = prov.viewer.getContentProvider();
    if (provider instanceof TreeContentProvider) {
      ((TreeContentProvider) provider).expandQueryNode(node.getNearestRoot());
    }

    return true;
  }

  private boolean dropOntoTaskFolder(TaskFolderNode dropFile, List<UUID> draggedIds, DropLocation location) {
    return false;
  }

  private boolean dropBookmarks(TreeNode targetNode, HistoryItem dropTarget, List<UUID> ids, DropLocation location) {
    UUID parentId;
    // Same parent rule as for saved items: only a folder target with a location other than BEFORE
    // or AFTER becomes the parent; otherwise the target's parent id is used.
    if (dropTarget instanceof FolderBookmark) {
      FolderBookmark folder = (FolderBookmark) dropTarget;
      parentId = location != DropLocation.BEFORE && location != DropLocation.AFTER ? folder.getId() : folder.getParentId2();
    } else {
      parentId = dropTarget.getParentId2();
    }

    // The dragged ids are looked up through QueryTreePanel2 in drag order.
    List<HistoryItem> items = ids.stream().map(QueryTreePanel2::findQueryByUuid).toList();
    // Siblings come from the tree: the target node's children when its item is the new parent,
    // otherwise its parent's children. Only ResourceNode children count.
    TreeNode parent = Objects.equals(dropTarget.getId(), parentId) ? targetNode : targetNode.getParent();
    List<HistoryItem> currentChildren = new ArrayList<>();
    parent.getChildren().forEach(node -> {
      if (node instanceof ResourceNode) {
        currentChildren.add(((ResourceNode) node).getSettings());
      }
    });

    // Positions are written onto each item's container in the reordered list, and afterwards the
    // items are moved under parentId.
    reinsert(currentChildren, items, dropTarget, location, (Consumer<List<HistoryItem>>) sorted -> {
      AtomicInteger i = new AtomicInteger(0);
      sorted.forEach(item -> item.getContainer().setPosition(i.getAndIncrement()));
    });
    applyBookmarkMove(items, parentId, targetNode);

    return true;
  }

  /**
   * The folder node delegates to dropBookmarks, using the bookmark that BookmarkManager resolves
   * for its root as the reference item.
   */
  private boolean dropOntoBookmarkTarget(BookmarkFolderNode dropFile, List<UUID> draggedIds, DropLocation location) {
    HistoryItem parentB = BookmarkManager.resolveParent(dropFile.getNearestRoot());
    return dropBookmarks(dropFile, parentB, draggedIds, location);
  }

  /**
   * Removes the moved items from the sibling list, then inserts them as a block at the target's
   * index, or one past it for AFTER. If the target isn't among the siblings, indexOf gives -1, and
   * the insert happens at 0. Example: siblings [A,B,C] with C moved BEFORE B gives [A,C,B].
   */
  private void reinsert(List currentChildren, List<?> movedItems, Object dropTarget, DropLocation location, Consumer afterMove) {
    currentChildren.removeAll(movedItems);
    int insertAt = location == DropLocation.AFTER ? currentChildren.indexOf(dropTarget) + 1 : currentChildren.indexOf(dropTarget);
    currentChildren.addAll(Math.max(insertAt, 0), movedItems);
    afterMove.accept(currentChildren);
  }

  /**
   * Walks up through getParent, matching the id of a connection, bookmark or saved record at each
   * level. Passing the top without a match gives false.
   */
  private boolean hasAncestorWithId(TreeNode node, UUID id) {
    if (node == null) {
      return false;
    }

    if (node instanceof ConnectionNode) {
      ConnectionItem connection = ((ConnectionNode) node).getConnection();
      if (connection != null && connection.getId().equals(id)) {
        return true;
      }
    }

    if (node instanceof ResourceNode) {
      HistoryItem settings = ((ResourceNode) node).getSettings();
      if (settings != null && settings.getId().equals(id)) {
        return true;
      }
    }

    if (node instanceof SavedItemNode) {
      SavedItem record = ((SavedItemNode) node).getRecord();
      if (record != null && record.getId().equals(id)) {
        return true;
      }
    }

    return hasAncestorWithId(node.getParent(), id);
  }

  /**
   * Compares with isSameAs rather than equality and skips the element itself, so a node doesn't
   * clash with its own entry.
   */
  private boolean hasChildNamed(TreeNode targetParent, TreeNode element) {
    for (Object child : targetParent.getChildren()) {
      TreeNode cn = (TreeNode) child;
      if (!Objects.equals(cn, element) && cn.isSameAs(element)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Root, bookmark-folder, connection-folder and task-folder nodes count as containers by kind.
   * Connection, bookmark and saved-item nodes count only when their item reports being a folder.
   */
  private boolean isContainerNode(TreeNode node) {
    return node instanceof ConnectionRootNode
        || node instanceof BookmarkFolderNode
        || node instanceof AbstractConnectionFolder
        || node instanceof TaskFolderNode
        || node instanceof ConnectionNode cNode && cNode.getConnection().isFolder()
        || node instanceof ResourceNode rNode && rNode.getSettings().isFolder()
        || node instanceof SavedItemNode sNode && sNode.getRecord().isFolder();
  }

  /**
   * True when the node's topmost ancestor is a shared team folder node.
   */
  private boolean isFolderNode(TreeNode node) {
    return node.getTopmost() instanceof TeamFolderNode;
  }

  /**
   * Two nulls count as the same place, one null against a folder counts as different, and two
   * folders differ by id.
   */
  private boolean isDifferentFolder(SharedFolder a, SharedFolder b) {
    if (a == null && b == null) {
      return false;
    } else if (a != null && b == null) {
      return true;
    } else if (a == null) {
      return true;
    } else {
      return !a.getId().equals(b.getId());
    }
  }

  private void applyBookmarkMove(List<HistoryItem> ids, UUID targetId, final TreeNode targetNode) {
    IContentProvider prov = this.prov.viewer.getContentProvider();
    // The moved items are registered with the provider so that the copy callbacks below can
    // collect the results for them.
    if (prov instanceof TreeSelectable) {
      ((TreeSelectable) prov).watch(ids);
    }

    Map<HistoryItem, Boolean> copiedMap = new HashMap<>();
    SharedFolder parentShared;
    // parentShared is the shared folder owning the target's topmost node, or null when the target
    // is under local resources.
    if (isFolderNode(targetNode)) {
      parentShared = ((TeamFolderNode) targetNode.getTopmost()).getProject();
    } else {
      parentShared = null;
    }

    List<FolderBookmark> movedFolders = (List) new ArrayList<>(ids)
        .stream()
        .filter(HistoryItem::isFolder)
        .collect(Collectors.toList());
    List<HistoryItem> movedBookmarks = BookmarkManager.excludeNested(movedFolders, ids);

    BookmarkManager.removeNestedFolders(movedFolders);
    new ArrayList<>(movedFolders).forEach(folder -> {
      // A folder whose team source differs from the target's shared folder is flagged in
      // copiedMap. The same flag is passed to copyFolder and later selects the folder for
      // deletion.
      boolean changedFolder = isDifferentFolder(BookmarkManager.findTeamSource(folder), parentShared);
      copiedMap.put(folder, changedFolder);
      BookmarkManager.copyFolder(folder, targetId, false, changedFolder, (a, b) -> {
        IContentProvider provider = this.prov.viewer.getContentProvider();
        if (provider instanceof TreeSelectable) {
          ((TreeSelectable) provider).collectIfWatched(a, b);
        }
      });
    });

    BookmarkManager.copyBookmarks(movedBookmarks, targetId, false, (a, b) -> {
      IContentProvider provider = this.prov.viewer.getContentProvider();
      if (provider instanceof TreeSelectable) {
        ((TreeSelectable) provider).collectIfWatched(a, b);
      }
    });

    // After the copies, only folders flagged as changing shared folder are deleted.
    List<FolderBookmark> toDelete = new ArrayList<>();
    copiedMap.forEach((resource, shouldDelete) -> {
      if (shouldDelete && resource instanceof FolderBookmark) {
        toDelete.add((FolderBookmark) resource);
      }
    });

    // Deletion and applying the collected items run only while the viewer is alive, with redraw
    // off so the tree repaints once.
    WidgetUtils.runIfAlive(this.prov.viewer, () -> {
      this.prov.viewer.getTree().setRedraw(false);
      BookmarkManager.FOLDERS.deleteAll(toDelete);
      IContentProvider provx = this.prov.viewer.getContentProvider();
      if (provx instanceof TreeSelectable) {
        ((TreeSelectable) provx).applyItems(((TreeSelectable) provx).getCollected());
      }

      this.prov.viewer.getTree().setRedraw(true);
    });
  }
}
