/*
 * View for CONNECTED events, whether sent by the server or produced locally on reconnect.
 */
package app.sharing.notification;

public class ConnectedNotification extends NotificationView {

    public ConnectedNotification(Notification notification) {
        super(notification);
    }
}
