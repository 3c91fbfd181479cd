package app.sharing.wizard;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.sharing.Invitee;
import app.sharing.Permission;
import app.sharing.notification.NotificationUtils;
import app.sharing.access.AccessListViewer;
import app.sharing.access.FolderPermissionsWizard;
import app.sharing.access.SharedEntry;
import t3.utils.Platform;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.gui.wizard.WizardPage;

/**
 * Class extends the wizard page to choose users to access the folder.
 */
public class ShareAccessPage extends WizardPage {

    private Text inviteText;

    private AccessListViewer accessTable;

    /**
     * Filled with SharedEntry objects for existing invitees in createAccessTable, then extended by
     * addInvitee.
     */
    List sharedUsers = new ArrayList();

    /**
     * Class constructor.
     */
    protected ShareAccessPage() {
        super("");
    }

    @Override
    protected void createPageContent(Composite parent) {

        Composite rootComp = new Composite(parent, SWT.NONE);
        rootComp.setLayout(LayoutBuilder.create().build());
        rootComp.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());

        buildContents(rootComp);
    }

    /**
    * Creates the page contents.
    * 
    * @param parent parent composite.
    */
    protected void buildContents(Composite parent) {

        // Order matters: the header composite must exist before the table, because the table is
        // built with it.
        createInviteSection(parent);

        Composite headerComposite = createAccessHeader(parent);
        createAccessTable(parent, headerComposite);
    }

    /**
    * Creates the invite section of this wizard page.
    * 
    * @param parent the parent composite for this section
    */
    protected void createInviteSection(Composite parent) {

        //if admin for folder or new folder creation
        Permission right = getShareWizard().getFolder().getPermission();
        // Invite controls are built only for a new folder (null right) or an ADMIN. Otherwise
        // inviteText stays null, so getInviteText and addInvitee must not run.
        if (right != null && right != Permission.ADMIN) {
            return;
        }

        int columns = Platform.isLinux() ? 4 : 5;
        Composite inviteComposite = new Composite(parent, SWT.NONE);
        inviteComposite.setLayout(LayoutBuilder.create().columns(columns).equalWidth(true).build());
        inviteComposite.setLayoutData(LayoutDataBuilder.create().build());

        //header
        Label t = new Label(inviteComposite, SWT.NONE);
        t.setText("Share this folder with other people");
        t.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
        t.setLayoutData(
                LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).span(columns, 1).grab(true, false).build());

        //text widget for invite text
        inviteText = (Text) WidgetFactory.TEXT.create(inviteComposite);
        inviteText.setMessage("Type a name or an email address");
        inviteText.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).span(columns - 1, 1)
                .grab(true, false).build());
        // Enter is caught as a traverse event. The field is cleared after every attempt, including
        // one that showed an error.
        inviteText.addTraverseListener(e -> {
            // Listen for an enter key
            if (e.detail == SWT.TRAVERSE_RETURN) {
                addInvitee();
                //clear the text field
                inviteText.setText("");
            }
        });

        //tool bar for invite button
        ToolBar inviteButtonBar = (ToolBar) WidgetFactory.TOOLBAR.create(inviteComposite);
        inviteButtonBar.setLayout(LayoutBuilder.create().build());
        inviteButtonBar.setLayoutData(LayoutDataBuilder.create().align(SWT.RIGHT, SWT.CENTER).span(1, 1).grab(true, false)
                .build());

        ToolItem inviteButton = new ToolItem(inviteButtonBar, SWT.PUSH);
        inviteButton.setText("&Invite person");
        inviteButton.setImage(IconLoader.load(IconName.Add));
        inviteButton.addSelectionListener(new ShareAccessInviteListener(this));

        //separator
        WidgetUtils.addSeparator(parent);
    }

    /**
     * Creates the access header in the wizard page.
     * 
     * @param parent parent composite
     * @return composite
     */
    protected Composite createAccessHeader(Composite parent) {

        Composite headerComposite = new Composite(parent, SWT.NONE);
        headerComposite.setLayout(LayoutBuilder.create().build());
        headerComposite.setLayoutData(LayoutDataBuilder.create().build());

        Label t = new Label(headerComposite, SWT.NONE);
        t.setText("Manage access to this folder");
        t.setLayoutData(LayoutDataBuilder.create().build());
        t.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));

        return headerComposite;
    }

    /**
    * Utility method that creates the right table.
    * 
    * @param parent Parent composite
    * @param headerComposite composite for header
    */
    protected void createAccessTable(Composite parent, Composite headerComposite) {

        //load existing invitees
        ((List<Invitee>) NotificationUtils.newInviteeList(getShareWizard().getFolder().getId().toHexString()))
                .forEach(i -> {
                    // Existing invitees keep their accepted flag, and a null name is shown as "".
                    sharedUsers.add(new SharedEntry(null, i.getName() != null ? i.getName() : "", i.getEmail(), i.getRight(), i.isAccepted()));
                });

        Composite tableComposite = new Composite(parent, SWT.NONE);
        tableComposite.setLayout(LayoutBuilder.create().build());
        tableComposite.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());

        // The table gets the folder's right together with the same sharedUsers instance that
        // addInvitee extends.
        accessTable = new AccessListViewer(tableComposite, headerComposite, getShareWizard().getFolder().getPermission(),  sharedUsers );
        accessTable.setOnChange(list -> refreshAccessTable());
    }

    /**
     * Throws ClassCastException if the page is hosted by any other wizard type.
     */
    public FolderPermissionsWizard getShareWizard() {
        return (FolderPermissionsWizard) super.getWizard();
    }

    /**
     * Returns the invited text.
     * 
     * @return the inviteText
     */
    public String getInviteText() {
        // Valid only when the invite section was built.
        return (inviteText.getText());
    }

    /**
     * Checks if the entered email is valid or not.
     * 
     * @return true if the entered email is valid or
     *         false if it isn't
     */
    private boolean isInviteValid() {
        return EmailValidator.getInstance().isValid(getInviteText());
    }

    /**
     * Adds the invitees to the share list.
     */
    final void addInvitee() {

        if (isInviteValid()) {

            // New invitees always start with READONLY rights.
            Invitee friend = new Invitee(getInviteText(), Permission.READONLY);

            // Check if the friend already has permissions
            if (!sharedUsers.stream().anyMatch(s -> ((SharedEntry) s).getEmail()
                    .equals(getInviteText()))) {

                SharedEntry entry = new SharedEntry(null, friend.getName(), friend.getEmail(), friend.getRight());
                sharedUsers.add(entry);
                refreshAccessTable();
            } else {
                showError("This folder is already shared with provided email address. Please check again or update the access rights in the table below.");
            }
        } else {
            showError("Enter a valid email address.");
        }
    }

    private void refreshAccessTable() {
        accessTable.setEntries(sharedUsers);
    }

    private void showError(String message) {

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

    /**
     * Gets the list of users permissions to be put on the share folder.
     * 
     * @return list of invitees
     */
    public List getSharedUsers() {
        List invitees = new ArrayList();
        sharedUsers.forEach(u -> {
            invitees.add(new Invitee(((SharedEntry) u).getEmail(), ((SharedEntry) u).getAccessLevel()));
        });
        return invitees;
    }

    @Override
    public IWizard getWizard() {
        return getShareWizard();
    }
}
