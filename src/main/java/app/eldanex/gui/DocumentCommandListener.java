/*
 * Menu selection handler that forwards the click to the performAction call of the documents view
 * for the owner's document host, skipping it when none is returned.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.docsview.DocumentsView;

class DocumentCommandListener extends SelectionAdapter 
{	
	DocumentCommandListener(MainMenuBuilder menuBuilder)
	{
		this.owner = menuBuilder;
	}
	final MainMenuBuilder owner;

	@Override
	public void widgetSelected(SelectionEvent e) 
	{
		DocumentsView docsView = owner.appWindow.getDocumentsView(owner.documentHost);
		if (docsView != null) 
		{
			docsView.performAction();
		}
	}
}
