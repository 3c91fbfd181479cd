package t3.utils.gui.dialogs;

import java.util.function.Function;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.settings.AppSettings;
import t3.utils.settings.SettingsKey;

/**
 * The program's message, question and choice dialogs. Dialogs opened with a key offer "Don't show
 * this message again"; the remembered answer is kept in the warnings settings.
 */
public final class MessageDialogs {

    private static final String[] OK = {IDialogConstants.OK_LABEL};

    private MessageDialogs() {
    }

    public static void showInfo(Shell shell, String title, String message) {
        open(shell, title, message, MessageDialog.INFORMATION, OK, 0);
    }

    public static void showWarning(Shell shell, String title, String message) {
        open(shell, title, message, MessageDialog.WARNING, OK, 0);
    }

    public static void showError(Shell shell, String title, String message) {
        open(shell, title, message, MessageDialog.ERROR, OK, 0);
    }

    public static void showError(Shell shell, String title, Throwable error) {
        showError(shell, title, detail(error));
    }

    /**
     * Shows the message followed by the error's own message when the text does not already hold it.
     */
    public static void showError(Shell shell, String title, String message, Throwable error) {
        String detail = detail(error);
        showError(shell, title, message == null ? detail
                : detail.isEmpty() || message.contains(detail) ? message : message + "\n\n" + detail);
    }

    public static boolean confirm(Shell shell, String title, String message) {
        return confirm(shell, title, message, IDialogConstants.OK_LABEL);
    }

    /**
     * Asks with the given label on the confirming button; true when it is pressed.
     */
    public static boolean confirm(Shell shell, String title, String message, String okLabel) {
        return open(shell, title, message, MessageDialog.QUESTION, new String[] {okLabel, IDialogConstants.CANCEL_LABEL}, 0) == 0;
    }

    /**
     * Asks OK/Cancel unless an OK was remembered under the key.
     */
    public static boolean confirmWithKey(Shell shell, String title, String message, String key) {
        return openNotice(shell, title, message, MessageDialog.QUESTION, key,
                new String[] {IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL}, 0, 1) == 0;
    }

    /**
     * @return the index of the pressed button, or -1 when the dialog was closed
     */
    public static int open(Shell shell, String title, String message, int kind, String[] labels, int defaultIndex) {
        return new Prompt(shell, title, message, kind, labels, defaultIndex).open();
    }

    /**
     * Shows the content that the function builds below the icon instead of a message text.
     */
    public static int open(Shell shell, String title, Function<Composite, Control> content, int kind, String[] labels,
            int defaultIndex) {
        Prompt dialog = new Prompt(shell, title, null, kind, labels, defaultIndex);
        dialog.content = content;
        return dialog.open();
    }

    /**
     * Returns the answer remembered under the key without asking; otherwise asks, and remembers the
     * answer when the user ticked "Don't show this message again" and did not press the cancel button.
     */
    public static int openNotice(Shell shell, String title, String message, int kind, String key, String[] labels,
            int defaultIndex, int cancelIndex) {
        SettingsKey warnings = AppSettings.getInstance().getWarnings();
        String remembered = warnings.get(key);
        if (remembered != null) {
            return Integer.parseInt(remembered);
        }
        Prompt dialog = new Prompt(shell, title, message, kind, labels, defaultIndex);
        dialog.toggle = true;
        int answer = dialog.open();
        if (dialog.toggled && answer >= 0 && answer != cancelIndex) {
            warnings.put(key, answer);
        }
        return answer;
    }

    /**
     * Asks with a group of radio options below the message; the result holds the pressed button and
     * the chosen option.
     */
    public static DialogResult openWithOptions(Shell shell, String title, String message, int kind, String[] labels,
            int defaultIndex, String optionsLabel, String[] options, int defaultOption) {
        int[] chosen = {defaultOption};
        Prompt dialog = new Prompt(shell, title, message, kind, labels, defaultIndex);
        dialog.content = parent -> {
            Composite group = new Composite(parent, SWT.NONE);
            group.setLayout(new GridLayout());
            if (optionsLabel != null && !optionsLabel.isEmpty()) {
                new Label(group, SWT.NONE).setText(optionsLabel);
            }
            for (int i = 0; i < options.length; i++) {
                Button radio = new Button(group, SWT.RADIO);
                radio.setText(options[i]);
                radio.setSelection(i == defaultOption);
                int index = i;
                radio.addListener(SWT.Selection, e -> {
                    if (radio.getSelection()) {
                        chosen[0] = index;
                    }
                });
            }
            return group;
        };
        int answer = dialog.open();
        return new DialogResult(answer, chosen[0]);
    }

    private static String detail(Throwable error) {
        if (error == null) {
            return "";
        }
        return error.getMessage() != null ? error.getMessage() : error.toString();
    }

    private static final class Prompt extends MessageDialog {

        Function<Composite, Control> content;
        boolean toggle;
        boolean toggled;

        Prompt(Shell shell, String title, String message, int kind, String[] labels, int defaultIndex) {
            super(shell, title, null, message, kind, defaultIndex, labels);
        }

        @Override
        protected Control createCustomArea(Composite parent) {
            Control control = content == null ? null : content.apply(parent);
            if (toggle) {
                Button check = new Button(parent, SWT.CHECK);
                check.setText("Don't show this message again");
                check.addListener(SWT.Selection, e -> toggled = check.getSelection());
                return check;
            }
            return control;
        }
    }
}
