/*
 * Handles the select-point radio. It locks whichever field input exists, enables the history
 * picker, and takes the picker's current selection as the dialog's resume point. resumeField is
 * left unchanged here; the picker's change callback sets it when an entry is chosen.
 */
package t3.utils.export.incremental;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.tasks.export.resume.ResumePoint;

class ResumePointListener extends SelectionAdapter
{
    final IncrementalDialog dialog;

    ResumePointListener(IncrementalDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent event)
    {
        if (this.dialog.fieldText != null)
            this.dialog.fieldText.setEnabled(false);
        if (this.dialog.fieldCombo != null)
            this.dialog.fieldCombo.setEnabled(false);
        this.dialog.previousPointsViewer.setEnabled(true);
        this.dialog.resumePoint = (ResumePoint) this.dialog.previousPointsViewer.getSelection();
    }
}
