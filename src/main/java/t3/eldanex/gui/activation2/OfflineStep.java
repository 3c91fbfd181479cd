/*
 * Offline step that blocks going back and routes onward by the registration outcome.
 */
package t3.eldanex.gui.activation2;

import org.eclipse.jface.wizard.IWizardPage;

import t3.common.license.License;
import t3.common.license.account.AccountLicense;
import t3.eldanex.gui.activation.PersonalInfoPage;
import t3.utils.AppInfo;

class OfflineStep extends PersonalInfoPage {

    final ActivationWizard wizard;

    OfflineStep(ActivationWizard wizard) {
        this.wizard = wizard;
    }

    @Override
    public IWizardPage getPreviousPage() {
        return null;
    }

    @Override
    public IWizardPage getNextPage() {
        // After success, a pending account license leads to the progress page and anything else
        // leads to review. Failure leads to the exit page.
        if (registrationSucceeded) {
            License license = AppInfo.getLicense();
            if (license instanceof AccountLicense && license.getStatus().isPending()) {
                return wizard.progressPage;
            }

            return wizard.reviewPage;
        }
        return wizard.exitPage;
    }
}
