/*
 * Each time the tree's context menu opens, decides whether it is filled or hidden, using the same
 * rule as AccessLevelEditingSupport.canEdit. ADMIN users get the menu on every row, null-access
 * users on every row but their own, and users with any other level on none. The filling itself is
 * done by the owner's populateMenu. When the first selected element is not a SharedEntry, nothing
 * happens here.
 */
package app.sharing.access;

import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;

import app.sharing.notification.NotificationUtils;
import app.sharing.Permission;

class AccessMenuListener extends MenuAdapter {
   final Menu menu;
   final AccessListViewer owner;

   AccessMenuListener(AccessListViewer owner, Menu menu) {
      this.owner = owner;
      this.menu = menu;
   }

   public void menuShown(MenuEvent event) {
      TreeSelection ss = (TreeSelection)this.owner.getTreeViewer().getSelection();
      Object o = ss.getFirstElement();
      if (o instanceof SharedEntry) {
         // Without an access level, users may change anyone but themselves, matched by e-mail.
         if (this.owner.userAccess == null) {
            if (!((SharedEntry)o).getEmail().equals(NotificationUtils.currentUser())) {
               this.owner.populateMenu(this.menu);
            } else {
               this.owner.hideMenu(this.menu);
            }
         } else if (this.owner.userAccess == Permission.ADMIN) {
            this.owner.populateMenu(this.menu);
         } else {
            this.owner.hideMenu(this.menu);
         }
      }

   }
}
