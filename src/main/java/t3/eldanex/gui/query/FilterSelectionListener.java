/*
 * Reacts to a team combo selection by limiting the QueryTreePanel2 tree to the chosen root's
 * subtree, or clearing filters for the first entry. Saved expansion is then applied again because
 * changing filters refreshes the viewer.
 */
package t3.eldanex.gui.query;

import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.resourcetree.TreeNode;

class FilterSelectionListener extends SelectionAdapter {
  final QueryTreePanel2 panel;

  FilterSelectionListener(QueryTreePanel2 panel) {
    this.panel = panel;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {
    if (this.panel.teamCombo.getSelectionIndex() > 0) {
      // the first combo entry shows all roots, so entries are offset by one
      TreeNode node = (TreeNode) this.panel.contentProvider.getRoots().get(this.panel.teamCombo.getSelectionIndex() - 1);
      // Replaces any earlier filter instead of adding to it.
      this.panel.treeViewer.setFilters(new ViewerFilter[]{new SelectedFolderFilter(this, node)});
    } else {
      this.panel.treeViewer.resetFilters();
    }
    this.panel.treeState.applyExpanded(this.panel.treeViewer);
  }
}
