/*
 * View for ACCEPTED events on invitations; it adds the invited field to the folder id and name.
 */
package app.sharing.notification;

public class InvitationAcceptedNotification extends NamedFolderNotification {

    public InvitationAcceptedNotification(Notification notification) {
        super(notification);
    }

    public String getInvited() {
        return notification.invited;
    }

}
