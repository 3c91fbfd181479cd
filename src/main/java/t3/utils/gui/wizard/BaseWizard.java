package t3.utils.gui.wizard;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Composite;

/**
 * Base of the program's wizards: a finish button label of its own, and controls of its own to the
 * left of the dialog buttons.
 */
public abstract class BaseWizard extends Wizard {

    public void addWizardPage(IWizardPage page) {
        addPage(page);
    }

    public String getFinishButtonLabel() {
        return IDialogConstants.FINISH_LABEL;
    }

    /**
     * Adds the wizard's own controls to the area left of the dialog buttons; none by default.
     */
    public void createControl(Composite parent) {
    }

    /**
     * Finishing accepts what the pages hold; wizards that apply something override this.
     */
    @Override
    public boolean performFinish() {
        return true;
    }
}
