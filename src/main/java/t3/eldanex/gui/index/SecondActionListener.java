/*
 * When its widget is selected, this listener forwards the click to the owning index manager view's
 * editIndex method; it keeps no state beyond that owner.
 */
package t3.eldanex.gui.index;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SecondActionListener
    extends SelectionAdapter
{
    final IndexManagerView owner;
    
    SecondActionListener(IndexManagerView _owner) 
    {
        owner = _owner;
    }
    
    @Override
    public void widgetSelected(SelectionEvent event) 
    {
        owner.editIndex();
    }
}
