package app.sharing.notification;

/**
 * Base view for folder-related events; it adds the folder id to the type and object type.
 */
public class FolderNotification extends NotificationView {

    public FolderNotification(Notification notification) {
        super(notification);
    }

    public String getFolderId() {
        return notification.folderId;
    }
}
