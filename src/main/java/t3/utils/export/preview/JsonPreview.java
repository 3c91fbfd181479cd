/*
 * A composite with a busy spinner above a read-only, scrollable text area. Callers call
 * setLoading(true) while documents load, then show the result with setDocuments or setMessage,
 * both of which stop and hide the spinner before replacing the text; clear returns to an empty,
 * idle state. Documents are shown one after another as indented shell-mode JSON.
 */
package t3.utils.export.preview;

import java.util.List;

import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import t3.utils.DocumentConverter;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.document.DocumentNode;
import t3.utils.gui.Spinner;
import t3.utils.gui.SpinnerSize;

/**
 * Shows the documents an import would write, as shell JSON, with a busy spinner while they load.
 */
public class JsonPreview extends Composite {

    /**
     * Shell mode prints BSON types in shell syntax, such as ObjectId(...), rather than as plain
     * JSON.
     */
    private static final JsonWriterSettings SHELL = JsonWriterSettings.builder().outputMode(JsonMode.SHELL).indent(true).build();

    private final Spinner spinner;
    private final Text text;

    public JsonPreview(Composite parent, int style) {
        super(parent, style);
        setLayout(LayoutBuilder.create().margins(0, 0).build());
        spinner = new Spinner(this, SWT.NONE, SpinnerSize.Spinner16x16);
        spinner.setLayoutData(LayoutDataBuilder.create().build());
        text = new Text(this, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
        text.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        // The spinner starts hidden and stopped.
        setLoading(false);
    }

    public void setLoading(boolean loading) {
        spinner.setVisible(loading);
        if (loading) {
            spinner.start();
        } else {
            spinner.stop();
        }
    }

    public void clear() {
        setLoading(false);
        text.setText("");
    }

    /** Shows the documents (BSON documents or field trees). */
    public void setDocuments(List documents) {
        StringBuilder json = new StringBuilder();
        for (Object document : documents) {
            // DocumentNode trees are converted to BSON first; any other element must be an
            // org.bson.Document, or the cast fails.
            org.bson.Document bson = document instanceof DocumentNode ? DocumentConverter.convert((DocumentNode) document)
                    : (org.bson.Document) document;
            json.append(bson.toJson(SHELL)).append('\n');
        }
        setLoading(false);
        text.setText(json.toString());
    }

    /** Shows a message in place of documents, such as a read error. */
    public void setMessage(String message) {
        setLoading(false);
        text.setText(message);
    }
}
