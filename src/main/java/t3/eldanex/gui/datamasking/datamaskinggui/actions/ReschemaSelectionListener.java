/*
 * SWT selection handler that forwards every widget selection to the owning panel's reschema method
 * and ignores the event's details.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ReschemaSelectionListener extends SelectionAdapter{
	final DataMaskingPanel owner;
	ReschemaSelectionListener(DataMaskingPanel owner)
	{
		this.owner=owner;
		}
	@Override
	public void widgetSelected(SelectionEvent event) {
		owner.reschema();
	}
}
