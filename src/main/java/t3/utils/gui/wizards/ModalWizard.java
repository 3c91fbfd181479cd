/*
 * A wizard dialog whose window style, initial size and initial position come from its constructor
 * arguments, setSize and the given Placement.
 */
package t3.utils.gui.wizards;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

import t3.utils.gui.layout.Placement;
import t3.utils.gui.wizard.WizardDialog;

/**
 * A wizard dialog placed at a side of its parent window, with a fixed or resizable size, optional help
 * and optional modality.
 */
public class ModalWizard extends WizardDialog {

    private final Placement placement;
    private Point size;

    public ModalWizard(Shell parentShell, IWizard wizard, Placement placement, boolean resizable, boolean helpAvailable,
            boolean modal) {
        super(parentShell, wizard);
        this.placement = placement;
        setHelpAvailable(helpAvailable);
        // A resizable dialog gets both RESIZE and MAX added to the trim; a non-modal one is
        // MODELESS.
        setShellStyle(SWT.DIALOG_TRIM | (resizable ? SWT.RESIZE | SWT.MAX : 0)
                | (modal ? SWT.APPLICATION_MODAL : SWT.MODELESS));
    }

    public void setSize(int width, int height) {
        size = new Point(width, height);
    }

    @Override
    protected Point getInitialSize() {
        // The size stays null until setSize is called, so the dialog keeps the JFace computed
        // size.
        return size != null ? size : super.getInitialSize();
    }

    @Override
    protected Point getInitialLocation(Point initialSize) {
        Shell parent = getParentShell();
        // Without a parent shell, the JFace default location is used, since the placement needs
        // the parent's bounds.
        return parent == null ? super.getInitialLocation(initialSize) : placement.locate(parent.getBounds(), initialSize);
    }
}
