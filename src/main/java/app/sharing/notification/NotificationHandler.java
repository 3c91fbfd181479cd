package app.sharing.notification;

/**
 * Every method is a no-op by default, so an implementation overrides only the kinds it wants. The
 * overload is picked by the argument's static type, so handle(NamedFolderNotification) never
 * receives invitation or resource views.
 */
public interface NotificationHandler {

    default void handle(ConnectedNotification n) {
    }

    default void handle(HeartbeatNotification n) {
    }

    default void handle(NamedFolderNotification n) {
    }

    default void handle(ResourceNotification n) {
    }

    default void handle(InvitationNotification n) {
    }

    default void handle(InvitationAcceptedNotification n) {
    }

    default void handle(QuickshareNotification n) {
    }

    default void handle(QuickshareAcceptedNotification n) {
    }

}
