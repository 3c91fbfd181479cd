package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * A menu item listener that runs its action on each click; the action looks up its target then.
 */
class MenuRunListener extends SelectionAdapter
{
	private final Runnable action;

	MenuRunListener(Runnable action)
	{
		this.action = action;
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		action.run();
	}
}
