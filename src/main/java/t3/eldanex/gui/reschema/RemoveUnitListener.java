package t3.eldanex.gui.reschema;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Removes the units selected in the overview, or the unit whose tab is showing.
 */
class RemoveUnitListener extends SelectionAdapter
{
	final ReschemaTab tab;

	RemoveUnitListener(ReschemaTab tab)
	{
		this.tab = tab;
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		if (tab.isOverviewSelected())
			tab.removeSelectedUnits();
		else
			tab.removeActiveUnit();
	}
}
