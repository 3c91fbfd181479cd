/*
 * Turns a license into the detail control shown on the right side of LicenseDialog, using the
 * visitor pattern: License.accept dispatches to one visit method, which delegates to the matching
 * create method. Every control is created as a child of the given parent, so the order of accept
 * calls fixes the order of the parent's children. LicenseDialog.showSelectedLicense relies on that
 * order when it matches tree rows to children. The dialog reference is used only inside callbacks,
 * so user actions in a panel go back to the dialog.
 */
package t3.common.license.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import t3.common.license.LicenseVisitor;
import t3.common.license.NoLicense;
import t3.common.license.account.AccountLicense;
import t3.common.license.free.FreeLicense;
import t3.common.license.standalone.StandaloneLicense;
import t3.common.license.trial.TrialLicense;
import t3.utils.AppInfo;
import t3.utils.settings.AppSettings;

class LicenseControlFactory implements LicenseVisitor {

    private final Composite parent;
    /**
     * Passed through to TrialPanel only; it comes from LicenseManager.isEditable.
     */
    private final boolean canEdit;

    final LicenseDialog dialog;

    public LicenseControlFactory(LicenseDialog dialog, Composite parent, boolean canEdit) {
        this.dialog = dialog;
        this.parent = parent;
        this.canEdit = canEdit;
    }

    /**
     * Fills the panel with the license and with the owner, email and company read from
     * AppSettings. Deleting goes through the dialog's confirmation step, not straight to the
     * license manager.
     */
    public Control createStandaloneControl(StandaloneLicense registered) {
        StandaloneLicensePanel content = new StandaloneLicensePanel(parent);
        content.setLicense(registered);
        content.setRegistration(AppSettings.getInstance().getLicenseOwner(), AppSettings.getInstance().getLicenseEmail(), AppSettings.getInstance().getLicenseCompany());
        content.setOnDelete(() -> dialog.confirmDeleteLicense());

        return content;
    }

    /**
     * Account, free and no-license cases get an empty composite. It still counts as a child of the
     * parent.
     */
    public Control createAccountControl(AccountLicense accountLicense) {
        return new Composite(parent, SWT.NONE);
    }

    /**
     * The three callbacks run on the dialog: activate, deactivate, and select the first tree row.
     * The currently active license is passed as well, so the panel can compare the trial against
     * it.
     */
    public Control createTrialControl(TrialLicense trial) {
        return new TrialPanel(parent, trial,
                () -> dialog.activateTrial(),
                () -> dialog.deactivateTrial(),
                () -> dialog.selectFirstLicense(),
                canEdit, AppInfo.getActiveLicense());
    }

    public Control createFreeControl(FreeLicense license) {
        return new Composite(parent, SWT.NONE);
    }

    public Control createNoLicenseControl(NoLicense noLicense) {
        return new Composite(parent, SWT.NONE);
    }

    /**
     * The return value is an Object holding the created Control; LicenseDialog ignores it and
     * relies on the parenting instead.
     */
    @Override
    public Object visitNoLicense(NoLicense noLicense) {
        return createNoLicenseControl(noLicense);
    }

    @Override
    public Object visitFree(FreeLicense license) {
        return createFreeControl(license);
    }

    @Override
    public Object visitTrial(TrialLicense license) {
        return createTrialControl(license);
    }

    @Override
    public Object visitAccount(AccountLicense license) {
        return createAccountControl(license);
    }

    @Override
    public Object visitStandalone(StandaloneLicense license) {
        return createStandaloneControl(license);
    }

}
