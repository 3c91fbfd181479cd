package app.utils.connman;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks for the name of a new connection; OK stays disabled while the name is blank.
 */
public class NamePromptDialog extends InputDialog {

    public NamePromptDialog(Shell shell) {
        super(shell, "New Connection", "Please enter a name for the new connection:", "New Connection",
                value -> value.trim().isEmpty() ? "" : null);
    }

    public String getEnteredName() {
        return getValue().trim();
    }
}
