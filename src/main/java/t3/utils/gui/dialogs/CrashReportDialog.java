package t3.utils.gui.dialogs;

import java.nio.file.Path;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Shell;

import t3.utils.AppDirectories;
import t3.utils.AppInfo;

/**
 * Tells the user after start that the program ended unexpectedly last time and offers to open the
 * folder with the log file that describes the problem.
 */
public class CrashReportDialog extends MessageDialog {

    private static final Path LOG_FILE = AppDirectories.resolveFile("log.txt");

    public CrashReportDialog(Shell parentShell) {
        super(parentShell, AppInfo.getName(), null, AppInfo.getName() + " did not close properly the last time it ran."
                + (LOG_FILE == null ? "" : "\n\nDetails of the problem are in the log file:\n" + LOG_FILE),
                WARNING, 1, "Open Log Folder", IDialogConstants.CLOSE_LABEL);
    }

    @Override
    public int open() {
        int answer = super.open();
        if (answer == 0 && LOG_FILE != null) {
            Program.launch(LOG_FILE.getParent().toString());
        }
        return answer;
    }
}
