/*
 * Turns folder invitations and Quick Share requests into popups. Reviewing one opens an
 * accept/decline dialog whose answer is sent back through NotificationUtils. Items fetched in bulk
 * or by id all pass through showFolderInvitationNotification or showQuickShareNotification, which
 * skip items already shown. Accepting a Quick Share stores its resource according to its type.
 */
package t3.h.notify;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import app.eldanex.gui.AppWindow;
import app.sharing.FolderShare;
import app.sharing.Message;
import app.sharing.ResourceType;
import app.sharing.notification.NotificationCenter;
import app.sharing.notification.NotificationHandler;
import app.sharing.notification.NotificationUtils;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionManager;
import app.utils.connman.ProductLicense;
import t3.eldanex.gui.aggregation.AggregationBookmarkType;
import t3.eldanex.gui.bookmark.BookmarkManager;
import t3.eldanex.gui.bookmark.HistoryItem;
import t3.eldanex.gui.editor.BookmarkDataTableDefaults;
import t3.eldanex.gui.query.PreviewPanel;
import t3.eldanex.gui.query.SaveQueryDialog;
import t3.eldanex.gui.sqltab.ChartBookmark;
import t3.sqlnosql.b.ConnectionSettings;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.collectionview.JsonText;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.dialogs.popups.PopupNotifier;
import t3.utils.gui.dialogs.popups.PopupType;
import t3.utils.gui.dialogs.popups.PopupMessage;
import t3.utils.query.tabs.QueryManagerTab;

public enum SharingNotifier { 

	INSTANCE;
	
	/**
	 * Invitations already turned into a popup. HashSet.add returning false marks a repeat, so
	 * FolderShare equality decides what counts as the same invitation. Nothing in this class
	 * removes entries.
	 */
	private final Set alreadyShownInvitations = new HashSet();
	/**
	 * Same duplicate guard for Quick Share messages, keyed on Message equality.
	 */
	private final Set alreadyShownQuickShares = new HashSet();

	public void setupEventHandler() {
		NotificationCenter.INSTANCE.addEventHandler(createNotificationHandler());
	}

	/**
	 * Offers a popup for each invitation in the current list; ones shown before are skipped, so
	 * repeated calls show each invitation at most once.
	 */
	public void retrieveInvitationsAndNotify() {
		for (FolderShare invitation : (List<FolderShare>) NotificationUtils.newSharedFolderList()) {  
			showFolderInvitationNotification(invitation);
		}
	}

	/**
	 * Quick Share counterpart of retrieveInvitationsAndNotify, with the same at-most-once
	 * behaviour per message.
	 */
	public void retrieveQuickSharesAndNotify() {
		for (Message quickShare : (List<Message>) NotificationUtils.newResourceList()) {
			showQuickShareNotification(quickShare);
		}
	}

	/**
	 * Looks up one invitation by id. A null result yields an error dialog, scheduled through
	 * WidgetUtils.asyncExec, instead of a popup.
	 */
	public void retrieveInvitationAndNotify(String invitationId) {
		FolderShare invitation = NotificationUtils.findRecipient(invitationId);
		if (invitation == null) {
			WidgetUtils.asyncExec(() -> MessageDialogs.showError(
					AppWindow.getInstance().getShell(), "Invitation not found", "The invitation could not be found. Has it already been accepted or declined?")
			);
		} else {
			showFolderInvitationNotification(invitation);
		}
	}

	/**
	 * Same lookup-or-error flow as retrieveInvitationAndNotify, for a single Quick Share id.
	 */
	public void retrieveQuickSharePreviewAndNotify(String quickShareId) {
		Message resource = NotificationUtils.findResource(quickShareId);
		if (resource == null) {
			WidgetUtils.asyncExec(this::showErrorQuickShareNotFound);
		} else {
			showQuickShareNotification(resource);
		}
	}

	/**
	 * Result 0 ("Accept Invitation") accepts, 1 ("Decline Invitation") declines; dismissing does nothing.
	 */
	private void showInvitationDetails(FolderShare invitation) {
		// The callback builds the dialog body from the parent composite it is given: the
		// invitation text and a question, both as wrapping labels that fill the width.
		int choice = MessageDialogs.open(AppWindow.getInstance().getShell(),
				"Team Sharing Folder Invitation",
				(Function<Composite, Control>) (parent) -> {
					Composite composite = new Composite(parent, SWT.NONE);
					composite.setLayout(LayoutBuilder.fillDefaults().build());

					Label requestLabel = new Label(composite, SWT.WRAP);
					requestLabel.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.BEGINNING).grab(true, false).build());
					requestLabel.setText(invitation.getCreator() + " is inviting you to join the folder \"" + invitation.getFolderName() + "\".");
					
					Label questionLabel = new Label(composite, SWT.WRAP);
					questionLabel.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.BEGINNING).grab(true, false).build());
					questionLabel.setText("Would you like to accept the invitation?");
					
					return composite;
				},
				3,
				new String[] {"Accept Invitation", "Decline Invitation"}, 0);

		if (choice == 0) {
			// Accept sends the invitation's hex id to NotificationUtils.isInviteePending; true
			// yields a success popup naming the folder, false yields an error dialog.
			boolean success = NotificationUtils.isInviteePending(invitation.getId().toHexString());
			if (success) {
				PopupNotifier.INSTANCE.show(
					AppWindow.getInstance().getShell(),
					PopupType.SUCCESS,
					"You have successfully joined the shared folder " + invitation.getFolderName() + ".");
			} else {
				MessageDialogs.showError(
					AppWindow.getInstance().getShell(),
					"Error accepting invitation",
					"The invitation could not be accepted. Has it already been accepted or declined?");
			}
		} else if (choice == 1) {
			// Decline reports only failure; a successful decline shows nothing.
			boolean success = NotificationUtils.isInviteeAccepted(invitation.getId().toHexString());
			if (!success) {
				MessageDialogs.showError(
					AppWindow.getInstance().getShell(),
					"Error declining invitation",
					"The invitation could not be declined. Has it already been accepted or declined?");
			}
		}
	}

	/**
	 * Shows a popup for the invitation unless it has already been shown.
	 */
	private void showFolderInvitationNotification(FolderShare invitation) {
		// Set.add both checks for and records the invitation, so the popup is queued only on the
		// first call for an equal invitation.
		if (!alreadyShownInvitations.add(invitation)) {
			return;
		}
		
		// The popup's action queues the details dialog through a second asyncExec rather than
		// opening it inside the popup callback.
		WidgetUtils.asyncExec(() -> {
			PopupNotifier.INSTANCE.showPopup(
				new PopupMessage(
					PopupType.INFO,
					"Team Sharing Folder Invitation",
					invitation.getCreator() + " is inviting you to join the folder \"" + invitation.getFolderName() + "\".",
					"Review Invitation",
					() -> WidgetUtils.asyncExec(() -> showInvitationDetails(invitation)),
					true));
		});
	}

	/**
	 * Adds a preview of the shared resource to the given parent.
	 */
	private void createPreviewForQuickShare(Composite parent, Message quickShare) {
		// Precondition: quickShare.getResource() must be non-null, because its timestamps are read
		// unguarded; showQuickShareDetails refetches a message without a resource before calling
		// this.
		Composite resComposite = new Composite(parent, SWT.BORDER);
		resComposite.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
		resComposite.setLayout(LayoutBuilder.create().build());
		
		final String timeFormat = "dd.MM.yyyy HH:mm:ss";
		// The pattern prints day, month, year and then 24-hour time, in the machine's default
		// zone; missing timestamps print [unknown].
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(timeFormat).withZone(ZoneId.systemDefault());

		Label resNameLabel = new Label(resComposite, SWT.NONE);
		resNameLabel.setText("Resource name: " + quickShare.getName());

		Instant createdOn = quickShare.getResource().getCreatedAt();
		Label resCreatedLabel = new Label(resComposite, SWT.NONE);
		resCreatedLabel.setText("Created on: " + (createdOn == null ? "[unknown]" : formatter.format(createdOn)));

		Instant lastModified = quickShare.getResource().getLockedAt();
		Label resLastModifiedLabel = new Label(resComposite, SWT.NONE);
		resLastModifiedLabel.setText("Last modified: " + (lastModified == null ? "[unknown]" : formatter.format(lastModified)));

		WidgetUtils.applyTheme(resComposite);

		if (quickShare.getType() == ResourceType.MONGODB_CONNECTION) {
			ConnectionConfig connConfig = (ConnectionConfig) quickShare.getResource();
			Label connDetailsPreviewLabel = new Label(resComposite, SWT.NONE);
			connDetailsPreviewLabel.setText("TODO: Connection preview of some sort");
		} else if (quickShare.getType() == ResourceType.SQL_CONNECTION) {
			ConnectionSettings connConfig = (ConnectionSettings) quickShare.getResource();
			Label connDetailsPreviewLabel = new Label(resComposite, SWT.NONE);
			connDetailsPreviewLabel.setText("TODO: Connection preview of some sort");
		} else if (quickShare.getType() == ResourceType.BOOKMARK) {
			HistoryItem queryConfig = (HistoryItem) quickShare.getResource();
			Label queryDetailsPreviewLabel = new Label(resComposite, SWT.NONE);
			queryDetailsPreviewLabel.setText("Query preview:");
			// A BOOKMARK gets a PreviewPanel showing its HistoryItem below a "Query preview:"
			// label.
			PreviewPanel preview = new PreviewPanel(resComposite);
			preview.setItem(queryConfig);
		} else if (quickShare.getType() == ResourceType.TASK) {
			Label queryDetailsPreviewLabel = new Label(resComposite, SWT.NONE);
			queryDetailsPreviewLabel.setText("TODO: Task preview of some sort");
		}
	}

	/**
	 * Asks the user to accept or decline the Quick Share request.
	 */
	private void showQuickShareDetails(Message quickShare) {
		// A null message ends in the not-found error. A message without its resource is fetched
		// again by its hex id, and ends in the same error if that fetch returns null.
		if (quickShare == null) {
			showErrorQuickShareNotFound();
			return;
		} else if (quickShare.getResource() == null) {
			// fetch missing resource details
			quickShare = NotificationUtils.findResource(quickShare.getId().toHexString());
			if (quickShare == null) {
				showErrorQuickShareNotFound();
				return;
			}
		}
		
		// Effectively final copy for the dialog callback, because quickShare may have been
		// reassigned above.
		final Message current = quickShare;
		int choice = MessageDialogs.open(AppWindow.getInstance().getShell(),
			"Team Sharing Quick Share",
			(Function<Composite, Control>) (parent) -> {
				Composite composite = new Composite(parent, SWT.NONE);
				composite.setLayout(LayoutBuilder.fillDefaults().build());

				Label requestLabel = new Label(composite, SWT.WRAP);
				requestLabel.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.BEGINNING).grab(true, false).build());
				requestLabel.setText(current.getSender() + " would like to share the resource \"" + current.getName() + "\"\nwith you. Would you like to save this file or dismiss the request?");
				
				createPreviewForQuickShare(composite, current);
				
				return composite;
			},
			3,
			new String[] {"Accept", "Decline"}, 0);

		if (choice == 0) {
			// Accepting fetches the message again by id through findResourceById and stores that
			// result rather than the previewed one; null means an error dialog.
			Message accepted = NotificationUtils.findResourceById(quickShare.getId().toHexString());
			if (accepted == null) {
				MessageDialogs.showError(
					AppWindow.getInstance().getShell(),
					"Error accepting Quick Share request",
					"The Quick Share request could not be accepted. Has it already been accepted or declined?");
			} else {
				storeQuickShare(accepted);
				PopupNotifier.INSTANCE.show(
					AppWindow.getInstance().getShell(),
					PopupType.SUCCESS,
					"The resource has been successfully saved to your selected folder.");
			}
		} else if (choice == 1) {
			// Decline goes through NotificationUtils.isResourceActive, and only a false result is
			// reported.
			boolean success = NotificationUtils.isResourceActive(quickShare.getId().toHexString());
			if (!success) {
				MessageDialogs.showError(
					AppWindow.getInstance().getShell(),
					"Error declining Quick Share request",
					"The Quick Share request could not be declined. Has it already been accepted or declined?");
			}
		}
	}

	/**
	 * Stores the received quickshare resource. Displays dialogs as appropriate.
	 */
	private void storeQuickShare(Message quickShare) {
		// Dispatches on resource type. Connections are saved at once, a BOOKMARK goes through a
		// blocking save dialog, and any other type, such as TASK, falls to the empty default and
		// is not stored.
		switch(quickShare.getType()) { 
		case MONGODB_CONNECTION: {
			ConnectionConfig connConfig = (ConnectionConfig) quickShare.getResource();
			ConnectionManager.getInstance().save(connConfig);
			break;
		}
		case SQL_CONNECTION: {
			ConnectionSettings connConfig = (ConnectionSettings) quickShare.getResource();
			ProductLicense.getInstance().save(connConfig);
			break;
		}
		case BOOKMARK: {
			HistoryItem queryConfig = (HistoryItem) quickShare.getResource();
			SaveQueryDialog saveQueryDialog = new SaveQueryDialog(AppWindow.getInstance().getShell(), queryConfig, false, QueryManagerTab.MY_RESOURCES);
			// Because the dialog blocks, the return code is the user's final answer; anything
			// other than Window.OK leaves the query unsaved.
			saveQueryDialog.setBlockOnOpen(true);
			int returnCode = saveQueryDialog.open();
			if (returnCode != Window.OK) {
				break;
			}
			
			// Applies the name and target folder chosen in the dialog and stamps the current time
			// before reset().
			queryConfig.setName(saveQueryDialog.getName());
			queryConfig.setParentId(saveQueryDialog.getFolderId());
			queryConfig.setTimestamp(Instant.now());
			queryConfig.reset();
			// When the dialog reports a saved item, that item is deleted through whichever of
			// QUERIES, TABLES, PROCEDURES or CHARTS owns the query, cast to that registry's item
			// type. Any other registry, or a null one, does nothing.
			if (saveQueryDialog.getSavedItem() != null) {
				BookmarkManager bm = queryConfig.getRegistry();
				if (bm != null) {
					if (bm.equals(BookmarkManager.QUERIES)) {
						bm.deleteAll(List.of((JsonText) saveQueryDialog.getSavedItem()));
					} else if (bm.equals(BookmarkManager.TABLES)) {
						bm.deleteAll(List.of((BookmarkDataTableDefaults) saveQueryDialog.getSavedItem()));
					} else if (bm.equals(BookmarkManager.PROCEDURES)) {
						bm.deleteAll(List.of((AggregationBookmarkType) saveQueryDialog.getSavedItem()));
					} else if (bm.equals(BookmarkManager.CHARTS)) {
						bm.deleteAll(List.of((ChartBookmark) saveQueryDialog.getSavedItem()));
					}
				}
			}
			break;
		}
		default: {
		}
		}
	}

	private void showErrorQuickShareNotFound() {
		MessageDialogs.showError(
			AppWindow.getInstance().getShell(),
			"Quick Share request not found",
			"The Quick Share request could not be found. Has it already been accepted or declined?");
	}

	/**
	 * Shows a popup for the Quick Share request unless it has already been shown.
	 */
	private void showQuickShareNotification(Message quickShare) {
		// Same first-time-only guard as showFolderInvitationNotification, using the Quick Share
		// set.
		if (!alreadyShownQuickShares.add(quickShare)) {
			return;
		}
		
		WidgetUtils.asyncExec(() -> {
			PopupNotifier.INSTANCE.showPopup(
				new PopupMessage(
					PopupType.INFO,
					"Incoming Quick Share Request",
					quickShare.getSender() + " would like to share the \"" + quickShare.getName() + "\" with you.",
					"Review Quick Share",
					() -> WidgetUtils.asyncExec(() -> showQuickShareDetails(quickShare)),
					true));
		});
	}

	/**
	 * Each call creates a new SharingEventHandler bound to this instance; setupEventHandler
	 * registers one such handler with NotificationCenter.
	 */
	public NotificationHandler createNotificationHandler() {
		return new SharingEventHandler(this);
	}
}
