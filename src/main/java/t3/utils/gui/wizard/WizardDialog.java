package t3.utils.gui.wizard;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * The program's wizard dialog. Pages of type WizardPage are asked before the dialog moves on, the
 * finish button takes the wizard's own label, and subclasses may add pages of their own (through the
 * page registry), buttons and a finish handler. On a last page without a next one, Next finishes.
 */
public class WizardDialog extends org.eclipse.jface.wizard.WizardDialog {

    /** The wizard the dialog was opened with. */
    protected final IWizard mainWizard;
    /** The wizards whose pages the dialog shows, the main wizard last. */
    protected final List<IWizard> wizards = new ArrayList<>();
    private Wizard pageRegistry;

    public WizardDialog(Shell parentShell, IWizard wizard) {
        super(parentShell, wizard);
        this.mainWizard = wizard;
        wizards.add(wizard);
    }

    /**
     * A wizard holding the dialog's own pages, which are shown with showPage.
     */
    protected Wizard getPageRegistry() {
        if (pageRegistry == null) {
            pageRegistry = new BaseWizard() {
            };
            pageRegistry.setContainer(this);
            wizards.add(0, pageRegistry);
        }
        return pageRegistry;
    }

    /**
     * Adds the dialog's own pages before the wizard's pages are created; none by default.
     */
    protected void addPages() {
    }

    /**
     * Adds buttons left of the wizard buttons; none by default.
     */
    protected void createExtraButtons(Composite parent) {
    }

    protected boolean canFinish() {
        return getWizard().canFinish();
    }

    /**
     * Runs when Finish is pressed; by default the wizard finishes and the dialog closes with OK.
     */
    protected void handleFinish() {
        super.finishPressed();
    }

    protected boolean closeWizard() {
        return close();
    }

    @Override
    protected Control createContents(Composite parent) {
        addPages();
        return super.createContents(parent);
    }

    @Override
    protected Control createButtonBar(Composite parent) {
        Composite bar = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        bar.setLayout(layout);
        bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Composite side = new Composite(bar, SWT.NONE);
        side.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false));
        side.setLayout(new GridLayout());
        if (mainWizard instanceof BaseWizard) {
            ((BaseWizard) mainWizard).createControl(side);
        }
        super.createButtonBar(bar);
        return bar;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createExtraButtons(parent);
        super.createButtonsForButtonBar(parent);
    }

    @Override
    public Button getButton(int id) {
        return super.getButton(id);
    }

    @Override
    public void updateButtons() {
        super.updateButtons();
        Button finish = getButton(IDialogConstants.FINISH_ID);
        if (finish != null) {
            finish.setEnabled(canFinish());
            if (mainWizard instanceof BaseWizard) {
                finish.setText(((BaseWizard) mainWizard).getFinishButtonLabel());
            }
        }
    }

    @Override
    protected void nextPressed() {
        IWizardPage page = getCurrentPage();
        if (page instanceof WizardPage && !((WizardPage) page).onNext()) {
            return;
        }
        if (page.getNextPage() == null) {
            if (canFinish()) {
                handleFinish();
            }
            return;
        }
        super.nextPressed();
    }

    @Override
    protected void finishPressed() {
        handleFinish();
    }
}
