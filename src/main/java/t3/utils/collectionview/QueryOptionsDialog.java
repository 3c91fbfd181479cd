/*
 * Edits a copy of the given find options, the disk-use flag and the collation, and returns the
 * copy from getFindOptions, leaving the caller's object as it was. The copy is changed only in
 * okPressed.
 */
package t3.utils.collectionview;

import com.mongodb.internal.client.model.FindOptions;

import org.bson.Document;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.DocumentConverter;
import t3.utils.JsonUtils;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * The find options of a collection query: whether the server may use disk, and the collation.
 */
class QueryOptionsDialog extends Dialog {

    private final FindOptions options;
    private Button diskUse;
    private StyledText collation;

    QueryOptionsDialog(final Shell shell, final FindOptions options) {
        super(shell);
        // Copies just the two fields this dialog edits; other settings of the passed options are
        // not carried over.
        this.options = new FindOptions().allowDiskUse(options.isAllowDiskUse()).collation(options.getCollation());
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        getShell().setText("Query Options");
        final Composite area = (Composite) super.createDialogArea(parent);
        diskUse = new Button(area, SWT.CHECK);
        diskUse.setText("Allow disk use");
        // Boolean.TRUE.equals turns a null flag into an unchecked box instead of failing on
        // unboxing.
        diskUse.setSelection(Boolean.TRUE.equals(options.isAllowDiskUse()));
        new Label(area, SWT.NONE).setText("Collation (empty for none):");
        collation = new StyledText(area, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
        collation.setFont(JFaceResources.getTextFont());
        // A null JSON from the converter shows as an empty editor, matching the label's rule that
        // empty means no collation.
        final String json = DocumentConverter.collationToJson(options.getCollation());
        collation.setText(json == null ? "" : json);
        collation.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        ((GridData) collation.getLayoutData()).widthHint = 400;
        ((GridData) collation.getLayoutData()).heightHint = 80;
        return area;
    }

    @Override
    protected void okPressed() {
        try {
            // The disk-use flag is written before the collation is parsed, so a failed parse
            // leaves it already updated while the dialog stays open.
            options.allowDiskUse(diskUse.getSelection());
            // Blank text clears the collation; otherwise the text is parsed to a document and then
            // to a Collation, and a failure in either step lands in the catch.
            options.collation(collation.getText().isBlank() ? null : JsonUtils.parseCollation(Document.parse(collation.getText())));
            super.okPressed();
        } catch (Exception e) {
            // Closing is skipped, so the collation can be corrected and OK pressed again.
            MessageDialogs.showError(getShell(), "Query Options", "Invalid collation: " + e.getMessage());
        }
    }

    FindOptions getFindOptions() {
        return options;
    }
}
