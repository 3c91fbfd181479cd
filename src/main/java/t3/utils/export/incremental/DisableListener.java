/*
 * Radio listener that switches the owning dialog to disabled, which greys out the resume panel and
 * re-evaluates the OK button.
 */
package t3.utils.export.incremental;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class DisableListener extends SelectionAdapter
{
    final IncrementalDialog dialog;

    DisableListener(IncrementalDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent event)
    {
        this.dialog.setIncrementalEnabled(false);
    }
}
