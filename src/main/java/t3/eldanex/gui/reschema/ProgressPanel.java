package t3.eldanex.gui.reschema;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Updates the toolbar of the reschema tab when another of its pages is selected.
 */
class ProgressPanel extends SelectionAdapter
{
	final ReschemaTab tab;

	ProgressPanel(ReschemaTab tab)
	{
		this.tab = tab;
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		tab.selectedUnitsChanged();
	}
}
