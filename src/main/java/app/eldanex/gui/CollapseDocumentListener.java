package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.docsview.DocumentsView;

/**
 * Opens the delete dialog of the documents view ("Delete Dialog..."). The click is ignored when the
 * host has none.
 */
class CollapseDocumentListener extends SelectionAdapter 
{	
	CollapseDocumentListener(MainMenuBuilder menuBuilder)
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
			docsView.openDeleteDialog();
		}
	}
}
