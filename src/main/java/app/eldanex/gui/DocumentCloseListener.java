/*
 * Menu selection handler that starts editing in the documents view tied to the owner's document
 * host, and does nothing when no view is returned.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.docsview.DocumentsView;

class DocumentCloseListener extends SelectionAdapter 
{	
	DocumentCloseListener(MainMenuBuilder menuBuilder)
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
			docsView.editDocument();
		}
	}
}
