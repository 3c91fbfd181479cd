/*
 * Copies the background checkbox state into the dialog's working index, enables the apply button
 * if the copy now differs from the original (but not while the dialog is initializing), then
 * refreshes the button label.
 */
package t3.eldanex.gui.index;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class CreateInBackgroundListener extends SelectionAdapter {
    final IndexEditDialog dialog;

    CreateInBackgroundListener(IndexEditDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        dialog.workingIndex.setBackground(dialog.backgroundCheckbox.getSelection());
        if (!dialog.initializing) {
            dialog.applyButton.setEnabled(dialog.hasChanges());
        }
        dialog.updateApplyButton();
    }
}
