/*
 * Shows a highlighting JSON editor with a red error label below it. The editor is filled from
 * content only when the dialog area is built, so setContent has to be called before the dialog
 * opens. On OK the editor text is parsed as a shell-syntax document. Only when that parse succeeds
 * is the text copied into content and the dialog closed. A failed parse shows its message in the
 * label and leaves the dialog open.
 */
package t3.utils.jsoneditor;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.editor.AnalysisService;
import t3.utils.editor.HighlightableEditor;
import t3.utils.gui.dialogs.BaseDialog;
import t3.utils.mongoshell.ShellValues;

/**
 * Edits a JSON document in a dialog; OK is only taken while the text is a valid document.
 */
public class JsonEditorDialog extends BaseDialog {

    private final int width;
    private final int height;
    /**
     * Starts empty, and it changes only through setContent or a successful OK, so cancelling
     * leaves the previous value in place.
     */
    private String content = "";
    private String okText = IDialogConstants.OK_LABEL;
    private HighlightableEditor editor;
    private Label error;

    /** Width and height in pixels; 0 for the default size. */
    public JsonEditorDialog(Shell shell, int width, int height) {
        super(shell, "JsonEditorDialog_", true);
        this.width = width;
        this.height = height;
    }

    public void setTitle(String title) {
        setDialogTitle(title);
    }

    public void setOkButtonText(String text) {
        okText = text;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(LayoutBuilder.create().margins(10, 10).build());
        editor = new HighlightableEditor(area, SWT.BORDER, AnalysisService.JAVA_JSON, 15);
        // When no positive size is given, the editor asks for 500 pixels of width and a height of
        // -1, which leaves the height to the layout.
        editor.setLayoutData(LayoutDataBuilder.create().grab(true, true).hint(width > 0 ? width : 500, height > 0 ? height : -1).build());
        editor.setText(content);
        error = new Label(area, SWT.WRAP);
        error.setForeground(area.getDisplay().getSystemColor(SWT.COLOR_RED));
        error.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        Button ok = createButton(parent, IDialogConstants.OK_ID, okText, true);
        ok.setFocus();
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void okPressed() {
        try {
            ShellValues.parse(editor.getText(), QueryParseException.Part.QUERY);
        } catch (QueryParseException e) {
            error.setText(e.getMessage());
            // Lays the area out again so that the label takes the height of the newly wrapped
            // message.
            error.getParent().layout(true);
            return;
        }
        content = editor.getText();
        super.okPressed();
    }
}
