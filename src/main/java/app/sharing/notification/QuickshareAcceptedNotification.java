package app.sharing.notification;

/**
 * View for ACCEPTED events on quickshares; it adds the resource name and the user field, without
 * folder fields.
 */
public class QuickshareAcceptedNotification extends NotificationView {

    public QuickshareAcceptedNotification(Notification notification) {
        super(notification);
    }

    public String getResourceName() {
        return notification.resourceName;
    }

    public String getUser() {
        return notification.user;
    }
}
