/*
 * Lets the Access column of an AccessListViewer change a row's level by picking from a list. The
 * base editor gets every Permission value from getOptions, labels each one through getOptionLabel,
 * preselects the row's current level and passes the pick to applyOption. canEdit decides per row
 * from the owner's userAccess. A change is written into the SharedEntry, and then the owner's tree
 * is refreshed and redrawn.
 */
package app.sharing.access;

import app.sharing.notification.NotificationUtils;
import app.sharing.Permission;
import t3.utils.docking.CellEditorSupport;

class AccessLevelEditingSupport extends CellEditorSupport {
   final AccessListViewer owner;

   public AccessLevelEditingSupport(AccessListViewer owner) {
      super(owner.getTreeViewer());
      this.owner = owner;
   }

   protected String getLevelLabel(Permission accessLevel) {
      return accessLevel.getDisplayName();
   }

   /**
    * Returns null for anything that is not a SharedEntry, so no option is preselected.
    */
   protected Permission getLevel(Object element) {
      Permission op = null;
      if (element instanceof SharedEntry) {
         SharedEntry se = (SharedEntry)element;
         op = se.getAccessLevel();
      }

      return op;
   }

   /**
    * Example: if the only admin is set to READONLY, canRevoke is false and the entry stays ADMIN,
    * while setting any row to ADMIN always goes through. The refresh rereads the labels and the
    * redraw repaints the hand-painted cells.
    */
   protected void setLevel(Object element, Permission accessLevel) {
      // The last remaining admin keeps its level, as it cannot be revoked either.
      if (element instanceof SharedEntry && (accessLevel == Permission.ADMIN || this.owner.canRevoke((SharedEntry)element))) {
         SharedEntry se = (SharedEntry)element;
         se.setAccessLevel(accessLevel);
         this.owner.getTreeViewer().refresh();
         this.owner.getTreeViewer().getTree().redraw();
      }

   }

   /**
    * The element is ignored, so every row is offered all levels in enum order.
    */
   protected Permission[] getLevels(Object element) {
      return Permission.values();
   }

   @Override
   protected boolean canEdit(Object element) {
      // Null access allows any row except the current user's own, matched by e-mail. ADMIN allows
      // every row, other levels none.
      if (element instanceof SharedEntry) {
         if (this.owner.userAccess == null) {
            return !((SharedEntry)element).getEmail().equals(NotificationUtils.currentUser());
         } else {
            return this.owner.userAccess == Permission.ADMIN;
         }
      } else {
         return false;
      }
   }

   @Override
   protected Object[] getOptions(Object element) {
      return this.getLevels(element);
   }

   @Override
   protected void applyOption(Object element, Object value) {
      this.setLevel(element, (Permission)value);
   }

   @Override
   protected Object getSelectedOption(Object element) {
      return this.getLevel(element);
   }

   @Override
   protected String getOptionLabel(Object element) {
      return this.getLevelLabel((Permission)element);
   }
}
