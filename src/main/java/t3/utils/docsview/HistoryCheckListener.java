/*
 * Copies the checkbox's selection into the dialog's historyChecked flag on every toggle, so
 * shouldRecordHistory sees the user's latest choice.
 */
package t3.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

class HistoryCheckListener extends SelectionAdapter {
    final Button button;
    final DeleteHistoryDialog dialog;

    HistoryCheckListener(DeleteHistoryDialog dialog, Button button) {
        super();
        this.dialog = dialog;
        this.button = button;
    }

    public void widgetSelected(SelectionEvent event) {
        dialog.historyChecked = this.button.getSelection();
    }
}
