package t3.eldanex.gui.reschema;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Opens the units selected in the overview, each in its tab.
 */
class EditUnitListener extends SelectionAdapter
{
	final ReschemaTab tab;

	EditUnitListener(ReschemaTab tab)
	{
		this.tab = tab;
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		tab.openSelectedUnits();
	}
}
