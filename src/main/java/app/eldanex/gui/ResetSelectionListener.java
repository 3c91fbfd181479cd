package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.eldanex.gui.editor.QueryBuilderPanel;

/**
 * "Show Visual Query Builder": the query panel toggles its builder; an IntelliShell panel only resets
 * its selection.
 */
class ResetSelectionListener extends SelectionAdapter 
{	
	ResetSelectionListener(MainMenuBuilder menuBuilder)
	{
		this.owner = menuBuilder;
	}
	final MainMenuBuilder owner;

	@Override
	public void widgetSelected(SelectionEvent e) 
	{
		CollectionTab2 cdp = owner.appWindow.getQueryPanel(owner.documentHost);
		QueryBuilderPanel gdp = owner.appWindow.getSearchPanel(owner.documentHost);
		// The query panel takes precedence. When neither panel is present, the click does nothing.
		if (cdp != null) 
		{
			cdp.relayout();
		}
		else if (gdp != null) 
		{
			gdp.resetSelection();
		}
	}
}
