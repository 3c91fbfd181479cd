/*
 * Shows a read-only StyledText with the prompt's text and style ranges above a multi-line wrapping
 * field seeded with the initial value. OK copies the field's text into the value. After cancel,
 * getValue still returns the value given to the constructor.
 */
package t3.utils.gui.dialogs;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Edits a multi-line note below a styled prompt.
 */
public class NoteDialog extends BaseDialog {

    private final String title;
    private final StyledString message;
    private String value;
    private Text text;

    public NoteDialog(Shell parentShell, String title, StyledString message, String value) {
        super(parentShell);
        this.title = title;
        this.message = message;
        this.value = value;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(title);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        StyledText prompt = new StyledText(area, SWT.WRAP | SWT.READ_ONLY);
        prompt.setText(message.getString());
        prompt.setStyleRanges(message.getStyleRanges());
        // The prompt takes the dialog's background so it reads as a label rather than an input.
        prompt.setBackground(area.getBackground());
        prompt.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        text = new Text(area, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        data.widthHint = 420;
        data.heightHint = 140;
        text.setLayoutData(data);
        // A null value is shown as empty, since SWT Text rejects a null text.
        text.setText(value == null ? "" : value);
        return area;
    }

    @Override
    protected void okPressed() {
        // The text is read before super.okPressed closes the dialog and disposes the field.
        value = text.getText();
        super.okPressed();
    }

    public String getValue() {
        return value;
    }
}
