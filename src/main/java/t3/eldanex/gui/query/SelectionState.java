/*
 * Takes a snapshot of the selection in a `QueryTreePanel2` tree, once in the constructor, as final
 * flags for callers to read.
 */
package t3.eldanex.gui.query;

import java.util.Arrays;

import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

import app.resourcetree.ConnectionRootNode;
import app.resourcetree.ResourceNode;
import t3.utils.ArrayUtils;

public class SelectionState {
  public final boolean hasSelection;
  public final boolean hasQueries;
  public final boolean allQueries;
  public final boolean hasFolders;
  public final boolean hasSingleSelection;

  SelectionState(QueryTreePanel2 panel, boolean selectionEnabled) {
    Tree tree = panel.tree;
    // With `selectionEnabled` false both selection flags are false, but the three content flags
    // below are still computed from the tree.
    this.hasSingleSelection = selectionEnabled && tree.getSelectionCount() == 1;
    this.hasSelection = selectionEnabled && tree.getSelectionCount() >= 1;
    boolean anyQuery = false;
    boolean allQuery = false;
    boolean anyFolder = false;
    TreeItem[] items = tree.getSelection();
    if (!ArrayUtils.isNullOrEmpty(items)) {
      // Counts selected `ResourceNode`s whose settings mark them as folders. With 3 items
      // selected, 2 of them such nodes, `hasQueries` is true and `allQueries` false.
      long count = Arrays.stream(items).map(Widget::getData).filter(ResourceNode.class::isInstance).map(o -> (ResourceNode) o).filter(node -> node.getSettings() != null && node.getSettings().isFolder()).count();
      // `hasFolders` is driven by any selected connection root node.
      boolean hasFolderSelected = Arrays.stream(items).map(Widget::getData).anyMatch(ConnectionRootNode.class::isInstance);
      anyQuery = count > 0;
      allQuery = count == items.length;
      anyFolder = hasFolderSelected;
    }
    this.hasQueries = anyQuery;
    this.hasFolders = anyFolder;
    this.allQueries = allQuery;
  }
}
