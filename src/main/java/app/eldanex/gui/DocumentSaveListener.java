package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.docsview.DocumentsView;

/**
 * Renames a field in the documents view ("Rename Field..."). The click is ignored when the host has
 * none.
 */
class DocumentSaveListener extends SelectionAdapter 
{	
	DocumentSaveListener(MainMenuBuilder menuBuilder)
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
			docsView.renameField();
		}
	}
}
