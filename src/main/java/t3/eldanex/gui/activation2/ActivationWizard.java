/*
 * Drives the product activation wizard by adding a landing page and seven step subclasses, each
 * built with a reference to this wizard. Several steps read this wizard's public page fields to
 * choose where Next leads, routing by the current license to the offline, progress, review or exit
 * page. The wizard also keeps the activation state and connection info that the pages share. It
 * decides when Finish is allowed, and on finish it brings the main window's navigator visibility
 * in line with startup.
 */
package t3.eldanex.gui.activation2;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;

import app.eldanex.gui.AppWindow;
import t3.common.account.ConnectionInfo;
import t3.common.license.ui.LicenseImportDialog;
import t3.common.license.LicenseManager;
import t3.eldanex.gui.activation.ErrorPage;
import t3.eldanex.gui.activation.LandingPage;
import t3.eldanex.gui.activation.PersonalInfoPage;
import t3.eldanex.gui.activation.RegistrationPage;
import t3.eldanex.gui.activation.SuccessPage;
import t3.eldanex.gui.activation.TooManyComputersWarningPage;
import t3.eldanex.gui.activation.TroubleshootingPage;
import t3.eldanex.gui.activation.TypeCodePage;
import t3.eldanex.gui.activation.WaitingForCompletionPage;
import t3.eldanex.mongodb.app.AppStartup;
import t3.utils.AppInfo;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.wizard.BaseWizard;

public class ActivationWizard extends BaseWizard {

    private LandingPage welcomePage;
    public TroubleshootingPage startPage;
    public WaitingForCompletionPage registrationPage;
    public TypeCodePage keyEntryPage;
    public PersonalInfoPage offlinePage;
    public TooManyComputersWarningPage progressPage;
    public SuccessPage reviewPage;
    public ErrorPage exitPage;

    private final boolean standalone;
    private Button closeButton;

    private LicenseManager activationState = new LicenseManager();
    private ConnectionInfo activationInfo = new ConnectionInfo();

    public ActivationWizard(boolean standalone) {
        this.standalone = standalone;
    }

    @Override
    public String getWindowTitle() {
        return "Product activation";
    }

    @Override
    public void addPages() {
        // Escape traversal is cancelled, so the shell cannot be dismissed with Escape during
        // activation.
        getShell().addListener(SWT.Traverse, event -> {
            if (event.detail == SWT.TRAVERSE_ESCAPE) {
                event.doit = false;
            }
        });

        welcomePage = new LandingPage();
        addWizardPage(welcomePage);

        // Step constructors only store the wizard, and the page fields they route to are read
        // later in getNextPage, so the order of construction here does not limit the routing.
        exitPage = new ExitPage(this);
        addWizardPage(exitPage);

        startPage = new StartPage(this);
        addWizardPage(startPage);

        registrationPage = new RegistrationStep(this);
        addWizardPage(registrationPage);

        keyEntryPage = new KeyEntryStep(this);
        addWizardPage(keyEntryPage);

        offlinePage = new OfflineStep(this);
        addWizardPage(offlinePage);

        progressPage = new ProgressStep(this);
        addWizardPage(progressPage);

        reviewPage = new ReviewStep(this);
        addWizardPage(reviewPage);
    }

    @Override
    public void createControl(Composite parent) {
        Layout layout = LayoutBuilder.create().build();
        parent.setLayout(layout);

        // The close button exists only when not standalone, and its listener ends the whole
        // process rather than just closing the wizard.
        if (!standalone) {
            closeButton = new Button(parent, SWT.PUSH);
            closeButton.setLayoutData(LayoutDataBuilder.create().build());
            closeButton.setText("Close Acme Workbench");
            closeButton.addSelectionListener(new ExitListener(this));
        }
    }

    /**
     * In standalone mode, or before createControl runs, closeButton is still null and is passed on
     * as null.
     */
    public void setCloseButtonEnabled(boolean enabled) {
        WidgetUtils.setEnabled(closeButton, enabled);
    }

    @Override
    public boolean canFinish() {
        // Because && binds tighter than ||, the license check applies only to the exit page; on
        // the review or progress page Finish is allowed regardless of the license.
        IWizardPage currentPage = getContainer().getCurrentPage();
        return reviewPage.equals(currentPage)
                || progressPage.equals(currentPage)
                || exitPage.equals(currentPage) && AppInfo.isLicensed();
    }

    public LicenseManager getActivationState() {
        return activationState;
    }

    public ConnectionInfo getActivationInfo() {
        return activationInfo;
    }

    public void resetActivation() {
        // Only the connection info is replaced and activationState is kept; any ConnectionInfo
        // obtained earlier from getActivationInfo still refers to the old object.
        this.activationInfo = new ConnectionInfo();

        registrationPage.resetState();
    }

    public RegistrationPage getFirstPage() {
        return welcomePage;
    }

    public RegistrationPage getOfflinePage() {
        return offlinePage;
    }

    public boolean importLicense() {
        // For an admin-managed license only a warning is shown, and the method returns false.
        if (getActivationState().isManagedByAdmin()) {
            MessageDialogs.showWarning(getShell(), "Cannot Import a New License",
                "Cannot import a new license! This setting is managed by your organization administrator." +
                " Please contact your administrator if your license has expired.");
        } else {
            LicenseImportDialog importDialog = new LicenseImportDialog(getShell());
            int result = importDialog.open();
            // A dialog result of 0 counts as success, so the license is reloaded and true is
            // returned; any other result returns false.
            if (result == 0) {
                AppInfo.refreshLicense();
                return true;
            }
        }
        return false;
    }

    @Override
    public String getFinishButtonLabel() {
        // Mirrors the exit-page branch of canFinish, so a licensed user on the exit page sees
        // Close instead of the default label.
        return exitPage.equals(getContainer().getCurrentPage()) && AppInfo.isLicensed() ? "Close" : super.getFinishButtonLabel();
    }

    @Override
    public boolean performFinish() {
        AppWindow mainWindow = AppWindow.getInstance();
        // Pending main-window tasks run first. The navigator is then toggled only when its
        // visibility differs from whether the startup window is shown.
        mainWindow.runPendingTasks();
        if (AppStartup.isWindowShown() != mainWindow.getNavigator().isVisible()) {
            mainWindow.getNavigator().setVisible(!mainWindow.getNavigator().isVisible());
        }
        return super.performFinish();
    }

    public boolean isStandalone() {
        return standalone;
    }
}
