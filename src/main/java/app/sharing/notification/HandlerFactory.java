/*
 * Builds handlers from typed consumers, so a caller can register a lambda with
 * NotificationCenter.addEventHandler instead of writing a class. Each handler overrides only the
 * handle overload for its view, so its consumer sees one event kind only. NotificationCenter calls
 * the most specific overload for the view it builds. So folderHandler's consumer gets FOLDER
 * events but no InvitationNotification or ResourceNotification, even though those classes extend
 * NamedFolderNotification.
 */
package app.sharing.notification;

import java.util.function.Consumer;

public class HandlerFactory {

    public static NotificationHandler connectedHandler(Consumer<ConnectedNotification> consumer) {
        return new ConnectedHandler(consumer);
    }

    public static NotificationHandler folderHandler(Consumer<NamedFolderNotification> consumer) {
        return new FolderHandler(consumer);
    }

    public static NotificationHandler resourceHandler(Consumer<ResourceNotification> consumer) {
        return new ResourceHandler(consumer);
    }

    public static NotificationHandler invitationHandler(Consumer<InvitationNotification> consumer) {
        return new InvitationHandler(consumer);
    }

    public static NotificationHandler invitationAcceptedHandler(Consumer<InvitationAcceptedNotification> consumer) {
        return new InvitationAcceptedHandler(consumer);
    }

    public static NotificationHandler quickshareHandler(Consumer<QuickshareNotification> consumer) {
        return new QuickshareHandler(consumer);
    }

    public static NotificationHandler quickshareAcceptedHandler(Consumer<QuickshareAcceptedNotification> consumer) {
        return new QuickshareAcceptedHandler(consumer);
    }
}
