/*
 * Menu selection handler that deletes either the current document or the selected items in the
 * documents view of the owner's document host.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.docsview.DocumentSelectionState;
import t3.utils.docsview.DocumentsView;

class DocumentRemoveListener extends SelectionAdapter 
{	
	DocumentRemoveListener(MainMenuBuilder menuBuilder)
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
			// A single deletable document is handled first, so deleteSelectedItems runs only when
			// document deletion is not allowed; when neither is allowed, nothing happens.
			DocumentSelectionState stateMgr = docsView.getSelectionState();
			// delete a document
			if (stateMgr.canDeleteDocument()) 
			{
				docsView.deleteDocument();
			}
			else if (stateMgr.canDeleteSelectedItems()) 
			{
				docsView.deleteSelectedItems();
			}
		}
	}
}
