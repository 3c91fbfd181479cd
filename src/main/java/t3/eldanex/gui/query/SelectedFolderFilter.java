/*
 * Viewer filter that keeps the chosen root itself and any element the owning listener's
 * QueryTreePanel2 reports as its descendant.
 */
package t3.eldanex.gui.query;

import java.util.Objects;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

import app.resourcetree.ConnectionRootNode;
import app.resourcetree.TreeNode;

class SelectedFolderFilter extends ViewerFilter {

  final TreeNode node;

  final FilterSelectionListener owner;

  SelectedFolderFilter(FilterSelectionListener owner, TreeNode node) {
    this.owner = owner;
    this.node = node;
  }

  @Override
  public boolean select(Viewer viewer, Object parentElement, Object element) {
    if (element instanceof ConnectionRootNode && Objects.equals(this.node, element)) {
      return true;
    }
    // Every element that is not the chosen root is cast to TreeNode, so the tree must hold only
    // TreeNodes.
    return owner.panel.isChildOf(this.node, (TreeNode) element);
  }
}
