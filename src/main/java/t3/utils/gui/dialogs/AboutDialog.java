/*
 * A message dialog with no kind icon and one Close button. Its text is built once at construction
 * from the edition's full name, the build version and id, and the Java and operating system
 * properties.
 */
package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

import t3.utils.AppInfo;
import t3.utils.Edition;

/**
 * Shows the program name and edition, its version and build, and the Java runtime and system it runs on.
 */
public class AboutDialog extends MessageDialog {

    public AboutDialog(Shell parentShell, Edition edition) {
        super(parentShell, "About " + AppInfo.getName(), null, edition.getFullAppName()
                + "\n\nVersion " + AppInfo.getBuild().getVersion() + " (build " + AppInfo.getBuild().getId() + ")"
                + "\nJava " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")"
                + "\n" + System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch"),
                NONE, 0, IDialogConstants.CLOSE_LABEL);
    }

    @Override
    public Image getImage() {
        // Borrows the parent window's image as the dialog image; with no parent, or a disposed
        // one, the dialog shows none.
        Shell parent = getParentShell();
        return parent == null || parent.isDisposed() ? null : parent.getImage();
    }
}
