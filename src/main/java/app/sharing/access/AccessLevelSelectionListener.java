/*
 * Handles a click on one level item of the "Change access level" submenu. It sets the level it was
 * built with on the first selected SharedEntry and refreshes the viewer; any other selection is
 * ignored, and in a multi-selection only the first element changes.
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
      TreeSelection ss = (TreeSelection)this.owner.getTreeViewer().getSelection();
      Object o = ss.getFirstElement();
      if (o instanceof SharedEntry) {
         ((SharedEntry)o).setAccessLevel(this.accessLevel);
         this.owner.getTreeViewer().refresh();
      }

   }
}
