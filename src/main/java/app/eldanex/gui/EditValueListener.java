/*
 * Menu selection handler that either edits the selected value or adds a new one in the documents
 * view of the owner's document host.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.docsview.DocumentSelectionState;
import t3.utils.docsview.DocumentsView;

class EditValueListener extends SelectionAdapter 
{	
	EditValueListener(MainMenuBuilder menuBuilder)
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
			DocumentSelectionState stateMgr = docsView.getSelectionState();

			// Editing is checked first; adding a new value runs only when editing is not allowed,
			// and neither runs otherwise.
			if (stateMgr.canEditValue()) 
			{
				docsView.editValue();
			}
			// add a new value
			else if (stateMgr.canAddNewValue()) 
			{
				docsView.addNewValue();
			}
		}
	}
}
