/*
 * Menu selection handler for the add command of the documents view, choosing one add action from
 * the view's current selection state.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.docsview.DocumentSelectionState;
import t3.utils.docsview.DocumentsView;

class DocumentEditListener extends SelectionAdapter 
{	
	DocumentEditListener(MainMenuBuilder menuBuilder)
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
			// The checks run in a fixed order (field/value, then element, then column), so only
			// the first allowed action runs; if none is allowed, nothing happens.
			DocumentSelectionState stateMgr = docsView.getSelectionState();
			// add a field
			if (stateMgr.canAddFieldValue()) 
			{
				docsView.addFieldValue();
			}
			// add an element
			else if (stateMgr.canAddElement()) 
			{
				docsView.addElement();
			}
			else if (stateMgr.canAddColumn()) 
			{
				docsView.addColumn();
			}
		}
	}
}
