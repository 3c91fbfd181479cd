/*
 * Registration waiting step: Next is enabled only once loginDone is set, and the next page is
 * chosen from the registered flag and the current license.
 */
package t3.eldanex.gui.activation2;

import org.eclipse.jface.wizard.IWizardPage;

import t3.common.license.License;
import t3.common.license.account.AccountLicense;
import t3.common.license.account.LicenseCheck;
import t3.eldanex.gui.activation.WaitingForCompletionPage;
import t3.utils.AppInfo;

class RegistrationStep extends WaitingForCompletionPage {

    final ActivationWizard wizard;

    RegistrationStep(ActivationWizard wizard) {
        this.wizard = wizard;
    }

    @Override
    public IWizardPage getNextPage() {
        // Unregistered goes to the exit page. Registered follows the same order as the key entry
        // step: offline when registered with offline allowed, else progress for a pending account
        // license, else review.
        if (registered) {
            License license = AppInfo.getLicense();
            if (license.isRegistered() && LicenseCheck.getInstance().isOfflineAllowed()) {
                return wizard.offlinePage;
            } else if (license instanceof AccountLicense && license.getStatus().isPending()) {
                return wizard.progressPage;
            } else {
                return wizard.reviewPage;
            }
        }
        return wizard.exitPage;
    }

    @Override
    public boolean canFlipToNextPage() {
        return loginDone;
    }
}
