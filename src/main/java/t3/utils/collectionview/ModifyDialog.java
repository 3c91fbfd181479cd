/*
 * Collects a filter, an optional update document and a multi flag for an update or delete, and
 * returns them through its getters once OK succeeds. The caller opens the dialog and reads
 * getFilter, getChanges and isMulti afterwards; after Cancel they stay null or false. One class
 * serves both actions, and the update flag decides the title, the checkbox label and whether the
 * second editor exists.
 */
package t3.utils.collectionview;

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

import t3.utils.gui.dialogs.MessageDialogs;

/**
 * The Update and Delete dialogs of a collection: a filter, for an update the update document, and
 * whether all matching documents are changed or only the first.
 */
class ModifyDialog extends Dialog {

    /**
     * Fixed at construction; when false, updateText is never created.
     */
    private final boolean update;
    private final String initialFilter;
    private StyledText filterText;
    private StyledText updateText;
    private Button multiButton;
    /**
     * Set only in okPressed, so both stay null when the dialog was cancelled.
     */
    private Document filter;
    private Document changes;
    private boolean multi;

    ModifyDialog(final Shell shell, final boolean update, final String filter) {
        super(shell);
        this.update = update;
        this.initialFilter = filter;
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        getShell().setText(update ? "Update Documents" : "Delete Documents");
        final Composite area = (Composite) super.createDialogArea(parent);
        new Label(area, SWT.NONE).setText("Filter:");
        filterText = editor(area, initialFilter);
        if (update) {
            new Label(area, SWT.NONE).setText("Update:");
            // The update editor starts with an empty $set so only the fields need filling in.
            updateText = editor(area, "{ \"$set\" : { } }");
        }
        multiButton = new Button(area, SWT.CHECK);
        multiButton.setText(update ? "Update all matching documents" : "Delete all matching documents");
        // Checked at start, so unless the user clears it the operation covers every match rather
        // than only the first.
        multiButton.setSelection(true);
        return area;
    }

    private static StyledText editor(final Composite parent, final String text) {
        final StyledText editor = new StyledText(parent, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        editor.setFont(JFaceResources.getTextFont());
        editor.setText(text);
        // Both editors take the extra space, so resizing the dialog grows them; the hints set
        // their starting size of 500 by 100 pixels.
        editor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        ((GridData) editor.getLayoutData()).widthHint = 500;
        ((GridData) editor.getLayoutData()).heightHint = 100;
        return editor;
    }

    @Override
    protected void okPressed() {
        try {
            // Both texts are parsed before multi is stored or the dialog closes; a parse failure
            // throws, the error box shows, and the dialog stays open with the text kept for
            // correction.
            filter = Document.parse(filterText.getText());
            // For a delete, changes stays null and updateText, which was never created, is not
            // read.
            changes = update ? Document.parse(updateText.getText()) : null;
            multi = multiButton.getSelection();
            super.okPressed();
        } catch (RuntimeException e) {
            // The dialog's own title becomes the message title, so the box reads Update Documents
            // or Delete Documents.
            MessageDialogs.showError(getShell(), getShell().getText(), "Invalid JSON: " + e.getMessage());
        }
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    Document getFilter() {
        return filter;
    }

    Document getChanges() {
        return changes;
    }

    boolean isMulti() {
        return multi;
    }
}
