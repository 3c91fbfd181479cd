/*
 * Menu selection handler that removes the selected field or element from the documents view of the
 * owner's document host.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.docsview.DocumentSelectionState;
import t3.utils.docsview.DocumentsView;

class DeleteItemListener extends SelectionAdapter 
{
	DeleteItemListener(MainMenuBuilder menuBuilder)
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
			// The view is asked to remove only when its selection state allows removing a field or
			// an element; otherwise the click is ignored.
			if (stateMgr.canRemoveField() || stateMgr.canRemoveElement()) 
			{
				docsView.removeSelectedItem();
			}
		}
	}
}
