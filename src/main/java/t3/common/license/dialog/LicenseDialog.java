/*
 * Builds the modal "My License" dialog: a tree of license entries on the left and a stacked
 * content area on the right that shows the panel for the selected entry. refreshLicenses rebuilds
 * both sides from LicenseManager and AccountSession. Tree row i always matches content child i:
 * row 0 is the account entry and child 0 its LicensePanel, then one row and one control for each
 * standalone or visible trial license. Actions from the panels (sign out, delete, import, trial
 * toggles) change license state and then call refreshAll, which reloads the global license,
 * notifies the main window and rebuilds the dialog.
 */
package t3.common.license.dialog;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;

import t3.common.account.Account;
import t3.common.account.AccountSession;
import t3.common.license.License;
import t3.common.license.LicenseManager;
import t3.common.license.standalone.StandaloneLicense;
import t3.common.license.trial.TrialLicense;
import t3.common.license.ui.LicenseImportDialog;
import app.eldanex.gui.AppWindow;
import t3.eldanex.mongodb.app.AppStartup;
import t3.utils.AppInfo;
import t3.utils.ImageItem;
import t3.utils.LicenseTreePanel;
import t3.utils.TextUtils2;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.settings.AppSettings;
import t3.utils.gui.dialogs.BaseDialog;
import t3.utils.gui.dialogs.MessageDialogs;

public class LicenseDialog extends BaseDialog {
    private static final boolean debugEnabled = false;

    private LicenseTreePanel licenseTree;
    private Composite licenseContent;
    private StackLayout contentStack;

    /**
     * Each dialog builds its own manager and session; these are the sources refreshLicenses reads
     * from.
     */
    private final LicenseManager licenseManager = new LicenseManager();
    private final AccountSession accountSession = new AccountSession();
    /**
     * Picks the button layout: a default "OK" button when true, a non-default "Close" button
     * otherwise.
     */
    private final boolean okOnly;

    private LicenseDialog(Shell parentShell, boolean okOnly) {
        super(parentShell);
        this.setBlockOnOpen(true);
        this.okOnly = okOnly;
    }

    /**
     * Because block-on-open is set, open returns only after the dialog closes. create is called
     * first so the shell exists and is centred before it is shown.
     */
    public static void show(final Shell parentShell, final boolean okOnly) {
        final LicenseDialog dialog = new LicenseDialog(parentShell, okOnly);

        dialog.create();
        dialog.open();
    }

    @Override
    protected boolean isResizable() {
        return false;
    }

    @Override
    public void create() {
        super.create();

        this.centerDialog();
    }

    /**
     * After a successful close, the main window's shell is passed back to
     * AppStartup.maybeShowLicense. A close that super vetoes skips that call.
     */
    @Override
    public boolean close() {
        boolean windowClosed = super.close();

        if (windowClosed) {
            AppStartup.maybeShowLicense(AppWindow.getInstance().getShell(), false, false);
        }

        return windowClosed;
    }

    @Override
    protected Control createContents(Composite parent) {
        Control control = super.createContents(parent);

        // Packs the shell to its preferred size once all contents exist.
        getShell().pack(true);

        return control;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        getShell().setText("My License");

        Composite container = (Composite) super.createDialogArea(parent);
        ((GridLayout) container.getLayout()).verticalSpacing = WidgetUtils.scale(12);

        Composite mainPanel = new Composite(container, SWT.NONE);
        mainPanel.setLayoutData(LayoutDataBuilder.swtDefaults().align(4, 4)
                .grab(true, true).build());
        mainPanel.setLayout(LayoutBuilder.create().columns(2).margins(0, 0, 0, 0).build());

        Composite treePanel = new Composite(mainPanel, SWT.NONE);
        // Fixes the tree column at a 220-pixel width hint. Only its height grows.
        treePanel.setLayoutData(LayoutDataBuilder.create().hint(220, -1).grab(false, true).build());
        treePanel.setLayout(LayoutBuilder.create().build());

        licenseTree = new LicenseTreePanel(treePanel);
        // Each change of tree selection brings the matching content child to the top of the stack.
        licenseTree.addSelectionListener((event -> showSelectedLicense()));

        licenseContent = new Composite(mainPanel, SWT.NONE);
        licenseContent.setLayoutData(LayoutDataBuilder.swtDefaults().align(4, 4).grab(false, false).minSize(300, 300).hint(500, 400).build());

        // The StackLayout shows one child at a time, the one set as topControl.
        contentStack = new StackLayout();
        licenseContent.setLayout(contentStack);

        Link networkLink = new Link(container, SWT.NONE);
        networkLink.setText("<a href=\"network-settings\">Set up network proxy settings</a>");
        networkLink.addSelectionListener(new NetworkLinkListener(this));

        WidgetUtils.applyTheme(container);

        Link importLink = new Link(container, SWT.NONE);
        importLink.setText("Using a legacy license? <a href=\"import-standalone-key\">Click here to import your license key</a>");
        importLink.addSelectionListener(new ImportLinkListener(this));

        WidgetUtils.applyTheme(parent);

        // Fills the tree and content area only after every widget exists, since refreshLicenses
        // uses licenseTree, contentStack and the shell.
        refreshLicenses();

        return container;
    }

    /**
     * Called from the import link and from the account panel. An administrator-managed setup gets
     * an error message instead of the import dialog.
     */
    final void importLicense() {
        if (licenseManager.isManagedByAdmin()) {
            MessageDialogs.showError(getShell(), "Cannot Import a New License",
                    "Cannot import a new license! This setting is managed by your organization administrator. Please contact your administrator if your license has expired.");
        } else {
            openImportDialog();
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        if (okOnly) {
            // Both variants use OK_ID, so pressing either button ends the dialog in the same way.
            createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        } else {
            createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, false);
        }
    }

    protected Point getInitialSize() {
        return new Point(WidgetUtils.scale(600), WidgetUtils.scale(700));
    }

    private void openImportDialog() {
        final LicenseImportDialog importDialog = new LicenseImportDialog(getShell());
        int installed = importDialog.open();

        // Reloads only when the import dialog ended with OK. Cancelling leaves the current state
        // untouched.
        if (installed == Window.OK) {
            AppInfo.refreshLicense();
            refreshLicenses();
        }
    }

    /**
     * Rebuilds the tree and content area. It remembers the selected row index and the shell size,
     * disposes all old content children and recreates them in tree order. Then it restores the old
     * index if there was one, or else selects the active license's row (falling back to the first
     * row) and shows it.
     */
    private void refreshLicenses() {
        int selectedInfoIndex = -1;

        TreeItem[] selectedItems = licenseTree.getTreeViewer().getTree().getSelection();
        if (selectedItems.length > 0) {
            TreeItem selected = selectedItems[0];
            selectedInfoIndex = licenseTree.getTreeViewer().getTree().indexOf(selected);
        }

        Point oldsize = this.getShell().getSize();
        List<License> overrideLicenses = Lists.newArrayList();

        License accountLicense = licenseManager.getLicense();
        License trialLicense = licenseManager.getTrialLicense();

        // Only a standalone license gets its own row. Other kinds returned by getLicense are
        // covered by the account row.
        if (accountLicense instanceof StandaloneLicense) {
            overrideLicenses.add(accountLicense);
        }
        if (trialLicense instanceof TrialLicense) {
            TrialLicense trial = (TrialLicense) trialLicense;
            // A hidden trial gets neither a row nor a control, which keeps rows and children
            // aligned.
            if (!trial.isHidden()) {
                overrideLicenses.add(trialLicense);
            }
        }

        ImageItem activeLicenseInfo = null;
        List<ImageItem> licenseInfos = new ArrayList<>();
        // Clears the top control before disposing children, so the stack never points at a
        // disposed widget.
        contentStack.topControl = null;

        for (Control child : licenseContent.getChildren()) {
            if (child != null) {
                child.dispose();
            }
        }

        Account account = accountSession.getAccount();
        licenseInfos.add(new ImageItem(null, "Nimbus Account License",
                account == null ? "Not logged in" : "Signed in as " + TextUtils2.abbreviate(account.getEmail(), 40)));

        // Created first, so it becomes child 0 and lines up with the account row added just above.
        LicensePanel content = new LicensePanel(licenseContent);
        content.setOnAccountChanged(this::signOut);
        // A license check runs the full refresh under a busy cursor.
        content.setOnLicenseChecked(() -> WidgetUtils.runWithBusyCursor(getShell(), (Runnable) this::refreshAll));
        content.setOnLicenseChanged(this::importLicense);

        for (License license : overrideLicenses) {
            ImageItem entry = (ImageItem) license.accept(new LicenseLabelFactory());
            licenseInfos.add(entry);
            if (license.isActive()) {
                activeLicenseInfo = entry;
            }
            // Creates the control at the same position as the label row just added. The factory's
            // return value is not needed, because the control is already parented to
            // licenseContent.
            license.accept(new LicenseControlFactory(this, licenseContent, licenseManager.isEditable()));
        }

        licenseTree.getTreeViewer().setInput(licenseInfos.toArray(count -> new ImageItem[count]));
        if (licenseInfos.size() > 0) {
            if (selectedInfoIndex >= 0) {
                // restore the previous selection and keep the current shell size
                licenseTree.selectIndex(selectedInfoIndex);
                return;
            } else {
                // Example: with a standalone license at row 1 that is active while the global
                // license is also active, row 1 is selected; otherwise row 0 is selected.
                if (AppInfo.getLicense().isActive() && activeLicenseInfo != null) {
                    licenseTree.selectItem(activeLicenseInfo);
                } else {
                    licenseTree.selectFirst();
                }
                showSelectedLicense();
            }
        }

        // Restores the size saved before rebuilding, so changing content does not resize the
        // dialog.
        this.getShell().setSize(oldsize);
    }

    /**
     * Uses the selected row's index directly as the index of the content child. If nothing is
     * selected, or no child exists at that index, the current top control stays as it is.
     */
    private void showSelectedLicense() {
        TreeItem[] selectedItems = licenseTree.getTreeViewer().getTree()
                .getSelection();

        if (selectedItems.length == 0)
            return;

        TreeItem selected = selectedItems[0];
        int licenseType = licenseTree.getTreeViewer().getTree().indexOf(selected);

        if (licenseType < 0)
            return;

        Control[] children = licenseContent.getChildren();

        if (children.length > licenseType) {
            Control child = children[licenseType];
            if (child != null) {
                contentStack.topControl = child;
                // Lays out from the parent down, so the new top control gets sized and painted.
                licenseContent.getParent().layout(true, true);
            }
        }
    }

    /**
     * Only a confirmed delete clears the stored license data and refreshes everything.
     */
    final void confirmDeleteLicense() {
        boolean delete = MessageDialogs.confirm
                (getShell(), "Delete current license",
                        "The installed license key will be deleted. Do you want to continue?");
        if (delete) {
            clearLicenseData();
            refreshAll();
        }
    }

    /**
     * Three cases. First, if the user counts as logged in with no valid license and the trial is
     * paused, signing out also resumes the trial and refreshes. Second, if the user counts as
     * logged in with no valid license and the trial is not paused, this dialog closes and sign-out
     * runs after the main window has closed. Otherwise a plain confirmed sign-out refreshes the
     * dialog.
     */
    private void signOut() {
        if (isLoggedIn() && !hasActiveLicense()) {
            if (licenseManager.isTrialPaused()) {
                if (MessageDialogs.confirm
                        (getShell(), "Sign out and re-enable Trial",
                                "Please confirm that you want to sign out from your Nimbus Account and re-enable your Trial.")) {
                    licenseManager.setTrialPaused(false);
                    accountSession.signOut();
                    refreshAll();
                }
            } else if (MessageDialogs.confirm
                    (getShell(), "Sign out and close",
                            "Please confirm that you want to close Nimbus Desk and sign out from your Nimbus Account." +
                                    (Boolean.TRUE.equals(AppSettings.getInstance().getSessionRestore()) ? " You could lose your saved session when you reopen Nimbus Desk." : ""))) {
                close();
                AppWindow.getInstance().closeThen((Runnable) accountSession::signOut);
            }
        } else if (MessageDialogs.confirm
                (getShell(), "Sign out",
                        "Please confirm that you want to sign out from your Nimbus Account.")) {
            accountSession.signOut();
            refreshAll();
        }
    }

    final void activateTrial() {
        licenseManager.setTrialPaused(true);

        refreshAll();
    }

    final void deactivateTrial() {
        licenseManager.setTrialPaused(false);

        refreshAll();
    }

    final void selectFirstLicense() {
        licenseTree.selectIndex(0);
    }

    /**
     * Counts the user as logged in exactly when the main window instance exists.
     */
    private boolean isLoggedIn() {
        return AppWindow.getInstance() != null;
    }

    /**
     * True when the main license or the trial license reports a valid status.
     */
    private boolean hasActiveLicense() {
        List<License> activeLicenses = Lists.newArrayList(
                licenseManager.getLicense(),
                licenseManager.getTrialLicense()
        );

        return activeLicenses.stream().anyMatch(license -> license.getStatus().isValid());
    }

    /**
     * Order matters: the global license is reloaded first, so the main window and the rebuilt tree
     * both see the new state.
     */
    private void refreshAll() {
        AppInfo.refreshLicense();

        AppWindow window = AppWindow.getInstance();
        if (window != null) {
            window.onLicenseChange();
        }

        refreshLicenses();
    }

    @Override
    protected void centerDialog() {
        if (this.getShell() == null) {
            return;
        }

        Rectangle parentBounds;

        if (getParentShell() == null) {
            Monitor primary = Display.getCurrent().getPrimaryMonitor();
            parentBounds = primary.getBounds();
        } else {
            parentBounds = this.getParentShell().getBounds();
        }

        Rectangle shellBounds = getShell().getBounds();

        int x = ( parentBounds.width - shellBounds.width ) / 2 + parentBounds.x;
        int y = ( parentBounds.height - shellBounds.height ) / 2 + parentBounds.y;
        this.getShell().setLocation(new Point(x, y));
    }

    /**
     * Deletes the license through the manager, then blanks the stored key, owner and email and
     * saves the settings.
     */
    private void clearLicenseData() {
        licenseManager.deleteLicense();

        AppSettings.getInstance().setLicenseKey("");
        AppSettings.getInstance().setLicenseOwner("");
        AppSettings.getInstance().setLicenseEmail("");
        AppSettings.getInstance().save();
    }

}
