/*
 * Handles the fresh-state radio. It re-enables whichever field input the dialog built and copies
 * its text into resumeField. It also disables the history picker and nulls resumePoint, which
 * ConfigureListener turns into clearing the stored point.
 */
package t3.utils.export.incremental;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class FreshStateListener extends SelectionAdapter
{
    final IncrementalDialog dialog;

    FreshStateListener(IncrementalDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent event)
    {
        if (this.dialog.fieldText != null)
        {
            this.dialog.fieldText.setEnabled(true);
            this.dialog.resumeField = this.dialog.fieldText.getText();
        }
        if (this.dialog.fieldCombo != null)
        {
            this.dialog.fieldCombo.setEnabled(true);
            this.dialog.resumeField = this.dialog.fieldCombo.getText();
        }
        this.dialog.resumePoint = null;
        this.dialog.previousPointsViewer.setEnabled(false);
    }
}
