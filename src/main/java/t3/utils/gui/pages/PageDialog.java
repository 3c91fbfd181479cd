package t3.utils.gui.pages;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.widgets.Shell;

import t3.utils.gui.wizard.BaseWizard;
import t3.utils.gui.wizard.WizardDialog;

/**
 * Shows a single wizard page as a dialog with OK and Cancel; OK is enabled while the page is complete
 * and closes the dialog with Dialog.OK.
 */
public class PageDialog extends WizardDialog {

    public PageDialog(Shell parentShell, IWizardPage page) {
        super(parentShell, wrap(page));
    }

    private static IWizard wrap(IWizardPage page) {
        BaseWizard wizard = new BaseWizard() {
            @Override
            public String getFinishButtonLabel() {
                return IDialogConstants.OK_LABEL;
            }
        };
        wizard.addPage(page);
        wizard.setWindowTitle(page.getTitle());
        return wizard;
    }
}
