/*
 * Menu selection handler that records a validator-open activity tagged "shellMenu", then opens the
 * validator for the current selection.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.analytics.ActivityLogger;

class ShellMenuListener extends SelectionAdapter 
{	
	ShellMenuListener(MainMenuBuilder menuBuilder)
	{
		this.owner = menuBuilder;
	}
	final MainMenuBuilder owner;

	@Override
	public void widgetSelected(SelectionEvent e) 
	{
		// log it
		ActivityLogger.INSTANCE.logValidatorOpen("shellMenu");

		// The activity is logged before this call, so it is recorded whatever the open call does.
		owner.appWindow.openValidatorForSelection();
	}
}
