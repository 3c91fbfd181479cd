/*
 * Routes sharing notifications to SharingNotifier or to info popups. On connection it fetches all
 * pending invitations and Quick Shares; a NEW invitation or Quick Share fetches just that item;
 * acceptances and expiries show a popup. All popup work is queued with WidgetUtils.asyncExec, so
 * each handler returns without waiting for the UI.
 */
package t3.h.notify;

import app.sharing.notification.ConnectedNotification;
import app.sharing.notification.InvitationAcceptedNotification;
import app.sharing.notification.InvitationNotification;
import app.sharing.notification.NotificationHandler;
import app.sharing.notification.NotificationType;
import app.sharing.notification.QuickshareAcceptedNotification;
import app.sharing.notification.QuickshareNotification;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.dialogs.popups.PopupNotifier;
import t3.utils.gui.dialogs.popups.PopupType;
import t3.utils.gui.dialogs.popups.PopupMessage;

class SharingEventHandler implements NotificationHandler {

	final SharingNotifier sharingNotifier;
	
	SharingEventHandler(SharingNotifier sharingNotifier) {
		this.sharingNotifier = sharingNotifier;
	}
	
	@Override
	public void handle(ConnectedNotification notification) {
		// Items that were already shown are skipped by SharingNotifier's shown-sets, so a
		// reconnect does not repeat their popups.
		sharingNotifier.retrieveInvitationsAndNotify();
		sharingNotifier.retrieveQuickSharesAndNotify();
	}

	@Override
	public void handle(InvitationNotification notification) {
		// Only NEW invitations are acted on; every other type is ignored.
		if (notification.getType() == NotificationType.NEW) {
			sharingNotifier.retrieveInvitationAndNotify(notification.getInvitationId());
		}
	}

	@Override
	public void handle(InvitationAcceptedNotification notification) {
		// The message is built inside the queued lambda, so the notification is read when the UI
		// thread runs it.
		WidgetUtils.asyncExec(() -> {
			PopupNotifier.INSTANCE.showPopup(
				new PopupMessage(
					PopupType.INFO,
					"Folder invitation accepted",
					notification.getInvited() + " accepted the folder invitation for the shared folder \"" + notification.getFolderName() + "\"."));
		});
	}

	@Override
	public void handle(QuickshareNotification notification) {
		switch(notification.getType()) {
		case NEW: {
			// The notification's resource id is passed on as the Quick Share id to look up.
			sharingNotifier.retrieveQuickSharePreviewAndNotify(notification.getResourceId());
			break;
		}
		case EXPIRED:
			// An expiry only shows a popup; no lookup is made.
			WidgetUtils.asyncExec(() -> {
				PopupNotifier.INSTANCE.showPopup(new PopupMessage(PopupType.INFO, "Quick Share expired", 
						"The Quick Share request from " + notification.getSender() + " for resource \"" + notification.getResourceName() + "\" expired."
				));
			});
			break;
		// Any other Quick Share type is ignored.
		default:
			break;
		}
	}

	@Override
	public void handle(QuickshareAcceptedNotification notification) {
		WidgetUtils.asyncExec(() -> {
			PopupNotifier.INSTANCE.showPopup(new PopupMessage(PopupType.INFO, "Quick Share accepted", 
					notification.getUser() + " accepted the Quick Share request for the resource \"" + notification.getResourceName() + "\"."
			));
		});
	}

}
