/*
 * Shows a dialog that edits the validation of one collection through a ValidatorPanel, titled with
 * the database, the collection and the connection's name. Callers set the collection name and the
 * current validation before opening, because configureShell and createDialogArea read them while
 * the dialog is built. Pressing OK parses the panel; if the JSON is invalid an error is shown and
 * the dialog stays open. Otherwise the parsed validation is kept for getEdited and the dialog
 * closes.
 */
package t3.eldanex.gui.validator;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import app.utils.connman.Connection3;
import t3.eldanex.gui.validation.ValidatorPanel;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * The dialog that edits the validator of a collection. OK is taken only when the validator is
 * valid JSON; the result is then getEdited.
 */
public class ValidatorEditor extends Dialog {

    private final Connection3 connection;
    private final String database;
    /**
     * Read only in configureShell, so it has to be set before open, or the title shows "null".
     */
    private String collection;
    private ValidatorInfo validator;
    /**
     * Null until OK succeeds, so a cancelled dialog leaves it null.
     */
    private ValidatorInfo edited;
    private ValidatorPanel panel;

    public ValidatorEditor(Shell shell, Connection3 connection, String database) {
        super(shell);
        this.connection = connection;
        this.database = database;
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    public void setCollectionName(String collection) {
        this.collection = collection;
    }

    public void setValidator(ValidatorInfo validator) {
        this.validator = validator;
    }

    /**
     * The validation accepted with OK, or null when the dialog was cancelled.
     */
    public ValidatorInfo getEdited() {
        return edited;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Validator of " + database + "." + collection + " (" + connection.getConnectionName() + ")");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        panel = new ValidatorPanel(area);
        panel.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        // With no validation set, the panel keeps its empty editor and the first level and action.
        if (validator != null) {
            panel.setValidator(validator);
        }
        return area;
    }

    @Override
    protected Point getInitialSize() {
        return new Point(WidgetUtils.scale(600), WidgetUtils.scale(500));
    }

    @Override
    protected void buttonPressed(int buttonId) {
        if (buttonId == IDialogConstants.OK_ID) {
            try {
                edited = panel.getValidator();
            } catch (IllegalArgumentException e) {
                // Returning before super.buttonPressed keeps the dialog open, so the user can
                // correct the JSON.
                MessageDialogs.showError(getShell(), "Validator", e.getMessage());
                return;
            }
        }
        // Cancel, and OK after a successful parse, reach the default handling, which closes the
        // dialog.
        super.buttonPressed(buttonId);
    }
}
