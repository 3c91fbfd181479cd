/*
 * Builds the dialogs and message texts used by the stored function actions, so they share the same
 * titles; all methods are static and need only a parent shell.
 */
package t3.eldanex.gui.functions;

import java.util.List;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

import t3.utils.gui.dialogs.MessageDialogs;

/**
 * The dialogs of the stored functions actions.
 */
public class DialogHelper {

    /** The new name typed by the user, or null when cancelled. */
    public static String askNewName(Shell shell, String oldName) {
        // The validator rejects blank text, so OK stays disabled until a name is typed, and the
        // value is trimmed before it is returned.
        InputDialog dialog = new InputDialog(shell, "Stored Function", "Function name:", oldName,
                text -> text.isBlank() ? "Please enter a name." : null);
        return dialog.open() == Window.OK ? dialog.getValue().trim() : null;
    }

    public static ProgressMonitorDialog createProgress(Shell shell, String title) {
        return new ProgressMonitorDialog(shell) {
            @Override
            protected void configureShell(Shell newShell) {
                // The super call sets the dialog's default title first, so the title set after it
                // replaces that default.
                super.configureShell(newShell);
                newShell.setText(title);
            }
        };
    }

    public static void showError(Shell shell, Throwable error) {
        MessageDialogs.showError(shell, "Stored Functions", error);
    }

    public static String removeConfirmation(List<String> names) {
        // One name is quoted, e.g. ["sum"] gives Remove function "sum"?, while three names give
        // Remove 3 functions?.
        return names.size() == 1 ? "Remove function \"" + names.get(0) + "\"?" : "Remove " + names.size() + " functions?";
    }

    public static boolean confirm(Shell shell, String message) {
        return MessageDialogs.confirm(shell, "Stored Functions", message);
    }
}
