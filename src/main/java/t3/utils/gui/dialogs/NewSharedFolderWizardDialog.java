package t3.utils.gui.dialogs;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.widgets.Shell;

import t3.utils.gui.layout.Placement;
import t3.utils.gui.wizards.ModalWizard;

/**
 * The modal dialog of the new shared folder wizard, centred over its parent.
 */
public class NewSharedFolderWizardDialog extends ModalWizard {

    public NewSharedFolderWizardDialog(Shell parentShell, IWizard wizard, boolean resizable) {
        super(parentShell, wizard, Placement.NONE, resizable, false, true);
    }
}
