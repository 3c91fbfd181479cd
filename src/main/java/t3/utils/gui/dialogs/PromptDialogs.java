package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks how to save a document with unsaved changes before it closes.
 */
public final class PromptDialogs {

    private PromptDialogs() {
    }

    /**
     * Offers to save an unsaved document as a stored item of the given kind (e.g. "query") or as a file.
     */
    public static SaveChoice askSaveQuery(Shell shell, String kind) {
        return ask(shell, "Save " + kind, "This " + kind + " has unsaved changes. Do you want to save it?",
                new String[] {"Save as " + kind, "Save as file", "Don't save", IDialogConstants.CANCEL_LABEL},
                SaveChoice.SAVE_AS_QUERY, SaveChoice.SAVE_AS_FILE, SaveChoice.DO_NOT_SAVE);
    }

    public static SaveChoice askSaveFile(Shell shell, String name) {
        return ask(shell, "Save changes", "'" + name + "' has unsaved changes. Do you want to save them?",
                new String[] {"Save", "Don't save", IDialogConstants.CANCEL_LABEL},
                SaveChoice.SAVE_AS_FILE, SaveChoice.DO_NOT_SAVE);
    }

    private static SaveChoice ask(Shell shell, String title, String message, String[] labels, SaveChoice... choices) {
        int answer = MessageDialogs.open(shell, title, message, MessageDialog.QUESTION, labels, 0);
        return answer >= 0 && answer < choices.length ? choices[answer] : SaveChoice.CANCEL;
    }
}
