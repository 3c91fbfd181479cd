/*
 * When its widget is selected, this listener forwards the click to the owning index manager view's
 * dropIndex method; it keeps no state beyond that owner.
 */
package t3.eldanex.gui.index;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class FifthActionListener
    extends SelectionAdapter
{
    final IndexManagerView owner;		
		
    FifthActionListener(IndexManagerView _owner) 
    {
        owner = _owner;
    }
    
    @Override
    public void widgetSelected(SelectionEvent event) 
    {
        owner.dropIndex();
    }
}
