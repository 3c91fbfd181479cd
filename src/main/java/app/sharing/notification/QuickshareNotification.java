package app.sharing.notification;

/**
 * View for quickshare changes and expiry. It carries resource id, name, type and sender, but no
 * folder fields, since it extends NotificationView directly.
 */
public class QuickshareNotification extends NotificationView {

    public QuickshareNotification(Notification notification) {
        super(notification);
    }

    public String getResourceId() {
        return notification.resourceId;
    }

    public String getResourceName() {
        return notification.resourceName;
    }

    public String getResourceType() {
        return notification.resourceType;
    }

    public String getSender() {
        return notification.sender;
    }

}
