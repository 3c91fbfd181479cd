/*
 * View for FOLDER-object events; it adds the folder name and is the parent of the invitation and
 * resource views.
 */
package app.sharing.notification;

public class NamedFolderNotification extends FolderNotification {

    public NamedFolderNotification(Notification notification) {
        super(notification);
    }

    public String getFolderName() {
        return notification.folderName;
    }

}
