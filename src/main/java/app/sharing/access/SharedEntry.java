/*
 * Model row for the sharing list: an ImageItem with icon, name and e-mail, plus an access level
 * that can change and an online flag fixed at construction. The editor and the menu change the
 * level in place. The online flag drives the status circle and the row colours.
 */
package app.sharing.access;

import org.eclipse.swt.graphics.Image;

import app.sharing.Permission;
import t3.utils.ImageItem;

public class SharedEntry extends ImageItem {
   private Permission accessLevel;
   private boolean online = false;

   public SharedEntry(Image icon, String name, String email, Permission accessLevel) {
      super(icon, name, email);
      this.accessLevel = accessLevel;
      this.online = false;
   }

   public SharedEntry(Image icon, String name, String email, Permission accessLevel, boolean online) {
      super(icon, name, email);
      this.accessLevel = accessLevel;
      this.online = online;
   }

   public Permission getAccessLevel() {
      return this.accessLevel;
   }

   public void setAccessLevel(Permission slevel) {
      this.accessLevel = slevel;
   }

   public boolean isOnline() {
      return this.online;
   }
}
