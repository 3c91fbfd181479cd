/*
 * Final success step that blocks going back; the wizard's canFinish lets Finish run from it.
 */
package t3.eldanex.gui.activation2;

import org.eclipse.jface.wizard.IWizardPage;

import t3.eldanex.gui.activation.SuccessPage;

class ReviewStep extends SuccessPage {

    final ActivationWizard wizard;

    ReviewStep(ActivationWizard wizard) {
        this.wizard = wizard;
    }

    @Override
    public IWizardPage getPreviousPage() {
        return null;
    }
}
