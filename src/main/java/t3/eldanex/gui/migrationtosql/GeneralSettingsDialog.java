/*
 * Asks whether existing target tables are dropped before they are created, starting from the given
 * preference and adding a note when some units already have a target.
 */
package t3.eldanex.gui.migrationtosql;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * The general settings of a migration: whether existing target tables are dropped first.
 */
class GeneralSettingsDialog extends Dialog {
    /**
     * Changed only by okPressed, so after Cancel getPreference returns the value passed in.
     */
    private boolean preference;
    private final boolean unitsHaveTargets;
    private Button dropTables;

    GeneralSettingsDialog(Shell shell, boolean preference, boolean unitsHaveTargets) {
        super(shell);
        this.preference = preference;
        this.unitsHaveTargets = unitsHaveTargets;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("General Export Settings");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        dropTables = new Button(area, SWT.CHECK);
        dropTables.setText("Drop existing target tables before creating them");
        dropTables.setSelection(preference);
        if (unitsHaveTargets) {
            new Label(area, SWT.WRAP).setText("The setting applies to every unit, including the selected units that already have a target.");
        }
        return area;
    }

    @Override
    protected void okPressed() {
        // Read before super.okPressed closes the dialog and disposes the checkbox.
        preference = dropTables.getSelection();
        super.okPressed();
    }

    boolean getPreference() {
        return preference;
    }
}
