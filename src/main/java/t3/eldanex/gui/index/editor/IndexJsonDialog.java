/*
 * A resizable dialog that shows the index definition as indented JSON in a multi-line text. Unless
 * opened read-only, pressing OK parses the text and loads it into the index. If parsing or loading
 * throws, an error message appears and the dialog stays open, so the user can correct the text.
 * Cancel, and OK on a read-only dialog, close it without touching the index.
 */
package t3.eldanex.gui.index.editor;

import org.bson.Document;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.bson.json.JsonWriterSettings;

import t3.eldanex.gui.index.model.IndexEditorModel;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * Shows the index definition as JSON. Unless read-only, OK loads the edited JSON into the index.
 */
public class IndexJsonDialog extends Dialog {

    private final IndexEditorModel index;
    private final boolean readOnly;
    private Text text;

    public IndexJsonDialog(Shell shell, IndexEditorModel index, boolean readOnly) {
        super(shell);
        this.index = index;
        this.readOnly = readOnly;
        // RESIZE is added to the default dialog style so the long JSON can be given more room.
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Index JSON");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        // In read-only mode the text can still be selected and copied, just not edited.
        text = new Text(area, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | (readOnly ? SWT.READ_ONLY : 0));
        text.setLayoutData(LayoutDataBuilder.create().grab(true, true).align(SWT.FILL, SWT.FILL).build());
        text.setText(index.toDocument().toJson(JsonWriterSettings.builder().indent(true).build()));
        return area;
    }

    @Override
    protected Point getInitialSize() {
        // The size is scaled, so the dialog looks the same size on high-DPI displays.
        return new Point(WidgetUtils.scale(500), WidgetUtils.scale(450));
    }

    @Override
    protected void buttonPressed(int buttonId) {
        if (buttonId == IDialogConstants.OK_ID && !readOnly) {
            try {
                index.fromDocument(Document.parse(text.getText()));
            } catch (RuntimeException e) {
                MessageDialogs.showError(getShell(), "Invalid JSON", "The index definition is not valid JSON:\n\n" + e.getMessage());
                // Returning before super.buttonPressed keeps the dialog open after the error.
                return;
            }
        }
        super.buttonPressed(buttonId);
    }
}
