package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks for a name. The validator's message blocks OK unless it is shown as a warning; with trim set,
 * the entered name is returned without surrounding blanks.
 */
public class TabNameDialog extends InputDialog {

    private final boolean trim;

    public TabNameDialog(Shell parentShell, String title, String message, String initialValue, IInputValidator validator) {
        this(parentShell, title, message, initialValue, validator, false);
    }

    public TabNameDialog(Shell parentShell, String title, String message, String initialValue, IInputValidator validator,
            boolean trim) {
        super(parentShell, title, message, initialValue, validator);
        this.trim = trim;
    }

    @Override
    public String getValue() {
        String value = super.getValue();
        return trim && value != null ? value.trim() : value;
    }

    /**
     * Shows the message below the name; a warning leaves OK enabled, an error disables it.
     */
    public void showMessage(String message, MessageLevel level) {
        super.setErrorMessage(message);
        Button ok = getOkButton();
        if (ok != null && !ok.isDisposed() && level == MessageLevel.WARNING) {
            ok.setEnabled(true);
        }
    }

    /**
     * @return the width of the text in pixels in the dialog's font
     */
    protected int measureText(String text) {
        GC gc = new GC(getShell());
        try {
            return gc.textExtent(text).x;
        } finally {
            gc.dispose();
        }
    }
}
