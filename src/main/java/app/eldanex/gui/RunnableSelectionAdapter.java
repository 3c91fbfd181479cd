/*
 * Turns a Runnable into an SWT selection listener, so any selection of the widget it is attached
 * to runs that action, without looking at the event.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * A SWT {@link org.eclipse.swt.events.SelectionListener} that executes a {@link Runnable}
 */
class RunnableSelectionAdapter extends SelectionAdapter
{
    final Runnable action;

    final ToolbarOwner owner;
    RunnableSelectionAdapter(ToolbarOwner owner, Runnable action)
    {
        this.owner = owner;
        this.action = action;
    }

    @Override
    public void widgetSelected(SelectionEvent e)
    {
        // The action must be non-null, because it is run without a check.
        action.run();
    }
}
