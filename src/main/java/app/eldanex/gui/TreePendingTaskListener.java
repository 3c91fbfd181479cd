/*
 * Forwards each selection to the owning ConnectionTree's addPendingTask, ignoring the event's
 * contents.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class TreePendingTaskListener extends SelectionAdapter {
    /**
     * Set once by the constructor; never reassigned.
     */
    final ConnectionTree outer;

    TreePendingTaskListener(ConnectionTree ct) {
        outer = ct;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        outer.addPendingTask();
    }
}
