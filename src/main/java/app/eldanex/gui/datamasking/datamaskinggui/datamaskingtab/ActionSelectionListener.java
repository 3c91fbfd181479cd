/*
 * Connects a widget selection to the handler: every widgetSelected call asks the stored
 * ActionHandler to run the action identified by ActionIds.ADD_CHILD.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.undoable.ActionIds;

class ActionSelectionListener extends SelectionAdapter
{
	final ActionHandler handler;

	ActionSelectionListener(ActionHandler contrib)
	{
		this.handler = contrib;
	}

	@Override
	public void widgetSelected(SelectionEvent event)
	{
		handler.runAction(ActionIds.ADD_CHILD);
	}
}
