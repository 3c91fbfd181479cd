package t3.eldanex.gui.editor;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A panel of an IntelliShell tab's results folder; focus goes to its content control.
 */
abstract class ShellPanelBase extends Composite {

    private Control content;

    ShellPanelBase(Composite parent, int style) {
        super(parent, style);
    }

    protected void attachContent(Control content) {
        this.content = content;
    }

    @Override
    public boolean setFocus() {
        return content != null && !content.isDisposed() ? content.setFocus() : super.setFocus();
    }
}
