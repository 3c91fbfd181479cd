/*
 * Wizard page that gathers a name for a new shared folder and the people who get access to it. The
 * folder name field keeps folderName trimmed on every edit, and validatePage and
 * getValidationError check that value. The invite field and invite button both lead to addInvitee,
 * which validates an email, rejects duplicates and appends a read-only SharedEntry to sharedUsers,
 * a list seeded with the current user as admin in createAccessSection. AccessListViewer shows
 * sharedUsers and is reloaded from it after each change, and getSharedUsers turns the list into
 * Invitee objects for the caller.
 */
package app.sharing.wizard;

import com.google.api.client.util.Strings;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.sharing.notification.NotificationUtils;
import app.sharing.Invitee;
import app.sharing.Permission;
import app.sharing.access.AccessListViewer;
import app.sharing.access.SharedEntry;
import t3.utils.Platform;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.gui.wizard.WizardException;
import t3.utils.gui.wizard.WizardPage;
import t3.utils.query.tabs.NameLengthMessages;

/**
 * Wizard page to choose the name for the share folder and users to be shared.
 */
public class ShareFolderPage extends WizardPage {

    private Text folderNameText;

    private Text inviteText;

    private AccessListViewer accessTable;

    /**
     * Raw list of SharedEntry objects; the first entry is the current user added in
     * createAccessSection, and addInvitee appends after it.
     */
    List sharedUsers = new ArrayList();

    /**
     * Starts empty rather than null, so getValidationError and validatePage can read it before
     * anything is typed.
     */
    private String folderName = "";

    /**
     * Class constructor.
     */
    protected ShareFolderPage() {
        super("");
    }

    @Override
    protected void createPageContent(Composite parent) {

        // Sections stack top to bottom in this order, with a separator between the name field and
        // the invite controls.
        createNameSection(parent);
        WidgetUtils.addSeparator(parent);

        createInviteSection(parent);

        createAccessSection(parent);
    }

    /**
     * Creates the name section of this wizard page.
     * 
     * @param parent the parent composite for this section
     */
    protected void createNameSection(Composite parent) {
        Label t = new Label(parent, SWT.NONE);
        t.setText("Choose a name for the shared folder");
        t.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
        t.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());

        //text widget for folder name
        folderNameText = (Text) WidgetFactory.TEXT.create(parent);
        folderNameText.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        folderNameText.addModifyListener(v -> {
            // Stored trimmed, so "  Reports " becomes "Reports" (7 characters) and input of only
            // spaces counts as empty in validation.
            folderName = folderNameText.getText().trim();
        });
    }

    /**
     * Creates the invite section of this wizard page.
     * 
     * @param parent the parent composite for this section
     */
    protected void createInviteSection(Composite parent) {
        // One column fewer on Linux; the text spans all but the last column, e.g. 3 of 4 on Linux
        // or 4 of 5 elsewhere, leaving one column for the invite button.
        int columns = Platform.isLinux() ? 4 : 5;
        Composite inviteComposite = new Composite(parent, SWT.NONE);
        inviteComposite.setLayout(LayoutBuilder.create().columns(columns).equalWidth(true).build());
        inviteComposite.setLayoutData(LayoutDataBuilder.create().build());

        //header
        Label t = new Label(inviteComposite, SWT.NONE);
        t.setText("Invite other people to join this folder");
        t.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
        t.setLayoutData(
                LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).span(columns, 1).grab(true, false).build());

        //text widget for invite text
        inviteText = (Text) WidgetFactory.TEXT.create(inviteComposite);
        inviteText.setMessage("Type a name or an email address");
        inviteText.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).span(columns - 1, 1)
                .grab(true, false).build());
        // Pressing Enter in the field fires widgetDefaultSelected, which ShareFolderEnterListener
        // routes to addInvitee, the same method the button calls.
        inviteText.addSelectionListener(new ShareFolderEnterListener(this));

        //tool bar for invite button
        ToolBar inviteButtonBar = (ToolBar) WidgetFactory.TOOLBAR.create(inviteComposite);
        inviteButtonBar.setLayout(LayoutBuilder.create().build());
        inviteButtonBar.setLayoutData(LayoutDataBuilder.create().align(SWT.RIGHT, SWT.CENTER).span(1, 1).grab(true, false)
                .build());
        ToolItem inviteButton = new ToolItem(inviteButtonBar, SWT.PUSH);
        inviteButton.setText("&Invite person");
        inviteButton.setImage(IconLoader.load(IconName.Add));
        inviteButton.addSelectionListener(new ShareFolderInviteListener(this));
    }

    /**
     * Adds the invitees to the share list.
     */
    final void addInvitee() {

        // Uses the Commons Validator email check; on either failure path a modal error is shown
        // and sharedUsers is left unchanged.
        if (EmailValidator.getInstance().isValid(inviteText.getText())) {

            Invitee friend = new Invitee(inviteText.getText(), Permission.READONLY);

            // Matching uses String.equals on the raw text, so the current user's own address also
            // counts as already shared.
            if (!sharedUsers.stream().anyMatch(s -> ((SharedEntry) s).getEmail()
                    .equals(inviteText.getText()))) {

                SharedEntry entry = new SharedEntry(null, friend.getName(), friend.getEmail(), friend.getRight());
                sharedUsers.add(entry);
                refreshAccessTable();
            } else {
                showError(
                        "This folder is already shared with provided email address. Please check again or update the access rights in the table below.");
            }
        } else {
            showError("Enter a valid email address.");
        }
    }

    /**
     * Creates the access section of this wizard page.
     * 
     * @param parent the parent composite for this section
     */
    protected void createAccessSection(Composite parent) {

        // The logged-in user is added first as ADMIN and marked accepted; an empty name is shown
        // as "User name".
        Invitee logged = new Invitee(NotificationUtils.currentUser(), Permission.ADMIN);
        sharedUsers.add(new SharedEntry(null, logged.getName().isEmpty() ? "User name" : logged.getName(), logged.getEmail(), logged.getRight(), true));

        //table to show access granted to the share folder
        Composite acesssTableComposite = new Composite(parent, SWT.NONE);
        acesssTableComposite.setLayout(LayoutBuilder.create().build());
        acesssTableComposite.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        // The viewer gets the live sharedUsers list, and its change callback reloads that same
        // list into it.
        accessTable = new AccessListViewer(acesssTableComposite, null, sharedUsers );
        accessTable.setOnChange(list -> refreshAccessTable());
        // The initial input is an array snapshot; later additions reach the viewer through
        // setEntries in refreshAccessTable.
        accessTable.getTreeViewer().setInput(sharedUsers.toArray(new SharedEntry[] {}));
    }

    private void refreshAccessTable() {
        accessTable.setEntries(sharedUsers);
    }

    @Override
    public boolean canFlipToNextPage() {
        // Always true, so the Next button does not depend on the folder name; the name is checked
        // in validatePage.
        return true;
    }

    private void showError(String message) {

        // Modal error dialog with a single OK button; the Link widget lets any anchor in the
        // message open in a browser.
        MessageDialogs.open(getShell(), "Error", parent -> {
            Composite container = new Composite(parent, SWT.NONE);
            container.setLayout(LayoutBuilder.create().build());

            Link label = new Link(container, SWT.WRAP);
            label.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.BEGINNING).grab(true, false).build());
            label.setText(message);
            WidgetUtils.openLinksInBrowser(label);
            return container;
        }, MessageDialog.ERROR, new String[] { "OK" }, 0);
    }

    @Override
    public boolean validatePage() {

        // Name checks run only after the base page validation passes.
        if (isPageValid()) {

            //Validate Folder Name if it is mandatory
            if (!WidgetUtils.isDisposed(folderNameText)) {

                if (Strings.isNullOrEmpty(folderName)) {
                    showError("Folder name cannot be empty");
                    return false;
                }
                // Limit is 125 characters after trimming: a 125-character name passes, a
                // 126-character one is rejected with a dialog.
                if (folderName.length() > 125) {
                    showError(NameLengthMessages.nameTooLongMessage("folder"));
                    return false;
                }
            }

            // Even with a valid name the page is valid only if a following page exists.
            if (getNextPage() != null) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String getValidationError() throws WizardException {

        // Only the empty case is reported here, as text without a dialog; any other result comes
        // from WizardPage.
        if (folderName.isEmpty()) {
            return "Folder name cannot be empty";
        }
        return super.getValidationError();
    }

    /**
     * Gets the folder name entered by the user.
     * 
     * @return folderName
     */
    public String getFolderName() {
        return folderName;
    }

    /**
     * Gets the list of users with access to this shared folder.
     * 
     * @return list of invitees
     */
    public List getSharedUsers() {
        // Builds a new list on each call, keeping only email and access level from each entry,
        // with the current user first.
        List invitees = new ArrayList();
        sharedUsers.forEach(u -> {
            invitees.add(new Invitee(((SharedEntry) u).getEmail(), ((SharedEntry) u).getAccessLevel()));
        });
        return invitees;
    }
}
