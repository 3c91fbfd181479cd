/*
 * Gathers the copy options into fields. The constructor preselects the first target mode the
 * DuplicateMode allows. Setters called before opening adjust the description, the apply-to-all
 * label and the mode. createDialogArea builds a two-column grid whose widgets write back into the
 * fields through listeners, and the getters read them after the dialog closes, with isConfirmed
 * telling OK from cancel. Several getter pairs return the same field under two names.
 */
package t3.utils.export;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import app.utils.connman.Connection3;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.gui.ChoiceCombo;

/**
 * Asks how to copy a collection whose name is taken in the target: append, copy under a new name
 * or replace; how existing _ids are treated; whether indexes and the validator are copied; and
 * whether the answer applies to the remaining collections.
 */
public class CopyOptionsDialog extends Dialog {

    private final boolean showApplyToAll;
    private final boolean showIndexes;
    /**
     * Decides which target modes can be chosen; disallowed ones are shown disabled and
     * setTargetMode ignores them.
     */
    private final DuplicateMode duplication;
    private String newName;
    /**
     * Stays null when the DuplicateMode allows no mode.
     */
    private TargetMode targetMode;
    private InsertMode insertMode = InsertMode.INSERT_WITH_NEW_ID_ON_CLASH;
    private boolean copyIndexes = true;
    private boolean copyValidator;
    private boolean applyToAll;
    private boolean confirmed;
    private String applyToAllLabel = "Apply to all collections";
    private String description = "";
    private Text nameText;

    public CopyOptionsDialog(Shell shell, String newName, boolean showApplyToAll, boolean showIndexes, boolean copyValidator,
            DuplicateMode duplication) {
        super(shell);
        this.newName = newName;
        this.showApplyToAll = showApplyToAll;
        this.showIndexes = showIndexes;
        this.copyValidator = copyValidator;
        this.duplication = duplication;
        for (TargetMode mode : TargetMode.values()) {
            // The null check keeps the first allowed mode in declaration order; later allowed
            // modes don't replace it.
            if (targetMode == null && duplication.allows(mode)) {
                targetMode = mode;
            }
        }
    }

    public void setApplyToAllLabel(String label) {
        applyToAllLabel = label;
    }

    public void setSourceAndTarget(Connection3 source, String sourceDb, String sourceCollection, Connection3 target,
            String targetDb, String targetCollection) {
        // Must be called before the dialog area is built, since the label reads description only
        // then.
        description = "Copy " + source.getConnectionName() + " > " + sourceDb + "." + sourceCollection + " to "
                + target.getConnectionName() + " > " + targetDb + ", which already has a collection \"" + targetCollection + "\".";
    }

    public void setTargetMode(TargetMode mode) {
        if (duplication.allows(mode)) {
            targetMode = mode;
        }
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Copy collection");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        // Each radio takes the first column and its name field, or an empty filler label, the
        // second, so every radio starts a new row.
        area.setLayout(LayoutBuilder.create().margins(10, 10).columns(2).build());
        Label label = new Label(area, SWT.WRAP);
        label.setText(description);
        label.setLayoutData(LayoutDataBuilder.create().grab(true, false).span(2, 1).hint(420, SWT.DEFAULT).build());
        for (TargetMode mode : TargetMode.values()) {
            Button radio = new Button(area, SWT.RADIO);
            radio.setText(mode.getDescription());
            radio.setEnabled(duplication.allows(mode));
            radio.setSelection(mode == targetMode);
            radio.addListener(SWT.Selection, e -> {
                // An SWT radio also fires Selection when it is deselected; checking getSelection
                // acts only for the newly chosen one.
                if (radio.getSelection()) {
                    targetMode = mode;
                    // The name field is usable only while the new-target mode is chosen.
                    nameText.setEnabled(mode == TargetMode.CREATE_NEW_TARGET);
                }
            });
            if (mode == TargetMode.CREATE_NEW_TARGET) {
                nameText = new Text(area, SWT.BORDER);
                nameText.setText(newName);
                nameText.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
                nameText.addModifyListener(e -> {
                    // Trimmed; a blank name disables OK so a copy under an empty name can't be
                    // confirmed.
                    newName = nameText.getText().trim();
                    getButton(IDialogConstants.OK_ID).setEnabled(!newName.isEmpty());
                });
            } else {
                // Filler that keeps the grid aligned.
                new Label(area, SWT.NONE);
            }
        }
        // Sets the starting state to match the preselected mode, as the radio listener runs only
        // on user changes.
        nameText.setEnabled(targetMode == TargetMode.CREATE_NEW_TARGET);
        new Label(area, SWT.NONE).setText("When an _id exists:");
        // Preselects the current insert mode, which starts as INSERT_WITH_NEW_ID_ON_CLASH.
        ChoiceCombo<InsertMode> mode = ChoiceCombo.create(area, InsertMode.class, insertMode, InsertMode::toLongDescription);
        mode.setOnChange(m -> insertMode = m);
        check(area, "Copy indexes", copyIndexes, showIndexes, b -> copyIndexes = b);
        // Always visible, unlike the indexes and apply-to-all checkboxes, which follow the
        // constructor flags.
        check(area, "Copy the document validator", copyValidator, true, b -> copyValidator = b);
        check(area, applyToAllLabel, applyToAll, showApplyToAll, b -> applyToAll = b);
        return area;
    }

    private static void check(Composite area, String text, boolean value, boolean visible,
            java.util.function.Consumer<Boolean> onChange) {
        Button check = new Button(area, SWT.CHECK);
        check.setText(text);
        check.setSelection(value);
        // A hidden checkbox still takes its grid row, and its field keeps the initial value.
        check.setVisible(visible);
        check.setLayoutData(LayoutDataBuilder.create().span(2, 1).build());
        check.addListener(SWT.Selection, e -> onChange.accept(check.getSelection()));
    }

    @Override
    protected void okPressed() {
        // Set only through OK; cancelling or closing the dialog leaves it false.
        confirmed = true;
        super.okPressed();
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public TargetMode getTargetMode() {
        return targetMode;
    }

    public TargetMode getCopyMode() {
        return targetMode;
    }

    public InsertMode getInsertMode() {
        return insertMode;
    }

    public InsertMode getClashPolicy() {
        return insertMode;
    }

    public String getNewName() {
        return newName;
    }

    public String getTargetName() {
        return newName;
    }

    public boolean isCopyIndexes() {
        return copyIndexes;
    }

    public boolean isCopyDocumentValidator() {
        return copyValidator;
    }

    public boolean isApplyToAll() {
        return applyToAll;
    }
}
