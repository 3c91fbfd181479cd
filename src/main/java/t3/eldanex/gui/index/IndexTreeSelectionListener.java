/*
 * Keeps track of which index the user selected in the owner's index tree and refreshes the detail
 * pane for it. Top-level items carry an IndexWrapper as their data; child items are properties of
 * an index, so the parent item's data is used for them.
 */
package t3.eldanex.gui.index;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TreeItem;

import t3.eldanex.gui.index.model.IndexWrapper;

class IndexTreeSelectionListener
	extends SelectionAdapter
{
	final IndexManagerView owner;
	
	IndexTreeSelectionListener(IndexManagerView _owner) 
	{
		owner = _owner;
	}
	
	@Override
	public void widgetSelected(SelectionEvent event) 
	{
		// A multi-selection or missing item leaves the previous selectedWrapper in place, and the
		// details are still refreshed for it below.
		if ((owner.indexTree.getSelection().length == 1) && (null != event.item))
		{
			TreeItem item = (TreeItem)event.item;        		
			if (null == item.getParentItem()) 
			{    
				owner.selectedWrapper = (IndexWrapper)item.getData();
			}
			else if (null != item.getParentItem())
			{
				// User selected index property            		
				owner.selectedWrapper = (IndexWrapper)item.getParentItem().getData();
			}                    
		}
		if(null != owner.selectedWrapper) 
		{
			owner.refreshDetails();
		}     		
	}			
}
