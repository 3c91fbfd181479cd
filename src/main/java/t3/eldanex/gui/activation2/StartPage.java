/*
 * Troubleshooting step with no next page; it is not one of the pages on which the wizard allows
 * Finish.
 */
package t3.eldanex.gui.activation2;

import org.eclipse.jface.wizard.IWizardPage;

import t3.eldanex.gui.activation.TroubleshootingPage;

class StartPage extends TroubleshootingPage {

    final ActivationWizard wizard;

    StartPage(ActivationWizard wizard) {
        this.wizard = wizard;
    }

    @Override
    public IWizardPage getNextPage() {
        return null;
    }
}
