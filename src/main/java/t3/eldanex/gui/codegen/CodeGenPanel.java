package t3.eldanex.gui.codegen;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.codegen.ShellFormatter;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.editor.AnalysisService;
import t3.utils.editor.HighlightableEditor;

/**
 * The Query Code tab: the current query as code of a chosen language.
 */
public class CodeGenPanel extends Composite {

    private Combo language;
    private HighlightableEditor editor;
    private Label status;
    private GridData editorLayoutData = LayoutDataBuilder.create().grab(true, true).build();
    private Object source;

    public CodeGenPanel(Composite parent, int style, CodeOrigin origin) {
        super(parent, style);
    }

    public void setEditorLayoutData(GridData layoutData) {
        editorLayoutData = layoutData;
        if (editor != null) {
            editor.setLayoutData(layoutData);
        }
    }

    /** Builds the language choice, the status line and the read-only code view. */
    public void setupEditor() {
        Composite bar = new Composite(this, SWT.NONE);
        bar.setLayout(LayoutBuilder.create().columns(3).margins(5, 2).build());
        bar.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        new Label(bar, SWT.NONE).setText("Language:");
        language = new Combo(bar, SWT.READ_ONLY);
        language.setItems(ShellFormatter.LANGUAGES.toArray(new String[0]));
        language.select(0);
        language.addListener(SWT.Selection, e -> refreshCode());
        status = new Label(bar, SWT.NONE);
        status.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        editor = new HighlightableEditor(this, SWT.NONE, AnalysisService.JAVA_JSON, 10);
        editor.setEditable(false);
        editor.setLayoutData(editorLayoutData);
    }

    /** Colours the code by its syntax. */
    public void setupHighlighting() {
        editor.setHighlighting(true);
    }

    public void setSource(Object source) {
        this.source = source;
    }

    /** Writes the code of the current query again. */
    public void refreshCode() {
        editor.setText(source == null ? "" : ShellFormatter.getFormatter(language.getText()).format(source));
        setStatus("");
    }

    /** Shows the code of the current query again, after a run. */
    public void resetCode() {
        refreshCode();
    }

    protected void setStatus(String text) {
        status.setText(text);
        status.getParent().layout(true);
    }

    protected HighlightableEditor getEditor() {
        return editor;
    }
}
