/*
 * Shows three radio buttons for the target mode and a name field that only the new-name choice
 * enables. Each change of mode or name runs validate, which asks the given validator about the
 * name only in new-name mode and enables OK only when the validator reports no problem. Every
 * button closes the dialog with its own id as the return code. getTargetMode, getValue and
 * isApplyToAll keep their last values after closing, so callers read them then.
 */
package t3.utils.export;

import java.util.Optional;
import java.util.function.Function;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;

/**
 * Asks what to do when a copied database's name is taken on the target server: merge into it,
 * replace it, or copy under a new name. Skip answers IGNORE_ID, cancelling all answers ABORT_ID.
 */
public class NameConflictDialog extends Dialog {

    private final String message;
    private final Function<String, Optional<String>> validator;
    private final String sourceName;
    private final String sourceConnection;
    private final String targetConnection;
    private final boolean oneOfMany;
    private String value;
    /**
     * New name is the preselected mode, and the radio selection reflects this field.
     */
    private TargetMode targetMode = TargetMode.CREATE_NEW_TARGET;
    private boolean applyToAll;
    private Label error;

    public NameConflictDialog(Shell shell, String message, String defaultName, Function<String, Optional<String>> validator,
            String sourceName, String sourceConnection, String targetConnection, boolean oneOfMany) {
        super(shell);
        this.message = message;
        // Starts as the default name; after edits it holds the trimmed text.
        this.value = defaultName;
        this.validator = validator;
        this.sourceName = sourceName;
        this.sourceConnection = sourceConnection;
        this.targetConnection = targetConnection;
        this.oneOfMany = oneOfMany;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Copy " + sourceName + " from " + sourceConnection + " to " + targetConnection);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        // Two columns: each radio sits on the left, and the right cell holds the name field beside
        // the new-name radio or an empty label beside the other two.
        area.setLayout(LayoutBuilder.create().margins(10, 10).columns(2).build());
        Label label = new Label(area, SWT.WRAP);
        label.setText(message);
        label.setLayoutData(LayoutDataBuilder.create().span(2, 1).hint(400, SWT.DEFAULT).build());
        Text name = new Text(area, SWT.BORDER);
        // The order fixes the layout rows: new name first, then merge, then replace.
        for (TargetMode mode : new TargetMode[] {TargetMode.CREATE_NEW_TARGET, TargetMode.APPEND, TargetMode.REPLACE_TARGET}) {
            Button radio = new Button(area, SWT.RADIO);
            radio.setText(mode == TargetMode.APPEND ? "Merge into the existing database"
                    : mode == TargetMode.REPLACE_TARGET ? "Replace the existing database" : "New database named:");
            radio.setSelection(mode == targetMode);
            radio.addListener(SWT.Selection, e -> {
                targetMode = mode;
                // The name field is enabled only in new-name mode; switching away leaves value at
                // the last typed text.
                name.setEnabled(mode == TargetMode.CREATE_NEW_TARGET);
                validate();
            });
            if (mode == TargetMode.CREATE_NEW_TARGET) {
                // The Text was created before the loop, so moveBelow places it right after the
                // new-name radio, filling that row's right cell.
                name.moveBelow(radio);
            } else {
                new Label(area, SWT.NONE);
            }
        }
        // The text is set before the modify listener is attached, so validate does not run before
        // the error label and the OK button exist.
        name.setText(value);
        name.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        name.addModifyListener(e -> {
            // The text is trimmed, so "  sales " is validated and returned as "sales".
            value = name.getText().trim();
            validate();
        });
        Button all = new Button(area, SWT.CHECK);
        all.setText("Apply to all databases");
        // The checkbox is always created and only hidden when oneOfMany is false, so the grid
        // keeps its cell.
        all.setVisible(oneOfMany);
        all.addListener(SWT.Selection, e -> applyToAll = all.getSelection());
        error = new Label(area, SWT.WRAP);
        error.setLayoutData(LayoutDataBuilder.create().grab(true, false).span(2, 1).build());
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.IGNORE_ID, "Skip", false);
        createButton(parent, IDialogConstants.ABORT_ID, "Cancel all", false);
        // validate runs here because it needs the OK button, which only exists after createButton;
        // it sets the first error text and the OK state.
        validate();
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // No button is vetoed: each press, including Skip and Cancel all, closes the dialog.
        setReturnCode(buttonId);
        close();
    }

    private void validate() {
        // Merge and replace skip the validator, so OK is enabled for them whatever the name field
        // holds; the validator returns a message for an unusable name and empty otherwise.
        Optional<String> problem = targetMode == TargetMode.CREATE_NEW_TARGET ? validator.apply(value) : Optional.empty();
        error.setText(problem.orElse(""));
        getButton(IDialogConstants.OK_ID).setEnabled(problem.isEmpty());
    }

    public TargetMode getTargetMode() {
        return targetMode;
    }

    public String getValue() {
        return value;
    }

    public boolean isApplyToAll() {
        return applyToAll;
    }
}
