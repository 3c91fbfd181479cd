/*
 * Base wrapper giving typed read access to one Notification; subclasses add getters that read the
 * shared object directly.
 */
package app.sharing.notification;

public class NotificationView {

    protected Notification notification;

    public NotificationView(Notification notification) {
        this.notification = notification;
    }

    public NotificationType getType() {
        return notification.type;
    }

    public ObjectType getObjectType() {
        return notification.objectType;
    }
}
