/*
 * Shows a delete confirmation built on the JFace message dialog and, unless history is reported
 * unavailable, puts a checkbox and a filler label in the button bar ahead of the usual buttons.
 * The constructor resolves the checkbox's starting value from the optional per-collection setting
 * and the global settings. shouldRecordHistory combines that value with the availability check
 * when the caller reads the outcome.
 */
package t3.utils.docsview;

import java.util.Optional;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import app.utils.connman.HistorySetting;
import t3.utils.AppInfo;
import t3.utils.settings.AppSettings;
import t3.utils.docking.LayoutDataBuilder;

/**
 * Dialog for delete operation that shows a message and, where history is available, a checkbox so that user can
 * choose whether deleted documents should be added to collection history.
 */
public class DeleteHistoryDialog extends MessageDialog {
    /**
     * Resolved once in the constructor; it sets both the initial selection and the enabled state
     * of the checkbox.
     */
    boolean historyChecked;
    /**
     * historySetting is expected to hold a HistorySetting; an empty Optional turns the history
     * option off.
     */
    public DeleteHistoryDialog(Shell shell, String title, String message, String[] buttonLabels, Optional historySetting) {
        super(shell, title, null, message, 3, buttonLabels, 0);
        if (historySetting.isPresent()) {
            HistorySetting setting = (HistorySetting)historySetting.get();
            // GLOBAL_DEFAULT defers to the application-wide collection history flag; otherwise
            // only ALWAYS_ENABLED gives true, so any other setting yields false.
            historyChecked = setting == HistorySetting.GLOBAL_DEFAULT ?
                AppSettings.getInstance().isCollectionHistoryEnabled() : setting == HistorySetting.ALWAYS_ENABLED;
        } else {
            historyChecked = false;
        }
    }

    protected void createButtonsForButtonBar(Composite composite) {
        composite.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER)
            .span(2, 1).grab(true, false).build());
        if (!AppInfo.getInstance().isHistoryUnavailable()) {
            Button button = new Button(composite, SWT.CHECK);
            // When the resolved value is false, the box is shown unchecked and disabled, so it
            // cannot be switched on from this dialog.
            button.setEnabled(historyChecked);
            button.setSelection(historyChecked);
            button.setText("Add documents deleted through this operation to collection history.");
            button.setLayoutData(LayoutDataBuilder.create().build());
            // The listener receives both this dialog and the button.
            button.addSelectionListener(new HistoryCheckListener(this, button));
        }

        new Label(composite, SWT.NONE).setLayoutData(
            LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).
                grab(true, false).build());
        // Two columns are added for the checkbox and the filler label, and the base call below
        // then adds the buttons after them; the filler grabs the spare horizontal space, which
        // pushes the buttons to the right.
        GridLayout layout = (GridLayout)composite.getLayout();
        layout.numColumns += 2;
        layout.makeColumnsEqualWidth = false;
        super.createButtonsForButtonBar(composite);
    }

    /**
     * Returns false whenever history is unavailable, whatever the checkbox state.
     */
    public boolean shouldRecordHistory() {
        return !AppInfo.getInstance().isHistoryUnavailable() && historyChecked;
    }
}
