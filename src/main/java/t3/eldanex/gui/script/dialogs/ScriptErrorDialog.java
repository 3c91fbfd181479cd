/*
 * Shows a message and a script in a dialog that has only an OK button. The constructor only stores
 * the texts and title. createDialogArea puts the wrapped message label above a scrollable,
 * read-only text holding the script, and createButtonsForButtonBar replaces the default buttons
 * with OK alone.
 */
package t3.eldanex.gui.script.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.gui.dialogs.BaseDialog;

/**
 * Shows why a script could not be used, with the script below the message.
 */
public class ScriptErrorDialog extends BaseDialog {

    private final String message;
    private final String script;

    public ScriptErrorDialog(Shell shell, String title, String message, String script) {
        super(shell, true);
        this.message = message;
        this.script = script;
        setDialogTitle(title);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(LayoutBuilder.create().margins(10, 10).build());
        new Label(area, SWT.WRAP).setText(message);
        Text text = new Text(area, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
        // A null script is shown as an empty text instead of being passed to setText.
        text.setText(script == null ? "" : script);
        // The hint asks for about 500 by 200 pixels, and grabbing both ways gives the script any
        // extra room when the dialog is resized.
        text.setLayoutData(LayoutDataBuilder.create().grab(true, true).hint(500, 200).build());
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    }
}
