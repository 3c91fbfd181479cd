/*
 * Asks for a target table name in an editable combo that lists the given tables, and returns it
 * trimmed, or null when left blank.
 */
package t3.eldanex.gui.migrationtosql;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.docking.LayoutDataBuilder;

/**
 * Asks for the name of a unit's target table; the tables of the target connection are offered.
 */
class NameDialog extends Dialog {
    private final List<String> tables;
    private Combo combo;
    private String newName;

    NameDialog(Shell shell, List tables) {
        super(shell);
        this.tables = tables;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Target Table");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        new Label(area, SWT.NONE).setText("Name of the target table:");
        // DROP_DOWN keeps the combo editable, so a name not in the list can be typed.
        combo = new Combo(area, SWT.DROP_DOWN);
        combo.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        tables.forEach(combo::add);
        return area;
    }

    @Override
    protected void okPressed() {
        // Read before super.okPressed disposes the combo: "  orders " gives "orders", and a blank
        // entry gives null. After Cancel the name stays null.
        newName = combo.getText().isBlank() ? null : combo.getText().trim();
        super.okPressed();
    }

    String getNewName() {
        return newName;
    }
}
