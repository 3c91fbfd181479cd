package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * A SWT {@link org.eclipse.swt.events.SelectionListener} that does nothing if the action is {@code null}
 */
class OptionalRunnableSelectionAdapter extends SelectionAdapter
{
    final Runnable action;

    final ToolbarOwner owner;
    OptionalRunnableSelectionAdapter(ToolbarOwner owner, Runnable action)
    {
        this.owner = owner;
        this.action = action;
    }

    @Override
    public void widgetSelected(SelectionEvent e)
    {
        // A null action is allowed; the click is then ignored instead of throwing.
        if (action != null)
        {
            action.run();
        }
    }
}
