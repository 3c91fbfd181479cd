/*
 * SWT selection handler that asks the owning panel to show its tasks whenever the widget is
 * selected, ignoring the event's details.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class TasksSelectionListener extends SelectionAdapter{
	final DataMaskingPanel owner;
	
	TasksSelectionListener (DataMaskingPanel owner)
	{	
		this.owner=owner;
	}
	
	@Override
	public void widgetSelected(SelectionEvent event) {
		owner.showTasks();
		
	}
}
