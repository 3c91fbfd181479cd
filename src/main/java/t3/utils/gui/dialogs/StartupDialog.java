/*
 * Builds a one-button information dialog that greets the user by the application name from AppInfo
 * and points to the Connection Manager and the Help menu's Quickstart page.
 */
package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

import t3.utils.AppInfo;

/**
 * The welcome shown once after the first start, with where to begin.
 */
public class StartupDialog extends MessageDialog {

    /**
     * The title image is null, and default button index 0 is the only button, Close, so Enter
     * dismisses the dialog.
     */
    public StartupDialog(Shell parentShell) {
        super(parentShell, "Welcome to " + AppInfo.getName(), null, "Welcome to " + AppInfo.getName() + "!\n\n"
                + "To get started, open the Connection Manager (File > Connect...) and add a connection to your MongoDB "
                + "server. The Quickstart page in the Help menu shows the main features.",
                INFORMATION, 0, IDialogConstants.CLOSE_LABEL);
    }
}
