/*
 * Forwards any selection on RandomDateEditor's lower-bound time picker to the editor's notifier as
 * an EXAMPLE_UPDATE event with no payload.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UpdateEventType;

class InfTimeSelectionListener extends SelectionAdapter {

	final RandomDateEditor editor;

	InfTimeSelectionListener(RandomDateEditor editor_) {
		super();
		editor = editor_;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {

		editor.updateNotifier.handleEvent(UpdateEventType.EXAMPLE_UPDATE, null);
		
	}

}
