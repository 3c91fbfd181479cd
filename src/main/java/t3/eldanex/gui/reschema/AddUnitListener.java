/*
 * Handles the Add unit toolbar button. Once the reschema feature check passes, it shows an
 * AddUnitPage dialog; on OK, the tab gets one new unit per chosen source, all sharing the chosen
 * target, and is marked dirty.
 */
package t3.eldanex.gui.reschema;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.eldanex.gui.reschema.dialogs.pages.AddUnitPage;
import t3.utils.AppInfo;
import t3.utils.Feature;
import t3.utils.gui.pages.PageDialog;

class AddUnitListener extends SelectionAdapter
{
	final ReschemaTab tab;

	AddUnitListener(ReschemaTab tab)
	{
		this.tab = tab;
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		if (!AppInfo.checkFeature(tab.getShell(), Feature.RESCHEMA))
			return;

		var dialog = new AddUnitPage();

		if (new PageDialog(tab.getShell(), dialog).open() == Dialog.OK)
		{
			tab.addUnits(dialog.getTarget(), dialog.getSources());
			tab.markDirty();
		}
	}
}
