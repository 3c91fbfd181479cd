/*
 * Error step reached at the end of failed routes; returning null from getNextPage leaves no page
 * after it.
 */
package t3.eldanex.gui.activation2;

import org.eclipse.jface.wizard.IWizardPage;

import t3.eldanex.gui.activation.ErrorPage;

class ExitPage extends ErrorPage {

    final ActivationWizard wizard;

    ExitPage(ActivationWizard wizard) {
        this.wizard = wizard;
    }

    @Override
    public IWizardPage getNextPage() {
        return null;
    }
}
