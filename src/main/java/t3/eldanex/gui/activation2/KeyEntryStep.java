/*
 * Key entry step whose next page is chosen from the license as it stands after entry: the offline,
 * progress or review page.
 */
package t3.eldanex.gui.activation2;

import org.eclipse.jface.wizard.IWizardPage;

import t3.common.license.License;
import t3.common.license.account.AccountLicense;
import t3.common.license.account.LicenseCheck;
import t3.eldanex.gui.activation.TypeCodePage;
import t3.utils.AppInfo;

class KeyEntryStep extends TypeCodePage {

    final ActivationWizard wizard;

    KeyEntryStep(ActivationWizard wizard) {
        this.wizard = wizard;
    }

    @Override
    public boolean onNext() {
        // Sets skipRefresh on the registration page before the parent's own onNext handling runs.
        wizard.registrationPage.skipRefresh = true;
        return super.onNext();
    }

    @Override
    public IWizardPage getNextPage() {
        // Order matters here. A registered license with offline allowed goes to the offline page
        // even when its status is pending; only otherwise does a pending account license lead to
        // the progress page.
        License license = AppInfo.getLicense();
        if (license.isRegistered() && LicenseCheck.getInstance().isOfflineAllowed()) {
            return wizard.offlinePage;
        } else if (license instanceof AccountLicense && license.getStatus().isPending()) {
            return wizard.progressPage;
        } else {
            return wizard.reviewPage;
        }
    }
}
