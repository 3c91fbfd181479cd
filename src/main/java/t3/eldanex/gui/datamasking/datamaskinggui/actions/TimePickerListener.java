/*
 * Reacts to a change in the fixed-date editor's time picker by sending a METHOD_UPDATE event, with
 * no payload, through that editor's updateNotifier; no time value is passed on.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UpdateEventType;

class TimePickerListener extends SelectionAdapter {

    final FixedDateEditor owner;

    TimePickerListener(FixedDateEditor dateEditor) {
        owner = dateEditor;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.updateNotifier.handleEvent(UpdateEventType.METHOD_UPDATE, null);
    }
}
