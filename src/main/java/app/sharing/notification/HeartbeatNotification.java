/*
 * View for HEARTBEAT events; it carries no fields beyond type and object type.
 */
package app.sharing.notification;

public class HeartbeatNotification extends NotificationView {

    public HeartbeatNotification(Notification notification) {
        super(notification);
    }
}
