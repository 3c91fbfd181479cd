package app.sharing.notification;

/**
 * View for changes to resources inside a shared folder; it adds the resource id and name to the
 * folder id and name.
 */
public class ResourceNotification extends NamedFolderNotification {

    public ResourceNotification(Notification notification) {
        super(notification);
    }

    public String getResourceId() {
        return notification.resourceId;
    }

    public String getResourceName() {
        return notification.resourceName;
    }

}
