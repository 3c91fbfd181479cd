/*
 * Handles a click on one level item of the viewer's context menu: it applies that level to the
 * first selected row under the same last-admin rule as the cell editor, then refreshes the tree.
 */
package app.sharing.access;

import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.sharing.Permission;

class AccessLevelSelectionListener extends SelectionAdapter {
   final Permission accessLevel;
   final AccessListViewer owner;

   AccessLevelSelectionListener(AccessListViewer owner, Permission accessLevel) {
      this.owner = owner;
      this.accessLevel = accessLevel;
   }

   public void widgetSelected(SelectionEvent e) {
      // Only the first selected element changes, even when several rows are selected.
      TreeSelection ss = (TreeSelection)this.owner.getTreeViewer().getSelection();
      Object o = ss.getFirstElement();
      // The last remaining admin keeps its level, as it cannot be revoked either.
      if (o instanceof SharedEntry && (this.accessLevel == Permission.ADMIN || this.owner.canRevoke((SharedEntry)o))) {
         ((SharedEntry)o).setAccessLevel(this.accessLevel);
         this.owner.getTreeViewer().refresh();
      }

   }
}
