/*
 * View for NEW, CHANGED and DELETED events on invitations; it adds the inviter and invitation id
 * to the folder id and name.
 */
package app.sharing.notification;

public class InvitationNotification extends NamedFolderNotification {

    public InvitationNotification(Notification notification) {
        super(notification);
    }

    public String getInviter() {
        return notification.inviter;
    }

    public String getInvitationId() {
        return notification.invitationId;
    }

}
