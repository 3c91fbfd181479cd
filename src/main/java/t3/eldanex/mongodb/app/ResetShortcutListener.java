package t3.eldanex.mongodb.app;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.activation2.ActivationWizard;
import t3.utils.gui.layout.Placement;
import t3.utils.gui.wizard.WizardDialog;

/**
 * The licence window: the activation wizard in a dialog placed over the owner window. When it may
 * not be closed, only activating or closing the program ends it.
 */
class ResetShortcutListener extends WizardDialog {
  private final Placement placement;
  private final boolean closable;
  private final Shell owner;

  ResetShortcutListener(Shell parent, ActivationWizard wizard, Placement placement, boolean onTop, boolean resizable,
      boolean helpAvailable, boolean closable, Shell owner) {
    super(parent, wizard);
    this.placement = placement;
    this.closable = closable;
    this.owner = owner;
    int style = getShellStyle() | (onTop ? SWT.ON_TOP : 0);
    style = resizable ? style | SWT.RESIZE : style & ~SWT.RESIZE;
    setShellStyle(closable ? style : style & ~SWT.CLOSE);
    setHelpAvailable(helpAvailable);
  }

  @Override
  protected void handleShellCloseEvent() {
    if (closable) {
      super.handleShellCloseEvent();
    }
  }

  @Override
  protected Point getInitialLocation(Point size) {
    return owner == null || owner.isDisposed() ? super.getInitialLocation(size) : placement.locate(owner.getBounds(), size);
  }
}
