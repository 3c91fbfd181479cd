/*
 * Waiting step with neither a previous nor a next page, so the user cannot navigate away from it;
 * the wizard's canFinish accepts it as a finishing page.
 */
package t3.eldanex.gui.activation2;

import org.eclipse.jface.wizard.IWizardPage;

import t3.eldanex.gui.activation.TooManyComputersWarningPage;

class ProgressStep extends TooManyComputersWarningPage {

    final ActivationWizard wizard;

    ProgressStep(ActivationWizard wizard) {
        this.wizard = wizard;
    }

    @Override
    public IWizardPage getPreviousPage() {
        return null;
    }

    @Override
    public IWizardPage getNextPage() {
        return null;
    }
}
